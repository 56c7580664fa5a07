package com.brivetor.android.sdk.ui.widget;

import android.content.Context;

import com.brivetor.android.sdk.model.FormField;

/**
 * Date field of the payment form: a full date (dd/MM/yyyy) or a month and year (MM/yy). Without
 * a mask from the catalogue, the theme's own mask inserts the slashes.
 */
public class FormDate extends MaskedEdit {

    private static final int THEME_FULL_DATE = FormField.TYPE_DATE;
    private static final int THEME_MONTH_YEAR = FormField.TYPE_DATEMMYY;

    static final String PATTERN_FULL_DATE = "dd/MM/yyyy";
    static final String PATTERN_MONTH_YEAR = "MM/yy";
    private static final String MASK_FULL_DATE = "##/##/####";
    private static final String MASK_MONTH_YEAR = "##/##";

    private int mDateTheme;

    public FormDate(Context context) {
        super(context);
    }

    /**
     * 5 for a full date dd/MM/yyyy, 8 for month and year MM/yy.
     */
    public void setDateTheme(int theme) {
        mDateTheme = theme;
    }

    /**
     * The theme, or the form type (FormField.TYPE_DATE or TYPE_DATEMMYY) until one is set.
     */
    private boolean isMonthYear() {
        int theme = mDateTheme != 0 ? mDateTheme : mFormType;
        return theme == THEME_MONTH_YEAR;
    }

    @Override
    String getDatePattern() {
        return isMonthYear() ? PATTERN_MONTH_YEAR : PATTERN_FULL_DATE;
    }

    @Override
    String getDefaultMask() {
        return isMonthYear() ? MASK_MONTH_YEAR : MASK_FULL_DATE;
    }
}
