/*
 * Shows a payment as a web page loaded from the PayResponse redirect URL. When the launching
 * intent carries a non-empty tips_key, it shows a native instructions screen with a button to
 * share the payment link instead. The PayResponse comes from saved state or the launching intent
 * and is written back on save, and every exit path returns it to the caller with RESULT_OK. In the
 * web view, page script can end the flow through the onReturn bridge, which also returns a query
 * string, but only while the visited page shares the redirect URL's scheme and authority. A
 * toolbar menu copies or shares the link and opens a support contact dialog, and user actions are
 * appended to the SDK event list.
 */
package com.brivetor.android.sdk;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivetor.android.sdk.util.SdkUtils;
import com.brivetor.android.sdk.util.StringUtils;
import com.brivetor.android.sdk.util.PaymentHelper;
import com.brivetor.android.sdk.util.LayoutUtil;
import com.brivetor.android.sdk.model.PayResponse;

import java.util.ArrayList;
import java.util.List;

public class PaymentWebActivity extends BrivetorBaseActivity {
  public static String TITLE_EXTRA = "title";
  private PayResponse payResponse;
  /**
   * Built from the transaction id in onCreate and left null when that id is empty; it is the link
   * copied or shared from the menu and send button.
   */
  private String paymentUrl;
  private boolean loading = true;
  /**
   * Set by createToolbar and read by setupToolbar, so the former must run first on each screen.
   */
  private Toolbar toolbar;
  /**
   * The page the web view shows. onReturn answers only while it is on the redirect page's origin.
   */
  private volatile String pageUrl;

