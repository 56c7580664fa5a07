/*
 * Tests PaymentWebActivity as BrivetorActivity launches it. open pays with a method id, captures
 * the activity BrivetorActivity starts for a result, and builds the page from that same intent.
 * returnFrom then hands the page's result code and data back, so the follow-up dialogs and final
 * result of BrivetorActivity can be checked. The two fields carry this state between the helpers,
 * so open must run before returnFrom. The ewallet_global tests cover the WebView, the return
 * check, popups and both back paths; the oxxo_mx and boleto_br tests check the instruction texts,
 * the share chooser, the copied link and the contact rows.
 */
package com.brivetor.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivetor.android.sdk.model.PayResponse;

import gateway.GatewayStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 8 and 9: the web payment page with the result it brings back, and the offline instructions.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentWebActivityTest extends SdkTestBase {
  /**
   * Set by open and read by returnFrom, so the result reaches the activity that started the page.
   */
  private BrivetorActivity payment;
  /**
   * The start captured in open; its intent builds the page and is also what receiveResult uses to
   * match the pending request.
   */
  private IntentForResult page;

  /** Pays with the method and opens the page BrivetorActivity asks for. */
  private PaymentWebActivity open(String pmId) throws Exception {
    // The method id is set in advance, so no selector tap happens before the page is started;
    // start registers the controller for teardown.
    payment = start(payRequest().setPMId(pmId)).get();
    // Polls because the payment request runs on a real thread. The assignment inside the condition
    // keeps the start, since getNextStartedActivityForResult hands each start out only once.
    waitFor(() -> (page = shadowOf(payment).getNextStartedActivityForResult()) != null);
    // setup takes the page through create, start and resume with the captured intent, so it reads
    // the same PayResponse extra BrivetorActivity put there.
    return started(Robolectric.buildActivity(PaymentWebActivity.class, page.intent).setup()).get();
  }

  /** Hands the page's result back to BrivetorActivity. */
  private void returnFrom(PaymentWebActivity web) {
    // The page must already have finished; otherwise its result code and data would still be the
    // defaults.
    assertTrue(web.isFinishing());
    // Delivers the result to BrivetorActivity's onActivityResult as the system would, with
    // page.intent matching the pending request.
    shadowOf(payment).receiveResult(page.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
    // Runs the work the result posts, so any dialog it opens exists before the caller looks for
    // it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Makes the package manager resolve the intent to a compose activity in com.example.mail, so a
   * lookup for an app that can handle the intent finds one.
   */
  private static void register(Intent intent) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.example.mail";
    info.activityInfo.name = "com.example.mail.Compose";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
  }

  /**
   * Returns the parent, the whole row, of the first text starting with the label; fails naming the
   * label when nothing matches.
   */
  private static View row(View dialog, String label) {
    for (TextView view : views(dialog, TextView.class)) {
      if (view.getText().toString().startsWith(label)) {
        return (View) view.getParent();
      }
    }
    throw new AssertionError("no row " + label);
  }

  /**
   * A return counts only after the WebView has visited the redirect URL. The first onReturn
   * follows a visit elsewhere and leaves the page open; the second follows a visit to the redirect
   * URL with a query appended and finishes it.
   */
  @Test
  public void thePageLoadsAndItsCompletedReturnEndsWithResultOk() throws Exception {
    PaymentWebActivity web = open("ewallet_global");
    WebView webView = views(web.getWindow().getDecorView(), WebView.class).get(0);
    // The PayResponse passed to the page under intent_key holds the redirect URL and the
    // transaction id.
    PayResponse response = (PayResponse) page.intent.getSerializableExtra("intent_key");
    assertEquals(response.getRedirectUrl(), shadowOf(webView).getLastLoadedUrl());
    // The page registers itself as the JavaScript interface BrivetorSDK, so onReturn is the method
    // page scripts call.
    assertSame(web, shadowOf(webView).getJavascriptInterface("BrivetorSDK"));

    // From here the gateway reports this transaction as completed for any check made after the
    // return.
    GatewayStandIn.setState(response.getTransactionId(), "completed");
    WebViewClient client = shadowOf(webView).getWebViewClient();
    client.doUpdateVisitedHistory(webView, "https://elsewhere.example/pay", false);
    web.onReturn("state=completed");
    assertFalse(web.isFinishing());
    client.doUpdateVisitedHistory(webView, response.getRedirectUrl() + "?done=1", false);
    web.onReturn("transaction_id=" + response.getTransactionId() + "&state=completed");
    returnFrom(web);
    // After the result, BrivetorActivity shows a success dialog; its positive button ends the flow
    // with RESULT_OK and the PayResponse under RESULT_DATA.
    AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(texts(success.getWindow().getDecorView()).contains("Payment completed"));
    success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(BrivetorActivity.RESULT_OK, shadowOf(payment).getResultCode());
    PayResponse result = (PayResponse) shadowOf(payment).getResultIntent().getSerializableExtra(BrivetorActivity.RESULT_DATA);
    assertEquals(response.getTransactionId(), result.getTransactionId());
    assertTrue(payment.isFinishing());
  }

  /**
   * A popup link that no installed app handles is consumed by the popup's client and does not
   * finish the page.
   */
  @Test
  public void aPopupLinkThatNoAppOpensLeavesThePageOpen() throws Exception {
    PaymentWebActivity web = open("ewallet_global");
    WebView webView = views(web.getWindow().getDecorView(), WebView.class).get(0);
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // onCreateWindow is expected to put the popup WebView into this transport, which the message
    // carries to a main-looper handler.
    WebView.WebViewTransport transport = webView.new WebViewTransport();
    Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

    shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message);
    WebView popup = transport.getWebView();

    // true means the popup's client handled the URL itself instead of loading it.
    assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "noapp://pay"));
    assertFalse(web.isFinishing());
  }

  /**
   * The toolbar's back button finishes the page. BrivetorActivity then asks whether the payment
   * was made, naming the method in the title and offering Try again as the negative button.
   */
  @Test
  public void toolbarBackAsksWhetherAnUnconfirmedPaymentWasMade() throws Exception {
    PaymentWebActivity web = open("ewallet_global");
    Toolbar toolbar = views(web.getWindow().getDecorView(), Toolbar.class).get(0);

    // The first ImageButton in the toolbar is taken as its navigation button.
    tap(views(toolbar, ImageButton.class).get(0));
    returnFrom(web);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Have you completed your E-Wallet payment?", shadowOf(dialog).getTitle().toString());
    assertEquals("Try again", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    // The positive answer ends BrivetorActivity with RESULT_OK and records clicked_back as the
    // back type.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(BrivetorActivity.RESULT_OK, shadowOf(payment).getResultCode());
    assertEquals("clicked_back", com.brivetor.android.sdk.util.SdkUtils.getBackType());
  }

  /**
   * With the after-payment alert off, the back key finishes the page with RESULT_OK, and
   * BrivetorActivity finishes without any dialog to answer.
   */
  @Test
  public void withTheAlertTurnedOffTheBackKeyReturnsAtOnce() throws Exception {
    // SdkTestBase switches the alert back on after each test.
    BrivetorConfig.setAlertDialogAfterPaymentEnabled(false);
    PaymentWebActivity web = open("ewallet_global");

    web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
    returnFrom(web);

    assertEquals(BrivetorActivity.RESULT_OK, shadowOf(payment).getResultCode());
    assertTrue(payment.isFinishing());
  }

  /**
   * oxxo_mx leads to the instruction page, which names the payer email from payRequest and shares
   * the payment link through a chooser.
   */
  @Test
  public void theInstructionsShowThePayerEmailAndShareThePaymentLink() throws Exception {
    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
    // Gives the plain-text ACTION_SEND intent a resolvable target before the page is built.
    register(share);
    PaymentWebActivity web = open("oxxo_mx");
    // The expected link is the gateway's pay path followed by the newest transaction id.
    String url = "https://www.gateway.example/pay/" + GatewayStandIn.lastTransactionId();

    List<String> texts = texts(web.getWindow().getDecorView());
    assertTrue(texts.contains("The payment instructions were sent to payer@example.com. Follow them to complete your payment."));
    tap(views(web.getWindow().getDecorView(), Button.class).get(0));

    Intent chooser = shadowOf(web).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the ACTION_SEND intent, whose text carries the link.
    Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Complete your payment with this link: " + url, sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  /**
   * Selecting menu item id 2 copies the payment link and shows a toast; id 5 opens a contact
   * dialog whose rows start an email and open a web link.
   */
  @Test
  public void theMenuCopiesTheLinkAndContactsSupport() throws Exception {
    Intent mail = new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:support@gateway.example"));
    // Gives the mailto ACTION_SENDTO intent a target, so the email row can start it.
    register(mail);
    PaymentWebActivity web = open("oxxo_mx");
    String transactionId = GatewayStandIn.lastTransactionId();

    web.onOptionsItemSelected(new RoboMenuItem(2));
    ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("https://www.gateway.example/pay/" + transactionId, clipboard.getPrimaryClip().getItemAt(0).getText());
    assertEquals("Payment link copied", ShadowToast.getTextOfLatestToast());

    web.onOptionsItemSelected(new RoboMenuItem(5));
    View contact = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    // The email subject carries the transaction id.
    tap(row(contact, "Email: "));
    Intent email = shadowOf(web).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, email.getAction());
    assertEquals("Help with payment " + transactionId, email.getStringExtra(Intent.EXTRA_SUBJECT));
    tap(row(contact, "Facebook Messenger: "));
    assertEquals(Uri.parse("http://m.me/gatewaysupport"), shadowOf(web).getNextStartedActivity().getData());
  }

  /**
   * Pays through Brivetor.pay and builds the page intent by hand, adding a tips_key extra, so the
   * payer email can be changed first; the text then shows the response's email.
   */
  @Test
  public void aBoletoGetsTheBoletoInstructions() throws Exception {
    BrivetorApiTest.Recorder recorder = new BrivetorApiTest.Recorder();
    Brivetor.pay(payRequest().setPMId("boleto_br").setPayerRef("52998224725"), recorder);
    waitFor(() -> recorder.response != null);
    PayResponse response = (PayResponse) recorder.response;
    response.setPayerEmail("ana@example.com");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentWebActivity.class)
        .putExtra("intent_key", response).putExtra("tips_key", "tips_VALUE");

    PaymentWebActivity web = started(Robolectric.buildActivity(PaymentWebActivity.class, intent).setup()).get();

    assertTrue(texts(web.getWindow().getDecorView()).get(1).startsWith("Your Boleto is ready and was sent to ana@example.com."));
  }
}
