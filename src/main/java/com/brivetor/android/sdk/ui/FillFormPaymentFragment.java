/*
 * Builds the payment form shown in this fragment's dialog: a title with the payment method name,
 * one input view per form field, optional remember-me checkboxes, a tips text and a submit row
 * with a logo and a button. onCreateView builds the response form when a PayResponse is in the
 * arguments, and otherwise builds the form of the current PayRequest from SdkUtils. addFormField
 * appends each view it creates to formViews in screen order, and the submit handler walks
 * formViews in that same order to validate fields, copy values into a PayRequest and save or clear
 * stored preferences. When no checked view fails, the request goes to the activity held by the
 * static activityRef, which also receives cancel and dismiss events.
 */
package com.brivetor.android.sdk.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivetor.android.sdk.BrivetorActivity;
import com.brivetor.android.sdk.util.PaymentCatalog;
import com.brivetor.android.sdk.util.SdkUtils;
import com.brivetor.android.sdk.util.StringUtils;
import com.brivetor.android.sdk.util.PaymentHelper;
import com.brivetor.android.sdk.util.LayoutUtil;
import com.brivetor.android.sdk.util.TintUtils;
import com.brivetor.android.sdk.model.PayRequest;
import com.brivetor.android.sdk.model.PayResponse;
import com.brivetor.android.sdk.model.PayTips;
import com.brivetor.android.sdk.model.FormField;
import com.brivetor.android.sdk.model.KeyValue;
import com.brivetor.android.sdk.ui.widget.FormDate;
import com.brivetor.android.sdk.ui.widget.FormEdit;
import com.brivetor.android.sdk.ui.widget.FormSelect;
import com.brivetor.android.sdk.ui.widget.MDButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FillFormPaymentFragment extends BrivetorBaseFragment {
    public final static String TAG = FillFormPaymentFragment.class.getSimpleName();
    /**
     * Remember-me box added by addRememberCheckBox when any field is rememberable; when it exists,
     * submit stores each valid edit value under the field key if it is checked and clears that key
     * if not.
     */
    private AppCompatCheckBox rememberMeBox;
    /**
     * Every view created by addFormField, in the order it was added to the layout; the submit
     * handler validates in this order and stops at the first failure, and addFormFields reads the
     * first entry to pick the keyboard mode.
     */
    protected ArrayList<View> formViews = new ArrayList<>();
    /**
     * Request read from SdkUtils in onCreateView, even when a response form is shown; the request
     * form's submit sends this object.
     */
    private PayRequest request;
    /**
     * Set once any field is rememberable and never reset to false, so later addFormFields calls on
     * the same instance also add the remember box.
     */
    private boolean rememberNeeded;
    /**
     * Checkbox made for a TYPE_CHECKBOX field; each such field overwrites it, so only the last one
     * is consulted on submit, after rememberMeBox, so its state decides when both exist.
     */
    private CheckBox saveAddedBox;

    /**
     * Lazily created shared instance. It has no arguments Bundle, so it shows the current request.
     */
    public static final FillFormPaymentFragment getInstance() {
        // The JVM creates the holder's INSTANCE when the holder class is first initialised, so the
        // fragment is built on the first call and every call returns that same object.
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder class whose static initialiser runs only on first access, which gives lazy, once-only
     * creation without explicit locking.
     */
    private static class InstanceHolder {
        private static final FillFormPaymentFragment INSTANCE = new FillFormPaymentFragment();
    }

    /**
     * activityRef is static, so every instance sees the activity from the most recent factory
     * call.
     */
    public static FillFormPaymentFragment newInstance(BrivetorActivity parentActivity) {
        FillFormPaymentFragment f = new FillFormPaymentFragment();
        // An empty Bundle means getArguments() is non-null but has no "Pay_Response", so
        // onCreateView builds the request form.
        f.setArguments(new Bundle());
        activityRef = new WeakReference<>(parentActivity);
        return f;
    }

    public static FillFormPaymentFragment newResponseInstance(BrivetorActivity parentActivity, PayResponse response) {
        FillFormPaymentFragment f = new FillFormPaymentFragment();
        Bundle b = new Bundle();
        // Stored under the same key onCreateView looks up; PayResponse must be Serializable for
        // putSerializable to accept it.
        b.putSerializable("Pay_Response", response);
        f.setArguments(b);
        activityRef = new WeakReference<>(parentActivity);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A tap outside the dialog cancels it, which reaches onCancel and cancels the payment.
        this.getDialog().setCanceledOnTouchOutside(true);

        View v = null;
        // Read before the branch so the request field is set for both form kinds; the submit
        // handler sends it when fromRequest is true.
        request = (PayRequest) SdkUtils.getPayRequest();
        // A response in the arguments wins over the current request; with neither present v stays
        // null and no view is returned.
        if (getArguments() != null && getArguments().getSerializable("Pay_Response") != null) {
            v = buildResponseView((PayResponse) getArguments().getSerializable("Pay_Response"));
        } else if (request != null) {
            v = buildRequestView(request);
        }
        return v;
    }

    /**
     * Builds padded canvas > ScrollView (fill viewport) > vertical layout holding the title, a
     * divider and editBlock; editBlock then gets the fields, the optional remember box, the tips
     * and the submit row, in that order.
     */
    private View buildRequestView(final PayRequest request) {
        int inputMargin = dpToPixels(5);
        int paddingH = dpToPixels(15);
        int paddingV = dpToPixels(17);
        LinearLayout canvasLayout = LayoutUtil.createLinearLayoutWithSize(getActivity(),
                LinearLayout.VERTICAL, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        canvasLayout.setPadding(paddingH, paddingV, paddingH, paddingV);
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout.LayoutParams layoutParams = LayoutUtil.linearParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setFillViewport(true);
        canvasLayout.addView(scrollView, layoutParams);
        LinearLayout layout = LayoutUtil.createLinearLayoutWithSize(getActivity(),
                LinearLayout.VERTICAL, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.addView(layout);

        LinearLayout editBlock = LayoutUtil.createLinearLayoutWithMargins(getActivity(),
                LinearLayout.VERTICAL, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, inputMargin, 0, 0);

        TextView payMethod = new TextView(getActivity());
        LinearLayout.LayoutParams glp = LayoutUtil.linearParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        glp.gravity = Gravity.LEFT;
        payMethod.setPadding(0, inputMargin, 0, inputMargin);
        // Falls back to the catalog name for the payment method id when the request carries no
        // name.
        String pm = request.getPMName();
        if (StringUtils.isEmpty(pm)) {
            pm = PaymentCatalog.getPaymentName(getActivity(), request.getPMId());
        }
        payMethod.setText(pm);
        payMethod.setTextSize(20);
        payMethod.setTextColor(Color.BLACK);
        payMethod.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // The title spans the full width here (MATCH_PARENT) and uses size 20, unlike the response
        // form's wrapped, size-18 title.
        layout.addView(payMethod, glp);
        layout.addView(LayoutUtil.createDivider(getActivity()));
        layout.addView(editBlock);

        // Must run before the tips and button are added so the fields and remember box sit above
        // them.
        addFormFields(request.getForm(), editBlock);

        TextView textView = new TextView(getActivity());
        StringBuilder sb = new StringBuilder();
        // Each tip except the "steps_count" entry becomes one line "key : value"; e.g. a tip with
        // key A and value B adds "A : B\n". With no tips the text view stays empty but is still
        // added.
        PayTips payTips = PaymentCatalog.getPayTips(getActivity(), request.getPMId());
        if (payTips != null) {
            List<KeyValue> tipList = payTips.getValue();
            for (KeyValue kv : tipList) {
                if (!kv.key.equals("steps_count")) {
                    sb.append(kv.key + " : " + kv.value + "\n");
                }
            }
        }
        textView.setText(sb.toString());
        textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        editBlock.addView(textView, glp);

        // true makes the click handler send the request field instead of the activity's request.
        addSubmitButton(editBlock, true);

        return canvasLayout;
    }

    private void addRememberCheckBox(LinearLayout editBlock) {
        rememberMeBox = new AppCompatCheckBox(getActivity());
        rememberMeBox.setText(getLocalizedString("REMEMBER_ME"));
        rememberMeBox.setFocusable(false);
        // Starts from the stored "saveNeeded" value before the listener is attached, so this first
        // setChecked writes nothing.
        rememberMeBox.setChecked(getBooleanPreference("saveNeeded"));
        rememberMeBox.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        rememberMeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean remember) {
                // Mirrors each change of the box into the "saveNeeded" boolean preference.
                if (remember) {
                    setBooleanPreference("saveNeeded", true);
                } else {
                    setBooleanPreference("saveNeeded", false);
                }
            }
        });
        // The listener is already attached, so if the stored value was false this change fires it
        // and writes "saveNeeded" as true; either way the box starts checked.
        rememberMeBox.setChecked(true);
        editBlock.addView(rememberMeBox, LayoutUtil.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Tint is applied after the box is added, using the same theme color as the other form
        // widgets.
        TintUtils.tintCheckBox(rememberMeBox, getThemeColor());
    }

    /**
     * Same scaffold as buildRequestView, but the title wraps its width, uses size 18 and stays
     * empty when the response has no name, and no tips are shown.
     */
    public View buildResponseView(final PayResponse response) {
        int inputMargin = dpToPixels(5);
        int paddingH = dpToPixels(15);
        int paddingV = dpToPixels(17);

        LinearLayout canvasLayout = LayoutUtil.createLinearLayoutWithSize(getActivity(),
                LinearLayout.VERTICAL, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        canvasLayout.setPadding(paddingH, paddingV, paddingH, paddingV);
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout.LayoutParams layoutParams = LayoutUtil.linearParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setFillViewport(true);
        canvasLayout.addView(scrollView, layoutParams);

        LinearLayout layout = LayoutUtil.createLinearLayoutWithSize(getActivity(),
                LinearLayout.VERTICAL, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.addView(layout);

        LinearLayout editBlock = LayoutUtil.createLinearLayoutWithMargins(getActivity(),
                LinearLayout.VERTICAL, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, inputMargin, 0, 0);

        TextView payMethod = new TextView(getActivity());
        LinearLayout.LayoutParams glp = LayoutUtil.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        payMethod.setTextSize(18);
        payMethod.setPadding(0, inputMargin, 0, inputMargin);
        payMethod.setTextColor(Color.BLACK);
        // Only set when present; a null name leaves the title text empty rather than calling
        // setText with null.
        if (response.getPMName() != null) {
            payMethod.setText(response.getPMName());
        }
        payMethod.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        layout.addView(payMethod, glp);
        layout.addView(LayoutUtil.createDivider(getActivity()));
        layout.addView(editBlock);

        addFormFields(response.getForm(), editBlock);

        // The submit row goes into the outer layout below editBlock, not inside it, and false
        // makes submit send the activity's request.
        addSubmitButton(layout, false);
        return canvasLayout;
    }


    private void addFormFields(ArrayList<FormField> formFields, LinearLayout parentview) {
        // A null field list adds nothing: no remember box and no keyboard mode change.
        if (null == formFields) return;
        for (final FormField entry : formFields) {
            addFormField(parentview, entry);
            // Any single rememberable field is enough to add the remember box below all fields.
            if (entry.rememberable) {
                rememberNeeded = true;
            }
        }

        if (rememberNeeded) {
            addRememberCheckBox(parentview);
        }

        // Keyboard visibility depends on the kind of the first field
        List<Integer> typeList = new ArrayList<>();
        for (View view : formViews) {
            if (view instanceof FormEdit) {
                typeList.add(7);
            } else if (view instanceof FormSelect) {
                typeList.add(3);
            } else if (view instanceof FormDate) {
                typeList.add(5);
            }
        }
        // With no edit, select or date views the soft input mode is left unchanged.
        if (typeList.size() > 0) {
            if (typeList.get(0) == 3 || typeList.get(0) == 5) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            } else {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    @SuppressLint("NewApi")
    public View addFormField(ViewGroup layout, final FormField entry) {
        View v = null;
        // Field types outside the cases below leave v null, so nothing is added to the layout or
        // formViews.
        switch (entry.type) {
            case FormField.TYPE_EDIT:
            case FormField.TYPE_CPF:
            case FormField.TYPE_NUMBER:
            case FormField.TYPE_EMAIL:
            case FormField.TYPE_PHONE:
                final FormEdit edit = new FormEdit(getActivity());
                // The id is one more than the number of views already in formViews; e.g. an edit
                // created after two other views gets id 3.
                edit.setId(formViews.size() + 1);
                edit.setFormType(entry.type);
                // The tag holds the field key; submit reads it back as the name under which the
                // value is set in the PayRequest and stored in preferences.
                edit.setTag(entry.key);
                edit.setHint(entry.tips);
                edit.setMask(entry.mask);
                edit.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

                // A value saved on an earlier submit under this key is pre-filled, with the cursor
                // placed at its end.
                String value = getPreference(entry.key);
                // In right-to-left layouts the text, its alignment and the layout direction are
                // switched so input starts at the right.
                if (isRtl()) {
                    edit.setGravity(Gravity.START);
                    edit.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    edit.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
                    edit.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                }

                if (!StringUtils.isEmpty(value)) {
                    edit.setText(value);
                    edit.setSelection(edit.getText().length());
                }
                if (FormField.TYPE_CPF == entry.type) {
                    edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // A CPF takes digits and uses validator 16 with the server error message
                    // instead of the regex.
                    edit.setValidator(16, entry.errmsg);
                } else {
                    if (FormField.TYPE_NUMBER == entry.type || FormField.TYPE_DATE == entry.type
                            || FormField.TYPE_DATEMMYY == entry.type) {
                        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if (FormField.TYPE_EMAIL == entry.type) {
                        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        // Prefers the localized "EMAIL" hint and keeps the server tips when that
                        // string is empty.
                        edit.setHint(StringUtils.isEmpty(getLocalizedString("EMAIL")) ? entry.tips : getLocalizedString("EMAIL"));
                    } else if (FormField.TYPE_PHONE == entry.type) {
                        edit.setInputType(InputType.TYPE_CLASS_PHONE);
                    }
                    if (!StringUtils.isEmpty(entry.regex)) {
                        // Email fields drop the first and last character of the server regex and
                        // use the localized error text; e.g. a regex of length 10 keeps characters
                        // 1 to 8. This needs a regex of at least two characters.
                        if (FormField.TYPE_EMAIL == entry.type) {
                            String trimmedRegex = entry.regex.substring(1, entry.regex.length() - 1);
                            edit.setValidator(0, getLocalizedString("EMAIL_ERROR_MSG"), trimmedRegex);
                        } else {
                            // Other fields get validator 0 with the server's regex and error text
                            // as given; with no regex no validator is set here.
                            edit.setValidator(0, entry.errmsg, entry.regex);
                        }
                    }
                }


                // Validation runs when focus leaves the field, so errors show before submit;
                // submit validates again anyway.
                edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            edit.validate();
                        }
                    }
                });
                v = applyEditStyle(edit);
                break;

            case FormField.TYPE_CHECKBOX:
                // A new CheckBox starts unchecked, so the setChecked(true) below fires this
                // listener and writes "saveAdded" as true.
                saveAddedBox = new CheckBox(getActivity());
                saveAddedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Mirrors each change of the box into the "saveAdded" boolean preference.
                        if (isChecked) {
                            setBooleanPreference("saveAdded", true);
                        } else {
                            setBooleanPreference("saveAdded", false);
                        }
                    }
                });

                saveAddedBox.setText(getLocalizedString("REMEMBER_ME"));
                saveAddedBox.setChecked(true);
                TintUtils.tintCheckBox(saveAddedBox, getThemeColor());
                v = saveAddedBox;

                break;
            case FormField.TYPE_SELECT:
                final FormSelect select = new FormSelect(getActivity());
                select.setTag(entry.key);
                select.setHint(entry.tips);
                select.setValidator(entry.errmsg);
                // The select's options come from the field's value.
                select.setData(entry.value);
                select.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            select.validate();
                        }
                    }
                });
                // Shows the "expand_more" SDK image as a trailing icon, drawn at alpha 0x42 (66 of
                // 255).
                Drawable drawable = new BitmapDrawable(getResources(), PaymentHelper.loadSdkImage(getContext(), "expand_more"));
                if (drawable != null) {
                    drawable.mutate().setAlpha(0x42);
                    // setCompoundDrawables and setCompoundDrawablesRelative draw a drawable at its
                    // bounds, so a 60 by 60 pixel size is set first.
                    drawable.setBounds(0, 0, 60, 60);
                    // The relative variant puts the icon at the end side, which is the left in
                    // right-to-left layouts.
                    if (supportsRtlApi()) {
                        select.setCompoundDrawablesRelative(null, null, drawable, null);
                    } else {
                        select.setCompoundDrawables(null, null, drawable, null);
                    }
                }
                TintUtils.tintEditText(select, getThemeColor());
                v = select;
                break;
            case FormField.TYPE_DATE:
            case FormField.TYPE_DATEMMYY:
                final FormDate date = new FormDate(getActivity());
                date.setFormType(entry.type);
                date.setTag(entry.key);
                date.setHint(entry.tips);
                date.setMask(entry.mask);
                date.setInputType(InputType.TYPE_CLASS_NUMBER);
                date.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                // The date theme is the field type itself.
                if (FormField.TYPE_DATE == entry.type) {
                    date.setDateTheme(FormField.TYPE_DATE);
                } else if (FormField.TYPE_DATEMMYY == entry.type) {
                    date.setDateTheme(FormField.TYPE_DATEMMYY);
                }
                date.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Dates use validator 14 with the server's error text and regex.
                date.setValidator(14, entry.errmsg, entry.regex);
                date.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            date.validate();
                        }
                    }
                });
                TintUtils.tintEditText(date, getThemeColor());

                // SRC_ATOP paints the theme color over the background's opaque pixels, coloring
                // the underline like the edit fields.
                date.getBackground().setColorFilter(getThemeColor(), PorterDuff.Mode.SRC_ATOP);
                v = date;
                break;
        }
        if (null != v) {
            // Added to formViews before the layout so list order and screen order stay the same.
            formViews.add(v);
            layout.addView(v, LayoutUtil.linearParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        return v;
    }

    private void addSubmitButton(final ViewGroup layout, final boolean fromRequest) {
        // topMargin and the horizontal padding go through dpToPixels, while paddingV and the logo
        // margins are raw pixel values.
        int topMargin = dpToPixels(10);
        int paddingH = dpToPixels(30);
        int paddingV = 30;

        RelativeLayout layoutButton = LayoutUtil.createRelativeLayoutWithSize(getActivity(),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView imageView = new ImageView(getActivity());
        RelativeLayout.LayoutParams logoParams = LayoutUtil.relativeParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoParams.addRule(RelativeLayout.CENTER_VERTICAL);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // On APIs with RTL support the start rule is added as well as the left rule.
        if (supportsRtlApi()) {
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        }
        logoParams.setMargins(30, 0, 0, 10);
        // The logo row is added only when a logo bitmap loads; the button is added either way.
        Bitmap bitmap = PaymentHelper.loadLogo(getActivity());
        if (bitmap != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // The logo box is a fifth of the screen width and a nineteenth of its height; e.g. on
            // a 1080 by 1920 screen it is 216 by 101 pixels (integer division). With
            // adjustViewBounds, the max sizes keep it from growing past the bitmap's own size.
            logoParams.width = displaymetrics.widthPixels / 5;
            logoParams.height = displaymetrics.heightPixels / 19;
            imageView.setLayoutParams(logoParams);
            imageView.setAdjustViewBounds(true);
            imageView.setMaxWidth(bitmap.getWidth());
            imageView.setMaxHeight(bitmap.getHeight());
            imageView.setImageBitmap(bitmap);
            layoutButton.addView(imageView, logoParams);
        }

        RelativeLayout.LayoutParams buttonParams = LayoutUtil.relativeParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (supportsRtlApi()) {
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }

        MDButton button = new MDButton(getActivity(), null);
        button.setText(getLocalizedString("BUTTON_CONTINUE"));
        button.setTextColor(Color.WHITE);
        button.setPadding(paddingH, paddingV, paddingH, paddingV);

        setButtonBackground(button);
        layoutButton.addView(button, buttonParams);
        LinearLayout.LayoutParams buttonRowParams = LayoutUtil.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonRowParams.topMargin = topMargin;

        // Validates formViews in order and stops at the first failing view, so later fields are
        // neither validated nor written; each passing value is set on the activity's PayRequest
        // when the activity is still referenced, otherwise on the one from SdkUtils.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the SDK reports busy, clicks are ignored.
                if (SdkUtils.isBusy()) {
                    return;
                }

                boolean isFormOk = true;
                for (View view : formViews) {
                    if (view instanceof FormEdit) {
                        FormEdit edit = (FormEdit) view;
                        InputMethodManager methodManager = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The soft keyboard is hidden for each edit before it is validated.
                        methodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                        if (edit.validate()) {
                            PayRequest r = activityRef.get() != null ? activityRef.get().getPayRequest() : (PayRequest) SdkUtils.getPayRequest();
                            r.set((String) edit.getTag(), edit.getValue());

                            // Stores the value when the box is checked and clears the stored value
                            // when it is not; a value cleared here is not pre-filled the next time
                            // the form is built.
                            if (rememberMeBox != null) {
                                if (rememberMeBox.isChecked()) {
                                    setStringPreference((String) edit.getTag(), edit.getValue());
                                } else {
                                    setStringPreference((String) edit.getTag(), "");
                                }
                            }
                            // Runs after the remember-me block, so when both boxes exist this
                            // box's state sets the stored value last.
                            if (saveAddedBox != null) {
                                if (saveAddedBox.isChecked()) {
                                    setStringPreference((String) edit.getTag(), edit.getValue());
                                } else {
                                    setStringPreference((String) edit.getTag(), "");
                                }
                            }

                        } else {
                            isFormOk = false;
                            if (activityRef.get() != null)
                                activityRef.get().showDialog("info", edit.getTestErrorString(), null, null);
                            break;
                        }
                    } else if (view instanceof FormSelect) {
                        FormSelect select = (FormSelect) view;
                        if (select.validate()) {
                            PayRequest r = activityRef.get() != null ? activityRef.get().getPayRequest() : (PayRequest)
                                    SdkUtils.getPayRequest();
                            r.set((String) select.getTag(), select.getValue());
                        } else {
                            isFormOk = false;
                            if (activityRef.get() != null)
                                activityRef.get().showDialog("info", select.getTestErrorString(), null, null);
                            break;
                        }
                    } else if (view instanceof FormDate) {
                        final FormDate formDate = (FormDate) view;
                        if (formDate.validate()) {
                            PayRequest r = activityRef.get() != null ? activityRef.get().getPayRequest() : (PayRequest) SdkUtils.getPayRequest();
                            r.set((String) formDate.getTag(), formDate.getValue());
                        } else {
                            // A failing date field stops the loop and blocks sending, and no error
                            // dialog is shown here.
                            isFormOk = false;
                            break;
                        }
                    }
                }

                if (isFormOk) {
                    // The request form sends the request field; the response form sends the
                    // activity's current request. Sending is skipped when the activity is gone.
                    if (fromRequest) {
                        if (activityRef.get() != null)
                            activityRef.get().sendRequest(request, false);
                    } else {
                        if (activityRef.get() != null)
                            activityRef.get().sendRequest(activityRef.get().getPayRequest(), false);
                    }
                    // After a valid form, a non-empty "USED_COUNTRY" preference is copied to
                    // "COUNTRY", even if no request was sent.
                    if (!StringUtils.isEmpty(getPreference("USED_COUNTRY"))) {
                        setStringPreference("COUNTRY", getPreference("USED_COUNTRY")); // remember country
                    }
                }
            }
        });

        layout.addView(layoutButton, buttonRowParams);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private FormEdit applyEditStyle(final FormEdit edit) {
        TintUtils.setFocusedTextColor(edit, getThemeColor());
        TintUtils.tintEditText(edit, getThemeColor());
        edit.getBackground().setColorFilter(getThemeColor(), PorterDuff.Mode.SRC_ATOP);
        return edit;
    }

    private void setButtonBackground(View view) {
        Drawable buttonDrawable = createButtonBackground();

        // From Lollipop the state list is wrapped in a RippleDrawable with a gray (0xFF999999)
        // ripple for the pressed state; older APIs get the plain state list, through
        // setBackgroundDrawable below Jelly Bean, where setBackground does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}};
            final int[] colors = new int[]{0xFF999999};
            final ColorStateList rippleColors = new ColorStateList(states, colors);

            view.setBackground(new RippleDrawable(rippleColors, buttonDrawable, null));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(createButtonBackground());
        } else {
            view.setBackgroundDrawable(createButtonBackground());
        }
    }

    /**
     * A StateListDrawable uses the first state set that matches, so pressed or focused gets the
     * pressed color and any other state gets the plain theme color; the empty set at the end
     * matches every state. Both shapes have a 6 pixel corner radius.
     */
    public Drawable createButtonBackground() {
        StateListDrawable res = new StateListDrawable();

        int color = getThemeColor();
        GradientDrawable pressDrawable = new GradientDrawable();
        // The pressed color is derived from the theme color by SdkUtils.getPressedColor.
        pressDrawable.setColor(SdkUtils.getPressedColor(color));
        pressDrawable.setCornerRadius(6f);
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(color);
        normalDrawable.setCornerRadius(6f);
        res.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressDrawable);
        res.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled}, pressDrawable);
        res.addState(new int[]{android.R.attr.state_focused}, pressDrawable);
        res.addState(new int[]{android.R.attr.state_pressed}, pressDrawable);
        res.addState(new int[]{android.R.attr.state_focused}, pressDrawable);
        res.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
        res.addState(new int[]{}, normalDrawable);

        return res;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog, e.g. by a tap outside, cancels the payment in the referenced
        // activity when it is still alive.
        if (activityRef.get() != null)
            activityRef.get().cancelPayment();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // The dismiss is passed on only when the hosting activity listens for dismisses and the
        // referenced activity has a non-empty pmId.
        if (null != activity
                && activity instanceof DialogInterface.OnDismissListener
                && null!=activityRef && null!=activityRef.get()
                && !StringUtils.isEmpty(activityRef.get().pmId)) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops both checkbox references when the fragment is destroyed, so a submit on a later
        // view does not read boxes from this one.
        saveAddedBox = null;
        rememberMeBox = null;
    }

}
