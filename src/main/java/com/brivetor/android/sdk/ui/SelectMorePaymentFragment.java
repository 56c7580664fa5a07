/*
 * Shows a dialog of further payment methods and lets the user switch country to reload them. On
 * view creation it picks a country from the COUNTRY preference or the device default, fills
 * paymentList and a shared adapter, then builds the header, the country selector and the list
 * directly into the dialog. When saved payment codes exist, the list is the tail of those codes
 * after the first seven; otherwise it comes from the catalog for the country or for "global".
 * Picking a country in the static picker clears paymentList, loads morePaymentList and rebuilds
 * the whole content view, so the second list view is used from then on.
 */
package com.brivetor.android.sdk.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.brivetor.android.sdk.model.PopularPayment;
import com.brivetor.android.sdk.util.LayoutUtil;
import com.brivetor.android.sdk.util.PaymentCatalog;
import com.brivetor.android.sdk.util.PaymentHelper;
import com.brivetor.android.sdk.util.SdkUtils;
import com.brivetor.android.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectMorePaymentFragment extends BrivetorBaseFragment {
  public static final String TAG = SelectMorePaymentFragment.class
      .getSimpleName();

  /**
   * A new picker is made by each newInstance call and kept in a static field, so all instances
   * share the latest one; buildContentView sets its listener on each tap and onDestroy clears it.
   */
  protected static SelectCountryFragment countryFragment;

  /**
   * Backs the first list view and its click handler; it is emptied when a country is picked, which
   * makes createHeaderView choose the second list.
   */
  protected ArrayList<PopularPayment> paymentList;
  /**
   * Filled only by loadMorePayments after a country pick; the second list's click handler indexes
   * it by row position.
   */
  protected ArrayList<PopularPayment> morePaymentList;

  /**
   * One adapter backs whichever list view is set; loadPayments and loadMorePayments each replace
   * it with a new one.
   */
  private MorePaymentAdapter adapter;

  private ListView paymentListView;
  private ListView morePaymentListView;
  /**
   * Set by createItemView for the row just built and read at once by the adapter's getView, so
   * these only point at the latest row.
   */
  private ImageView iconView;
  private TextView nameView;
  /**
   * Header country label and the tap target that opens the picker; each createHeaderView call
   * replaces it.
   */
  private TextView countryView;

  /**
   * Stores the country as the COUNTRY argument and puts a fresh country picker in the static field
   * before returning.
   */
  public static SelectMorePaymentFragment newInstance(String country) {
    SelectMorePaymentFragment f = new SelectMorePaymentFragment();

    Bundle args = new Bundle();
    args.putSerializable("COUNTRY", country);
    f.setArguments(args);

    countryFragment = SelectCountryFragment.newInstance();

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater,
                           @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    String country = "";

    // A non-blank COUNTRY preference wins; otherwise the device default country is used.
    if (!StringUtils.isAllBlank(getPreference("COUNTRY"))) {
      country = getPreference("COUNTRY");
    } else {
      country = SdkUtils.getDefaultCountry(getActivity());
    }

    // Lists must be loaded before the view is built, because createHeaderView chooses which list
    // view to add from the list sizes.
    loadPayments(country);
    getDialog().setContentView(buildContentView());

    // The content is set on the dialog just above, so no view is returned here.
    return null;
  }

  private void loadPayments(String country) {
    // get payments here
    if (SdkUtils.getSavedPaymentCodes().length > 0) {

      // Saved codes from index seven onward go here, because SelectPaymentFragment shows the first
      // seven; with ten codes this list gets codes 7, 8 and 9.
      paymentList = PaymentCatalog.getPaymentsByCodes(getActivity(),
          Arrays.copyOfRange(SdkUtils.getSavedPaymentCodes(),
              7,
              SdkUtils.getSavedPaymentCodes().length));
    } else {
      // A country with no payments of its own falls back to the global catalog, and the result is
      // then passed through filterPayments.
      if (PaymentCatalog.hasCountryPayments(getActivity(), country)) {
        paymentList = PaymentCatalog.getMorePayments(
            getActivity(), country);
      } else {
        paymentList = PaymentCatalog.getMorePayments(
            getActivity(), "global");
      }

      paymentList = SdkUtils.filterPayments(paymentList);
    }

    // setItems copies into the adapter's own list, so clearing paymentList later does not change
    // what this adapter shows.
    adapter = new MorePaymentAdapter();
    adapter.setItems(paymentList);

  }

  /**
   * Loads the popular payments for the chosen country, or the global ones when it has none,
   * filters them and replaces the adapter with one that shows them.
   */
  private void loadMorePayments(String country) {
    // get payments here
    if (PaymentCatalog.hasCountryPayments(getActivity(), country)) {
      morePaymentList = PaymentCatalog.getPopularPayments(getActivity(),
          country);
    } else {
      morePaymentList = PaymentCatalog.getPopularPayments(getActivity(),
          "global");
    }

    morePaymentList = SdkUtils.filterPayments(morePaymentList);

    adapter = new MorePaymentAdapter();
    adapter.setItems(morePaymentList);
  }

  private View buildContentView() {

    // The header builds countryView and the list view fields first, and the listeners below attach
    // to those new views.
    View layout = createHeaderView();


    countryView.setOnClickListener(new View.OnClickListener() {
      @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
      @Override
      public void onClick(View v) {
        // Taps are ignored while the SDK reports it is busy; every click handler here uses the
        // same guard.
        if (SdkUtils.isBusy()) {
          return;
        }
        countryFragment.setOnCountrySelectedListener(new SelectCountryFragment.OnCountrySelectedListener() {
          @Override
          public void onCountrySelected(String countryName, String countryIso) {
            // Emptying paymentList before the rebuild makes createHeaderView skip the first list
            // and add morePaymentListView with the new country's payments.
            paymentList.clear();
            setStringPreference("USED_COUNTRY", countryIso);

            loadMorePayments(countryIso);
            // Replaces the whole dialog content, which also binds this click listener again on the
            // new countryView.
            getDialog().setContentView(buildContentView());

            // Names of twelve or more characters become their first twelve plus an ellipsis:
            // "United Kingdom" (14) becomes "United Kingd...". This text replaces the label that
            // createHeaderView took from the COUNTRY preference, because the pick is stored under
            // USED_COUNTRY.
            if (countryName.length() >= 12) {
              countryName = countryName.substring(0, 12) + "...";
            }
            countryView.setText(countryName);
            // Records the shortened display name, not the ISO code, in the shared used-countries
            // collection.
            SdkUtils.getUsedCountries().add(countryName);
          }
        });
        countryFragment.showAllowingStateLoss(getFragmentManager(), SelectCountryFragment.TAG);

      }
    });

    // Each list view field that is set gets the shared adapter and its own click handler.
    if (paymentListView != null) {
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

              PopularPayment payment = paymentList.get(position);
              selectPopularPayment(payment);

              // Appends the chosen id and a bar to USED_PM: a stored "a|" with id "b" becomes
              // "a|b|".
              String used_pm = getPreference("USED_PM");
              setStringPreference("USED_PM", used_pm
                  + payment.getPMId() + "|");
            }
          });
    }

    if (morePaymentListView != null) {
      morePaymentListView.setAdapter(adapter);
      morePaymentListView.setDrawSelectorOnTop(true);

      morePaymentListView
          .setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
              if (SdkUtils.isBusy()) {
                return;
              }

              // Rows map to morePaymentList by position, which matches the adapter because
              // loadMorePayments filled both from the same list.
              PopularPayment payment = morePaymentList.get(position);
              selectPopularPayment(payment);
            }
          });
    }

    return layout;
  }


  /**
   * Builds one list row: a 40dp-wide icon and then the name, with 10dp padding all round. It
   * leaves the new views in iconView and nameView so the adapter can take them right after the
   * call.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  private View createItemView() {
    // Prepare common layout parameters.
    int padding = dpToPixels(10);

    LinearLayout itemLayout = new LinearLayout(getActivity());
    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
    itemLayout.setGravity(Gravity.CENTER_VERTICAL);
    itemLayout.setLayoutParams(new AbsListView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    itemLayout.setPadding(padding, padding, padding, padding);

    // ########## IMAGE ##########
    iconView = new ImageView(getActivity());
    LinearLayout.LayoutParams iconLayoutParams = LayoutUtil.linearParams(
        dpToPixels(40), ViewGroup.LayoutParams.WRAP_CONTENT);
    iconLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    // rightMargin covers layouts without RTL support, and setMarginEnd is added where the API
    // allows it, so the gap stays between icon and text in either direction.
    iconLayoutParams.rightMargin = padding;
    if (supportsRtlApi()) {
      iconLayoutParams.setMarginEnd(padding);
    }
    itemLayout.addView(iconView, iconLayoutParams);

    // ########## TITLE ##########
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
   * Builds the vertical dialog content: a title row with the country label, a divider, then a list
   * view or the empty view. The list is chosen by which payment list is non-empty, so loadPayments
   * or loadMorePayments must run first.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  private View createHeaderView() {
    // for layout
    int defaultSmallPadding = dpToPixels(5);
    int defaultMidPadding = dpToPixels(17);
    int defaultBigPadding = dpToPixels(15);

    LinearLayout containerView = LayoutUtil.createLinearLayoutWithSize(
        getActivity(), LinearLayout.VERTICAL,
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    containerView.setPadding(defaultBigPadding, defaultMidPadding,
        defaultBigPadding, defaultMidPadding);

    // ############# FIRST #################
    RelativeLayout firstLayout = LayoutUtil.createRelativeLayoutWithSize(
        getActivity(), ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    firstLayout.setPadding(0, defaultSmallPadding, 0, dpToPixels(10));

    // title
    TextView titleView = new TextView(getActivity());
    RelativeLayout.LayoutParams titleLayoutParams = LayoutUtil.relativeParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    if (supportsRtlApi()) {
      titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
    }
    titleView.setTextSize(20);
    titleView.setTextColor(0xFF000000);
    titleView.setText(getLocalizedString("OTHER_PAYMENT_OPTION"));
    titleView.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
    firstLayout.addView(titleView, titleLayoutParams);

    RelativeLayout.LayoutParams countryLayoutParams = LayoutUtil
        .relativeParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    countryLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    countryLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    if (supportsRtlApi()) {
      countryLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
    }

    countryView = new TextView(getActivity());

    String country = "";

    if (!StringUtils.isAllBlank(getPreference("COUNTRY"))) {
      // The label is the name looked up for the COUNTRY preference, or for the device default when
      // that preference is blank; it is then shortened with the same twelve-character rule as the
      // picker listener.
      country = findCountryNameByCode(getPreference("COUNTRY"));
    } else {
      country = findCountryNameByCode(SdkUtils.getDefaultCountry(getActivity()));
    }

    if (country.length() >= 12) {
      country = country.substring(0, 12) + "...";
    }
    countryView.setText(country);

    countryView.setTextSize(20);
    countryView.setTextColor(0xFF000000);
    countryView.setTypeface(Typeface.create("sans-serif-light",
        Typeface.NORMAL));
    Drawable expandDrawable = new BitmapDrawable(
        PaymentHelper.loadSdkImage(getActivity(), "expand_more"));
    // Bounds are in pixels, 60 by 60, and must be set for setCompoundDrawables to draw the icon;
    // mutate keeps the alpha of 66 out of 255 from changing other drawables that share its state.
    expandDrawable.setBounds(0, 0, 60, 60);
    expandDrawable.mutate().setAlpha(66);

    // Places the expand icon at the right, and at the end in layouts that support RTL.
    countryView.setCompoundDrawables(null, null, expandDrawable, null);
    if (supportsRtlApi()) {
      countryView.setCompoundDrawablesRelative(null, null, expandDrawable, null);
    }
    countryView.setCompoundDrawablePadding(5);

    // the country selector is only shown when no saved payment codes are used
    if (SdkUtils.getSavedPaymentCodes().length <= 0) {
      firstLayout.addView(countryView, countryLayoutParams);
    }

    containerView.addView(firstLayout);

    containerView.addView(LayoutUtil.createDivider(getActivity()));

    // paymentList takes priority, and morePaymentList is used only once paymentList is empty, as
    // after a country pick; with both empty the empty view is shown.
    if (paymentList != null && paymentList.size() > 0) {
      paymentListView = LayoutUtil.createListView(getActivity());
      containerView.addView(paymentListView);
    } else if (morePaymentList != null && morePaymentList.size() > 0) {
      morePaymentListView = LayoutUtil.createListView(getActivity());
      containerView.addView(morePaymentListView);
    } else {
      containerView.addView(createEmptyView());
    }

    return containerView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Drops view references so the fragment does not keep the old view tree, and the shared
    // country picker's listener so the picker does not keep this fragment.
    if (countryFragment != null) {
      countryFragment.setOnCountrySelectedListener(null);
    }
    paymentListView = null;
    morePaymentListView = null;
    iconView = null;
    nameView = null;
    countryView = null;

  }

  /**
   * Feeds both list views; rows are built with createItemView and reused through a view holder
   * kept in the row tag.
   */
  @SuppressLint("NewApi")
  class MorePaymentAdapter extends BaseAdapter {

    private List<PopularPayment> items = new ArrayList<PopularPayment>();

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
      // The position doubles as the id, so ids do not stay stable when the items change.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      PopularPayment payment = getPayment(position);

      MorePaymentViewHolder holder = null;

      // For a new row the holder must read iconView and nameView straight after createItemView,
      // before another row replaces them.
      if (convertView == null) {
        holder = new MorePaymentViewHolder();

        convertView = createItemView();

        holder.icon = iconView;
        holder.name = nameView;

        holder.name.setTypeface(Typeface.create("sans-serif-light",
            Typeface.NORMAL));

        convertView.setTag(holder);
      } else {
        holder = (MorePaymentViewHolder) convertView.getTag();
      }

      holder.name.setText(payment.getName());

      // A payment with no image for its id hides the icon with GONE, so the name moves to the
      // start of the row.
      Bitmap bitmap = PaymentHelper.loadPmImage(getActivity(), payment.getPMId());
      if (bitmap != null) {
        holder.icon.setImageBitmap(bitmap);
        holder.icon.setVisibility(View.VISIBLE);
      } else {
        holder.icon.setVisibility(View.GONE);
      }

      return convertView;
    }
  }


  static class MorePaymentViewHolder {
    public ImageView icon;
    public TextView name;
  }
}
