// A merchant app's side of the SDK, run in the Android host (Robolectric) against the stand-in
// gateway of stubs/: it starts BrivetorActivity for a result with a sandbox PayRequest, prints what
// the screen shows, lets the payer leave with back, and prints what the merchant app gets back.
// Run: mvn -q test -Dtest=MerchantExample -Dsurefire.failIfNoSpecifiedTests=false
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivetor.android.sdk.BrivetorActivity;
import com.brivetor.android.sdk.model.PayRequest;
import com.brivetor.android.sdk.ui.SelectPaymentFragment;

import gateway.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MerchantExample {

  @Test
  public void payWithTheSdk() throws Exception {
    GatewayStandIn.start();
    try {
      PayRequest request = new PayRequest().setAPIKey(GatewayStandIn.API_KEY).setLiveMode(false)
          .setAmount(25.5).setCurrency("usd").setOrderId("order-1001")
          .setDescription("Two tickets").setPayerEmail("payer@example.com");
      request.setSecretKey(GatewayStandIn.SECRET_KEY);

      Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrivetorActivity.class)
          .putExtra(BrivetorActivity.ACTION_REQUEST, request);
      BrivetorActivity activity = Robolectric.buildActivity(BrivetorActivity.class, intent).setup().get();

      DialogFragment selector = null;
      for (int i = 0; i < 500 && selector == null; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        selector = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SelectPaymentFragment.TAG);
        Thread.sleep(20);
      }
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("== The SDK shows:");
      print(selector.getDialog().getWindow().getDecorView());

      activity.onBackPressed();
      System.out.println("== The merchant app gets back:");
      int code = shadowOf(activity).getResultCode();
      System.out.println("result code " + code + (code == BrivetorActivity.RESULT_CANCELED ? " (RESULT_CANCELED)" : ""));
    } finally {
      GatewayStandIn.stop();
    }
  }

  private static void print(View view) {
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
  }
}
