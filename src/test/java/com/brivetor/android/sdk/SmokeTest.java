package com.brivetor.android.sdk;

import static org.junit.Assert.assertNotNull;

import com.brivetor.android.sdk.ui.SelectPaymentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest extends SdkTestBase {
  @Test
  public void showsSelector() throws Exception {
    final BrivetorActivity activity = start(payRequest()).get();
    waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SelectPaymentFragment.TAG) != null);
    assertNotNull(activity);
  }
}
