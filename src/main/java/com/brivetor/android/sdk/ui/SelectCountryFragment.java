/*
 * Shows the shared country list in a dialog with a search field, and each edit to the field
 * refilters the list in place before the adapter redraws. The adapter and the click handler both
 * read the same visibleCountries object, so filtering must clear and refill that list rather than
 * replace it. Rows are built in code: createCountryItemView leaves its new views in instance
 * fields, and getView copies them into a ViewHolder straight away. A tap hides the keyboard,
 * reports the country and closes the dialog when a listener is set, unless the SDK is busy.
 */
package com.brivetor.android.sdk.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivetor.android.sdk.model.CountryInfo;
import com.brivetor.android.sdk.util.LayoutUtil;
import com.brivetor.android.sdk.util.PaymentHelper;
import com.brivetor.android.sdk.util.SdkUtils;
import com.brivetor.android.sdk.util.TintUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searchable country picker. The chosen country reaches the listener as English name and ISO code.
 */
public class SelectCountryFragment extends BrivetorBaseFragment {
  public static final String TAG = SelectCountryFragment.class.getSimpleName();

  /**
   * Created in createContentView, which must run before onCreateView attaches the adapter.
   */
  private ListView listView;

  /**
   * These three hold only the views of the row most recently built by createCountryItemView.
   * getView copies them into a ViewHolder right after, and each new row overwrites them.
   */
  private ImageView flagView;
  private TextView subtitleView;
  private TextView titleView;
  private CountryAdapter adapter;
  private OnCountrySelectedListener listener;

