/*
 * Covers the path from a started BrivetorActivity to a chosen method: the catalogue request with
 * its signature, cache and errors, the selector's rows, the more-methods list with its country
 * picker, and the theme color and language. Most tests start BrivetorActivity without a method id
 * and wait for the SelectPaymentFragment dialog through selector. They then read its texts or tap
 * a row, and check what reached the gateway through GatewayStandIn.requests or what was remembered
 * in PreferenceStore. Merchant settings go through BrivetorConfig before the activity starts, and
 * SdkTestBase resets them afterwards.
 */
package com.brivetor.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivetor.android.sdk.model.GetPmListRequest;
import com.brivetor.android.sdk.model.GetPmListResponse;
import com.brivetor.android.sdk.model.PayRequest;
import com.brivetor.android.sdk.model.PreferenceStore;
import com.brivetor.android.sdk.ui.SelectCountryFragment;
import com.brivetor.android.sdk.ui.SelectMorePaymentFragment;
import com.brivetor.android.sdk.ui.SelectPaymentFragment;
import com.brivetor.android.sdk.util.SdkUtils;

import gateway.GatewayStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 1, 2, 3 and 17: the catalogue, the method selector, more methods and countries, the look.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest extends SdkTestBase {

  /**
   * The shared PreferenceStore, used to preset and read the remembered country and used methods.
   */
  private static PreferenceStore prefs() {
    return PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
  }

  /**
   * Waits for the selector fragment, idles so its list rows are laid out, and returns its window's
   * root view for reading texts and tapping.
   */
  private static View selector(BrivetorActivity activity) throws Exception {
    DialogFragment fragment = dialog(activity, SelectPaymentFragment.TAG);
    shadowOf(Looper.getMainLooper()).idle();
    return fragment.getDialog().getWindow().getDecorView();
  }

  /**
   * The catalogue request is signed with sig over the API key, the action name pm and the secret
   * key, and tagged with source BrivetorSDK. The reply is stored under BRIVETOR_sp_pm_key before
   * the selector lists Credit Card.
   */
  @Test
  public void theCatalogueIsLoadedSignedAndCachedBeforeTheSelectorShows() throws Exception {
    BrivetorActivity activity = start(payRequest()).get();

    View screen = selector(activity);

    Map<String, String> sent = GatewayStandIn.requests("/api/v1/pm").get(0);
    assertEquals(GatewayStandIn.sig(GatewayStandIn.API_KEY, "pm", GatewayStandIn.SECRET_KEY), sent.get("api_sig"));
    assertEquals("BrivetorSDK", sent.get("source"));
    assertTrue(prefs().getString("BRIVETOR_sp_pm_key").contains("pm_country"));
    assertTrue(texts(screen).contains("Credit Card"));
  }

  /**
   * With no active network, setup shows the error dialog at once, so no waitFor is needed and no
   * catalogue request reaches the gateway. The positive button ends the activity with RESULT_ERROR
   * and the message as RESULT_DESCRIPTION.
   */
  @Test
  public void withoutNetworkTheErrorDialogEndsWithResultError() throws Exception {
    ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setActiveNetworkInfo(null);
    BrivetorActivity activity = start(payRequest()).get();

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    String text = "No network connection. Please check your connection and try again.";
    assertEquals(text, shadowOf(dialog).getMessage().toString());
    assertEquals("Error", shadowOf(dialog).getTitle().toString());
    // The error dialog carries an icon.
    assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(BrivetorActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
    assertEquals(text, shadowOf(activity).getResultIntent().getStringExtra(BrivetorActivity.RESULT_DESCRIPTION));
    assertTrue(activity.isFinishing());
    assertTrue(GatewayStandIn.requests("/api/v1/pm").isEmpty());
  }

  @Test
  public void aRejectedCatalogueRequestShowsTheReasonAndEndsWithResultError() throws Exception {
    PayRequest request = payRequest();
    // A wrong secret key gives a signature the gateway refuses; its reason, invalid api_sig,
    // becomes the result description.
    request.setSecretKey("not-the-secret");
    BrivetorActivity activity = start(request).get();

    // The progress dialog shows first, so the wait passes over it until the error dialog arrives.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(BrivetorActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
    assertEquals("invalid api_sig", shadowOf(activity).getResultIntent().getStringExtra(BrivetorActivity.RESULT_DESCRIPTION));
  }

  /**
   * With country code MX, the catalogue reply's pm_country object has MX as its only key.
   */
  @Test
  public void aCountryCodeNarrowsTheCatalogue() throws Exception {
    BrivetorApiTest.Recorder recorder = new BrivetorApiTest.Recorder();
    Brivetor.handleRequest(new GetPmListRequest(payRequest()).setCountryCode("MX"), recorder);
    waitFor(() -> recorder.response != null);

    JSONObject countries = new JSONObject(((GetPmListResponse) recorder.response).getObject()).getJSONObject("pm_country");
    // names() prints a JSON array of quoted keys; the quotes are stripped to compare with [MX].
    assertEquals("[MX]", countries.names().toString().replace("\"", ""));
  }

  /**
   * The selector lists amount, description, methods and footer in that order, with the amount 10
   * shown as 10.0 BRL.
   */
  @Test
  public void theSelectorShowsTheOrderAndTappingAMethodPaysWithIt() throws Exception {
    BrivetorActivity activity = start(payRequest()).get();
    View screen = selector(activity);

    List<String> texts = texts(screen);
    assertEquals(Arrays.asList("10.0 BRL", "Blue shirt", "Credit Card", "E-Wallet", "Other payment methods"), texts);
    tapRow(screen, "E-Wallet");
    // The payment create runs on a real thread, so the test waits until it reaches the gateway.
    waitFor(() -> !GatewayStandIn.requests("/api/v1/payment/create").isEmpty());

    assertEquals("ewallet_global", GatewayStandIn.requests("/api/v1/payment/create").get(0).get("pm_id"));
  }

  /**
   * The remembered country BR gives its methods without the disabled card_br, followed by the used
   * oxxo_mx.
   */
  @Test
  public void theSelectorTakesTheCountryAndMerchantSettings() throws Exception {
    prefs().putString("BRIVETOR_COUNTRY", "BR");
    prefs().putString("BRIVETOR_USED_PM", "pix_br|oxxo_mx|pix_br|");
    BrivetorConfig.setDisablePM(new String[] {"card_br"});
    assertEquals(Arrays.asList("Boleto", "Pix", "OXXO"), methods(start(payRequest()).get()));
  }

  /**
   * The merchant's codes make up the whole list, in the order given: spei_mx before card_br.
   */
  @Test
  public void theMerchantsPaymentCodesComeFirst() throws Exception {
    BrivetorConfig.setPaymentMethods(new String[] {"spei_mx", "card_br"});
    assertEquals(Arrays.asList("SPEI", "Cartao de credito"), methods(start(payRequest()).get()));
  }

  /**
   * A remembered country gives its methods. Once the country is cleared and the default country DE
   * turns out to have none, the selector falls back to the global methods.
   */
  @Test
  public void aLaterSelectorWithoutCountryMethodsFallsBackToGlobal() throws Exception {
    prefs().putString("BRIVETOR_COUNTRY", "BR");
    assertEquals("Boleto", methods(start(payRequest()).get()).get(0));
    // Destroys the first activity and lets its teardown run before the second one starts.
    stopAll();
    shadowOf(Looper.getMainLooper()).idle();
    prefs().putString("BRIVETOR_COUNTRY", "");
    BrivetorConfig.setDefaultCountry("DE");

    assertEquals(Arrays.asList("Credit Card", "E-Wallet"), methods(start(payRequest()).get()));
  }

  /**
   * Drops the first two texts, amount and description, and the footer when it comes last, leaving
   * only the method names.
   */
  private static List<String> methods(BrivetorActivity activity) throws Exception {
    List<String> texts = texts(selector(activity));
    return texts.subList(2, texts.size() - (texts.get(texts.size() - 1).equals("Other payment methods") ? 1 : 0));
  }

  /**
   * The footer opens the more-methods list for the current country, and tapping its country label
   * opens a picker of 12 entries. Typing bra narrows the picker, and choosing Brazil lists
   * Brazil's methods and remembers BR.
   */
  @Test
  public void moreMethodsAndAnotherCountry() throws Exception {
    BrivetorActivity activity = start(payRequest()).get();
    View screen = selector(activity);
    for (TextView footer : views(screen, TextView.class)) {
      if (footer.getText().toString().equals("Other payment methods")) {
        // The footer text's parent is the tappable row.
        tap((View) footer.getParent());
      }
    }
    View more = dialog(activity, SelectMorePaymentFragment.TAG).getDialog().getWindow().getDecorView();
    shadowOf(Looper.getMainLooper()).idle();
    // United State... is the country label cut short.
    assertEquals(Arrays.asList("Other payment options", "United State...", "Online Banking"), texts(more));

    tap(views(more, TextView.class).get(1));
    DialogFragment picker = dialog(activity, SelectCountryFragment.TAG);
    shadowOf(Looper.getMainLooper()).idle();
    View countries = picker.getDialog().getWindow().getDecorView();
    assertEquals(12, views(countries, ListView.class).get(0).getAdapter().getCount());
    assertEquals(Arrays.asList("Select country", "Brazil", "Brasil", "Mexico", "México"), texts(countries).subList(0, 5));
    views(countries, AutoCompleteTextView.class).get(0).setText("bra");
    shadowOf(Looper.getMainLooper()).idle();
    // The typed text bra is itself a shown text, so it appears after the title.
    assertEquals(Arrays.asList("Select country", "bra", "Brazil", "Brasil"), texts(countries));
    tapRow(countries, "Brazil");

    more = dialog(activity, SelectMorePaymentFragment.TAG).getDialog().getWindow().getDecorView();
    assertEquals(Arrays.asList("Other payment options", "Brazil", "Boleto", "Cartao de credito", "Pix", "Credit Card"),
        texts(more));
    assertEquals("BR", prefs().getString("BRIVETOR_USED_COUNTRY"));
  }

  /**
   * A method chosen in the more list pays with its id and is recorded as the used list with a
   * trailing separator.
   */
  @Test
  public void aMoreMethodPaysAndIsRemembered() throws Exception {
    BrivetorActivity activity = start(payRequest()).get();
    selector(activity);
    // The more list is shown directly for US under its own tag, without going through the footer.
    SelectMorePaymentFragment.newInstance("US").showAllowingStateLoss(activity.getSupportFragmentManager(), "more");
    View more = dialog(activity, "more").getDialog().getWindow().getDecorView();
    shadowOf(Looper.getMainLooper()).idle();

    tapRow(more, "Online Banking");
    waitFor(() -> !GatewayStandIn.requests("/api/v1/payment/create").isEmpty());

    assertEquals("bank_global", GatewayStandIn.requests("/api/v1/payment/create").get(0).get("pm_id"));
    assertEquals("bank_global|", prefs().getString("BRIVETOR_USED_PM"));
  }

  /**
   * The configured theme color colors the amount text and the error dialog's positive button;
   * SdkTestBase resets it with -1.
   */
  @Test
  public void theThemeColorColorsTheAmountAndTheDialogButtons() throws Exception {
    BrivetorConfig.setThemeColor(0xFF00897B);
    BrivetorActivity activity = start(payRequest()).get();

    TextView amount = views(selector(activity), TextView.class).get(0);
    assertEquals(0xFF00897B, amount.getCurrentTextColor());
    // showError with RESULT_ERROR opens a dialog whose button color can be read.
    activity.showError("x", BrivetorActivity.RESULT_ERROR);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(0xFF00897B, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
  }

  /**
   * Without a configured color, the amount uses SdkUtils.getDefaultThemeColor.
   */
  @Test
  public void theDefaultThemeColorIsUsedWhenNoneIsConfigured() throws Exception {
    BrivetorActivity activity = start(payRequest()).get();

    TextView amount = views(selector(activity), TextView.class).get(0);
    assertEquals(SdkUtils.getDefaultThemeColor(activity), amount.getCurrentTextColor());
  }

  /**
   * With pt configured, the footer, which is the last shown text, is in Portuguese.
   */
  @Test
  public void textsFollowTheRequestLanguageThenTheConfiguredOne() throws Exception {
    BrivetorConfig.setLanguage("pt");
    List<String> configured = texts(selector(start(payRequest()).get()));
    assertEquals("Outras formas de pagamento", configured.get(configured.size() - 1));
  }

  /**
   * The request's pt wins over the configured en.
   */
  @Test
  public void theRequestLanguageWinsOverTheConfiguredOne() throws Exception {
    BrivetorConfig.setLanguage("en");
    List<String> texts = texts(selector(start(payRequest().setLanguage("pt")).get()));
    assertEquals("Outras formas de pagamento", texts.get(texts.size() - 1));
  }
}
