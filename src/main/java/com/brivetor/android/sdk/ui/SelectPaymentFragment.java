/*
 * Shows the first payment dialog: the order amount and description, the recommended or saved
 * payment methods, and a footer that opens SelectMorePaymentFragment. getInstance hands out one
 * shared instance and keeps the activity weakly. onCreateView reads the pay request, loads the
 * list into a fresh adapter, then builds the header, list and footer directly into the dialog.
 * Rows reuse views through a holder, and an item tap passes the chosen payment to
 * selectPopularPayment unless the SDK is busy.
 */
package com.brivetor.android.sdk.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivetor.android.sdk.BrivetorActivity;
import com.brivetor.android.sdk.model.PayRequest;
import com.brivetor.android.sdk.model.PopularPayment;
import com.brivetor.android.sdk.util.LayoutUtil;
import com.brivetor.android.sdk.util.PaymentCatalog;
import com.brivetor.android.sdk.util.PaymentHelper;
import com.brivetor.android.sdk.util.SdkUtils;
import com.brivetor.android.sdk.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class SelectPaymentFragment extends BrivetorBaseFragment {
  public static final String TAG = SelectPaymentFragment.class.getSimpleName();
  /**
   * Filled by loadPayments; its positions match the adapter rows, and the click handler relies on
   * that.
   */
  private ArrayList<PopularPayment> paymentList;
  private ListView paymentListView;
  /**
   * Set by createItemView and read at once by PaymentAdapter.getView for the row just built.
   */
  private ImageView iconView;
  private TextView nameView;
  private PaymentAdapter adapter;

  /**
   * Replaces the weak activity reference on every call and returns the one instance, which is
   * created only when the holder class is first loaded.
   */
  public static SelectPaymentFragment getInstance(BrivetorActivity activity) {
    activityRef = new WeakReference<>(activity);

    return SelectPaymentFragment.SingletonHolder.INSTANCE;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // payRequest must be read before the view is built, because createAmountHeader formats its
    // amount, currency and description.
    payRequest = (PayRequest) SdkUtils.getPayRequest();

    loadPayments();
    // The content goes onto the dialog directly, so null is returned.
    getDialog().setContentView(buildContentView());

    return null;
  }

  private void loadPayments() {
    // get payments here
    if (SdkUtils.getSavedPaymentCodes().length > 0) {
      // With saved codes only the first seven are shown here and the rest belong to the
      // more-payments dialog; with ten codes this list gets codes 0 to 6.
      paymentList = PaymentCatalog.getPaymentsByCodes(getActivity(),
          Arrays.copyOfRange(SdkUtils.getSavedPaymentCodes(), 0, 7));
    } else {
      paymentList = null;
      // Fallback order: the recommendations for the COUNTRY preference, then those for the device
      // country if it has payments, then global whenever the result is null or empty. For example,
      // a preference country with no recommendations ends at global.
      if (!StringUtils.isAllBlank(getPreference("COUNTRY"))) {
        paymentList = PaymentCatalog.getRecommendedPayments(getActivity(),
            getPreference("COUNTRY"));
      } else {
        if (PaymentCatalog.hasCountryPayments(getActivity(), SdkUtils.getDefaultCountry(getActivity()))) {
          paymentList = PaymentCatalog.getRecommendedPayments(getActivity(),
              SdkUtils.getDefaultCountry(getActivity()));
        }
      }

      if (paymentList == null || paymentList.size() == 0) {
        paymentList = PaymentCatalog.getRecommendedPayments(getActivity(), "global");
      }
      // Only the catalog lists pass through filterPayments; the saved-code list is used as loaded.
      paymentList = SdkUtils.filterPayments(paymentList);
    }

    adapter = new PaymentAdapter();
    adapter.setItems(paymentList);


  }

  private View buildContentView() {

    View layout = createListLayout();

    // With 1 to 6 saved codes no footer link is added; with none, or with seven or more, it is.
    // For example, ten codes show seven rows here and a footer that reaches the other three.
    int usedPMCount = SdkUtils.getSavedPaymentCodes().length;

    if (usedPMCount > 0 && usedPMCount < 7) {
      paymentListView.removeFooterView(createOtherMethodsFooter());
    } else {
      // add footer to view
      paymentListView.addFooterView(createOtherMethodsFooter());
    }
    // The footer is added before the adapter is set, the order that older ListView versions
    // require.
    paymentListView.setAdapter(adapter);
    paymentListView.setDrawSelectorOnTop(true);

    paymentListView
        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> adapterView, View view,
                                  int position, long id) {
            if (SdkUtils.isBusy()) {
              return;
            }
            selectPopularPayment(paymentList.get(position));
          }
        });

    return layout;
  }

  /**
   * Builds the header, a divider and then the list or the empty view. The list view is created
   * even when paymentList is empty, because buildContentView configures it in every case.
   */
  private View createListLayout() {

    // for layout
    int defaultMidPadding = dpToPixels(17);
    int defaultBigPadding = dpToPixels(15);
    // Add views
    LinearLayout containerView = LayoutUtil.createLinearLayoutWithSize(getActivity(), LinearLayout.VERTICAL, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    containerView.setPadding(defaultBigPadding, defaultMidPadding, defaultBigPadding, defaultMidPadding);

    containerView.addView(createAmountHeader());

    containerView.addView(LayoutUtil.createDivider(getActivity()));

    paymentListView = LayoutUtil.createListView(getActivity());

    if (paymentList.size() > 0) {
      containerView.addView(paymentListView);
    } else {
      containerView.addView(createEmptyView());
    }

    return containerView;
  }

  public void showMorePayments() {
    // Opens the second dialog with the device default country, though that fragment still prefers
    // the COUNTRY preference when it builds its lists.
    SelectMorePaymentFragment.newInstance(SdkUtils.getDefaultCountry(getActivity())).showAllowingStateLoss(
        getFragmentManager(), SelectMorePaymentFragment.TAG);
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    super.onDismiss(dialogInterface);
    FragmentActivity activity = getActivity();
    // Passes the dismissal on to the activity when it listens for dismissals, so the host learns
    // that the dialog closed.
    if (activity instanceof DialogInterface.OnDismissListener) {
      ((DialogInterface.OnDismissListener) activity).onDismiss(dialogInterface);
    }
  }

  private View createAmountHeader() {
    // for layout
    int defaultSmallPadding = dpToPixels(5);
    RelativeLayout layout = LayoutUtil.createRelativeLayoutWithSize(getActivity(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.setPadding(0, 0, 0, defaultSmallPadding);
    // Id 1 lets the description's LEFT_OF and START_OF rules refer to the amount view.
    int amountId = 1;
    // #################Amount Text#######################
    // Add views
    TextView amountView = new TextView(getActivity());
    amountView.setId(amountId);

    // Prepare amount layout parameters
    RelativeLayout.LayoutParams amountLayoutParams = LayoutUtil.relativeParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    amountLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    if (supportsRtlApi()) {
      amountLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
    }

    amountView.setTextSize(20);
    // Shows the amount and then the upper-cased currency, so 9.99 with "usd" gives "9.99 USD";
    // with no request the text is a single space.
    amountView.setText((payRequest != null ? payRequest.getAmount() : "") + " "
        + (payRequest != null ? payRequest.getCurrency().toUpperCase(Locale.ENGLISH) : ""));
    // Holds the amount to one line about four ems wide with the middle elided, so a long amount
    // does not push the description out.
    amountView.setMaxEms(4);
    amountView.setSingleLine();
    amountView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    amountView.setTextColor(getThemeColor());
    amountView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

    layout.addView(amountView, amountLayoutParams);

    TextView descriptionView = new TextView(getActivity());

    RelativeLayout.LayoutParams descriptionLayoutParams = LayoutUtil.relativeParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    descriptionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    // Align with amount view, and place self left to amount view
    descriptionLayoutParams.addRule(RelativeLayout.LEFT_OF, amountView.getId());

    if (supportsRtlApi()) {
      descriptionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
      descriptionLayoutParams.addRule(RelativeLayout.START_OF, amountView.getId());
      descriptionLayoutParams.setMarginEnd(defaultSmallPadding);
    }
    // Both margins keep a 5dp gap between description and amount in either direction; the
    // description takes up to two lines and ends in an ellipsis.
    descriptionLayoutParams.rightMargin = defaultSmallPadding;
    descriptionView.setTextSize(20);
    descriptionView.setText(payRequest != null ? payRequest.getDescription()
        : "");
    descriptionView.setMaxLines(2);
    descriptionView.setEllipsize(TextUtils.TruncateAt.END);
    descriptionView.setTextColor(0xFF000000);
    descriptionView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    layout.addView(descriptionView, descriptionLayoutParams);// end

    return layout;

  }

  /**
   * Builds one row: a 40dp icon and the name, 10dp padding, and 5dp between them; the new views
   * stay in iconView and nameView for the adapter.
   */
  private View createItemView() {
    // Prepare common layout parameters.
    int defaultSmallPadding = dpToPixels(5);
    int defaultBigPadding = dpToPixels(10);

    LinearLayout itemLayout = new LinearLayout(getActivity());
    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
    itemLayout.setGravity(Gravity.CENTER_VERTICAL);
    itemLayout.setLayoutParams(new AbsListView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    itemLayout.setPadding(defaultBigPadding, defaultBigPadding,
        defaultBigPadding, defaultBigPadding);

    // ########## IMAGE ##########
    iconView = new ImageView(getActivity());
    LinearLayout.LayoutParams iconLayoutParams = LayoutUtil.linearParams(
        dpToPixels(40), ViewGroup.LayoutParams.WRAP_CONTENT);
    iconLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

    if (supportsRtlApi()) {
      iconLayoutParams.setMarginEnd(defaultSmallPadding);
    }
    iconLayoutParams.rightMargin = defaultSmallPadding;
    itemLayout.addView(iconView, iconLayoutParams);

    nameView = new TextView(getActivity());
    nameView.setTextSize(16);
    nameView.setTextColor(0xFF000000);
    nameView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

    LinearLayout.LayoutParams nameLayoutParams = LayoutUtil.linearParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    nameLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

    itemLayout.addView(nameView, nameLayoutParams);

    return itemLayout;
  }

  /**
   * Builds the tappable footer row, with localized link text at the start and an arrow at the end;
   * a tap anywhere on it opens the more-payments dialog unless the SDK is busy. Each call makes a
   * new view.
   */
  private View createOtherMethodsFooter() {
    int defaultBigPadding = dpToPixels(10);
    int arrowId = 1;

    RelativeLayout linkLayout = LayoutUtil
        .createRelativeLayout(getActivity());
    linkLayout.setPadding(defaultBigPadding, defaultBigPadding, 0,
        defaultBigPadding);

    setRippleBackground(linkLayout);

    final TextView linkView = new TextView(getActivity());

    RelativeLayout.LayoutParams linkLayoutParams = LayoutUtil
        .relativeParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    linkLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    linkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

    if (supportsRtlApi()) {
      linkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
    }
    linkView.setTextSize(18);
    linkView.setTextColor(0xff000000);
    // Plain and relative padding both keep 10dp at the end, so the text does not run into the
    // arrow.
    linkView.setPadding(0, 0, defaultBigPadding, 0);
    linkView.setPaddingRelative(0, 0, defaultBigPadding, 0);
    linkLayout.addView(linkView, linkLayoutParams);
    linkView.setText(getLocalizedString("OTHER_PAYMENT_METHODS"));
    linkView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    linkLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (SdkUtils.isBusy()) {
          return;
        }
        showMorePayments();
      }
    });

    // #################ARROW#######################
    ImageView arrowView = new ImageView(getActivity());
    arrowView.setId(arrowId);
    RelativeLayout.LayoutParams arrowLayoutParams = LayoutUtil
        .relativeParams(30, 40);
    arrowLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    if (supportsRtlApi()) {
      arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
    }
    Bitmap arrowBp = PaymentHelper.loadSdkImage(getActivity(), "arrow");
    // In right-to-left layouts the bitmap goes through scaleBitmap with factors -1 and 1 before it
    // is shown.
    if (isRtl()) {
      arrowView.setImageBitmap(scaleBitmap(arrowBp, -1, 1));
    } else {
      arrowView.setImageBitmap(arrowBp);
    }

    arrowView.setScaleType(ImageView.ScaleType.FIT_XY);
    linkLayout.addView(arrowView, arrowLayoutParams);// end

    return linkLayout;

  }

  /**
   * Picks the background by platform level: from Lollipop a ripple with a light grey press colour
   * over the selector, from Jelly Bean the selector through setBackground, and earlier the older
   * setBackgroundDrawable.
   */
  private void setRippleBackground(View view) {
    Drawable drawable = createSelectorDrawable();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}};
      int[] colors = new int[]{0xffeeeeee};
      ColorStateList colorStateList = new ColorStateList(states, colors);
      RippleDrawable rippleDrawable = new RippleDrawable(colorStateList, drawable, null);
      view.setBackground(rippleDrawable);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      view.setBackground(createSelectorDrawable());
    } else {
      view.setBackgroundDrawable(createSelectorDrawable());
    }
  }

  /**
   * Builds the pressed and normal background states. StateListDrawable uses the first entry whose
   * states all match, so the pressed and focused entries must come before the enabled and empty
   * catch-all entries. Colours are set only from Jelly Bean on; below that both shapes have no
   * fill.
   */
  public static Drawable createSelectorDrawable() {
    StateListDrawable stateListDrawable = new StateListDrawable();
    int pressed = android.R.attr.state_pressed;
    int focused = android.R.attr.state_focused;
    int enabled = android.R.attr.state_enabled;
    GradientDrawable pressedDrawable = new GradientDrawable();
    GradientDrawable normalDrawable = new GradientDrawable();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      pressedDrawable.setColor(0xff999999);
      normalDrawable.setColor(0xffeeeeee);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      normalDrawable.setColor(0xffeeeeee);
      pressedDrawable.setColor(0xff90d7ee);
    }
    stateListDrawable.addState(new int[]{pressed, enabled}, pressedDrawable);
    stateListDrawable.addState(new int[]{focused, enabled}, pressedDrawable);
    stateListDrawable.addState(new int[]{focused}, pressedDrawable);
    stateListDrawable.addState(new int[]{pressed}, pressedDrawable);
    stateListDrawable.addState(new int[]{focused}, pressedDrawable);
    stateListDrawable.addState(new int[]{enabled}, normalDrawable);
    stateListDrawable.addState(new int[]{}, normalDrawable);
    return stateListDrawable;

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The singleton outlives its views, so the row and list references are dropped when it is
    // destroyed.
    paymentListView = null;
    iconView = null;
    nameView = null;
  }

  /**
   * Holder class, so INSTANCE is created when getInstance first touches it.
   */
  private static class SingletonHolder {
    private static SelectPaymentFragment INSTANCE = new SelectPaymentFragment();
  }

  /**
   * Adapter for the payment list; it copies items into its own list and reuses rows through a
   * holder kept in the row tag.
   */
  public class PaymentAdapter extends BaseAdapter {

    private List<PopularPayment> items = new ArrayList<>();

    public void setItems(List<PopularPayment> items) {
      this.items.clear();
      this.items.addAll(items);
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return getPayment(position);
    }

    public PopularPayment getPayment(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      PaymentViewHolder holder = null;
      if (convertView == null) {
        holder = new PaymentViewHolder();
        convertView = createItemView();

        // iconView and nameView hold the views that createItemView just made, and they must be
        // read before another row is built.
        holder.icon = iconView;
        holder.name = nameView;

        convertView.setTag(holder);
      } else {
        holder = (PaymentViewHolder) convertView.getTag();
      }

      holder.name.setText(getPayment(position).getName());

      // A payment with no image for its id hides the icon, so the name moves to the start.
      Bitmap bitmap = PaymentHelper.loadPmImage(getActivity(),
          getPayment(position).getPMId());
      if (bitmap != null) {
        holder.icon.setImageBitmap(bitmap);
        holder.icon.setVisibility(View.VISIBLE);
      } else {
        holder.icon.setVisibility(View.GONE);
      }

      return convertView;
    }
  }

  class PaymentViewHolder {
    public ImageView icon;
    public TextView name;
  }
}
