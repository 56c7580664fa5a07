package com.brivetor.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brivetor.android.sdk.model.PayRequest;
import com.brivetor.android.sdk.model.PreferenceStore;

import gateway.GatewayStandIn;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the stand-in gateway around each test and gives the merchant app's side of the calls.
 */
public abstract class SdkTestBase {

  @Before
  public void startGateway() throws Exception {
    Field instance = PreferenceStore.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    GatewayStandIn.start();
  }

  @After
  public void stopGateway() {
    GatewayStandIn.stop();
    BrivetorConfig.setThemeColor(-1);
    BrivetorConfig.setPaymentMethods(null);
    BrivetorConfig.setDisablePM(null);
    BrivetorConfig.setDefaultCountry(null);
    BrivetorConfig.setLanguage(null);
    BrivetorConfig.setAlertDialogAfterPaymentEnabled(true);
  }

  /** A sandbox payment request of the stand-in's merchant. */
  protected static PayRequest payRequest() {
    PayRequest request = new PayRequest().setAPIKey(GatewayStandIn.API_KEY).setLiveMode(false)
        .setAmount(10).setCurrency("BRL").setOrderId("order-" + System.nanoTime())
        .setDescription("Blue shirt").setPayerEmail("payer@example.com");
    request.setSecretKey(GatewayStandIn.SECRET_KEY);
    return request;
  }

  /** Starts BrivetorActivity for a result the way the merchant app does. */
  protected static ActivityController<BrivetorActivity> start(PayRequest request) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrivetorActivity.class)
        .putExtra(BrivetorActivity.ACTION_REQUEST, request);
    return Robolectric.buildActivity(BrivetorActivity.class, intent).setup();
  }

  /** Runs the main looper until the condition holds; the SDK's requests run on real threads. */
  protected static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      Thread.sleep(20);
    }
  }
}
