package com.brivetor.android.sdk.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.view.View;

import com.brivetor.android.sdk.model.KeyValue;
import com.brivetor.android.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice field of the payment form. It cannot be typed into: a tap opens a dialog listing the
 * choices' values, and the picked choice's value is shown while its key is the field's value.
 */
public class FormSelect extends AppCompatEditText {

    private final List<KeyValue> mData = new ArrayList<>();
    private KeyValue mSelected;
    private String mValidatorMessage;
    private String mLastErrorMessage;

    public FormSelect(Context context) {
        super(context);
        // setKeyListener(null) after setInputType, which would install a key listener again.
        setInputType(InputType.TYPE_NULL);
        setKeyListener(null);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setCursorVisible(false);
        setLongClickable(false);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoices();
            }
        });
    }

    /**
     * Null means no choices. The current choice is cleared.
     */
    public void setData(List<KeyValue> data) {
        mData.clear();
        if (data != null) {
            for (KeyValue item : data) {
                if (item != null) {
                    mData.add(item);
                }
            }
        }
        mSelected = null;
        setText("");
    }

    public void setValidator(String message) {
        mValidatorMessage = message;
    }

    /**
     * Fails, showing the validator's message on the field, when nothing has been chosen.
     */
    public boolean validate() {
        if (mSelected == null) {
            mLastErrorMessage = StringUtils.isEmpty(mValidatorMessage) ? MaskedEdit.MESSAGE_REQUIRED : mValidatorMessage;
            setError(mLastErrorMessage);
            return false;
        }
        setError(null);
        return true;
    }

    /**
     * The chosen key, or "" when nothing is chosen.
     */
    public String getValue() {
        return mSelected == null || mSelected.key == null ? "" : mSelected.key;
    }

    /**
     * The message of the last failed {@link #validate()}, null before any failure.
     */
    public String getTestErrorString() {
        return mLastErrorMessage;
    }

    private void showChoices() {
        if (mData.isEmpty()) {
            return;
        }
        final List<KeyValue> items = new ArrayList<>(mData);
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < labels.length; i++) {
            String value = items.get(i).value;
            labels[i] = value == null ? "" : value;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        CharSequence hint = getHint();
        if (hint != null && hint.length() > 0) {
            builder.setTitle(hint);
        }
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0 && which < items.size()) {
                    select(items.get(which));
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void select(KeyValue item) {
        mSelected = item;
        setText(item.value == null ? "" : item.value);
        setError(null);
    }
}