  @Override
  @SuppressLint("JavascriptInterface")
  public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before any content is added, so this precedes
    // super.onCreate and the setContentView calls below.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);
    // Saved state takes priority so a recreated activity keeps the same PayResponse; the intent
    // extra is read only when nothing was saved.
    if (null != savedInstanceState) {
      payResponse = (PayResponse) savedInstanceState.getSerializable("data");
    }
    if (null == payResponse) {
      try {
        payResponse = (PayResponse) getIntent().getSerializableExtra("intent_key");
      } catch (Exception e) {
        showToast(e.toString(), 1000);
      }
    }
    // Precondition: a PayResponse arrived through one of the two sources above, since it is
    // dereferenced from here on.
    String transactionId = payResponse.getTransactionId();
    if (!StringUtils.isEmpty(transactionId)) {
      paymentUrl = "https://www.gateway.example/pay/" + payResponse.getTransactionId();
    }
    // A non-empty tips_key selects the native instructions screen; otherwise the payment page
    // opens in a web view.
    String tipKey = getIntent().getStringExtra("tips_key");
    if (!StringUtils.isEmpty(tipKey)) {
      showInstructions();
    } else {
      setupWebView();
    }
  }

  protected void onSaveInstanceState(Bundle outState) {
    outState.putSerializable("data", payResponse);
    super.onSaveInstanceState(outState);
  }

  /**
   * Builds the toolbar, then a scrolling column with the payment method logo, instruction text
   * with the payer email filled in, and the send-link button. Content is set before setupToolbar,
   * which attaches the toolbar created here.
   */
  private void showInstructions() {
    final int leftRightPadding = dpToPx(20);
    final int topBottomPadding = dpToPx(10);
    final int bottomPadding = dpToPx(10);
    final int textSize = 14;

    LinearLayout container =
        LayoutUtil.createLinearLayoutWithSize(this, LinearLayout.VERTICAL, MATCH_PARENT,
            MATCH_PARENT);
    container.setBackgroundColor(0xfff4f5f7);

    container.addView(createToolbar());

    ScrollView scrollView = new ScrollView(this);
    LinearLayout.LayoutParams layoutParams =
        LayoutUtil.linearParams(MATCH_PARENT, MATCH_PARENT);
    scrollView.setFillViewport(true);
    container.addView(scrollView, layoutParams);

    LinearLayout dataLayout =
        LayoutUtil.createLinearLayoutWithSize(this, LinearLayout.VERTICAL, MATCH_PARENT,
            WRAP_CONTENT);
    dataLayout.setPadding(leftRightPadding, 0, leftRightPadding, 0);
    scrollView.addView(dataLayout);

    // IMAGE
    ImageView logo = new ImageView(this);
    LinearLayout.LayoutParams logoParams =
        LayoutUtil.linearParamsWithMarginsGravity(WRAP_CONTENT, WRAP_CONTENT, 0,
            dpToPx(30), 0, bottomPadding, Gravity.CENTER);
    logo.setScaleType(ImageView.ScaleType.FIT_XY);
    logo.setImageBitmap(PaymentHelper.loadBitmap(this, payResponse.getPMId(), "brivetor/pm"));

    dataLayout.addView(logo, logoParams);

    TextView tv = new TextView(this);
    LinearLayout.LayoutParams textParams =
        LayoutUtil.linearParamsWithMarginsGravity(WRAP_CONTENT, WRAP_CONTENT, 0, topBottomPadding,
            0, bottomPadding, Gravity.LEFT);
    tv.setTextColor(0xff000000);
    tv.setTextSize(textSize);

    String text = "";
    setTitle(payResponse.getPMName());
    // A case-insensitive match on the payment method id picks the boleto instructions, and every
    // other method gets the generic tip text.
    if (0 == "boleto_br".compareToIgnoreCase(payResponse.getPMId())) {
      text = getFormattedText("INSTRUCT_BOLETO", payResponse.getPayerEmail());
    } else {
      text = getFormattedText("INSTRUCT_TIP", payResponse.getPayerEmail());
    }
    tv.setText(text);

    dataLayout.addView(tv, textParams);
    addSendButton(dataLayout, payResponse);
    setContentView(container);
    setupToolbar();
  }

  /**
   * Builds the toolbar, a 3 dp progress strip and the WebView, then configures the page, installs
   * the navigation and window handlers, and loads the redirect URL last so every handler is in
   * place before the first request.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void setupWebView() {
    LinearLayout layout =
        LayoutUtil.createLinearLayoutWithSize(this, LinearLayout.VERTICAL, MATCH_PARENT,
            MATCH_PARENT);

    layout.addView(createToolbar());

    final ProgressBar progressBar =
        new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    layout.addView(progressBar, LayoutUtil.linearParams(MATCH_PARENT, dpToPx(3)));

    WebView webView = new WebView(this);
    layout.addView(webView, LayoutUtil.linearParams(MATCH_PARENT, MATCH_PARENT));

    setContentView(layout);
    setupToolbar();

    // Exposes this activity to page scripts as window.BrivetorSDK; scripts reach the methods
    // marked @JavascriptInterface, here onReturn.
    webView.addJavascriptInterface(this, "BrivetorSDK");
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setDomStorageEnabled(true);
    settings.setLoadsImagesAutomatically(true);
    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    webView.setScrollbarFadingEnabled(true);
    String userAgent = settings.getUserAgentString();
    // Appends an SDK marker to the default user agent so every request from this screen carries
    // it.
    userAgent = userAgent + "; " + "BrivetorSDK/" + "1.0.0";
    settings.setUserAgentString(userAgent);

    // With multiple windows on, window.open and target=_blank links go through onCreateWindow
    // below.
    settings.setSupportMultipleWindows(true);
    setTitle(getLocalizedText("LOADING"));

    // A one-element array lets the anonymous client update the start time. The load time is logged
    // in whole seconds, so 2500 ms logs "2".
    final long[] lastTime = new long[1];
    lastTime[0] = 0;
    webView.setWebViewClient(new WebViewClient() {
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        lastTime[0] = System.currentTimeMillis();
      }

      public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
        long time = System.currentTimeMillis() - lastTime[0];
        SdkUtils.logLoadTime(time / 1000 + "");
        SdkUtils.logPageUrl(url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode,
          String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        SdkUtils.logError(description);
        SdkUtils.logErrorUrl(failingUrl);
      }

      @Override
      public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Records the current page URL for onReturn's origin check.
        pageUrl = url;
      }

      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.e("Brivetor", "url:" + url);

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        // A URL whose scheme is neither http nor https, such as a tel: link, goes to the system as
        // a browsable ACTION_VIEW intent with component and selector cleared, so it resolves by
        // its URI alone. Returning true keeps the WebView from loading it, and a launch failure is
        // only logged. URLs with no scheme fall through and load normally.
        if (null != scheme && (0 != scheme.compareToIgnoreCase("http"))
            && (0 != scheme.compareToIgnoreCase("https"))) {
          Log.e("Brivetor", "scheme:" + scheme);
          try {
            Context context = view.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            context.startActivity(intent);
          } catch (Exception e) {
            Log.e("Brivetor", "e:" + e.toString());
          }
          return true;
        }

        return false;
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      // Hands the page a child WebView through the transport message. That child's client sends
      // every URL it would load to an external ACTION_VIEW intent and returns true, so popup
      // content opens outside the app rather than in the child.
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
          Message resultMsg) {
        WebView newWebView = new WebView(PaymentWebActivity.this);
        view.addView(newWebView);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        newWebView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            try {
              startActivity(intent);
            } catch (ActivityNotFoundException e) {
              Log.e("Brivetor", "e:" + e.toString());
            }
            return true;
          }
        });
        return true;
      }

      public void onReceivedTitle(WebView view, String title) {
        PaymentWebActivity.this.setTitle(title);
      }

      public void onProgressChanged(WebView view, int progress) {
        Log.v("brivetor", "onProgressChanged" + progress);
        // Values 0 to 99 show and advance the bar; 100 hides it and clears loading.
        if (progress >= 0 && progress < 100) {
          progressBar.setVisibility(View.VISIBLE);
          progressBar.setProgress(progress);
        } else {
          loading = false;
          progressBar.setVisibility(View.GONE);
        }
      }
    });

    webView.loadUrl(payResponse.getRedirectUrl());
  }

  @JavascriptInterface
  public void onReturn(String query) {
    Log.v("onreturn", query);
    // String.valueOf turns a null into the text "null", so Uri.parse never receives null.
    Uri page = Uri.parse(String.valueOf(pageUrl));
    Uri start = Uri.parse(String.valueOf(payResponse.getRedirectUrl()));
    if (!TextUtils.equals(page.getScheme(), start.getScheme()) || !TextUtils.equals(page.getAuthority(), start.getAuthority())) {
      return;
    }
    SdkUtils.logEvent("auto");
    Intent intent = new Intent();
    setResult(RESULT_OK, intent.putExtra("data", payResponse).putExtra("query", query));
    finish();
  }

  /**
   * Adds the theme-coloured button that opens the share flow for the payment link.
   */
  private void addSendButton(final ViewGroup layout, final PayResponse payResponse) {
    final int topBottomPadding = dpToPx(10);
    final int leftRightPadding = dpToPx(15);

    Button button = new Button(this);
    LinearLayout.LayoutParams layoutParams =
        LayoutUtil
            .linearParamsWithMarginsGravity(WRAP_CONTENT, WRAP_CONTENT, leftRightPadding,
                topBottomPadding, leftRightPadding, topBottomPadding, Gravity.CENTER);
    button.setText(getLocalizedText("MENU_SEND_PAYMENT_URL"));
    button.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
    button.setTextColor(this.getResources().getColor(android.R.color.white));
    button.setBackgroundColor(SdkUtils.getThemeColor());
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendPaymentUrl();
      }
    });

    layout.addView(button, layoutParams);
  }

  /**
   * Builds one explicit ACTION_SEND text intent per installed share target, skipping packages
   * whose name contains the filtered substring, each carrying the link as text and the help
   * subject. The first becomes the chooser's base intent and the rest go in EXTRA_INITIAL_INTENTS,
   * so with three targets and one filtered, one is the base and one is an extra entry. When no
   * share target is installed nothing happens, and when all are filtered a toast is shown.
   */
  public void sendPaymentUrl() {
    String content = getFormattedText("PAY_LINK_EMAIL_CONTENT", paymentUrl);
    String subject = getFormattedText("HELP_MESSAGE", payResponse.getTransactionId());

    final List<Intent> targetedShareIntents = new ArrayList<Intent>();

    Intent share = new Intent();
    share.setAction(Intent.ACTION_SEND);
    share.setType("text/plain");

    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);

    if (!resInfo.isEmpty()) {
      System.out.println("Have package");
      for (ResolveInfo info : resInfo) {
        Intent targetedShare = new Intent();
        String packageName = info.activityInfo.packageName;
        Log.i("Package Name", packageName);
        if (!packageName.contains("com.paypal.android")) {
          targetedShare.setComponent(new ComponentName(packageName, info.activityInfo.name));
          targetedShare.setAction(Intent.ACTION_SEND);
          targetedShare.setType("text/plain");
          targetedShare.putExtra(Intent.EXTRA_TEXT, content);
          targetedShare.putExtra(Intent.EXTRA_SUBJECT, subject);
          targetedShare.setPackage(packageName);
          targetedShareIntents.add(targetedShare);
        }
      }
      if (!targetedShareIntents.isEmpty()) {
        Intent chooserIntent =
            Intent.createChooser(targetedShareIntents.remove(0), getLocalizedText("SEND_PAYMENT_URL"));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
            targetedShareIntents.toArray(new Parcelable[0]));
        startActivity(chooserIntent);
      } else {
        showToast("No email app was found", 1500);
      }
    }
  }

  /**
   * Fills the %s in a localized template, so "Pay at %s" with a link gives "Pay at " followed by
   * the link. An empty template returns the key itself as the text.
   */
  private String getFormattedText(String key, String param) {
    String template = getLocalizedText(key);
    if (!StringUtils.isEmpty(template)) {
      return String.format(template, param);
    }
    return key;
  }

  /**
   * Creates a new theme-coloured toolbar on each call and stores it in the field, replacing any
   * earlier one.
   */
  @SuppressWarnings("deprecation")
  private View createToolbar() {
    toolbar = new Toolbar(this);
    toolbar
        .setLayoutParams(new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, WRAP_CONTENT));
    toolbar.setBackgroundColor(SdkUtils.getThemeColor());
    return toolbar;
  }

  /**
   * Installs the toolbar stored by createToolbar as the action bar and tints its icons and title
   * white. Its navigation button ends the flow with RESULT_OK and the PayResponse but no query.
   */
  private void setupToolbar() {
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
    if (toolbar.getNavigationIcon() != null) {
      toolbar.getNavigationIcon().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
    }

    if (toolbar.getOverflowIcon() != null) {
      toolbar.getOverflowIcon().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
    }

    toolbar.setTitleTextColor(0xffffffff);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SdkUtils.logEvent("clicked_back");
        setResult(RESULT_OK, new Intent().putExtra("data", payResponse));
        finish();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Item ids 2, 1 and 5 are the cases onOptionsItemSelected handles: copy link, send link and
    // contact support.
    menu.add(1, 2, 0, getLocalizedText("MENU_COPY_PAYMENT_URL"));
    menu.add(1, 1, 0, getLocalizedText("MENU_SEND_PAYMENT_URL"));
    menu.add(1, 5, 0, getLocalizedText("MENU_CONTACT_SUPPORT"));
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Each handled item also records an event name in the SDK event list, and every item, handled
    // or not, is still passed to the superclass.
    switch (item.getItemId()) {
      default:
        break;

      case 1:
        sendPaymentUrl();
        SdkUtils.getEventList().add("send");
        break;

      case 2:
        // Copies the link built in onCreate and confirms with a toast.
        SdkUtils.copyToClipboard(paymentUrl, this);
        showToast(getLocalizedText("ALERT_COPY_PAYMENT"), 1000);
        SdkUtils.getEventList().add("copy");
        break;

      case 5:
        AlertDialog dialog =
            new AlertDialog.Builder(PaymentWebActivity.this).setView(createContactView()).create();
        // Touching outside does not dismiss the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        SdkUtils.getEventList().add("contact");
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back ends the flow the same way as the toolbar's navigation button. False is returned for
    // every key, back included.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      SdkUtils.logEvent("clicked_back");
      setResult(Activity.RESULT_OK, new Intent().putExtra("data", payResponse));
      finish();
    }
    return false;
  }

  /**
   * Builds the support dialog body: a title, an email row and a messenger row separated by a
   * divider. The click listeners sit on the row layouts, so tapping anywhere on a row triggers its
   * action.
   */
  private View createContactView() {
    final int smallPadding = dpToPx(5);
    final int normalPadding = dpToPx(10);

    ScrollView scrollView = new ScrollView(this);
    scrollView.setFillViewport(true);
    scrollView.setBackgroundColor(0xfff4f5f7);

    LinearLayout dataLayout =
        LayoutUtil.createLinearLayoutWithSize(this, LinearLayout.VERTICAL, MATCH_PARENT,
            WRAP_CONTENT);
    dataLayout.setPadding(dpToPx(23), dpToPx(20), dpToPx(20), dpToPx(14));
    scrollView.addView(dataLayout);

    TextView titleTV = new TextView(this);
    titleTV.setText(getLocalizedText("MENU_CONTACT_SUPPORT"));
    titleTV.setTextSize(18);
    titleTV.setTextColor(0xff000000);
    titleTV.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
    dataLayout.addView(titleTV);

    LinearLayout emailLayout =
        LayoutUtil.createLinearLayoutWithSize(this, LinearLayout.HORIZONTAL, MATCH_PARENT,
            WRAP_CONTENT);
    emailLayout.setPadding(0, normalPadding, dpToPx(10), normalPadding);

    final TextView emailTV = new TextView(this);
    emailTV.setText(Html.fromHtml("Email: " + "<font color = '" + SdkUtils.getThemeColor()
        + "'>support@gateway.example</font>"));
    emailTV.setTextSize(16);
    emailTV.setTextColor(0xff000000);
    emailTV.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    LinearLayout.LayoutParams emailLayoutParams =
        LayoutUtil.linearParams(WRAP_CONTENT, WRAP_CONTENT);
    emailLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    emailLayoutParams.topMargin = smallPadding;
    emailLayoutParams.bottomMargin = smallPadding;
    emailLayout.addView(emailTV, emailLayoutParams);
    dataLayout.addView(emailLayout);

    dataLayout.addView(LayoutUtil.createDivider(this));

    // Messenger
    LinearLayout messengerLayout =
        LayoutUtil.createLinearLayoutWithSize(this, LinearLayout.HORIZONTAL, MATCH_PARENT,
            WRAP_CONTENT);
    messengerLayout.setPadding(0, normalPadding, dpToPx(10), normalPadding);
    final TextView messengerTV = new TextView(this);

    messengerTV.setText(Html.fromHtml("Facebook Messenger: " + "<font color='"
        + SdkUtils.getThemeColor() + "'>gatewaysupport</font>"));

    messengerTV.setTextSize(16);
    messengerTV.setAutoLinkMask(Linkify.WEB_URLS);
    messengerTV.setTextColor(0xff000000);
    messengerTV.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    LinearLayout.LayoutParams messengerLayoutParams =
        LayoutUtil.linearParams(WRAP_CONTENT, WRAP_CONTENT);
    messengerLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    messengerLayoutParams.topMargin = smallPadding;
    messengerLayoutParams.bottomMargin = smallPadding;
    messengerLayout.addView(messengerTV, messengerLayoutParams);
    dataLayout.addView(messengerLayout);

    emailLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendSupportEmail();
      }
    });

    messengerLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // This intent's text form holds no mailto, so the startActivity override below launches it
        // without the handler check.
        String url = "http://m.me/gatewaysupport";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
        SdkUtils.getEventList().add("contact_messenger");
      }
    });

    return scrollView;
  }

  /**
   * Opens a mailto intent to the support address with the help subject for this transaction. When
   * no app can handle it, the startActivity override throws ActivityNotFoundException, which is
   * caught here and shown as a toast. The contact_email event is recorded either way.
   */
  public void sendSupportEmail() {
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
    emailIntent.setType("text/plain");
    emailIntent.setData(Uri.parse("mailto:support@gateway.example"));
    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
        getFormattedText("HELP_MESSAGE", payResponse.getTransactionId()));
    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    try {
      startActivity(emailIntent);
    } catch (ActivityNotFoundException ex) {
      showToast("Please Install Email", 2000);
    }
    SdkUtils.getEventList().add("contact_email");
  }

  @Override
  public void startActivity(Intent intent) {
    // Applies to every startActivity call made through this activity. An intent whose text form
    // contains mailto is first checked against installed handlers, and an empty match throws
    // ActivityNotFoundException instead of launching; other intents go straight to the superclass.
    if (intent.toString().indexOf("mailto") != -1) {
      PackageManager pm = getPackageManager();

      List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);

      if (resInfo == null || resInfo.size() == 0) {
        throw new ActivityNotFoundException();
      }
    }
    super.startActivity(intent);
  }

}
