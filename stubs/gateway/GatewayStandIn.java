// Stand-in for the SDK's payment gateway and log server (outside services that can't be had here);
// it answers unpaid (state pending) unless a test marks a transaction paid.
//
// Used only by the tests and the merchant example. Plain HTTP on 127.0.0.1:80 and HTTPS on
// 127.0.0.1:443 (the hosts file maps the gateway host names there), JDK server plus org.json.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves gateway-style HTTP and HTTPS endpoints from one shared handler, recording each request's
 * method, path and decoded query and form params so tests can read them back through requests and
 * lastMethod. Signed calls are checked by rebuilding sig over the endpoint's parts plus
 * SECRET_KEY; a wrong api_key or api_sig gives result_code 403, while the HTTP status is 200 for
 * every reply. Create stores a pending transaction under an id counted up from T1001 and answers
 * with the method's flow from catalogue.json, which is reread on each call; a POST to the pay path
 * adds the fields that form asks for until none is missing, then switches to redirect, and
 * getDetail reports paid and net only while the transaction's state is completed. Start needs the
 * standin.keystore property to name a PKCS12 keystore, and stop shuts both servers and clears all
 * recorded requests, log entries and transactions, restarting the id count.
 */
public final class GatewayStandIn {

    public static final String API_KEY = "sandbox_key_1";
    public static final String SECRET_KEY = "sandbox_secret_1";

    private static final String APP_NAME = "Stand-in merchant";
    private static final String PASSWORD = "standin";

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService executor;

