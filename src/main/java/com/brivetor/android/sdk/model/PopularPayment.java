/*
 * Serializable bean for one payment method, holding its id, name, currency, logo, form fields and
 * tips. Each getter and setter stores and returns the same reference with no copying, so a list
 * passed to setForm stays shared with the caller. Every field is null until its setter is called.
 */
package com.brivetor.android.sdk.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PopularPayment implements Serializable {
    private static final long serialVersionUID = -8100953416667189145L;
    private String pmId;
    private String name;
	private String mCurrency;
	private String logo;
	private ArrayList<FormField> form;
	private PayTips mPayTips;

	public String getCurrency() {
		return mCurrency;
	}

	public void setCurrency(String currency) {
		this.mCurrency = currency;
	}

    public String getPMId() {
        return pmId;
    }
    
    public void setPMId(String pmid) {
        this.pmId = pmid;
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public ArrayList<FormField> getForm() {
		return form;
	}

	public void setForm(ArrayList<FormField> form) {
		this.form = form;
	}

	public PayTips getTips() {
		return mPayTips;
	}

	public void setTips(PayTips tips) {
		this.mPayTips = tips;
	}
	
	
}