  public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
    this.listener = listener;
  }

  /**
   * This is the same list object that the adapter and the click handler read, and filterCountries
   * refills it in place.
   */
  private List<CountryInfo> visibleCountries;
  /**
   * Scratch lists reused by every filter pass and cleared at its start.
   */
  private List<CountryInfo> otherCountries = new ArrayList<CountryInfo>();
  private List<CountryInfo> prefixMatches = new ArrayList<CountryInfo>();

  private List<CountryInfo> resetCountries() {
    // Copies the shared list, so filtering never changes the static countries. The shared list
    // must already be loaded, because this fragment's own load in onActivityCreated runs after
    // onCreateView.
    visibleCountries = new ArrayList<CountryInfo>();
    visibleCountries.addAll(countries);
    return visibleCountries;
  }

  public static SelectCountryFragment newInstance() {
    return new SelectCountryFragment();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // The content view is built first because it is what creates listView.
    View view = createContentView();
    resetCountries();
    // The list is reset before the adapter is built, so the adapter holds the new list object.
    adapter = new CountryAdapter(visibleCountries);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, final View view, int position,
          long id) {
        // Taps are ignored while the SDK is busy, and the dialog stays open.
        if (SdkUtils.isBusy()) {
          return;
        }
        InputMethodManager imm =
            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed using the tapped row's window token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Without a listener, the dialog stays open after a tap.
        if (listener != null) {
          // position indexes visibleCountries, which is the adapter's own list, so it matches the
          // row shown even after filtering.
          CountryInfo selected = visibleCountries.get(position);
          listener.onCountrySelected(selected.getEnglishName(), selected.getIsoCode());
          SelectCountryFragment.this.dismiss();
        }
      }
    });

    return view;
  }


  /**
   * Matches local or English name, ignoring case. Prefix matches come first, then other substring
   * matches, each in file order. For "ca", a name starting with "ca" precedes one with "ca"
   * inside. An empty filter matches everything in original order.
   */
  @SuppressLint("DefaultLocale") private void filterCountries(String filter) {
    visibleCountries.clear();
    otherCountries.clear();
    prefixMatches.clear();

    for (CountryInfo country : countries) {
      String localName = country.getLocalName().toLowerCase(Locale.ENGLISH);
      String englishName = country.getEnglishName().toLowerCase(Locale.ENGLISH);
      // Lowercasing with the English locale keeps matching the same whatever the device locale is.
      filter = filter.toLowerCase(Locale.ENGLISH);

      // Either name can qualify a country. Example: with the filter "ger", "Germany" starts with
      // it and goes to prefixMatches, while "Algeria" only contains it and goes to otherCountries.
      if (localName.contains(filter) || englishName.contains(filter)) {
        if (localName.startsWith(filter) || englishName.startsWith(filter)) {
          prefixMatches.add(country);
        } else {
          otherCountries.add(country);
        }
      }
    }

    visibleCountries.addAll(prefixMatches);
    visibleCountries.addAll(otherCountries);
    // A notify is enough here because the adapter holds this same list object.
    adapter.notifyDataSetChanged();
  }

  @Override public void onResume() {
    super.onResume();
    // The keyboard is kept visible so the user can start typing into the search field right away.
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) private View createContentView() {
    int vMargin = dpToPixels(5);
    int topPadding = dpToPixels(17);
    int sidePadding = dpToPixels(15);
    LinearLayout layout =
        LayoutUtil.createLinearLayoutWithSize(getActivity(), LinearLayout.VERTICAL,
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    layout.setPadding(sidePadding, topPadding, sidePadding, topPadding);

    TextView title = new TextView(getActivity());
    title.setText(getLocalizedString("SELECT_COUNTRY"));
    title.setTextColor(Color.BLACK);
    title.setTextSize(20);
    title.setPadding(0, vMargin, 0, vMargin);
    title.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
    layout.addView(title);

    AutoCompleteTextView searchField = new AutoCompleteTextView(getActivity());
    searchField.setFocusable(true);
    searchField.setHint(getLocalizedString("SEARCH"));
    searchField.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    TintUtils.tintEditText(searchField, getThemeColor());

    Drawable d = new BitmapDrawable(PaymentHelper.loadSdkImage(getActivity(), "search_icon"));
    // The bounds are raw pixels, 80 by 80, not converted from dp, so the icon's physical size
    // changes with screen density.
    d.setBounds(0, 0, 80, 80);

    searchField.setCompoundDrawables(d, null, null, null);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      // On API 17 and above, the relative form places the icon on the start side, which is the
      // right side in RTL layouts.
      searchField.setCompoundDrawablesRelative(d, null, null, null);
    }
    searchField.setCompoundDrawablePadding(10);
    searchField.addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override public void afterTextChanged(Editable s) {
        // Runs after every edit, deletions included, so clearing the field restores the full list
        // in file order.
        filterCountries(s.toString());
      }
    });

    layout.addView(searchField, LayoutUtil.linearParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    listView = LayoutUtil.createListView(getActivity());
    layout.addView(listView);

    return layout;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) private View createCountryItemView() {
    int vMargin = dpToPixels(5);
    int padding = dpToPixels(10);
    LinearLayout.LayoutParams layoutParams;
    RelativeLayout.LayoutParams relLayoutParams;
    RelativeLayout layout = new RelativeLayout(getActivity());
    layout.setGravity(Gravity.CENTER_VERTICAL);

    if (isRtl()) {
      // The row is mirrored when the fragment's configuration is right-to-left.
      layout.setLayoutDirection(RelativeLayout.LAYOUT_DIRECTION_RTL);
    }
    layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
        AbsListView.LayoutParams.WRAP_CONTENT));
    layout.setPadding(padding, padding, 0, padding);

    flagView = new ImageView(getActivity());
    // The fixed id 1 lets the text block's RIGHT_OF and END_OF rules refer to the flag; the id
    // only has to be unique within this row.
    flagView.setId(1);
    relLayoutParams =
        LayoutUtil.relativeParams(dpToPixels(40), LinearLayout.LayoutParams.WRAP_CONTENT);
    relLayoutParams.rightMargin = vMargin;
    relLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    // The left-aligned rule serves devices below API 17; from 17 on, the start rule is added as
    // well so the flag follows the layout direction.
    relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    if (supportsRtlApi()) {
      relLayoutParams.setMarginEnd(vMargin);
      relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
    }
    layout.addView(flagView, relLayoutParams);

    LinearLayout textLayout = new LinearLayout(getActivity());
    textLayout.setOrientation(LinearLayout.VERTICAL);
    relLayoutParams = LayoutUtil.relativeParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    relLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    relLayoutParams.addRule(RelativeLayout.RIGHT_OF, flagView.getId());
    if (supportsRtlApi()) {
      relLayoutParams.addRule(RelativeLayout.END_OF, flagView.getId());
    }
    layout.addView(textLayout, relLayoutParams);

    layoutParams = LayoutUtil.linearParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    // Both text lines reuse these params, so they stack vertically and start-aligned.
    layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    titleView = new TextView(getActivity());
    titleView.setTextSize(16);
    titleView.setTextColor(Color.BLACK);
    titleView.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
    textLayout.addView(titleView, layoutParams);

    subtitleView = new TextView(getActivity());
    subtitleView.setTextColor(Color.BLACK);
    subtitleView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    textLayout.addView(subtitleView, layoutParams);

    return layout;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Drops references to the row views, which belong to the last row built.
    listView = null;
    flagView = null;
    subtitleView = null;
    titleView = null;
  }

  /**
   * Keeps a row's views so that recycled rows reuse them.
   */
  static class ViewHolder {
    public TextView subtitleView;
    public TextView titleView;
    public ImageView flagView;
  }

  public interface OnCountrySelectedListener {
    public void onCountrySelected(String countryName, String countryIso);
  }

  public class CountryAdapter extends BaseAdapter {
    List<CountryInfo> countries;

    public CountryAdapter(List<CountryInfo> countries) {
      this.countries = countries;
    }

    @Override public int getCount() {
      return countries.size();
    }

    @Override public Object getItem(int i) {
      return getCountryAt(i);
    }

    @Override public long getItemId(int i) {
      return 0;
    }

    public CountryInfo getCountryAt(int position) {
      return countries.get(position);
    }

    @Override public View getView(int position, View view, ViewGroup viewGroup) {
      ViewHolder holder;
      CountryInfo country = getCountryAt(position);
      Bitmap b;
      // A null view means there is no row to recycle, so a new row is built and its views are
      // taken from the fields just set.
      if (view == null) {
        holder = new ViewHolder();
        view = createCountryItemView();
        holder.flagView = flagView;
        holder.subtitleView = subtitleView;
        holder.titleView = titleView;
        view.setTag(holder);
      } else {
        holder = (ViewHolder) view.getTag();
      }

      holder.titleView.setText(country.getEnglishName());
      // Both branches set visibility because a recycled row may still carry the previous country's
      // state.
      if (country.getLocalName().equals(country.getEnglishName())) {
        holder.subtitleView.setVisibility(View.GONE);
      } else {
        holder.subtitleView.setText(country.getLocalName());
        holder.subtitleView.setVisibility(View.VISIBLE);
      }

      // Flag resources are named by file position, zero-padded to three digits. Example: the
      // country on the eighth line has position 7 and uses "f007".
      String resourceName = "f" + String.format(Locale.ENGLISH, "%03d", country.getPosition());
      b = PaymentHelper.loadCountryImage(getActivity(), resourceName);

      // With no image, the flag is hidden so a recycled row does not keep showing its old flag.
      if (b != null) {
        holder.flagView.setImageBitmap(b);
        holder.flagView.setVisibility(View.VISIBLE);
      } else {
        holder.flagView.setVisibility(View.GONE);
      }
      return view;
    }
  }
}
