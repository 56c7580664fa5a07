package com.brivetor.android.sdk.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;

import com.brivetor.android.sdk.util.StringUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * What FormEdit and FormDate share: the '#' input mask, the validator (kind, message, regex) and
 * the bookkeeping of the last error message.
 * <p>
 * In a mask '#' stands for one typed character and every other character is a literal that is
 * inserted automatically, e.g. "###.###.###-##" turns 12345678909 into "123.456.789-09". Literals
 * are only inserted in front of a typed character, never trailing, so backspace is not blocked.
 */
abstract class MaskedEdit extends AppCompatEditText {

    static final int NO_VALIDATOR = -1;
    /** The value must match the regex. */
    static final int VALIDATOR_REGEX = 0;
    /** The value must be a real calendar date, see {@link #getDatePattern()}. */
    static final int VALIDATOR_DATE = 14;
    /** The value must be a valid Brazilian CPF. */
    static final int VALIDATOR_CPF = 16;

    static final String MESSAGE_REQUIRED = "Required";
    static final String MESSAGE_INVALID = "Invalid value";

    private static final char MASK_SLOT = '#';

    private String mMask;
    int mFormType;
    private int mValidatorKind = NO_VALIDATOR;
    private String mValidatorMessage;
    private String mValidatorRegex;
    private String mLastErrorMessage;

    MaskedEdit(Context context) {
        super(context);
        addTextChangedListener(new MaskWatcher());
    }

    /**
     * One of the FormField.TYPE_* values.
     */
    public void setFormType(int type) {
        mFormType = type;
    }

    /**
     * Null or an empty mask (or one without any '#') means no masking. Text already present is
     * reformatted.
     */
    public void setMask(String mask) {
        mMask = mask;
        if (length() > 0) {
            setText(getText().toString());
        }
    }

    /**
     * The mask used when none was given with {@link #setMask(String)}; null for none.
     */
    String getDefaultMask() {
        return null;
    }

    /**
     * The SimpleDateFormat pattern a date validator checks against.
     */
    abstract String getDatePattern();

    private String getEffectiveMask() {
        String mask = StringUtils.isEmpty(mMask) ? getDefaultMask() : mMask;
        if (StringUtils.isEmpty(mask) || mask.indexOf(MASK_SLOT) < 0) {
            return null;
        }
        return mask;
    }

    public void setValidator(int kind, String message) {
        setValidator(kind, message, null);
    }

    public void setValidator(int kind, String message, String regex) {
        mValidatorKind = kind;
        mValidatorMessage = message;
        mValidatorRegex = regex;
    }

    /**
     * An empty field always fails. Otherwise the value must pass the validator, if one was set.
     * A failure shows its message on the field; a pass clears the error.
     */
    public boolean validate() {
        String value = getValue();
        if (value.length() == 0) {
            return fail(StringUtils.isEmpty(mValidatorMessage) ? MESSAGE_REQUIRED : mValidatorMessage);
        }
        if (!checkRule(value)) {
            return fail(StringUtils.isEmpty(mValidatorMessage) ? MESSAGE_INVALID : mValidatorMessage);
        }
        setError(null);
        return true;
    }

    private boolean fail(String message) {
        mLastErrorMessage = message;
        setError(message);
        return false;
    }

    private boolean checkRule(String value) {
        if (mValidatorKind == NO_VALIDATOR) {
            return true;
        }
        if (mValidatorKind == VALIDATOR_CPF && !isValidCpf(value)) {
            return false;
        }
        if (mValidatorKind == VALIDATOR_DATE && !isValidDate(value, getDatePattern())) {
            return false;
        }
        // A regex given with any kind must match the whole value.
        return StringUtils.isEmpty(mValidatorRegex) || matches(mValidatorRegex, value);
    }

    /**
     * The trimmed text as shown, mask literals included.
     */
    public String getValue() {
        CharSequence text = getText();
        return text == null ? "" : text.toString().trim();
    }

    /**
     * The message of the last failed {@link #validate()}, null before any failure.
     */
    public String getTestErrorString() {
        return mLastErrorMessage;
    }

    /**
     * A regex that does not compile cannot be checked, so the value is let through.
     */
    static boolean matches(String regex, String value) {
        try {
            return Pattern.compile(regex).matcher(value).matches();
        } catch (PatternSyntaxException e) {
            return true;
        }
    }

