/*
 * Sends gateway requests through FragmentCallback and turns the raw bytes each call returns into
 * parsed values for a BrivetorResponseHandler. Payments go through doRequest, which posts to a
 * fixed gateway base plus an action path. query, queryPM and getDetail go through handleRequest,
 * which uses the URL the request object builds. Both paths forward start, finish and error
 * callbacks and decode the body with the callback's charset via getResponseString and
 * parseResponse. They then wrap a parsed value with BrivetorResponse.getResponse, keyed by the
 * request's action.
 */
package com.brivetor.android.sdk;

import android.util.Log;

import com.brivetor.android.sdk.http.AsyncCallback;
import com.brivetor.android.sdk.http.FragmentCallback;
import com.brivetor.android.sdk.http.RequestParams;
import com.brivetor.android.sdk.util.SdkUtils;
import com.brivetor.android.sdk.model.GetDetailRequest;
import com.brivetor.android.sdk.model.PayRequest;
import com.brivetor.android.sdk.model.BrivetorRequest;
import com.brivetor.android.sdk.model.BrivetorResponse;
import com.brivetor.android.sdk.model.BrivetorResponseHandler;
import com.brivetor.android.sdk.model.QueryPMRequest;
import com.brivetor.android.sdk.model.QueryRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONTokener;

public class Brivetor {
  private static final String LOG_TAG = "Brivetor";
  public static String MERCHANT = null;
  /**
   * Path segment that pay appends to the gateway base URL.
   */
  private static final String ACTION_PAY = "create";

  /**
   * A null body gives null. An unsupported charset name is logged and also gives null rather than
   * throwing.
   */
  public static String getResponseString(byte[] body, String encoding) {
    try {
      String parsed = (body == null) ? null : new String(body, encoding);
      Log.e(LOG_TAG, "response=" + parsed);
      return parsed;
    } catch (UnsupportedEncodingException e) {
      Log.e(LOG_TAG, "Encoding response into string failed", e);
      return null;
    }
  }

  /**
   * Yields a JSONObject or JSONArray when the trimmed text starts with a brace or bracket, and
   * otherwise the trimmed text itself; for example "  OK \n" comes back as "OK". Text that starts
   * with a brace but is not valid JSON throws JSONException to the caller instead of falling back
   * to text.
   */
  public static Object parseResponse(byte[] body, String encoding) throws JSONException {
    if (null == body)
      return null;

    Object parsed = null;
    String result = getResponseString(body, encoding);
    if (result != null) {
      result = result.trim();
      if (result.startsWith("{") || result.startsWith("[")) {
        parsed = new JSONTokener(result).nextValue();
      }
      if (parsed == null) {
        // If we couldn't parse JSON, return the result as a trimmed string
        parsed = result;
      }
    }
    return parsed;
  }

  /**
   * The request supplies both the form parameters and, through getAction, the key used to build
   * the response. Path is appended to the gateway base, so "create" posts to the base followed by
   * create.
   */
  private static void doRequest(final String path, final PayRequest request, final BrivetorResponseHandler handler) {
    FragmentCallback fc = new FragmentCallback();
    fc.post("https://www.gateway.example/" + path, request.getParam(), new AsyncCallback() {
      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable e) {
        handler.onError(statusCode, getResponseString(body, this.getCharset()), e);
      }

      @Override
      public void onStart() {
        handler.onStart();
      }

      @Override
      public void onFinish() {
        handler.onFinish();
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] body) {
        // Parse the response String based on the appropriate charset
        Object response = null;
        try {
          response = parseResponse(body, this.getCharset());

        } catch (JSONException ex) {
          // A parse failure is reported as an error and leaves response null, so onSuccess below
          // is skipped and the handler sees one outcome. A null body also leaves response null,
          // and then the handler gets neither onSuccess nor onError.
          onFailure(statusCode, headers, body, ex);
        }
        if (null != response) {
          handler.onSuccess(BrivetorResponse.getResponse(request.getAction(), response));
        }
      }

      @Override
      public void onHeaders(Header[] headers) {
        for (Header header : headers) {
          Log.d("brivetor", "requestheader1:" + header.getName() + ":" + header.getValue());
        }
      }

      @Override
      public void onRetry(int retryNo) {
      }
    });
  }

  /**
   * Unlike doRequest, the URL comes from the request itself and is logged with the parameters
   * before sending through execute. The callback handling otherwise matches doRequest.
   */
  public static void handleRequest(final BrivetorRequest request, final BrivetorResponseHandler handler) {
    FragmentCallback fc = new FragmentCallback();
    String url = request.getUrl();
    SdkUtils.logUrl(url);
    Log.e(LOG_TAG, "url= " + url);
    Log.e(LOG_TAG, "Param= " + request.getParam());
    fc.execute(url, request.getParam(), new AsyncCallback() {
      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable e) {
        Log.e(LOG_TAG, "handleRequest::onFailure()" + statusCode);
        handler.onError(statusCode, getResponseString(body, this.getCharset()), e);
      }

      @Override
      public void onStart() {
        Log.e(LOG_TAG, "handleRequest:onStart()");
        handler.onStart();
      }

      @Override
      public void onFinish() {
        Log.e(LOG_TAG, "handleRequest:onFinish()");
        handler.onFinish();
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] body) {
        Log.e(LOG_TAG, "handleRequest::onSuccess()");
        // Parse the response String based on the appropriate charset
        Object response = null;
        try {
          response = parseResponse(body, this.getCharset());
        } catch (JSONException ex) {
          Log.e(LOG_TAG, "response:" + body);
          onFailure(statusCode, headers, body, ex);
        }
        if (null != response) {
          handler.onSuccess(BrivetorResponse.getResponse(request.getAction(), response));
        }
      }

      @Override
      public void onRetry(int retryNo) {
        Log.e(LOG_TAG, "handleRequest::onRetry()");
      }
    });
  }

  public static void get(String url, RequestParams params) {
    FragmentCallback fc = new FragmentCallback();

    Log.e(LOG_TAG, "url" + url);

    // No callback is passed, so this method reports nothing back to its caller.
    fc.execute(url, params);
  }

  public static void pay(PayRequest request, final BrivetorResponseHandler handler) {
    // Wraps the caller's handler in one that forwards each of the four callbacks unchanged.
    doRequest(ACTION_PAY, request, new BrivetorResponseHandler() {
      @Override
      public void onError(int statusCode, String error, Throwable e) {
        handler.onError(statusCode, error, e);
      }

      @Override
      public void onFinish() {
        handler.onFinish();
      }

      @Override
      public void onSuccess(BrivetorResponse response) {
        handler.onSuccess(response);
      }

      @Override
      public void onStart() {
        handler.onStart();
      }
    });
  }

  /**
   * queryPM, query and getDetail differ only in request type, and all three delegate to
   * handleRequest.
   */
  public static void queryPM(QueryPMRequest request, final BrivetorResponseHandler handler) {
    handleRequest(request, handler);
  }

  public static void query(QueryRequest request, final BrivetorResponseHandler handler) {
    handleRequest(request, handler);
  }

  public static void getDetail(final GetDetailRequest request,
      final BrivetorResponseHandler handler) {
    handleRequest(request, handler);
  }
}
