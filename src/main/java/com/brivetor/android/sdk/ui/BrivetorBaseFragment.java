/*
 * Provides the shared dialog behaviour for the SDK's screens: no title, no cancel on outside touch
 * and full display width, plus helpers for localized text, prefixed preferences, unit conversion,
 * RTL checks and bitmap scaling. When the host activity is created, a CountryLoader starts. It
 * reads the country asset on a background thread, fills this instance's dial-code index as it
 * goes, and back on the main thread publishes the list into the static countries field that every
 * subclass instance shares. The pay request is taken from SdkUtils at that same point, so
 * selectPopularPayment needs onActivityCreated to have run first.
 */
package com.brivetor.android.sdk.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivetor.android.sdk.BrivetorActivity;
import com.brivetor.android.sdk.BrivetorConfig;
import com.brivetor.android.sdk.constant.AppConstants;
import com.brivetor.android.sdk.model.CountryInfo;
import com.brivetor.android.sdk.model.PayRequest;
import com.brivetor.android.sdk.model.PopularPayment;
import com.brivetor.android.sdk.model.PreferenceStore;
import com.brivetor.android.sdk.util.LayoutUtil;
import com.brivetor.android.sdk.util.SdkUtils;
import com.brivetor.android.sdk.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BrivetorBaseFragment extends DialogFragment {

  /**
   * Static and weak, so it is shared by all fragment instances and does not keep the activity
   * alive. Callers must check get() for null.
   */
  protected static WeakReference<BrivetorActivity> activityRef;
  /**
   * Shared by every instance. It is null until the first CountryLoader finishes, and each later
   * load replaces it.
   */
  protected static List<CountryInfo> countries;
  protected PayRequest payRequest;
  /**
   * Groups countries by dial code in file order, so countries that share one code end up in the
   * same list. It is filled from the loader's background thread.
   */
  private SparseArray<ArrayList<CountryInfo>> countriesByCode =
      new SparseArray<ArrayList<CountryInfo>>();

  /**
   * Fields are looked up on DialogFragment itself, because getDeclaredField does not search
   * superclasses and the runtime type here is a subclass.
   */
  private static final Class fragmentClass = DialogFragment.class;


  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The theme is picked by API level: Material on 21 and above, Holo below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    } else {
      setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
    }
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // The title feature has to be requested before DialogFragment sets the dialog's content view,
    // and that happens later, in onActivityCreated.
    this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getDialog().setCanceledOnTouchOutside(false);
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Loading is asynchronous, so when this returns, countries may still be null or still hold an
    // earlier load's list.
    loadCountries(getActivity());
    payRequest = (PayRequest) SdkUtils.getPayRequest();
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onResume ()
  {
    super.onResume();
    // The width is the whole display width in pixels and the height follows the content. Because
    // this runs on every resume, the size is applied again each time.
    int width = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay().getWidth();
    int height = WindowManager.LayoutParams.WRAP_CONTENT;
    Window window = getDialog().getWindow();
    window.setLayout(width, height);
    window.setGravity(Gravity.CENTER);
  }

  protected void selectPopularPayment(PopularPayment payment) {

    // The method id is recorded in the SDK-wide selection set before the request is sent.
    SdkUtils.selectedPmIds().add(payment.getPMId());

    // The setters chain, so the id and the name are written to the same shared request object.
    payRequest.setPMId(payment.getPMId()).setPMName(payment.getName());
    if (activityRef.get() != null) {
      activityRef.get().validateAndPay(payRequest, false);
    }

  }

  public int getThemeColor() {
    return SdkUtils.getThemeColor();
  }

  protected void loadCountries(Context appContext) {
    new CountryLoader(appContext).execute();
  }

  /**
   * Case-insensitive substring match, and the last match in list order wins. Returns the English
   * name, or "" when nothing matches or countries are not loaded yet.
   */
  public String findCountryNameByCode(String code) {
    // Example: with "US" and "RU" loaded, the filter "u" matches both, and the name returned
    // belongs to whichever comes later in the list.
    String countryName = "";
    if (countries != null) {
      for (CountryInfo country : countries) {
        if (country.getIsoCode().toLowerCase(Locale.ENGLISH).contains(code.toLowerCase())) {
          countryName = country.getEnglishName();
        }
      }
    }

    return countryName;
  }

  /**
   * Tries the request language, then the config language, taking the first that has a value.
   * Otherwise falls back to the device locale, where Chinese with country TW, HK or MO maps to
   * "tw".
   */
  protected String getLocalizedString(String key) {
    String localizedValue="";

    if (!StringUtils.isEmpty(SdkUtils.getRequestLanguage())) {
      return AppConstants.getLocalizedText(getActivity(), key, SdkUtils.getRequestLanguage());
    }

    if (!StringUtils.isEmpty(BrivetorConfig.getLanguage())) {
      return AppConstants.getLocalizedText(getActivity(), key, BrivetorConfig.getLanguage());
    }

    // Example: a device locale of zh_CN passes "zh", while zh_HK or zh_TW passes "tw". Any other
    // language, such as "fr", is passed unchanged.
    String lang=Locale.getDefault().getLanguage();
    if(lang.equals("zh"))
    {
      String country=Locale.getDefault().getCountry().toLowerCase();
      if(country.equals("tw")||country.equals("hk")||country.equals("mo"))
      {
        localizedValue= AppConstants.getLocalizedText(getActivity(), key, "tw");
      }else
      {
        localizedValue = AppConstants.getLocalizedText(getActivity(), key,lang);
      }
    }
    else
    {
      localizedValue=AppConstants.getLocalizedText(getActivity(),key,lang);
    }

    return localizedValue;
  }

  public String getPreference(String key) {
    // Every key gets the "BRIVETOR_" prefix, so "X" is stored as "BRIVETOR_X". All getters and
    // setters must add the same prefix or they will read different entries.
    key = "BRIVETOR_" + key;
    return PreferenceStore.getInstance(getActivity()).getString(key);
  }

  public void setStringPreference(String key, String value) {
    key = "BRIVETOR_" + key;
    PreferenceStore.getInstance(getActivity()).putString(key, value);
  }

  /**
   * Both conversions go through the current activity, so the fragment must be attached.
   */
  public int dpToPixels(float dps) {
    return SdkUtils.dpToPx(getActivity(), dps);
  }

  public int spToPixels(float sp) {
    return SdkUtils.spToPixels(getActivity(), sp);
  }

  public boolean getBooleanPreference(String key) {
    key = "BRIVETOR_" + key;
    return PreferenceStore.getInstance(getActivity()).getBoolean(key);
  }

  public void setBooleanPreference(String key, boolean value) {
    key = "BRIVETOR_" + key;
    PreferenceStore.getInstance(getActivity()).putBoolean(key, value);
  }

  protected View createEmptyView() {
    TextView textView = new TextView(getActivity());
    LinearLayout.LayoutParams layoutParams = LayoutUtil.linearParamsWithGravity(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    textView.setTextSize(16);
    textView.setTextColor(Color.BLACK);
    // The top and bottom padding are converted as sp, so they grow with the user's font scale.
    textView.setPadding(0, spToPixels(50), 0, spToPixels(20));
    textView.setText("\n" + "No payment options available" + "\n");
    textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

    textView.setLayoutParams(layoutParams);
    return textView;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public boolean isRtl() {
    // getLayoutDirection exists only from API 17, so older devices are treated as left-to-right.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return false;
    return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
  }

  public Bitmap scaleBitmap(Bitmap bitmap, float scaleX, float scaleY)
  {
    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    int mWidth=output.getWidth();
    int mHeight=output.getHeight();
    Canvas canvas = new Canvas(output);

    Matrix m = new Matrix();
    m.postScale(scaleX, scaleY);

    // The result is the whole source scaled by the matrix, with filtering. Example: a 100x50
    // bitmap with scales 2 and 0.5 comes back at about 200x25.
    Bitmap destBitmap = Bitmap.createBitmap(bitmap, 0, 0, mWidth, mHeight, m, true);
    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    Rect dest = new Rect(0, 0, mWidth, mHeight);
    canvas.drawBitmap(destBitmap, rect, dest, null);
    return destBitmap;
  }

  public boolean supportsRtlApi() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
  }

  // Marks the dialog as shown through reflection and commits without state loss checks
  public void showAllowingStateLoss(FragmentManager manager, String tag) {
    try {
      // Each of the two reflective writes can fail on its own. A missing field only prints a stack
      // trace, and the transaction below is still committed.
      Field dismissed = fragmentClass.getDeclaredField("mDismissed");
      dismissed.setAccessible(true);
      dismissed.set(this, false);
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    try {
      Field shownByMe = fragmentClass.getDeclaredField("mShownByMe");
      shownByMe.setAccessible(true);
      shownByMe.set(this, true);
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    FragmentTransaction ft = manager.beginTransaction();
    ft.add(this, tag);
    // Unlike commit(), commitAllowingStateLoss does not throw once the activity has saved its
    // state, but the added fragment can then be lost when that state is restored.
    ft.commitAllowingStateLoss();
  }


  /**
   * Reads the countries.dat asset off the main thread. Also orders countries by local name when
   * used as a Comparator.
   */
  protected class CountryLoader extends AsyncTask<Void, Void, ArrayList<CountryInfo>>
      implements Comparator<CountryInfo> {
    /**
     * Held for the task's lifetime and used only to reach the application's assets.
     */
    private Context appContext;

    public CountryLoader(Context appContext) {
      this.appContext = appContext;
    }

    protected ArrayList<CountryInfo> loadCountriesInBackground(Void... params) {
      // 233 is only the starting capacity; the list grows if the asset has more lines.
      ArrayList<CountryInfo> countries = new ArrayList<CountryInfo>(233);

      BufferedReader reader = null;
      try {
        // The asset is decoded as UTF-8, and each line becomes one CountryInfo.
        reader =
            new BufferedReader(new InputStreamReader(appContext.getApplicationContext().getAssets().open("countries.dat"), "UTF-8"));
        String line;
        CountryInfo country;
        int pos = 0;
        while ((line = reader.readLine()) != null) {
          // pos is the zero-based line index. It becomes the country's position, which later
          // selects its flag resource.
          country = new CountryInfo(appContext, line, pos);
          countries.add(country);
          ArrayList<CountryInfo> list = countriesByCode.get(country.getDialCode());
          if (list == null) {
            list = new ArrayList<CountryInfo>();
            countriesByCode.put(country.getDialCode(), list);
          }
          list.add(country);
          pos++;
        }
      } catch (IOException e) {
        // On a read error, the countries parsed so far are still returned and published.
        e.printStackTrace();
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

      return countries;
    }

    @Override protected ArrayList<CountryInfo> doInBackground(Void... params) {
      return loadCountriesInBackground(params);
    }

    @Override protected void onPostExecute(ArrayList<CountryInfo> countries) {
      // This runs on the main thread, so the static list is swapped there and not during the
      // background read.
      onCountriesLoaded(countries);
    }

    protected void onCountriesLoaded(ArrayList<CountryInfo> countries) {
      BrivetorBaseFragment.countries = countries;
    }

    @Override public int compare(CountryInfo c1, CountryInfo c2) {
      return compareCountries(c1, c2);
    }

    public int compareCountries(CountryInfo c1, CountryInfo c2) {
      // Uses plain String ordering, which is case-sensitive, so uppercase initials sort before
      // lowercase ones.
      return c1.getLocalName().compareTo(c2.getLocalName());
    }
  }
}