    /**
     * Strict parse: no lenient roll-over (31/02 fails) and the whole text must be consumed.
     */
    static boolean isValidDate(String value, String pattern) {
        if (StringUtils.isEmpty(pattern)) {
            return true;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return format.parse(value, position) != null && position.getErrorIndex() < 0
                && position.getIndex() == value.length();
    }

    /**
     * Brazilian CPF: 11 digits (other characters ignored), not all equal, with two mod-11 check
     * digits.
     */
    static boolean isValidCpf(String value) {
        int[] digits = new int[11];
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                if (count == digits.length) {
                    return false;
                }
                digits[count++] = c - '0';
            }
        }
        if (count != digits.length) {
            return false;
        }
        boolean allEqual = true;
        for (int i = 1; i < digits.length; i++) {
            if (digits[i] != digits[0]) {
                allEqual = false;
                break;
            }
        }
        return !allEqual && cpfCheckDigit(digits, 9) == digits[9]
                && cpfCheckDigit(digits, 10) == digits[10];
    }

    /** Check digit computed over the first {@code length} digits. */
    private static int cpfCheckDigit(int[] digits, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += digits[i] * (length + 1 - i);
        }
        int rest = (sum * 10) % 11;
        return rest == 10 ? 0 : rest;
    }

    /**
     * The typed characters of text under mask: literals in their place and stray separators (mask
     * literals that are not letters or digits) are dropped. rawBefore[0] receives how many typed
     * characters come before index cursor.
     */
    static String unmask(CharSequence text, String mask, int cursor, int[] rawBefore) {
        StringBuilder raw = new StringBuilder();
        int before = 0;
        int m = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (m < mask.length() && mask.charAt(m) != MASK_SLOT && mask.charAt(m) == c) {
                m++;
                continue;
            }
            if (c != MASK_SLOT && mask.indexOf(c) >= 0 && !Character.isLetterOrDigit(c)) {
                continue;
            }
            raw.append(c);
            if (i < cursor) {
                before++;
            }
            while (m < mask.length() && mask.charAt(m) != MASK_SLOT) {
                m++;
            }
            if (m < mask.length()) {
                m++;
            }
        }
        rawBefore[0] = before;
        return raw.toString();
    }

    /**
     * Puts raw into the mask's slots; characters beyond the last slot are cut.
     */
    static String format(String raw, String mask) {
        StringBuilder out = new StringBuilder();
        int r = 0;
        for (int i = 0; i < mask.length() && r < raw.length(); i++) {
            char m = mask.charAt(i);
            out.append(m == MASK_SLOT ? raw.charAt(r++) : m);
        }
        return out.toString();
    }

    /**
     * Index in formatted text just after the count-th typed character.
     */
    static int positionAfter(int count, String formatted, String mask) {
        if (count <= 0) {
            return 0;
        }
        int seen = 0;
        for (int i = 0; i < formatted.length() && i < mask.length(); i++) {
            if (mask.charAt(i) == MASK_SLOT && ++seen == count) {
                return i + 1;
            }
        }
        return formatted.length();
    }

    /**
     * Reformats the text after every change. Deleting a lone literal with backspace (or the
     * delete key) also removes the typed character before (after) it, as the literal itself would
     * come straight back.
     */
    private class MaskWatcher implements TextWatcher {
        private static final int DELETED_NONE = 0;
        private static final int DELETED_BACKWARD = 1;
        private static final int DELETED_FORWARD = 2;

        private boolean mSelfChange;
        private int mDeletedLiteral = DELETED_NONE;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (mSelfChange) {
                return;
            }
            mDeletedLiteral = DELETED_NONE;
            String mask = getEffectiveMask();
            if (mask == null || count != 1 || after != 0 || start >= mask.length()
                    || mask.charAt(start) == MASK_SLOT || s.charAt(start) != mask.charAt(start)) {
                return;
            }
            int cursor = Selection.getSelectionEnd(s);
            if (cursor == start + 1) {
                mDeletedLiteral = DELETED_BACKWARD;
            } else if (cursor == start) {
                mDeletedLiteral = DELETED_FORWARD;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mSelfChange) {
                return;
            }
            int deleted = mDeletedLiteral;
            mDeletedLiteral = DELETED_NONE;
            String mask = getEffectiveMask();
            if (mask == null) {
                return;
            }
            int cursor = Selection.getSelectionEnd(s);
            if (cursor < 0) {
                cursor = s.length();
            }
            int[] rawBefore = new int[1];
            String raw = unmask(s, mask, cursor, rawBefore);
            int typedBefore = rawBefore[0];
            if (deleted == DELETED_BACKWARD && typedBefore > 0) {
                raw = raw.substring(0, typedBefore - 1) + raw.substring(typedBefore);
                typedBefore--;
            } else if (deleted == DELETED_FORWARD && typedBefore < raw.length()) {
                raw = raw.substring(0, typedBefore) + raw.substring(typedBefore + 1);
            }
            String formatted = format(raw, mask);
            if (formatted.contentEquals(s)) {
                return;
            }
            mSelfChange = true;
            // The filters include the key listener's (digits only for a number field), which
            // would drop the literals.
            InputFilter[] filters = s.getFilters();
            try {
                s.setFilters(new InputFilter[0]);
                s.replace(0, s.length(), formatted);
            } finally {
                s.setFilters(filters);
                mSelfChange = false;
            }
            Selection.setSelection(s, Math.min(positionAfter(typedBefore, formatted, mask),
                    s.length()));
        }
    }
}
