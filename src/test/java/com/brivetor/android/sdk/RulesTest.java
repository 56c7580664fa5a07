/*
 * Checks the rules under the screens, each on its own: PayResponse and BrivetorResponse parsing,
 * the PaymentCatalog lookups, PayRequest validation with remembered payer details, and the form
 * widget validators. It also covers BrivetorActivity's state parsing and shared progress dialog,
 * the repeated-tap guard and two error paths. Tests that need the catalogue call cacheCatalogue
 * first, because the lookups read the cache that a started BrivetorActivity fills; before that,
 * getPopularPayments returns null. Remembered values are written through PreferenceStore, whose
 * singleton SdkTestBase clears before each test.
 */
package com.brivetor.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.brivetor.android.sdk.model.BrivetorResponse;
import com.brivetor.android.sdk.model.FormField;
import com.brivetor.android.sdk.model.KeyValue;
import com.brivetor.android.sdk.model.PayRequest;
import com.brivetor.android.sdk.model.PayResponse;
import com.brivetor.android.sdk.model.PopularPayment;
import com.brivetor.android.sdk.model.PreferenceStore;
import com.brivetor.android.sdk.ui.SelectPaymentFragment;
import com.brivetor.android.sdk.ui.widget.FormDate;
import com.brivetor.android.sdk.ui.widget.FormEdit;
import com.brivetor.android.sdk.ui.widget.FormSelect;
import com.brivetor.android.sdk.util.PaymentCatalog;
import com.brivetor.android.sdk.util.PaymentHelper;

