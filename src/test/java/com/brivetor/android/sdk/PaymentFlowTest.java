/*
 * Drives the payment activity end to end under Robolectric. Each test starts it with a PayRequest,
 * then watches the requests GatewayStandIn records, the dialogs the activity shows and the
 * activity it starts for a result. Helpers find the dialog fragments, their form fields by view
 * tag and the latest alert message, idling the main looper so that pending UI work runs before
 * each check. Tests cover presets, the fill-in form, continuing a transaction, the cancel and back
 * paths, and the session log uploaded when the selector is dismissed.
 */
package com.brivetor.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.util.SparseArray;
import android.view.View;

import com.brivetor.android.sdk.model.PayRequest;
import com.brivetor.android.sdk.model.PayResponse;
import com.brivetor.android.sdk.model.PreferenceStore;
import com.brivetor.android.sdk.ui.FillFormPaymentFragment;
import com.brivetor.android.sdk.ui.SelectPaymentFragment;
import com.brivetor.android.sdk.ui.widget.FormDate;
import com.brivetor.android.sdk.ui.widget.FormEdit;
import com.brivetor.android.sdk.ui.widget.FormSelect;
import com.brivetor.android.sdk.ui.widget.MDButton;

import gateway.GatewayStandIn;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 4 to 7, 10 and 11: preset methods, the fill-in form, creating and routing the payment, its
 * continuation, leaving, and the session log.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentFlowTest extends SdkTestBase {

  /**
   * Polls until the activity has started something for a result, then requires it to be the
   * payment web page; the one-element array lets the lambda keep what it found.
   */
  private static IntentForResult webPage(final BrivetorActivity activity) throws Exception {
    final IntentForResult[] started = new IntentForResult[1];
    waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
    assertEquals(PaymentWebActivity.class.getName(), started[0].intent.getComponent().getClassName());
    return started[0];
  }

  private static View form(BrivetorActivity activity) throws Exception {
    return form(activity, FillFormPaymentFragment.TAG);
  }

  private static View form(BrivetorActivity activity, String tag) throws Exception {
    DialogFragment fragment = dialog(activity, tag);
    // Idles the main looper so the dialog has been laid out before its decor view is searched.
    shadowOf(Looper.getMainLooper()).idle();
    return fragment.getDialog().getWindow().getDecorView();
  }

  /**
   * Fields are matched by their view tag, which holds the form key; the first view of the given
   * type with that tag wins.
   */
  private static <T extends View> T field(View form, Class<T> type, String key) {
    for (T view : views(form, type)) {
      if (key.equals(view.getTag())) {
        return view;
      }
    }
    throw new AssertionError("no field " + key);
  }

  private static String alertMessage() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Returns null until an alert has been shown, so waitFor can keep polling it.
    return dialog == null ? null : shadowOf(dialog).getMessage().toString();
  }

  @Test
  public void aKnownPresetMethodIsPaidAtOnceAndRedirects() throws Exception {
    // A preset method the gateway knows skips the method selector, which the final assertion
    // confirms.
    BrivetorActivity activity = start(payRequest().setPMId("ewallet_global")).get();

    IntentForResult page = webPage(activity);

    Map<String, String> sent = GatewayStandIn.requests("/api/v1/payment/create").get(0);
    PayRequest expected = payRequest();
    // The api_sig must equal the digest of the API key, method, amount, currency, order id and
    // secret, in that order.
    assertEquals(GatewayStandIn.sig(GatewayStandIn.API_KEY, "ewallet_global", "10.0", "BRL", sent.get("order_id"),
        GatewayStandIn.SECRET_KEY), sent.get("api_sig"));
    assertEquals(expected.getDescription(), sent.get("description"));
    PayResponse response = (PayResponse) page.intent.getSerializableExtra("intent_key");
    assertEquals("https://www.gateway.example/pay/" + response.getTransactionId(), response.getRedirectUrl());
    // A plain redirect carries no tips extra, unlike the instruction reply below.
    assertNull(page.intent.getStringExtra("tips_key"));
    assertNull(activity.getSupportFragmentManager().findFragmentByTag(SelectPaymentFragment.TAG));
  }

  @Test
  public void anUnknownPresetMethodRefreshesTheListAndShowsTheRejection() throws Exception {
    BrivetorActivity activity = start(payRequest().setPMId("nope_xx")).get();

    // The gateway's rejection text is shown as the alert message.
    waitFor(() -> "invalid payment_method".equals(alertMessage()));
    assertEquals("nope_xx", GatewayStandIn.requests("/api/v1/payment/create").get(0).get("pm_id"));
    // Waits until the method list has been requested at least three times, which includes the
    // refresh after the rejection.
    waitFor(() -> GatewayStandIn.requests("/api/v1/pm").size() >= 3);
    // Confirming the alert ends the activity with RESULT_ERROR and the rejection text as its
    // description.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(BrivetorActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
    assertEquals("invalid payment_method",
        shadowOf(activity).getResultIntent().getStringExtra(BrivetorActivity.RESULT_DESCRIPTION));
  }

  @Test
  public void anInstructReplyOpensTheInstructions() throws Exception {
    // An oxxo_mx reply carries instructions, which reach the web page as the tips extra.
    BrivetorActivity activity = start(payRequest().setPMId("oxxo_mx")).get();

    IntentForResult page = webPage(activity);

    assertEquals("tips_VALUE", page.intent.getStringExtra("tips_key"));
    PayResponse response = (PayResponse) page.intent.getSerializableExtra("intent_key");
    assertTrue(response.isBankTransferAvailable());
    assertEquals("payer@example.com", response.getPayerEmail());
  }

  @Test
  public void missingPayerDetailsAreFilledInValidatedSentAndRemembered() throws Exception {
    // Leaving out the payer email forces the fill-in form to appear for boleto_br.
    PayRequest request = payRequest().setPMId("boleto_br").setPayerEmail(null);
    BrivetorActivity activity = start(request).get();
    View form = form(activity);
    FormEdit email = field(form, FormEdit.class, "payer_email");
    FormEdit cpf = field(form, FormEdit.class, "payer_cpf");
    MDButton button = views(form, MDButton.class).get(0);

    // Each attempt has exactly one bad field, so the alert names that field, and no create request
    // goes out until both fields pass.
    email.setText("ana@example");
    cpf.setText("52998224725");
    tap(button);
    assertEquals("Please enter a valid email address", alertMessage());
    email.setText("ana@example.com");
    cpf.setText("52998224700");
    tap(button);
    assertEquals("Invalid CPF", alertMessage());
    assertTrue(GatewayStandIn.requests("/api/v1/payment/create").isEmpty());

    cpf.setText("52998224725");
    // Saving the fields' view hierarchy, clearing the fields and restoring it must bring back the
    // typed values.
    SparseArray<Parcelable> state = new SparseArray<>();
    View fields = dialog(activity, FillFormPaymentFragment.TAG).getView();
    fields.saveHierarchyState(state);
    email.setText("");
    cpf.setText("");
    fields.restoreHierarchyState(state);
    assertEquals("ana@example.com", email.getText().toString());
    tap(button);
    webPage(activity);
    Map<String, String> sent = GatewayStandIn.requests("/api/v1/payment/create").get(0);
    assertEquals("ana@example.com", sent.get("payer_email"));
    // The CPF typed as bare digits is sent formatted with dots and a dash.
    assertEquals("529.982.247-25", sent.get("payer_cpf"));
    PreferenceStore prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
    // The accepted email is kept in preferences, which is what fills the form for the next
    // payment.
    assertEquals("ana@example.com", prefs.getString("BRIVETOR_payer_email"));

    activity.finish();
    stopAll();
    // A second payment with the email again missing must show both the remembered email and the
    // formatted CPF.
    BrivetorActivity next = start(payRequest().setPMId("boleto_br").setPayerEmail(null)).get();
    View again = form(next);
    assertEquals("ana@example.com", field(again, FormEdit.class, "payer_email").getText().toString());
    assertEquals("529.982.247-25", field(again, FormEdit.class, "payer_cpf").getText().toString());
  }

  @Test
  public void theSharedFormShowsTheCurrentRequest() throws Exception {
    BrivetorActivity activity = start(payRequest()).get();
    dialog(activity, SelectPaymentFragment.TAG);

    // A second form shown under another tag must still render for the current request, with
    // exactly one submit button.
    FillFormPaymentFragment.getInstance().showAllowingStateLoss(activity.getSupportFragmentManager(), "shared");
    View form = form(activity, "shared");

    assertEquals(1, views(form, MDButton.class).size());
  }

  @Test
  public void touchingOutsideTheFormCancelsThePayment() throws Exception {
    BrivetorActivity activity = start(payRequest().setPMId("oxxo_mx").setPayerEmail(null)).get();

    DialogFragment fragment = dialog(activity, FillFormPaymentFragment.TAG);
    shadowOf(Looper.getMainLooper()).idle();
    // Cancelling the dialog, as a touch outside it does, must cancel the payment and finish the
    // activity.
    fragment.getDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(BrivetorActivity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aFillformReplyContinuesTheTransaction() throws Exception {
    BrivetorActivity activity = start(payRequest().setPMId("card_global")).get();
    View form = form(activity);
    // The fill-in reply has already created a transaction, and submitting the form continues it at
    // its pay address instead of creating a new one.
    String transactionId = GatewayStandIn.lastTransactionId();

    field(form, FormEdit.class, "card_holder").setText("Ana Lima");
    // An expiry typed as four digits is sent as MM/YY, and item 1 of the installments list is sent
    // as 3.
    field(form, FormDate.class, "card_expiry").setText("1230");
    tap(field(form, FormSelect.class, "installments"));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    tap(views(form, MDButton.class).get(0));

    webPage(activity);
    Map<String, String> sent = GatewayStandIn.requests("/pay/" + transactionId).get(0);
    assertEquals("Ana Lima", sent.get("card_holder"));
    assertEquals("12/30", sent.get("card_expiry"));
    assertEquals("3", sent.get("installments"));
    // This continuation signature covers only the API key, the method and the secret.
    assertEquals(GatewayStandIn.sig(GatewayStandIn.API_KEY, "card_global", GatewayStandIn.SECRET_KEY), sent.get("api_sig"));
  }

  @Test
  public void backBeforeAnyReplyCancels() throws Exception {
    BrivetorActivity activity = start(payRequest()).get();
    dialog(activity, SelectPaymentFragment.TAG);

    // With no gateway reply yet, back ends the payment as canceled.
    activity.onBackPressed();

    assertEquals(BrivetorActivity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }

  @Test
  public void backAfterAReplyReturnsTheStoredResponse() throws Exception {
    BrivetorActivity activity = start(payRequest().setPMId("ewallet_global")).get();
    webPage(activity);

    // Once a reply exists, back returns the stored response as the OK result.
    activity.onBackPressed();

    assertEquals(BrivetorActivity.RESULT_OK, shadowOf(activity).getResultCode());
    PayResponse response = (PayResponse) shadowOf(activity).getResultIntent().getSerializableExtra(BrivetorActivity.RESULT_DATA);
    assertEquals(GatewayStandIn.lastTransactionId(), response.getTransactionId());
    assertEquals("ewallet_global", response.getPMId());
  }

  @Test
  public void dismissingTheSelectorUploadsTheSessionLog() throws Exception {
    PayRequest request = payRequest();
    BrivetorActivity activity = start(request).get();
    DialogFragment selector = dialog(activity, SelectPaymentFragment.TAG);
    shadowOf(Looper.getMainLooper()).idle();
    // Picking the E-Wallet row pays with ewallet_global, which the log then records as the first
    // method.
    tapRow(selector.getDialog().getWindow().getDecorView(), "E-Wallet");
    webPage(activity);

    // Cancelling the selector afterwards both uploads the session log and finishes the activity.
    selector.getDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    waitFor(() -> !GatewayStandIn.logEntries().isEmpty());

    // The first uploaded entry is the user log; its content holds the order, method, transaction,
    // request address, device and session start fields.
    JSONObject entry = GatewayStandIn.logEntries().get(0);
    assertEquals("User Log", entry.getString("title"));
    JSONObject content = entry.getJSONObject("content");
    assertEquals(request.getOrderId(), content.getString("order_id"));
    assertEquals("ewallet_global", content.getString("pm_id_first"));
    assertEquals(GatewayStandIn.lastTransactionId(), content.getString("trans_id"));
    // request_url is the create address of the last request made.
    assertEquals("http://sandbox.brivetor.com/api/v1/payment/create", content.getString("request_url"));
    assertEquals("Android", content.getString("device_os"));
    assertTrue(content.getString("session_date_start").length() > 0);
    assertTrue(activity.isFinishing());
  }
}
