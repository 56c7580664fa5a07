package com.brivetor.android.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivetor.android.sdk.PaymentWebActivity;
import com.brivetor.android.sdk.BrivetorActivity;
import com.brivetor.android.sdk.model.PayResponse;
import com.brivetor.android.sdk.ui.FillFormPaymentFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PaymentHelper {
	
	public static boolean startPaymentFlow(BrivetorActivity activity, PayResponse payResponse) {
		String firstTodoStr = payResponse.getFirstTodoStr();
		if (firstTodoStr.equals("redirect")) {
			Intent intent = new Intent(activity, PaymentWebActivity.class);			

			// pass back argument
			intent.putExtra("intent_key", payResponse);

			// start activity
			activity.startActivityForResult(intent, 1);	
		} else if (firstTodoStr.equals("fillform")) {
			FillFormPaymentFragment fragment = FillFormPaymentFragment.newResponseInstance(activity, payResponse);
			fragment.show(activity.getSupportFragmentManager(), FillFormPaymentFragment.TAG);
		} else if (firstTodoStr.equals("instruct")) {
			Intent intent = new Intent(activity, PaymentWebActivity.class);			

			// pass back argument
			intent.putExtra("intent_key", payResponse);
			// Only the instruct case adds tips_key, which together with the request code separates
			// it from redirect.
			intent.putExtra("tips_key", "tips_VALUE");

			// start activity
			activity.startActivityForResult(intent, 2);
		} else {
			activity.showResultDialog(payResponse.getStateStr());
		}
		return true;
	}

	/**
	 * The logo is loaded from its own subfolder, unlike the other images.
	 */
	public static Bitmap loadLogo(Context context) {
		return loadBitmap(context, "brivetor_logo", "brivetor/logo");
	}

	public static Bitmap loadSdkImage(Context context, String imageName) {
		return loadBitmap(context, imageName, "brivetor");
	}

	public static Bitmap loadPmImage(Context context, String imageName) {
		return loadBitmap(context, imageName, "brivetor/pm");
	}

	public static Bitmap loadCountryImage(Context context, String imageName) {
		return loadBitmap(context, imageName, "brivetor/country");
	}

	/**
	 * Opens "<assetPath>/<imageName>.png", for example "brivetor/pm/x.png". Returns null for a
	 * null context or a missing asset.
	 */
	public static Bitmap loadBitmap(Context context, String imageName, String assetPath) {
		if (context == null) {
			return null;
		}
		Bitmap bmp = null;
		InputStream in;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = context.getResources().getDisplayMetrics().densityDpi;
		options.inScaled = true;
		try {
			in = context.getAssets().open(assetPath + File.separator + imageName + ".png");
			bmp = BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

}