import gateway.GatewayStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules the jobs rest on: reply parsing, states, the catalogue, request validation, the form
 * validators, the progress counter, the repeated-tap guard and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends SdkTestBase {

  /**
   * The shared PreferenceStore, used here to preset the remembered email, payer reference and used
   * methods.
   */
  private static PreferenceStore prefs() {
    return PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
  }

  /** Loads the stand-in's catalogue into the cache the way BrivetorActivity does. */
  private static void cacheCatalogue() throws Exception {
    // The selector shows only after the catalogue request has finished, so waiting for it means
    // the cache is filled.
    dialog(start(payRequest()).get(), SelectPaymentFragment.TAG);
  }

  /**
   * The method ids in list order, so whole lists can be compared.
   */
  private static List<String> ids(List<PopularPayment> payments) {
    List<String> ids = new ArrayList<>();
    for (PopularPayment payment : payments) {
      ids.add(payment.getPMId());
    }
    return ids;
  }

  @Test
  public void payResponseParsesTodoDeviceSupportFormAndBankAccount() throws Exception {
    PayResponse fillform = new PayResponse(new JSONObject("{result_code:'200', todo:'fillform|redirect',"
        + " device_support:'MOBILE|tablet', transaction:{transaction_id:'T9', state:'Completed', pm_name:'Card'},"
        + " form:{show_order:'holder|plan|ghost', holder:{key:'holder', type:'edit', rememberable:true},"
        + " plan:{key:'plan', type:'select', value:{'1':'1x'}}}}"));
    assertTrue(fillform.checkTodo(PayResponse.TODO_FILLFORM) && fillform.checkTodo(PayResponse.TODO_REDIRECT));
    assertFalse(fillform.checkTodo(PayResponse.TODO_INSTRUCT));
    assertEquals("fillform", fillform.getFirstTodoStr());
    // device_support 'MOBILE|tablet' is matched regardless of case: tablet passes and PC, which is
    // absent, fails.
    assertTrue(fillform.checkDevice(PayResponse.DEVICE_SUPPORTED_TABLET));
    assertFalse(fillform.checkDevice(PayResponse.DEVICE_SUPPORTED_PC));
    // state 'Completed' translates to 1, the same code as completed.
    assertEquals(1, fillform.getState());
    List<FormField> form = fillform.getForm();
    // show_order names three fields but only holder and plan have entries. ghost is therefore
    // dropped, leaving two fields in show_order order.
    assertEquals(2, form.size());
    assertEquals(FormField.TYPE_SELECT, form.get(1).type);
    // A select's value object becomes key-value pairs, so '1':'1x' gives a first value of 1x.
    assertEquals("1x", form.get(1).value.get(0).value);
    // A reply without bankaccount gives null, not an empty list.
    assertNull(fillform.getBankAccount());

    PayResponse instruct = new PayResponse(new JSONObject("{todo:'instruct', device_support:'PC',"
        + " bankaccount:{show_order:'Banco|Empty|Referencia', Banco:'B1', Empty:'', Referencia:'R1'}}"));
    // Of the three names in show_order, Empty has an empty value and is dropped, leaving two rows.
    assertEquals(2, instruct.getBankAccount().size());
    assertTrue(instruct.isBankTransferAvailable());
    // Having bank details does not make the reply a success.
    assertFalse(instruct.isSuccess());

    PayResponse pcOnly = new PayResponse(new JSONObject("{todo:'redirect', device_support:'PC'}"));
    assertEquals("instruct", pcOnly.getFirstTodoStr());
  }

  /**
   * Each gateway state maps to a code from 0 to 11. Case is ignored, since PAID_PARTIAL gives 2,
   * and unknown or null falls back to 0, the pending code.
   */
  @Test
  public void translateStateMapsTheGatewayStates() {
    String[] states = {"pending", "completed", "PAID_PARTIAL", "failed", "cancelled_by_user", "cancelled",
        "rejected_by_bank", "expired", "refund_pending", "refunded", "refund_failed", "chargeback", "unknown", null};
    int[] codes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 0};
    for (int i = 0; i < states.length; i++) {
      // The state is the assertion message, so a failure names the state that mapped wrongly.
      assertEquals(states[i], codes[i], BrivetorResponse.translateState(states[i]));
    }
  }

  /**
   * Only the JSONObject overload with a known action builds a reply; the same JSON as a string, an
   * unknown action or a null action each give null.
   */
  @Test
  public void getResponseBuildsTheReplyClassOfTheAction() throws Exception {
    JSONObject json = new JSONObject("{result_code:'200'}");
    assertTrue(BrivetorResponse.getResponse("Pay", json) instanceof PayResponse);
    assertNull(BrivetorResponse.getResponse("Pay", json.toString()));
    assertNull(BrivetorResponse.getResponse("NoSuch", json));
    assertNull(BrivetorResponse.getResponse(null, json));
  }

  /**
   * Before caching, the lookup gives null. After caching, a null country gives the three global
   * methods in order, and an unknown country gives an empty list.
   */
  @Test
  public void theCatalogueFallsBackToGlobalAndAddsTheMostUsedCodes() throws Exception {
    assertNull(PaymentCatalog.getPopularPayments(RuntimeEnvironment.getApplication(), "BR"));
    cacheCatalogue();
    android.content.Context context = RuntimeEnvironment.getApplication();

    assertEquals(Arrays.asList("card_global", "ewallet_global", "bank_global"), ids(PaymentCatalog.getPopularPayments(context, null)));
    assertEquals(new ArrayList<String>(), ids(PaymentCatalog.getPopularPayments(context, "ZZ")));
    assertFalse(PaymentCatalog.hasCountryPayments(context, "ZZ"));
    // Used codes are stored as a '|'-separated list with a trailing '|'. Here pix_br occurs three
    // times and spei_mx twice, so they lead the most-used codes in that order.
    prefs().putString("BRIVETOR_USED_PM", "pix_br|spei_mx|pix_br|oxxo_mx|pix_br|spei_mx|bank_global|");
    assertEquals(Arrays.asList("pix_br", "spei_mx"), Arrays.asList(PaymentCatalog.getUsedPaymentCodes(context)).subList(0, 2));
    // For BR the recommended list is expected to start boleto_br, card_br, pix_br, spei_mx, with
    // pix_br listed once although it is both a BR method and the most used.
    assertEquals(Arrays.asList("boleto_br", "card_br", "pix_br", "spei_mx"),
        ids(PaymentCatalog.getRecommendedPayments(context, "BR")).subList(0, 4));
    // An unknown id gives an empty name rather than null.
    assertEquals("", PaymentCatalog.getPaymentName(context, "nope"));
    assertEquals("Boleto", PaymentCatalog.getPaymentName(context, "boleto_br"));
  }

  /**
   * validate fills a missing payer email and, for boleto_br, the payer reference from the
   * remembered values. It leaves oxxo_mx without a reference and fails without a currency.
   */
  @Test
  public void validateTakesRememberedDetailsAndNeedsTheOrder() throws Exception {
    cacheCatalogue();
    android.content.Context context = RuntimeEnvironment.getApplication();
    prefs().putString("BRIVETOR_payer_email", "kept@example.com");
    prefs().putString("BRIVETOR_payer_cpf", "529.982.247-25");

    PayRequest brazil = payRequest().setPMId("boleto_br").setPayerEmail(null);
    assertTrue(brazil.validate(context, ""));
    assertEquals("kept@example.com", brazil.getPayerEmail());
    assertEquals("529.982.247-25", brazil.getPayerRef());
    PayRequest mexico = payRequest().setPMId("oxxo_mx");
    assertTrue(mexico.validate(context, ""));
    assertNull(mexico.getPayerRef());
    assertFalse(payRequest().setCurrency(null).setPMId("oxxo_mx").validate(context, ""));

    // For oxxo_mx more information is needed when either flag is true, and not when both are
    // false. pix_br needs it until a payer reference is set, while card_br needs it even with one.
    assertTrue(payRequest().setPMId("oxxo_mx").moreInfoNeeded(context, false, true));
    assertFalse(payRequest().setPMId("oxxo_mx").moreInfoNeeded(context, false, false));
    assertTrue(payRequest().setPMId("oxxo_mx").moreInfoNeeded(context, true, false));
    assertTrue(payRequest().setPMId("pix_br").moreInfoNeeded(context, false, false));
    assertFalse(payRequest().setPMId("pix_br").setPayerRef("1").moreInfoNeeded(context, false, false));
    assertTrue(payRequest().setPMId("card_br").setPayerRef("1").moreInfoNeeded(context, false, false));
  }

  @Test
  public void theFormFieldsRefuseWhatBreaksTheirRule() {
    android.content.Context context = RuntimeEnvironment.getApplication();
    FormEdit cpf = new FormEdit(context);
    // The mask inserts separators as digits arrive, so 52998224725 reads back as 529.982.247-25.
    cpf.setMask("###.###.###-##");
    cpf.setValidator(16, "Invalid CPF");
    // An empty field fails validator 16.
    assertFalse(cpf.validate());
    cpf.setText("11111111111");
    // Eleven equal digits fill the mask but still fail validator 16, and the configured message
    // becomes the error.
    assertFalse(cpf.validate());
    assertEquals("Invalid CPF", cpf.getTestErrorString());
    cpf.setText("52998224725");
    assertEquals("529.982.247-25", cpf.getValue());
    assertTrue(cpf.validate());

    FormEdit phone = new FormEdit(context);
    // A regex validator: 12a contains a letter, so it fails and the message is set as the view's
    // error.
    phone.setValidator(0, "Digits only", "^[0-9]+$");
    phone.setText("12a");
    assertFalse(phone.validate());
    assertEquals("Digits only", phone.getError().toString());

    FormDate date = new FormDate(context);
    date.setDateTheme(5);
    date.setValidator(14, "Bad date", "");
    // Date theme 5 formats eight digits as day, month and year. 31/02/2024 is not a real date and
    // fails, while 29/02/2024 passes because 2024 is a leap year.
    date.setText("31022024");
    assertEquals("31/02/2024", date.getValue());
    assertFalse(date.validate());
    date.setText("29022024");
    assertTrue(date.validate());
    FormDate expiry = new FormDate(context);
    expiry.setDateTheme(8);
    expiry.setValidator(14, "Bad expiry", "");
    // Under theme 8, 1330 fails; its first two digits, 13, cannot be a month.
    expiry.setText("1330");
    assertFalse(expiry.validate());

    FormSelect select = new FormSelect(context);
    KeyValue choice = new KeyValue();
    choice.key = "3";
    choice.value = "3x";
    // A choice exists but none is selected, so the select fails with its message.
    select.setData(Arrays.asList(choice));
    select.setValidator("Choose one");
    assertFalse(select.validate());
    assertEquals("Choose one", select.getTestErrorString());
  }

  /**
   * The last state pair wins, so state=pending&x=1&state=failed gives failed. A missing state pair
   * or an empty value gives an empty string.
   */
  @Test
  public void parseStateTakesTheValueOfTheStatePair() throws Exception {
    BrivetorActivity activity = start(payRequest()).get();
    assertEquals("completed", activity.parseState("id=7&state=completed"));
    assertEquals("failed", activity.parseState("state=pending&x=1&state=failed"));
    assertEquals("", activity.parseState("id=7"));
    assertEquals("", activity.parseState("id=7&state="));
  }

  /**
   * showProgress and hideProgress count open requests over one dialog. Two shows need two hides
   * before it closes, and a hide at zero does not go below zero, so the next show and hide still
   * close it.
   */
  @Test
  public void overlappingRequestsShareOneProgressDialog() throws Exception {
    BrivetorActivity activity = start(payRequest()).get();
    dialog(activity, SelectPaymentFragment.TAG);

    activity.showProgress("one", false);
    ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
    activity.showProgress("two", true);
    activity.hideProgress();
    assertTrue(progress.isShowing());
    activity.hideProgress();
    assertFalse(progress.isShowing());
    activity.hideProgress();
    activity.showProgress("three", false);
    activity.hideProgress();
    assertFalse(((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).isShowing());
  }

  /**
   * tapRow waits a second before its tap, but the direct second performItemClick comes with no
   * time passed. The tap guard drops it, so only one payment create reaches the gateway.
   */
  @Test
  public void aRepeatedTapPaysOnce() throws Exception {
    BrivetorActivity activity = start(payRequest()).get();
    DialogFragment selector = dialog(activity, SelectPaymentFragment.TAG);
    shadowOf(Looper.getMainLooper()).idle();
    View screen = selector.getDialog().getWindow().getDecorView();

    tapRow(screen, "E-Wallet");
    views(screen, android.widget.ListView.class).get(0).performItemClick(null, 0, 0);
    waitFor(() -> shadowOf(activity).getNextStartedActivityForResult() != null);

    assertEquals(1, GatewayStandIn.requests("/api/v1/payment/create").size());
  }

  /**
   * The catalogue is cached and the first activity destroyed before the gateway stops, so the new
   * activity's payment create fails to connect. The network error message is shown and the
   * ConnectException is kept as the request error.
   */
  @Test
  public void aTransportFailureWhilePayingShowsTheNetworkError() throws Exception {
    cacheCatalogue();
    stopAll();
    GatewayStandIn.stop();
    BrivetorActivity activity = start(payRequest().setPMId("ewallet_global")).get();

    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("No network connection. Please check your connection and try again.",
        shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(BrivetorActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
    assertTrue(com.brivetor.android.sdk.util.SdkUtils.getRequestError().contains("ConnectException"));
  }

  @Test
  public void aReplyWithAnotherTodoShowsTheResultDialog() throws Exception {
    BrivetorActivity activity = start(payRequest()).get();
    dialog(activity, SelectPaymentFragment.TAG);
    PayResponse response = new PayResponse(new JSONObject("{result_code:'200', todo:'none',"
        + " transaction:{state:'pending', pm_name:'Pix'}}"));
    // The reply is set as the activity's current response before the flow runs.
    activity.response = response;

    assertTrue(PaymentHelper.startPaymentFlow(activity, response));

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Have you completed your Pix payment?", shadowOf(dialog).getTitle().toString());
    assertEquals("Your payment is not confirmed yet. This can take a few minutes.", shadowOf(dialog).getMessage().toString());
  }
}
