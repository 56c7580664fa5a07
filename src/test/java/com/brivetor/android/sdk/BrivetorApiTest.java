/*
 * Exercises the SDK's static calls that need no screen (pay, getDetail, query, queryPM and get)
 * under Robolectric, against the gateway that GatewayStandIn serves and records. Each test passes
 * a Recorder as the response handler and polls with waitFor, inherited from SdkTestBase, until the
 * asynchronous callback has landed. It then checks both the parsed response and the parameters the
 * gateway received. Tests change gateway state between calls, such as a transaction's state or the
 * gateway being stopped, to see how the responses follow it.
 */
package com.brivetor.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivetor.android.sdk.http.RequestParams;
import com.brivetor.android.sdk.model.BrivetorResponse;
import com.brivetor.android.sdk.model.BrivetorResponseHandler;
import com.brivetor.android.sdk.model.GetDetailRequest;
import com.brivetor.android.sdk.model.GetDetailResponse;
import com.brivetor.android.sdk.model.PayRequest;
import com.brivetor.android.sdk.model.PayResponse;
import com.brivetor.android.sdk.model.QueryPMRequest;
import com.brivetor.android.sdk.model.QueryPMResponse;
import com.brivetor.android.sdk.model.QueryRequest;
import com.brivetor.android.sdk.model.QueryResponse;

