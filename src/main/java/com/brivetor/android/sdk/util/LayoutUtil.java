/*
 * Builds Android layout parameters and container views in code. The parameter helpers stack: the
 * gravity-and-margins variant calls the margins variant, which calls linearParams, so each adds
 * one setting to a plain width/height object. Every container factory gives the same fixed
 * background colour. The sized and margin variants start from the plain factory and then attach
 * parameters. createDivider and createListView return single ready-made views.
 */
package com.brivetor.android.sdk.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class LayoutUtil {

	/**
	 * Width and height take pixel counts or the MATCH_PARENT and WRAP_CONTENT constants. The
	 * margins are in pixels.
	 */
	public static LinearLayout.LayoutParams linearParamsWithMargins(int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
		LinearLayout.LayoutParams params = linearParams(width, height);
		params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		return params;
	}

	public static LinearLayout.LayoutParams linearParamsWithMarginsGravity(int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int gravity) {
		LinearLayout.LayoutParams params = linearParamsWithMargins(width, height, leftMargin, topMargin, rightMargin, bottomMargin);
		params.gravity = gravity;
		return params;
	}

	public static LinearLayout.LayoutParams linearParamsWithGravity(int width, int height, int gravity) {
		LinearLayout.LayoutParams params = linearParams(width, height);
		params.gravity = gravity;
		return params;
	}

	public static LinearLayout.LayoutParams linearParams(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}
	
	public static LinearLayout createLinearLayout(Context context, int orientation) {
		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(0xFFEEEEEE);
		layout.setOrientation(orientation);
		return layout;
	}
	
	/**
	 * LinearLayout.LayoutParams describe placement inside a LinearLayout parent, so this layout is
	 * meant to be added to one.
	 */
	public static LinearLayout createLinearLayoutWithSize(Context context, int orientation, int width, int height) {
		LinearLayout layout = createLinearLayout(context, orientation);
		layout.setBackgroundColor(0xFFEEEEEE);
		layout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		return layout;
	}
	
	/**
	 * The margins take effect only when the layout's parent is a LinearLayout, since these are
	 * LinearLayout parameters.
	 */
	public static LinearLayout createLinearLayoutWithMargins(Context context, int orientation, int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
		LinearLayout layout = createLinearLayout(context, orientation);
		layout.setBackgroundColor(0xFFEEEEEE);
		layout.setLayoutParams(linearParamsWithMargins(width, height, leftMargin, topMargin, rightMargin, bottomMargin));
		return layout;
	}
	
	
	public static RelativeLayout.LayoutParams relativeParams(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}
	
	public static RelativeLayout createRelativeLayout(Context context) {
		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(0xFFEEEEEE);
		return layout;
	}
	
	/**
	 * The RelativeLayout parameters set here fit a RelativeLayout parent, not the layout's own
	 * children.
	 */
	public static RelativeLayout createRelativeLayoutWithSize(Context context, int width, int height) {
		RelativeLayout layout = createRelativeLayout(context);
		layout.setBackgroundColor(0xFFEEEEEE);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		return layout;
	}
	
	

	public static View createDivider(Context context) {
		View divider = new View(context);
		int dividerMargin = SdkUtils.dpToPx(context, 5.0F);
		divider.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
		divider.setLayoutParams(linearParamsWithMarginsGravity(ViewGroup.LayoutParams.MATCH_PARENT, 2, dividerMargin, dividerMargin, dividerMargin, dividerMargin, Gravity.CENTER));
		return divider;
	}
	
	/**
	 * Built on the application context rather than the given one. It fills its parent and hides
	 * the vertical scroll bar.
	 */
	public static ListView createListView(Context context) {
		ListView listView = new ListView(context.getApplicationContext());
		listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		listView.setVerticalScrollBarEnabled(false);
		return listView;
	}
}
