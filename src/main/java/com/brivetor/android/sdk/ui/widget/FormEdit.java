package com.brivetor.android.sdk.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;

import com.brivetor.android.sdk.model.FormField;

/**
 * Text field of the payment form (edit, CPF, number, email and phone fields), with the
 * catalogue's input mask and validator.
 */
public class FormEdit extends MaskedEdit {

    /**
     * Text color while focused. Set by reflection from TintUtils.setFocusedTextColor, which looks
     * the field up on this exact class, so it must stay declared here.
     */
    private ColorStateList mFocusedTextColor;
    private final ColorStateList mNormalTextColors;

    public FormEdit(Context context) {
        super(context);
        mNormalTextColors = getTextColors();
    }

    @Override
    String getDatePattern() {
        return mFormType == FormField.TYPE_DATEMMYY ? FormDate.PATTERN_MONTH_YEAR
                : FormDate.PATTERN_FULL_DATE;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && mFocusedTextColor != null) {
            setTextColor(mFocusedTextColor);
        } else if (mNormalTextColors != null) {
            setTextColor(mNormalTextColors);
        }
    }
}
