package com.brivetor.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivetor.android.sdk.model.PayRequest;
import com.brivetor.android.sdk.model.PreferenceStore;
import com.brivetor.android.sdk.util.SdkUtils;

import gateway.GatewayStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
    Field lastClick = SdkUtils.class.getDeclaredField("lastClickTime");
    lastClick.setAccessible(true);
    lastClick.set(null, -100000L);
    GatewayStandIn.start();
  }

  private static final List<ActivityController<?>> started = new ArrayList<>();

  /** Destroys the activities the test started, as leaving the app does. */
  protected static void stopAll() {
    for (ActivityController<?> controller : started) {
      controller.pause().stop().destroy();
    }
    started.clear();
  }

  @After
  public void stopGateway() {
    stopAll();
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
    return started(Robolectric.buildActivity(BrivetorActivity.class, intent).setup());
  }

  /** Keeps the controller so that its activity is destroyed after the test. */
  protected static <T extends ActivityController<?>> T started(T controller) {
    started.add(controller);
    return controller;
  }

  /** The views of a type under the root, in layout order. */
  protected static <T extends View> List<T> views(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        found.addAll(views(((ViewGroup) root).getChildAt(i), type));
      }
    }
    return found;
  }

  /** The texts shown under the root. */
  protected static List<String> texts(View root) {
    List<String> texts = new ArrayList<>();
    for (TextView view : views(root, TextView.class)) {
      if (view.isShown() && view.getText().length() > 0) {
        texts.add(view.getText().toString());
      }
    }
    return texts;
  }

  /** The dialog fragment of the tag, once the SDK shows it. */
  protected static DialogFragment dialog(final FragmentActivity activity, final String tag) throws Exception {
    waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
    return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
  }

  /** Taps the row of the list whose text is the given one. */
  protected static void tapRow(View root, String text) {
    for (ListView list : views(root, ListView.class)) {
      for (int i = 0; i < list.getChildCount(); i++) {
        if (texts(list.getChildAt(i)).contains(text)) {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
          list.performItemClick(list.getChildAt(i), i, i);
          shadowOf(Looper.getMainLooper()).idle();
          return;
        }
      }
    }
    throw new AssertionError("no row " + text + " in " + texts(root));
  }

  /** Taps the view as the payer does, a second after the last tap. */
  protected static void tap(View view) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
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
