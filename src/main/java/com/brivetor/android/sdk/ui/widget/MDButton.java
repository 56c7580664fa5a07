package com.brivetor.android.sdk.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The form's Continue button; its text is shown as given, not upper-cased.
 */
public class MDButton extends AppCompatButton {

    public MDButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
    }
}
