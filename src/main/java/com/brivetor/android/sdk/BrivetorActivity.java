/*
 * Runs one payment session as a transparent, full-screen activity. It reads a payment request from
 * its launch intent, makes sure a payment-method list is cached, and then either shows the method
 * selector, asks for missing details or sends the pay request straight away. Network replies
 * arrive through anonymous BrivetorResponseHandler callbacks and reach handlePayResponse, which
 * may wrap the request in a ContinuePayRequest before handing the response to
 * PaymentHelper.startPaymentFlow. The outcome of that flow comes back through onActivityResult and
 * showResultDialog. The shared fields request, response, paymentFinished and resultEnabled decide
 * which result code the caller receives, and onDismiss ends the session, uploads a usage log on a
 * background thread and finishes.
 */
package com.brivetor.android.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.brivetor.android.sdk.constant.AppConstants;
import com.brivetor.android.sdk.constant.PPaymentState;
import com.brivetor.android.sdk.model.ContinuePayRequest;
import com.brivetor.android.sdk.model.GetPmListRequest;
import com.brivetor.android.sdk.model.GetPmListResponse;
import com.brivetor.android.sdk.model.PayRequest;
import com.brivetor.android.sdk.model.PayResponse;
import com.brivetor.android.sdk.model.BrivetorRequest;
import com.brivetor.android.sdk.model.BrivetorResponse;
import com.brivetor.android.sdk.model.BrivetorResponseHandler;
import com.brivetor.android.sdk.model.PopularPayment;
import com.brivetor.android.sdk.http.FragmentCallback;
import com.brivetor.android.sdk.net.LogUploader;
import com.brivetor.android.sdk.ui.FillFormPaymentFragment;
import com.brivetor.android.sdk.ui.SelectPaymentFragment;
import com.brivetor.android.sdk.util.LogClient;
import com.brivetor.android.sdk.util.LogPayload;
import com.brivetor.android.sdk.util.PaymentCatalog;
import com.brivetor.android.sdk.util.PaymentHelper;
import com.brivetor.android.sdk.util.SdkUtils;
import com.brivetor.android.sdk.util.StringUtils;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BrivetorActivity extends BrivetorBaseActivity implements OnDismissListener {
    /**
     * Result codes start at 0x302 (770), so RESULT_CANCELED is 771 and RESULT_ERROR is 772. Inside
     * this class they hide Activity.RESULT_OK (-1) and Activity.RESULT_CANCELED (0).
     */
    public static final int RESULT_OK = 0x302;
    public static final int RESULT_CANCELED = RESULT_OK + 1;
    public static final int RESULT_ERROR = RESULT_OK + 2;

    /**
     * RESULT_DATA carries the PayResponse in result intents and in saved state, RESULT_DESCRIPTION
     * carries an error message, and ACTION_REQUEST is the launch-intent extra that must hold the
     * request.
     */
    public static final String RESULT_DATA = "data";
    public static final String RESULT_DESCRIPTION = "description";
    public static final String ACTION_REQUEST = "request";

    /**
     * True only between reading a saved response in onCreate and re-running handlePayResponse for
     * it.
     */
    protected boolean restored = false;

    /**
     * Starts true and is cleared by the first network reply in sendRequest, whether that reply
     * succeeded or not; shouldCancel reads it to pick the back-press result.
     */
    protected boolean resultEnabled = true;
    /**
     * Set from PaymentHelper.startPaymentFlow in checkPaymentFinished; once true, showError no
     * longer changes the result and back press reports RESULT_OK.
     */
    protected boolean paymentFinished;
    /**
     * Last successful Pay reply; it is saved in onSaveInstanceState so a recreated activity
     * resumes from it instead of reading the request again.
     */
    protected PayResponse response;
    protected PayRequest request;
    /**
     * Payment method id taken from the request; an empty value means the user has to pick one in
     * the selector.
     */
    public String pmId;
    /**
     * Passed to PayRequest.moreInfoNeeded; every dialog path in showResultDialog that finishes the
     * activity resets it to false.
     */
    private boolean pendingResult;
    /**
     * True when the request has no payer email; it feeds moreInfoNeeded and the cancel branch of
     * the not-confirmed dialog.
     */
    private boolean emailMissing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so setupWindow runs before
        // super.onCreate.
        setupWindow();
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated, so any response saved there is
        // taken back.
        if (null != savedInstanceState) {
            response = (PayResponse) savedInstanceState.getSerializable(RESULT_DATA);
            restored = true;
        }

        if (null != response) {
            if (restored) {
                handlePayResponse();
                restored = false;
            }

            return;
        }

        Serializable params = getIntent().getSerializableExtra(ACTION_REQUEST);
        // With request still null, the OK handler of this dialog sets no result; the dismiss
        // listener only finishes the activity.
        if (null == params) {
            showErrorAndFinish("Request is null!", RESULT_ERROR);
            return;
        }

        // Only a BrivetorRequest extra is handled. Any other Serializable leaves the activity with
        // no request and no dialog.
        if (params instanceof BrivetorRequest) {
            // The extra is used as a PayRequest and stamped with the device user agent before it
            // is logged.
            request = (PayRequest) params;
            request.setUserAgent(SdkUtils.getUserAgent(this));

            //append the request data to log
            SdkUtils.logRequest(request);
            // The request language takes priority over the configured and device languages in
            // getLocalizedText.
            SdkUtils.setRequestLanguage(request.getLanguage());

            // Reads the method list cached by requestPaymentMethods or refreshPmList; it is stored
            // under BRIVETOR_sp_pm_key.
            String pmList = loadSetting("sp_pm_key");
            pmId = request.getPMId();
            // Recomputed on every fresh start, so a request with an empty payer email always marks
            // the email as missing.
            if (StringUtils.isEmpty(request.getPayerEmail())) {
                emailMissing = true;
            } else {
                emailMissing = false;
            }

            // No cached list means the list is fetched first. A cached list with no pmId opens the
            // selector, and otherwise the named method is looked up and paid.
            if (StringUtils.isEmpty(pmList)) {
                requestPaymentMethods(request);
            } else if (StringUtils.isEmpty(pmId)) {
                showPaymentSelector();
            } else {
                handlePaymentMethod(PaymentCatalog.getPayment(this, pmId), request);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SdkUtils.startSession();
    }

    /**
     * A null method (not found in PaymentCatalog) refreshes the cached list in the background and
     * sends the request unvalidated. A known method goes through validateAndPay, which may open
     * the fill-in form instead.
     */
    private void handlePaymentMethod(PopularPayment pm, PayRequest request) {
        if (null == pm) {
            refreshPmList();
            sendRequest(request, true);
            return;
        }

        validateAndPay(request, true);
    }

    /**
     * Used both at start-up and after a fresh method list arrives for a request that names no
     * method.
     */
    private void showPaymentSelector(){
        SelectPaymentFragment paymentFragment = SelectPaymentFragment.getInstance(this);
        paymentFragment.showAllowingStateLoss(getSupportFragmentManager(), SelectPaymentFragment.TAG);
    }

    /**
     * Fetches the payment-method list with the pay request's credentials. Unlike refreshPmList,
     * any failure here shows an error dialog and ends the activity with RESULT_ERROR.
     */
    private void requestPaymentMethods(PayRequest request) {
        if (null == request) {
            return;
        }

        GetPmListRequest pmListRequest = new GetPmListRequest(request);
        pmListRequest.setAPIKey(request.getAPIKey());
        pmListRequest.setSecretKey(request.getSecretKey());

        // Being offline is reported before any call is made, and the reason is also recorded for
        // the usage log.
        if (!SdkUtils.isNetworkAvailable(this)) {
            showErrorAndFinish(getLocalizedText("ERROR_NETWORK_NOCONNECTION"), RESULT_ERROR);
            SdkUtils.setRequestError("Network not Available");
            return;
        }

        Brivetor.handleRequest(pmListRequest, new BrivetorResponseHandler() {

            // Each showLoading here is matched by hideProgress in onFinish, so the shared spinner
            // counter returns to its earlier value.
            @Override
            public void onStart() {
                showLoading(getLocalizedText("CONNECTING"));
            }

            @Override
            public void onFinish() {
                hideProgress();
            }

            @Override
            public void onSuccess(BrivetorResponse response) {
                // A failed or empty list reply shows the server's reason and ends with RESULT_ERROR.
                if (null == response || !response.isSuccess()) {
                    showErrorAndFinish(null == response ? "server error" : response.getDescription(), RESULT_ERROR);
                    return;
                }

                GetPmListResponse pmListResponse = (GetPmListResponse) response;
                // Caching the list means later starts skip this fetch and go straight to the
                // selector or to the named method.
                saveSetting("sp_pm_key", pmListResponse.getObject());

                // Uses the same branching as a start with a cached list: an empty pmId opens the
                // selector, and otherwise the named method is paid.
                if (StringUtils.isEmpty(pmId)) {
                    showPaymentSelector();
                } else {
                    PopularPayment payment = PaymentCatalog.getPayment(BrivetorActivity.this, pmId);
                    handlePaymentMethod(payment, BrivetorActivity.this.request);
                }
            }

            @Override
            public void onError(int statusCode, String responseString, Throwable throwable) {
                // Every status code ends the same way: the throwable text is recorded for the
                // usage log, and the no-connection message ends the activity.
                SdkUtils.setRequestError(throwable.toString());
                showErrorAndFinish(getLocalizedText("ERROR_NETWORK_NOCONNECTION"), RESULT_ERROR);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The window is transparent, and transitions are disabled, so only the dialogs and
        // fragments over this window are visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The response is saved so that onCreate can resume from handlePayResponse after
        // recreation. It may be null when no Pay reply has arrived.
        outState.putSerializable(RESULT_DATA, response);
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED until a payment flow has finished or any network reply has
        // arrived. After that it reports RESULT_OK with the current response, which is still null
        // if the only reply was an error.
        if (shouldCancel()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_DATA, response));
        }

        super.onBackPressed();
    }

    /**
     * When paymentFinished is true the result is false; otherwise it is resultEnabled. For
     * example, before any reply (false, true) gives cancel, and after an error reply (false,
     * false) gives no cancel.
     */
    private boolean shouldCancel() {
        return paymentFinished ? false : resultEnabled;
    }

    /**
     * Shows an error that leaves the activity open. On OK, errorCode and the message become the
     * pending result, but only when a PayRequest is present and no payment flow has finished.
     * handlePayResponse also uses this to show its success text with RESULT_OK.
     */
    public void showError(final String message, final int errorCode) {
        showDialog("Error", message, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (request instanceof PayRequest) {
                    if (!paymentFinished)
                        setResult(errorCode, new Intent().putExtra(RESULT_DESCRIPTION, message));
                }
            }
        }, null);
    }

    /**
     * Unlike showError, the activity always closes once the dialog goes away. OK first sets
     * errorCode with the message when a PayRequest is present, and the dismiss listener finishes
     * even when no request exists.
     */
    private void showErrorAndFinish(final String message, final int errorCode) {
        showDialog("Error", message, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (request instanceof PayRequest) {
                    setResult(errorCode, new Intent().putExtra(RESULT_DESCRIPTION, message));
                    finish();
                }
            }
        }, new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    FragmentCallback fragmentCallback;

    /**
     * BrivetorBaseActivity.onDestroy calls this before super.onDestroy, so callback work is
     * cancelled while the activity is still alive.
     */
    @Override
    protected void onBeforeDestroy() {
        if (null != fragmentCallback) {
            fragmentCallback.cancel(true);
        }

    }

    /**
     * paymentFinished takes whatever PaymentHelper.startPaymentFlow returns for the current
     * response.
     */
    private void checkPaymentFinished() {
        paymentFinished = PaymentHelper.startPaymentFlow(this, response);
    }

    FillFormPaymentFragment fillFormFragment;

    /**
     * The given activity becomes the fragment's host through newInstance, and the field keeps the
     * instance that is shown.
     */
    public void showFillFormFragment(BrivetorActivity brivetorActivity) {
        FillFormPaymentFragment.getInstance();
        fillFormFragment = FillFormPaymentFragment.newInstance(brivetorActivity);
        fillFormFragment.showAllowingStateLoss(getSupportFragmentManager(), FillFormPaymentFragment.TAG);
    }


    /**
     * Checks the request before sending. A request that passes validate is sent, unless it is a
     * PayRequest whose moreInfoNeeded returns true; then the fill-in form opens and nothing is
     * sent. A failing request shows the fixed message, and showErrorInDialog decides whether the
     * activity then ends.
     */
    public void validateAndPay(BrivetorRequest payRequest, boolean showErrorInDialog) {

        if (null == payRequest) {
            return;
        }

        String errorMessage = "Some params are missing";
        if (payRequest.validate(this, errorMessage)) {

            if (payRequest instanceof PayRequest) {
                PayRequest request = (PayRequest) payRequest;

                if (request.moreInfoNeeded(this, pendingResult, emailMissing)) {
                    showFillFormFragment(BrivetorActivity.this);
                    return;
                }
            }

            sendRequest(payRequest, showErrorInDialog);

        } else if (showErrorInDialog) {
            showErrorAndFinish(errorMessage, RESULT_ERROR);
        } else {
            showError(errorMessage, RESULT_ERROR);
        }
    }

    /**
     * Sends any request and routes the reply. When showErrorInDialog is true, an error ends the
     * activity after its dialog; when false, the activity stays open after the dialog.
     */
    public void sendRequest(final BrivetorRequest payRequest, final boolean showErrorInDialog) {

        if (!SdkUtils.isNetworkAvailable(this)) {
            if (showErrorInDialog)
                showErrorAndFinish(getLocalizedText("ERROR_NETWORK_NOCONNECTION"), RESULT_ERROR);
            else
                showError(getLocalizedText("ERROR_NETWORK_NOCONNECTION"), RESULT_ERROR);
            return;
        }

        Brivetor.handleRequest(payRequest, new BrivetorResponseHandler() {

            @Override
            public void onStart() {
                showLoading(getLocalizedText("CONNECTING"));
            }

            @Override
            public void onFinish() {
                hideProgress();
            }

            @Override
            public void onSuccess(BrivetorResponse response) {
                // Any reply, successful or not, clears resultEnabled, so back press stops
                // reporting RESULT_CANCELED from here on.
                resultEnabled = false;
                if (null != response) {
                    if (response.isSuccess()) {
                        // Only a successful reply to the Pay action is kept. Before handling, the
                        // stored response is given the request's pmId and payer email.
                        if (0 == "Pay".compareToIgnoreCase(payRequest.getAction())) {
                            BrivetorActivity.this.response = (PayResponse) response;
                            PayRequest request = null;
                            if (payRequest instanceof PayRequest) {
                                request = (PayRequest) payRequest;
                            }
                            BrivetorActivity.this.response.setPMId(request.getPMId());
                            BrivetorActivity.this.response.setPayerEmail(request.getPayerEmail());

                            handlePayResponse();
                        }
                    } else {
                        if (showErrorInDialog) {
                            // A reply description of exactly "invalid payment_method" also
                            // refreshes the cached method list in the background before the
                            // activity ends.
                            if ("invalid payment_method".equals(response.getDescription())) {
                                refreshPmList();
                            }
                            showErrorAndFinish(response.getDescription(), RESULT_ERROR);
                        } else {
                            showError(response.getDescription(), RESULT_ERROR);
                        }
                    }
                } else {
                    if (showErrorInDialog)
                        showErrorAndFinish("server error", RESULT_ERROR);
                    else
                        showError("server error", RESULT_ERROR);
                }

                // onFinish calls hideProgress as well; the counter in BrivetorBaseActivity is
                // floored at zero, so the second call leaves it at zero rather than negative.
                hideProgress();
            }

            @Override
            public void onError(int statusCode, String responseString, Throwable throwable) {
                // Every failure shows the same no-connection text whatever the status code, and
                // the throwable text is kept for the usage log.
                Log.e("BrivetorActivity", "doRequest onErrorstatusCode: " + statusCode + "responseString: " + responseString + "Throwable: " + throwable.getMessage());
                throwable.printStackTrace();
                hideProgress();
                if (showErrorInDialog)
                    showErrorAndFinish(getLocalizedText("ERROR_NETWORK_NOCONNECTION"), RESULT_ERROR);
                else
                    showError(getLocalizedText("ERROR_NETWORK_NOCONNECTION"), RESULT_ERROR);
                SdkUtils.setRequestError(throwable.toString());
            }

        });

    }

    private void handlePayResponse() {
        SdkUtils.setTransactionId(response.getTransactionId());

        // these todo types need no further handling here
        if (response.checkTodo(PayResponse.TODO_CALLTP) || response.checkTodo(PayResponse.TODO_ERROR)
                || response.checkTodo(PayResponse.TODO_NONE)) {
            return;
        }

        if (response.checkTodo(PayResponse.TODO_REDIRECT) && PPaymentState.COMPLETED == response.getState()) {
            showError(getLocalizedText("PAYMENT_SUCCESS"), RESULT_OK);
        } else {
            if (response.checkTodo(PayResponse.TODO_FILLFORM)) {
                // A ContinuePayRequest can be stored in the PayRequest field, so it must be tested
                // first. An existing one just takes the new transaction id, and a plain PayRequest
                // is wrapped and replaced.
                if (request instanceof ContinuePayRequest) {
                    ((ContinuePayRequest) request).setTransactionId(response.getTransactionId());
                } else if (request instanceof PayRequest) {
                    ContinuePayRequest continuePayRequest = new ContinuePayRequest(request);
                    continuePayRequest.setTransactionId(response.getTransactionId());
                    request = continuePayRequest;
                }
            }

            checkPaymentFinished();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != data) {
            // This local shadows the field and is used only for its state string; the dialogs
            // below report the response held in the field.
            PayResponse response = (PayResponse) data.getSerializableExtra(BrivetorActivity.RESULT_DATA);

            String state = null;
            if (!(StringUtils.isEmpty(data.getStringExtra("query")))) {
                state = data.getStringExtra("query");
            } else if (response != null) {
                state = response.getStateStr();
            }
            showResultDialog(state);
        }
    }

    /**
     * When the after-payment alert is disabled in BrivetorConfig, the activity finishes at once
     * with RESULT_OK. Otherwise a "completed" state shows the success dialog, and any other state
     * asks whether the named method's payment went through. If the response has no method name,
     * nothing is shown.
     */
    public void showResultDialog(String paymentStatus) {
        if (BrivetorConfig.isAlertDialogAfterPaymentEnabled()) {
            if (parseState(paymentStatus).equals("completed")) {
                showPositiveDialog(new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK, new Intent().putExtra(RESULT_DATA, response));
                        finish();
                        pendingResult = false;
                    }
                });
            } else {
                String pmName = response.getPMName();
                if (StringUtils.isEmpty(pmName)) {
                    return;
                }
                String message = String.format(getLocalizedText("PAYMENT_TIPS_NOTCONFIRMED"), pmName);

                AlertDialog alert = new AlertDialog.Builder(this).setTitle(message)
                        .setPositiveButton(getLocalizedText("BUTTON_YES"), new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_OK, new Intent().putExtra(RESULT_DATA, response));
                                finish();
                                pendingResult = false;
                            }
                        }).setNegativeButton(getLocalizedText("BUTTON_TRYAGAIN"), new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pendingResult = false;
                                finish();
                            }
                        }).setCancelable(true).setOnCancelListener(new OnCancelListener() {

                            // When the email or pmId was missing and pmId is not in the catalog,
                            // this finishes with RESULT_OK. When the method is found, only the
                            // dialog closes and the activity stays. When both email and pmId were
                            // present, it finishes with no new result.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (emailMissing || StringUtils.isEmpty(pmId)) {
                                    // Missing email or pmId
                                    PopularPayment payment = PaymentCatalog.getPayment(BrivetorActivity.this, pmId);
                                    if (payment != null) {
                                        return;
                                    }
                                    setResult(RESULT_OK, new Intent().putExtra(RESULT_DATA, response));
                                    finish();
                                    pendingResult = false;
                                } else {
                                    finish();
                                }
                            }
                        }).create();

                // Boleto gets its own detail text, while every other method shares the generic
                // one; the name must match exactly.
                if (pmName.equals("Boleto")) {
                    alert.setMessage(getLocalizedText("PAYMENT_TIPS_NOTCONFIRMED_DETAILS_BOLETO"));
                } else {
                    alert.setMessage(getLocalizedText("PAYMENT_TIPS_NOTCONFIRMED_DETAILS"));
                }

                // AlertDialog creates its buttons during show(), so the tint is applied
                // afterwards; then every text in the dialog's view tree is set to 14 sp.
                alert.show();
                Button yesButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                Button retryButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                yesButton.setTextColor(SdkUtils.getThemeColor());
                retryButton.setTextColor(SdkUtils.getThemeColor());
                setTextSizeRecursive(alert.getWindow().getDecorView(), 14);
            }
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_DATA, response));
            finish();
            pendingResult = false;
        }
    }

    public PayRequest getPayRequest() {
        return request;
    }

    /**
     * Reports this class's RESULT_CANCELED (771) and closes the activity.
     */
    public void cancelPayment() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Ends the session that onStart began, so the session end and time-cost values can be read
        // below.
        SdkUtils.endSession();

        // Clears the value stored under BRIVETOR_CONFIGURATION_CHANGED.
        saveSetting("CONFIGURATION_CHANGED", "");

        //upload logs
        LogClient client = new LogClient("YOUR_LOG_KEY");
        JSONObject content_object = new JSONObject();
        try {
            // Request fields are added only when a request exists; for example, they are absent
            // when the launch intent had no request.
            if (request != null) {
                content_object.put("api_key", request.getAPIKey());
                content_object.put("order_id", request.getOrderId());

                content_object.put("amount", request.getAmount());
                content_object.put("currency", request.getCurrency());
                content_object.put("trans_id", SdkUtils.getTransactionId());
            }

            content_object.put("device_os", SdkUtils.getDeviceOs());
            content_object.put("device_os_version", SdkUtils.getDeviceOsVersion());
            content_object.put("device_model", SdkUtils.getDeviceModel());
            content_object.put("sdk_version", SdkUtils.getSdkVersion());

            content_object.put("language", SdkUtils.getLanguage());
            content_object.put("country", SdkUtils.getCountry(this));

            content_object.put("country_locale", SdkUtils.getCountryLocale());
            content_object.put("network", SdkUtils.getNetworkType(this));

            content_object.put("session_date_start", SdkUtils.getSessionStart());
            content_object.put("session_date_end", SdkUtils.getSessionEnd());
            content_object.put("session_timecost", SdkUtils.getSessionTimeCost());

            content_object.put("pm_id_first", SdkUtils.getFirstPmId());
            content_object.put("pm_id_last", SdkUtils.getLastPmId());
            content_object.put("pm_id_selected", SdkUtils.getSelectedPmId());
            content_object.put("country_selected", SdkUtils.getSelectedCountry());

            content_object.put("time_cost_web_start", SdkUtils.getWebStartTimeCost());
            content_object.put("web_lasturl", SdkUtils.getWebLastUrl());

            content_object.put("web_error", SdkUtils.getWebError());
            content_object.put("web_error_url", SdkUtils.getWebErrorUrl());

            content_object.put("menu_clicked", SdkUtils.getMenuClicked());
            content_object.put("back_type", SdkUtils.getBackType());
            // Uses the same rule as back press, so it is true only while no payment flow has
            // finished and no network reply has arrived.
            content_object.put("is_canceled", shouldCancel());

            content_object.put("request_error", SdkUtils.getRequestError());
            content_object.put("request_url", SdkUtils.getRequestUrl());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The content is wrapped as a log entry of type AppConstants.LOG_TYPE titled "User Log".
        JSONObject resultJson = client.createLogEntry(AppConstants.LOG_TYPE, "User Log", content_object);
        final LogPayload payload = new LogPayload();
        payload.setContent(resultJson);
        // Android does not allow network work on the main thread, so the upload runs on a new
        // thread. The activity finishes without waiting for it, and IO failures are only printed.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUploader uploader = new LogUploader();
                try {
                    uploader.upload(payload);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

        finish();
    }

    /**
     * Fetches the method list again and overwrites the cache only on success. It shows no spinner
     * and ignores failures, so the current flow goes on. It reads request directly, so request
     * must already be set.
     */
    private void refreshPmList() {
        GetPmListRequest pmListRequest = new GetPmListRequest(request);
        pmListRequest.setAPIKey(request.getAPIKey());
        pmListRequest.setSecretKey(request.getSecretKey());
        Brivetor.handleRequest(pmListRequest, new BrivetorResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(BrivetorResponse response) {
                if (null == response || !response.isSuccess()) {
                    return;
                }

                GetPmListResponse pmListResponse = (GetPmListResponse) response;
                saveSetting("sp_pm_key", pmListResponse.getObject());
            }

            @Override
            public void onError(int statusCode, String responseString, Throwable throwable) {

            }
        });
    }

    /**
     * Requests a title-less window through both the framework call and the AppCompat call, and
     * sets the fullscreen flag.
     */
    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);//should be on top of the setContentView()
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }
}