import gateway.GatewayStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 12 to 16: the static calls of Brivetor that a merchant app makes without a screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BrivetorApiTest extends SdkTestBase {

  /** Records what a handler gets, in order. */
  static class Recorder implements BrivetorResponseHandler {
    /**
     * Holds the callback names in the order they arrive, so tests can assert the exact sequence,
     * such as start, success, finish.
     */
    final List<String> events = new ArrayList<>();
    BrivetorResponse response;
    /**
     * Starts at -1 because a transport failure reports status 0, so 0 cannot serve as the unset
     * value.
     */
    int errorStatus = -1;

    @Override public void onStart() { events.add("start"); }
    @Override public void onFinish() { events.add("finish"); }
    @Override public void onError(int statusCode, String content, Throwable error) {
      events.add("error");
      errorStatus = statusCode;
    }
    @Override public void onSuccess(BrivetorResponse response) {
      events.add("success");
      this.response = response;
    }
  }

  private static Recorder pay(PayRequest request) throws Exception {
    final Recorder recorder = new Recorder();
    Brivetor.pay(request, recorder);
    // Waits for the outcome rather than for onFinish, so the helper returns as soon as success or
    // error has arrived.
    waitFor(() -> recorder.response != null || recorder.errorStatus != -1);
    return recorder;
  }

  private static GetDetailResponse detail(GetDetailRequest request) throws Exception {
    final Recorder recorder = new Recorder();
    Brivetor.getDetail(request, recorder);
    // Waits for finish, then requires the full start, success, finish order. A refused request
    // still arrives through onSuccess as a failed response, which aWrongSecretIsRefused relies on.
    waitFor(() -> recorder.events.contains("finish"));
    assertEquals("[start, success, finish]", recorder.events.toString());
    return (GetDetailResponse) recorder.response;
  }

  private static GetDetailRequest detailRequest(String transactionId) {
    return new GetDetailRequest().setAPIKey(GatewayStandIn.API_KEY).setSecretKey(GatewayStandIn.SECRET_KEY)
        .setLiveMode(false).setTransactionId(transactionId);
  }

  @Test
  public void payCreatesThePaymentAtTheGateway() throws Exception {
    Recorder recorder = pay(payRequest().setPMId("ewallet_global"));

    PayResponse response = (PayResponse) recorder.response;
    assertTrue(response.isSuccess());
    // The transaction id must be the one the gateway handed out last, which ties the response to
    // this create call.
    assertEquals(GatewayStandIn.lastTransactionId(), response.getTransactionId());
    assertTrue(response.checkTodo(PayResponse.TODO_REDIRECT));
    // Takes the first create request the gateway recorded in this test; the amount arrives there
    // as the string 10.0.
    Map<String, String> sent = GatewayStandIn.requests("/create").get(0);
    assertEquals("10.0", sent.get("amount"));
    assertEquals("payer@example.com", sent.get("payer_email"));
  }

  @Test
  public void getDetailReadsPendingUntilTheTransactionIsPaid() throws Exception {
    String transactionId = ((PayResponse) pay(payRequest().setPMId("ewallet_global")).response).getTransactionId();

    // Before any change at the gateway, the transaction reads as state 0, pending, with 0.00 paid.
    GetDetailResponse pending = detail(detailRequest(transactionId));
    assertEquals(0, pending.getState());
    assertEquals("pending", pending.getStateStr());
    assertEquals("0.00", pending.getPaid());

    // Changing the state at the gateway alone must change what getDetail reports, including the
    // amount and the net.
    GatewayStandIn.setState(transactionId, "completed");
    GetDetailResponse paid = detail(detailRequest(transactionId));
    assertEquals(1, paid.getState());
    assertEquals("10.0", paid.getAmount());
    assertEquals("9.70", paid.getNet());
  }

  @Test
  public void queryAnswersWithTheStoredTransaction() throws Exception {
    PayRequest request = payRequest().setPMId("ewallet_global");
    // The payment is created first so that the query by its order id has a transaction to find.
    pay(request);
    final Recorder recorder = new Recorder();
    QueryRequest query = new QueryRequest();
    query.setAPIKey(GatewayStandIn.API_KEY).setSecretKey(GatewayStandIn.SECRET_KEY).setLiveMode(false)
        .setOrderId(request.getOrderId());

    Brivetor.query(query, recorder);
    waitFor(() -> recorder.response != null);

    QueryResponse response = (QueryResponse) recorder.response;
    assertEquals(GatewayStandIn.lastTransactionId(), response.getTransactionId());
    assertEquals("pending", response.getStateStr());
  }

  @Test
  public void queryPmListsTheMethodsOfTheCountryAndType() throws Exception {
    final Recorder recorder = new Recorder();
    // Asks for credit-card methods in BR; the later checks show the list is filtered by both,
    // keeping card_br and leaving out boleto_br.
    QueryPMRequest request = new QueryPMRequest().setCountry("BR").setPMType(QueryPMRequest.PMTYPE_CREDITCARD);
    request.setAPIKey(GatewayStandIn.API_KEY).setSecretKey(GatewayStandIn.SECRET_KEY).setLiveMode(false);
    // validate must accept null for both of its arguments here.
    assertTrue(request.validate(null, null));

    Brivetor.queryPM(request, recorder);
    waitFor(() -> recorder.response != null);

    QueryPMResponse response = (QueryPMResponse) recorder.response;
    assertTrue(response.getDescription(), response.isSuccess());
    JSONObject methods = new JSONObject(response.getObject()).getJSONObject("pm_list");
    assertTrue(methods.has("card_br"));
    assertFalse(methods.has("boleto_br"));
    assertEquals("creditcard", GatewayStandIn.requests("/api/v1/pm/query").get(0).get("pm_type"));
  }

  @Test
  public void getSendsTheParamsToTheUrl() throws Exception {
    RequestParams params = new RequestParams();
    // A value containing a space and an ampersand checks that the parameter survives encoding and
    // decoding intact.
    params.put("order_id", "A 1&2");

    Brivetor.get("http://sandbox.brivetor.com/api/v1/ping", params);
    waitFor(() -> !GatewayStandIn.requests("/api/v1/ping").isEmpty());

    assertEquals("GET", GatewayStandIn.lastMethod("/api/v1/ping"));
    assertEquals("A 1&2", GatewayStandIn.requests("/api/v1/ping").get(0).get("order_id"));
  }

  @Test
  public void aWrongSecretIsRefused() throws Exception {
    GetDetailRequest request = detailRequest("T1");
    // Only the secret differs from a valid request, so the 403 result comes from the secret alone.
    request.setSecretKey("not-the-secret");

    GetDetailResponse response = detail(request);

    assertFalse(response.isSuccess());
    assertEquals("403", response.getResultCode());
  }

  @Test
  public void aTransportFailureReachesOnError() throws Exception {
    // With the gateway stopped, the request fails without any HTTP status, and the handler sees
    // status 0 between start and finish.
    GatewayStandIn.stop();
    final Recorder recorder = new Recorder();

    Brivetor.getDetail(detailRequest("T1"), recorder);
    waitFor(() -> recorder.events.contains("finish"));

    assertEquals("[start, error, finish]", recorder.events.toString());
    assertEquals(0, recorder.errorStatus);
  }
}
