/*
 * Serves as the base activity for the SDK's screens. On creation it applies orientation, the
 * platform theme and the BrivetorConfig settings, and it offers shared helpers: alert and success
 * dialogs tinted with the theme color, a reference-counted loading dialog, localized text lookup,
 * preferences under a BRIVETOR_ prefix, recursive text sizing and a query-string state parser.
 * showProgress and hideProgress share pendingRequestCount, so overlapping requests keep one
 * spinner open until the last one ends. onDestroy runs the onBeforeDestroy hook before the
 * platform teardown.
 */
package com.brivetor.android.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivetor.android.sdk.constant.AppConstants;
import com.brivetor.android.sdk.model.PreferenceStore;
import com.brivetor.android.sdk.util.LayoutUtil;
import com.brivetor.android.sdk.util.PaymentHelper;
import com.brivetor.android.sdk.util.SdkUtils;
import com.brivetor.android.sdk.util.StringUtils;

import java.util.Locale;

public class BrivetorBaseActivity extends AppCompatActivity {
	/**
	 * One spinner is shared by all requests; pendingRequestCount counts showProgress calls not yet
	 * matched by hideProgress.
	 */
	private ProgressDialog progressDialog;
	private int pendingRequestCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Portrait is locked only below Android 8.0 (API 26).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate: Material Light on API 21 and above, Holo Light
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_Material_Light);
        }else{
            setTheme(android.R.style.Theme_Holo_Light);
        }
		int themeColorFromConfig = BrivetorConfig.getThemeColor();
		// A value of -1 from BrivetorConfig is treated as no configured color, so the default
		// theme color is used.
		if(themeColorFromConfig != -1){
			SdkUtils.setThemeColor(this, themeColorFromConfig);
		}else{
			SdkUtils.setThemeColor(this, SdkUtils.getDefaultThemeColor(this));
		}

		// The method and country filters are copied from BrivetorConfig into SdkUtils each time an
		// activity is created.
		SdkUtils.setPaymentMethods(BrivetorConfig.getPaymentMethods());
		SdkUtils.setDisabledPaymentMethods(BrivetorConfig.getDisablePM());

		SdkUtils.setEnabledCountries(BrivetorConfig.getEnableCountry());
		SdkUtils.setDisabledCountries(BrivetorConfig.getDisableCountry());
		SdkUtils.setDefaultCountry(BrivetorConfig.getDefaultCountry());
	}

	public void showDialog(String title, String message, OnClickListener okListener, OnDismissListener onDismissListener) {
		// Same as showMessageDialog, with the platform alert icon.
		showMessageDialog(title, message, getResources().getDrawable(android.R.drawable.ic_dialog_alert), okListener, onDismissListener);
	}

	public void showMessageDialog(String title, String message, Drawable drawable, OnClickListener okListener,
			OnDismissListener dismissListener) {
		// The dialog has only an OK button, and either listener may be null. AlertDialog creates
		// its buttons during show(), so the tint comes after it.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setIcon(drawable).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
				.create();
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
		Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setTextColor(SdkUtils.getThemeColor());

	}

	public void showPositiveDialog(OnClickListener okListener) {
		// Not cancelable, so the dialog closes only through OK, and okListener always runs.
		AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false)
				.setView(buildSuccessView()).setPositiveButton(android.R.string.ok, okListener).create();

		dialog.show();
		Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setTextColor(SdkUtils.getThemeColor());
	}

	/**
	 * Builds a 40x40 dp success image above the localized PAYMENT_TIPS_DONE text, both centered
	 * horizontally.
	 */
	private View buildSuccessView() {
		LinearLayout view = new LinearLayout(this);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		view.setOrientation(LinearLayout.VERTICAL);

		ImageView imageView = new ImageView(this);
		LinearLayout.LayoutParams imageViewParams = LayoutUtil.linearParamsWithMarginsGravity(dpToPx(40), dpToPx(40), 0, dpToPx(10), 0,
				dpToPx(5), Gravity.CENTER_HORIZONTAL);

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageBitmap(PaymentHelper.loadSdkImage(this, "success"));
		view.addView(imageView, imageViewParams);

		TextView textView = new TextView(this);
		LinearLayout.LayoutParams textParams = LayoutUtil.linearParamsWithMarginsGravity(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0, dpToPx(5), 0, dpToPx(5), Gravity.CENTER_HORIZONTAL);

		textView.setTextColor(Color.BLACK);
		textView.setText(getLocalizedText("PAYMENT_TIPS_DONE"));
		textView.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
		view.addView(textView, textParams);
		return view;
	}

	public void showToast(final CharSequence toast, int duration) {
		Toast.makeText(this, toast, duration).show();
	}

	public void showLoading(String message) {
		this.showProgress(message, false);
	}

	/**
	 * Only the first pending request creates the dialog; later calls update cancelable and add to
	 * the count. For example, with two requests the count reaches 2, the first hideProgress leaves
	 * 1 and keeps the dialog, and the second brings it to 0 and dismisses it.
	 */
	public void showProgress(String message, boolean cancelable) {
		if (null == progressDialog) {
			progressDialog = ProgressDialog.show(this, null, message, true, cancelable);
		}
		progressDialog.setCancelable(cancelable);
		pendingRequestCount++;
	}

	public void hideProgress() {
		// The count is floored at zero, so an unmatched call leaves it at zero, and the dialog is
		// cleared only when the count reaches exactly 0.
		pendingRequestCount--;
		if (pendingRequestCount < 0) {
			pendingRequestCount = 0;
		}

		if (null != progressDialog && 0 == pendingRequestCount) {

			progressDialog.hide();
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			progressDialog = null;
		}
	}

	public int dpToPx(float dp) {
		return SdkUtils.dpToPx(this, dp);
	}

	/**
	 * Picks the language in this order: the request language, then the BrivetorConfig language,
	 * then the device locale. A Chinese device locale in Taiwan, Hong Kong or Macau maps to "tw";
	 * for example, zh-HK gives "tw" and zh-CN gives "zh".
	 */
	protected String getLocalizedText(String key) {
		String language;
		if(!StringUtils.isEmpty(SdkUtils.getRequestLanguage())){
			language = SdkUtils.getRequestLanguage();
			return AppConstants.getLocalizedText(this, key, language);
		} else if (!StringUtils.isEmpty(BrivetorConfig.getLanguage())) {
			language = BrivetorConfig.getLanguage();
			return AppConstants.getLocalizedText(this, key, language);
		} else {
			language = Locale.getDefault().getLanguage();
			if (language.equals("zh")) {
				String country = Locale.getDefault().getCountry().toLowerCase();
				if (country.equals("tw") || country.equals("hk") || country.equals("mo")) {
					language = "tw";
					return AppConstants.getLocalizedText(this, key, language);
				}
			}
			return AppConstants.getLocalizedText(this, key, language);
		}
	}

	/***
	 * save a value under a "BRIVETOR_" prefixed key
	 *
	 * @param key
	 * @param value
	 */
	public void saveSetting(String key, String value) {
		PreferenceStore.getInstance(this).putString("BRIVETOR_" + key, value);
	}

	/***
	 * load a value saved under a "BRIVETOR_" prefixed key
	 *
	 * @param key
	 * @return
	 */
	public String loadSetting(String key) {
		return PreferenceStore.getInstance(this).getString("BRIVETOR_" + key);
	}

	@Override
	protected void onDestroy() {
		onBeforeDestroy();
		super.onDestroy();
		Log.v(getClass().getSimpleName(), "onDestroy");
	}

	protected void onBeforeDestroy() {

	}

	/**
	 * Walks the tree depth-first and sets each TextView leaf, Buttons included, to the size in sp;
	 * a ViewGroup is only descended into.
	 */
	public void setTextSizeRecursive(View view, int textSizeSp) {
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			int childCount = viewGroup.getChildCount();
			for (int index = 0; index < childCount; index++) {
				View child = viewGroup.getChildAt(index);
				setTextSizeRecursive(child, textSizeSp);
			}
		} else if (view instanceof TextView) {
			((TextView) view).setTextSize(textSizeSp);
		}
	}

	/**
	 * Takes the text after the first "=" of the last pair containing "state" anywhere. For
	 * example, "id=7&state=completed" gives "completed". If no pair contains "state", or that pair
	 * has no value, the result is "".
	 */
	public String parseState(String queryString){
		String[] query = queryString.split("&");
		String state = "";
		for (int i = 0; i < query.length; i ++){
			if (query[i].contains("state")){
				// Only the text between the first and second "=" is kept; for example, "state=a=b"
				// gives "a".
				String[] pair = query[i].split("=");
				state = pair.length > 1 ? pair[1] : "";
			}
		}
		return state;
	}
}