    /** One recorded request: method, path and its params. */
    private static final class Request {
        final String method;
        final String path;
        final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }
    }

    private static final List<Request> REQUESTS = Collections.synchronizedList(new ArrayList<Request>());
    private static final List<JSONObject> LOG_ENTRIES = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Transactions by id, in creation order; each one a flat map of string fields. */
    private static final Map<String, Map<String, String>> TRANSACTIONS = new LinkedHashMap<String, Map<String, String>>();
    private static int counter = 1000;
    private static String lastTransactionId;

    private GatewayStandIn() {
    }

    // ---------------------------------------------------------------- lifecycle

    public static synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            executor = Executors.newCachedThreadPool();
            HttpHandler handler = new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            };
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            http.createContext("/", handler);
            http.setExecutor(executor);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(System.getProperty("standin.keystore"))));
            https.createContext("/", handler);
            https.setExecutor(executor);
            http.start();
            https.start();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("GatewayStandIn could not start", e);
        }
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        http = null;
        https = null;
        executor = null;
        REQUESTS.clear();
        LOG_ENTRIES.clear();
        synchronized (TRANSACTIONS) {
            TRANSACTIONS.clear();
            counter = 1000;
            lastTransactionId = null;
        }
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore);
        try {
            store.load(in, PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- test helpers

    /** Params of the requests made to exactly this path, oldest first. */
    public static List<Map<String, String>> requests(String path) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        synchronized (REQUESTS) {
            for (Request r : REQUESTS) {
                if (r.path.equals(path)) {
                    out.add(r.params);
                }
            }
        }
        return out;
    }

    /** "GET" or "POST" of the last request to this path, or null. */
    public static String lastMethod(String path) {
        String method = null;
        synchronized (REQUESTS) {
            for (Request r : REQUESTS) {
                if (r.path.equals(path)) {
                    method = r.method;
                }
            }
        }
        return method;
    }

    public static List<JSONObject> logEntries() {
        synchronized (LOG_ENTRIES) {
            return new ArrayList<JSONObject>(LOG_ENTRIES);
        }
    }

    /** Marks a transaction, e.g. "completed" to make it paid. */
    public static void setState(String transactionId, String state) {
        synchronized (TRANSACTIONS) {
            Map<String, String> t = TRANSACTIONS.get(transactionId);
            if (t == null) {
                throw new IllegalArgumentException("no transaction " + transactionId);
            }
            t.put("state", state);
        }
    }

    public static String lastTransactionId() {
        synchronized (TRANSACTIONS) {
            return lastTransactionId;
        }
    }

    /** Base64 of SHA-256 over the parts joined with "|" (null parts count as ""). */
    public static String sig(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('|');
            }
            sb.append(parts[i] == null ? "" : parts[i]);
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(md.digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- request handling

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.US);
            String path = ex.getRequestURI().getPath();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);

            if (path.equals("/api/v1/log")) {
                REQUESTS.add(new Request(method, path, new HashMap<String, String>()));
                try {
                    LOG_ENTRIES.add(new JSONObject(body));
                } catch (JSONException e) {
                    System.err.println("GatewayStandIn: bad log entry: " + body);
                }
                reply(ex, "application/json", ok().toString());
                return;
            }

            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if (method.equals("POST")) {
                parseForm(body, params);
            }
            REQUESTS.add(new Request(method, path, params));

            if (path.startsWith("/pay/") && method.equals("GET")) {
                reply(ex, "text/html", page(path.substring("/pay/".length())));
                return;
            }
            JSONObject answer;
            if (path.equals("/api/v1/pm")) {
                answer = catalogueReply(params);
            } else if (path.equals("/api/v1/payment/create") || path.equals("/create")) {
                answer = create(params);
            } else if (path.startsWith("/pay/")) {
                answer = continuePay(path.substring("/pay/".length()), params);
            } else if (path.equals("/api/v1/payment/getDetail")) {
                answer = detail(params);
            } else if (path.equals("/api/v1/pm/query")) {
                answer = query(params);
            } else {
                answer = ok();
            }
            reply(ex, "application/json", answer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, "application/json", "{\"result_code\":\"500\",\"description\":\"stand-in error\"}");
        }
    }

    private static JSONObject catalogueReply(Map<String, String> p) throws JSONException {
        if (!signed(p, p.get("api_key"), "pm")) {
            return forbidden();
        }
        JSONObject all = catalogue();
        if (p.get("country") != null) {
            all.put("pm_country", new JSONObject().put(p.get("country"), all.getJSONObject("pm_country").opt(p.get("country"))));
        }
        JSONObject list = all.getJSONObject("pm_list");
        for (Iterator<String> it = list.keys(); it.hasNext(); ) {
            JSONObject pm = list.getJSONObject(it.next());
            pm.remove("flow");
            pm.remove("fillform");
        }
        return result(all, "200", "");
    }

    private static JSONObject create(Map<String, String> p) throws JSONException {
        if (!signed(p, p.get("api_key"), p.get("pm_id"), p.get("amount"), p.get("currency"), p.get("order_id"))) {
            return forbidden();
        }
        String pmId = p.get("pm_id");
        JSONObject pm = pmId == null ? null : catalogue().getJSONObject("pm_list").optJSONObject(pmId);
        if (pm == null) {
            return result(new JSONObject(), "400", "invalid payment_method");
        }
        Map<String, String> t = new LinkedHashMap<String, String>();
        t.put("state", "pending");
        t.put("amount", value(p, "amount"));
        t.put("currency", value(p, "currency"));
        t.put("pm_id", pmId);
        t.put("pm_name", pm.optString("name"));
        t.put("order_id", value(p, "order_id"));
        t.put("order_extra", value(p, "order_extra"));
        t.put("description", value(p, "description"));
        t.put("created", String.valueOf(System.currentTimeMillis() / 1000L));
        keepPayerFields(t, p, pm);
        synchronized (TRANSACTIONS) {
            String tid = "T" + (++counter);
            t.put("transaction_id", tid);
            TRANSACTIONS.put(tid, t);
            lastTransactionId = tid;
        }
        return flowReply(t, pm, pm.optString("flow", "redirect"));
    }

    private static JSONObject continuePay(String tid, Map<String, String> p) throws JSONException {
        if (!signed(p, p.get("api_key"), p.get("pm_id"))) {
            return forbidden();
        }
        Map<String, String> t;
        synchronized (TRANSACTIONS) {
            t = TRANSACTIONS.get(tid);
        }
        if (t == null) {
            return result(new JSONObject(), "404", "transaction not found");
        }
        JSONObject pm = catalogue().getJSONObject("pm_list").optJSONObject(t.get("pm_id"));
        synchronized (TRANSACTIONS) {
            keepPayerFields(t, p, pm);
        }
        return flowReply(t, pm, "fillform");
    }

    /** Stores payer_* params, plus any param that is one of the fields the gateway asks for. */
    private static void keepPayerFields(Map<String, String> t, Map<String, String> p, JSONObject pm) {
        JSONObject form = pm == null ? null : pm.optJSONObject("fillform");
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().startsWith("payer_") || (form != null && form.has(e.getKey()) && !e.getKey().equals("show_order"))) {
                t.put(e.getKey(), e.getValue());
            }
        }
    }

    /** The create / continue reply for a flow; fillform falls back to redirect once nothing is missing. */
    private static JSONObject flowReply(Map<String, String> t, JSONObject pm, String flow) throws JSONException {
        String tid = t.get("transaction_id");
        JSONObject r = new JSONObject();
        if (flow.equals("fillform")) {
            JSONObject missing = missingFields(pm, t);
            if (missing == null) {
                flow = "redirect";
            } else {
                r.put("form", missing);
            }
        }
        r.put("todo", flow);
        r.put("device_support", "PC|MOBILE|TABLET");
        r.put("transaction", transactionJson(t));
        if (flow.equals("instruct")) {
            JSONObject bank = new JSONObject();
            bank.put("show_order", "Banco|Beneficiario|Referencia|Valor");
            bank.put("Banco", "Banco Stand-in");
            bank.put("Beneficiario", APP_NAME);
            bank.put("Referencia", tid);
            bank.put("Valor", t.get("amount") + " " + t.get("currency"));
            r.put("bankaccount", bank);
        }
        if (!flow.equals("fillform")) {
            r.put("redirect_url", "https://www.gateway.example/pay/" + tid);
        }
        return result(r, "200", "");
    }

    /** The fields the gateway asks for ("fillform") without a value yet, or null if none is missing. */
    private static JSONObject missingFields(JSONObject pm, Map<String, String> have) throws JSONException {
        JSONObject form = pm == null ? null : pm.optJSONObject("fillform");
        if (form == null) {
            return null;
        }
        JSONObject out = new JSONObject();
        StringBuilder order = new StringBuilder();
        for (String key : form.optString("show_order").split("\\|")) {
            String v = have.get(key);
            if (key.isEmpty() || (v != null && !v.isEmpty()) || form.optJSONObject(key) == null) {
                continue;
            }
            if (order.length() > 0) {
                order.append('|');
            }
            order.append(key);
            out.put(key, form.getJSONObject(key));
        }
        if (order.length() == 0) {
            return null;
        }
        out.put("show_order", order.toString());
        return out;
    }

    private static JSONObject transactionJson(Map<String, String> t) throws JSONException {
        JSONObject j = new JSONObject();
        for (String key : new String[] {"transaction_id", "state", "amount", "currency", "pm_id", "pm_name", "order_id", "order_extra"}) {
            j.put(key, value(t, key));
        }
        j.put("app_name", APP_NAME);
        return j;
    }

    private static JSONObject detail(Map<String, String> p) throws JSONException {
        if (!signed(p, p.get("api_key"), p.get("transaction_id"), p.get("order_id"))) {
            return forbidden();
        }
        Map<String, String> t = null;
        synchronized (TRANSACTIONS) {
            String tid = p.get("transaction_id");
            if (tid != null && !tid.isEmpty()) {
                t = TRANSACTIONS.get(tid);
            }
            String orderId = p.get("order_id");
            if (t == null && orderId != null && !orderId.isEmpty()) {
                for (Map<String, String> each : TRANSACTIONS.values()) {
                    if (orderId.equals(each.get("order_id"))) {
                        t = each; // newest match wins
                    }
                }
            }
            if (t != null) {
                t = new LinkedHashMap<String, String>(t);
            }
        }
        if (t == null) {
            return result(new JSONObject(), "404", "transaction not found");
        }
        String paid = "0.00";
        String net = "0.00";
        if ("completed".equals(t.get("state"))) {
            paid = value(t, "amount");
            try {
                net = String.format(Locale.US, "%.2f", Double.parseDouble(paid) * 0.97);
            } catch (NumberFormatException e) {
                net = "0.00";
            }
        }
        JSONObject j = new JSONObject();
        j.put("transaction_id", value(t, "transaction_id"));
        j.put("pm_id", value(t, "pm_id"));
        j.put("amount", value(t, "amount"));
        j.put("currency", value(t, "currency"));
        j.put("order_id", value(t, "order_id"));
        j.put("paid", paid);
        j.put("net", net);
        j.put("state", value(t, "state"));
        j.put("sub_track_id", "");
        j.put("description", value(t, "description"));
        j.put("created", Long.parseLong(t.get("created")));
        JSONObject r = new JSONObject();
        r.put("transaction", j);
        return result(r, "200", "");
    }

    private static JSONObject query(Map<String, String> p) throws JSONException {
        if (!signed(p, p.get("api_key"), p.get("country"), p.get("pm_type"))) {
            return forbidden();
        }
        JSONObject all = catalogue();
        JSONObject list = all.getJSONObject("pm_list");
        JSONObject out = new JSONObject();
        JSONObject country = p.get("country") == null ? null : all.getJSONObject("pm_country").optJSONObject(p.get("country"));
        if (country != null) {
            String ids = country.optString("popular") + "|" + country.optString("more");
            for (String id : ids.split("\\|")) {
                JSONObject pm = list.optJSONObject(id);
                if (pm != null && pm.optString("type").equals(p.get("pm_type"))) {
                    pm.remove("flow");
                    pm.remove("fillform");
                    out.put(id, pm);
                }
            }
        }
        JSONObject r = new JSONObject();
        r.put("pm_list", out);
        return result(r, "200", "");
    }

    private static String page(String tid) {
        String state;
        synchronized (TRANSACTIONS) {
            Map<String, String> t = TRANSACTIONS.get(tid);
            state = t == null ? "" : t.get("state");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Stand-in payment</title></head><body>"
                + "<p>Stand-in payment page for " + tid + "</p>"
                + "<a href=\"javascript:BrivetorSDK.onReturn('transaction_id=" + tid + "&state=" + state + "')\">Return</a>"
                + "</body></html>";
    }

    // ---------------------------------------------------------------- small helpers

    /** True when api_key is ours and api_sig matches sig(parts..., SECRET_KEY). */
    private static boolean signed(Map<String, String> p, String... parts) {
        if (!API_KEY.equals(p.get("api_key"))) {
            return false;
        }
        String[] all = new String[parts.length + 1];
        System.arraycopy(parts, 0, all, 0, parts.length);
        all[parts.length] = SECRET_KEY;
        return sig(all).equals(p.get("api_sig"));
    }

    private static JSONObject result(JSONObject j, String code, String description) throws JSONException {
        j.put("result_code", code);
        j.put("description", description);
        return j;
    }

    private static JSONObject ok() {
        try {
            return new JSONObject().put("result_code", "200");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject forbidden() throws JSONException {
        return result(new JSONObject(), "403", "invalid api_sig");
    }

    private static String value(Map<String, String> m, String key) {
        String v = m.get(key);
        return v == null ? "" : v;
    }

    /** A fresh parse of stubs/catalogue.json, read relative to the working directory (the project root under Maven). */
    private static JSONObject catalogue() throws JSONException {
        try {
            return new JSONObject(new String(readAll(new FileInputStream("stubs/catalogue.json")), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("GatewayStandIn: cannot read catalogue.json", e);
        }
    }

    private static void parseForm(String encoded, Map<String, String> into) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String val = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(val, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
