/*
 * Tints EditText and CheckBox widgets with a given colour, choosing the API by platform level:
 * AppCompat or Lollipop tint lists where they exist, and wrapped drawables before that.
 * tintEditText builds a three-state list with createTintList, then recolours the cursor through
 * reflection on TextView and its editor's private fields. setFocusedTextColor likewise writes a
 * list from buildColorStateList into a private field. Reflection failures are printed and
 * otherwise ignored, which leaves the cursor or text colour unchanged.
 */
package com.brivetor.android.sdk.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.appcompat.R;
import android.support.v7.widget.AppCompatEditText;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

public class TintUtils {

    /**
     * ColorStateList picks the first spec that matches. Disabled is tested first, then enabled
     * with neither pressed nor focused, and the empty spec matches the rest. Example: an enabled,
     * focused view fails the first two specs and gets tintColor. From Lollipop the first two
     * colours come from colorControlNormal; before that they use a fixed colour.
     */
    private static ColorStateList createTintList(@NonNull Context context, @ColorInt int tintColor) {
        final int[][] states = new int[3][];
        final int[] colors = new int[3];
        int i = 0;
        states[i] = new int[]{-android.R.attr.state_enabled};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colors[i] = ThemeUtils.resolveColor(context, android.R.attr.colorControlNormal);
        } else {
            colors[i] = 0xFFEEEEEE;
        }
        i++;
        states[i] = new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colors[i] = ThemeUtils.resolveColor(context, android.R.attr.colorControlNormal);
        } else {
            colors[i] = 0xFFEEEEEE;
        }
        i++;
        states[i] = new int[]{};
        colors[i] = tintColor;
        return new ColorStateList(states, colors);
    }

    public static void tintEditText(@NonNull EditText editText, @ColorInt int color) {
        ColorStateList editTextTint = createTintList(editText.getContext(), color);
        // AppCompatEditText is handled first at every API level through its support tint list.
        // Other EditTexts use the platform tint list from Lollipop on.
        if(editText instanceof AppCompatEditText){
            ((AppCompatEditText)editText).setSupportBackgroundTintList(editTextTint);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setBackgroundTintList(editTextTint);
        } else {
            // Below Lollipop only AutoCompleteTextView backgrounds are wrapped and tinted with the
            // plain colour, so other EditTexts keep their background. The cursor is still tinted
            // either way.
            if(editText instanceof AutoCompleteTextView) {
                final Drawable editTextBackground = editText.getBackground();
                final Drawable wrappedDrawable = DrawableCompat.wrap(editTextBackground);
                DrawableCompat.setTint(wrappedDrawable, color);
                editText.setBackgroundDrawable(wrappedDrawable);
            }
        }
        tintCursor(editText, color);
    }

    public static void tintCheckBox(@NonNull CheckBox checkBox, @ColorInt int color) {
        final int uncheckedColor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            uncheckedColor = ThemeUtils.resolveColor(checkBox.getContext(), android.R.attr.colorControlNormal);
        } else {
            uncheckedColor = 0xFF999999;
        }
        // Unchecked uses colorControlNormal from Lollipop onwards and a fixed grey before;
        // checked uses the given color
        final ColorStateList tintList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        uncheckedColor,
                        color
                }
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkBox.setButtonTintList(tintList);
        } else {
            // Before Lollipop the button is replaced with the AppCompat check drawable wrapped for
            // tinting, so any button drawable set on the box earlier is replaced.
            Drawable drawable = ContextCompat.getDrawable(checkBox.getContext(), R.drawable.abc_btn_check_material);
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTintList(drawable, tintList);
            checkBox.setButtonDrawable(drawable);
        }
    }

    /**
     * Reads the cursor drawable resource id from TextView and loads it twice. Each copy is
     * filtered to the colour with SRC_IN, which keeps the drawable's shape but takes the new
     * colour. The pair is stored as a two-element array in the editor's mCursorDrawable, and that
     * store is the last step, so an earlier failure changes nothing.
     */
    private static void tintCursor(@NonNull EditText editText, @ColorInt int color) {
        try {
            Field fCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);

            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);

            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes);
            drawables[1] = ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            fCursorDrawable.set(editor, drawables);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setFocusedTextColor(EditText editText, int color) {
        if(editText != null) {
            Field field;
            try {
                // getDeclaredField searches only the runtime class itself, not its superclasses.
                // The field is therefore found only when the EditText's own class declares
                // mFocusedTextColor; otherwise the exception is printed.
                field = editText.getClass().getDeclaredField("mFocusedTextColor");
                field.setAccessible(true);
                // Zero for the other three colours makes every state use color.
                field.set(editText, buildColorStateList(color, 0, 0, 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A 0 argument means "use defaultColor", so fully transparent black cannot be picked for
     * pressed, focused or disabled. Specs are matched in order, so pressed comes before focused.
     */
    public static ColorStateList buildColorStateList(int defaultColor, int pressedColor, int focusedColor, int disabledColor) {
        pressedColor = pressedColor != 0 ? pressedColor: defaultColor;
        focusedColor = focusedColor != 0 ? focusedColor: defaultColor;
        disabledColor = disabledColor != 0 ? disabledColor: defaultColor;
        int[] colors = new int[]{pressedColor, focusedColor, disabledColor, defaultColor};
        // Example: an enabled, focused view that is not pressed fails the first spec and matches
        // the second, so it gets focusedColor. A disabled view matches the third and gets
        // disabledColor.
        int[][] states = new int[][]{{android.R.attr.state_pressed, android.R.attr.state_enabled}, {android.R.attr.state_enabled, android.R.attr.state_focused}, {-android.R.attr.state_enabled}, {android.R.attr.state_enabled}};
        return new ColorStateList(states, colors);
    }

}
