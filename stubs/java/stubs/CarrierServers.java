package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the carrier's servers, which can't be had here. It serves, on this machine (the
 * hostnames are pointed at 127.0.0.1 by stubs/hosts), at the hosts, ports and paths the SDK uses:
 * <ul>
 * <li>the API server, http://proxy.service.example:9093/wf-service/proxy/ (chkUser.do,
 * getServerInfo.do, getUserFlowInfo.do, getPhoneNumByNetInfo.do, getRegionInfo.do,
 * getUserFlowTraffic.do);</li>
 * <li>the store's plan list, http://store.service.example:8180/server/store/servicedata.do;</li>
 * <li>the one-key registration, https://api.service.example/user/uac/user/one_key_reg (port 443,
 * with the key pair that the build makes in the PKCS12 file named by javax.net.ssl.trustStore);</li>
 * <li>the log server, http://logserver.example:8061/logserver/woflow/&lt;type&gt;;</li>
 * <li>the free-flow gateways named in srvList: TCP ports on 127.0.0.1 that accept the native
 * library's connection.</li>
 * </ul>
 * It answers from its own app and subscriber data and from each request, and keeps what it
 * received (log events, gateway lines) for runs to read.
 */
public final class CarrierServers {

    /** An app known to the carrier: the SDK stores these as cpid, appid and 24-byte key. */
    public static final class App {
        public final String cpid, appid, key;

        App(String cpid, String appid, String key) {
            this.cpid = cpid;
            this.appid = appid;
            this.key = key;
        }
    }

    /** A subscriber: the plans ordered (pids) and the traffic in KB. */
    public static final class Subscriber {
        public final String imsi, phone, province;
        /** Bound at the first check after ordering when null. */
        public String idKey;
        public final List<String> orders;
        public long trafficTotal, trafficUsed;

        public Subscriber(String imsi, String phone, String province, String idKey, long total, long used,
                   String... orders) {
            this.imsi = imsi;
            this.phone = phone;
            this.province = province;
            this.idKey = idKey;
            this.trafficTotal = total;
            this.trafficUsed = used;
            this.orders = new ArrayList<String>(Arrays.asList(orders));
        }
    }

    /** A plan and the provinces where it may be used. */
    public static final class Plan {
        public final String pid, pname;
        public final List<String> provinces;

        Plan(String pid, String pname, String... provinces) {
            this.pid = pid;
            this.pname = pname;
            this.provinces = Arrays.asList(provinces);
        }
    }

    public static final App APP = new App("3000000001", "9000000001", "0123456789abcdefABCDEF01");
    public static final Subscriber ORDERED =
            new Subscriber("460011234500001", "18600000001", "Beijing", "idkey-0001", 10240, 2048, "P100");
    public static final Subscriber UNORDERED =
            new Subscriber("460011234500002", "18600000002", "Shanghai", "idkey-0002", 0, 0);
    public static final Subscriber NO_PLAN =
            new Subscriber("460091234500003", "18600000003", "Guangdong", "idkey-0003", 0, 0);

    public final List<App> apps = new ArrayList<App>(Collections.singletonList(APP));
    public final List<Subscriber> subscribers = new ArrayList<Subscriber>(Arrays.asList(ORDERED, UNORDERED, NO_PLAN));
    public final List<Plan> plans = new ArrayList<Plan>(Arrays.asList(
            new Plan("P100", "Video pack", "Beijing", "Shanghai"),
            new Plan("P200", "Music pack", "Beijing")));
    /** Which subscriber's data connection a client address stands for (looked up "by net info"). */
    public final Map<String, String> network = new ConcurrentHashMap<String, String>();
    /** Log events received: the log type, then the posted JSON. */
    public final List<String[]> events = Collections.synchronizedList(new ArrayList<String[]>());
    /** Lines received by the gateways from the native proxy library. */
    public final List<String> gatewayLines = Collections.synchronizedList(new ArrayList<String>());
    /** Requests received by the API server, by name (e.g. "chkUser.do"). */
    public final List<String> apiCalls = Collections.synchronizedList(new ArrayList<String>());
    /** While set, the API server answers every request with an HTML page in place of its JSON, as a portal may. */
    public volatile boolean apiAnswersWithPage;
    /** While false the one-key registration answers 503 with an error body, as a busy server does. */
    public volatile boolean registrationUp = true;

    private final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();
    private HttpServer api;
    /** The address every stand-in listens on. */
    private InetAddress local;
    private final List<ServerSocket> gateways = new ArrayList<ServerSocket>();
    private final SecureRandom random = new SecureRandom();

    private static CarrierServers running;

    /** Starts the stand-ins once per JVM and returns them. */
    public static synchronized CarrierServers start() throws Exception {
        if (running == null) {
            CarrierServers s = new CarrierServers();
            s.network.put("127.0.0.1", ORDERED.imsi);
            s.open();
            running = s;
        }
        return running;
    }

    private void open() throws Exception {
        local = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        gateways.add(gateway());
        gateways.add(gateway());

        HttpServer store = HttpServer.create(new InetSocketAddress(local, 8180), 0);
        store.createContext("/server/store/servicedata.do", this::store);
        HttpServer log = HttpServer.create(new InetSocketAddress(local, 8061), 0);
        log.createContext("/logserver/woflow/", this::log);
        HttpsServer reg = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        reg.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        reg.createContext("/user/uac/user/one_key_reg", this::oneKeyReg);
        for (HttpServer server : Arrays.asList(store, log, reg)) {
            server.start();
        }
        setApiUp(true);
    }

    /** Starts or stops the API server, so that runs can see how the SDK meets a server that is down. */
    public synchronized void setApiUp(boolean up) throws IOException {
        if (up && api == null) {
            api = HttpServer.create(new InetSocketAddress(local, 9093), 0);
            api.createContext("/wf-service/proxy/", this::api);
            api.start();
        } else if (!up && api != null) {
            api.stop(0);
            api = null;
        }
    }

    private ServerSocket gateway() throws IOException {
        final ServerSocket socket = new ServerSocket(0, 50, local);
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    String line = in.readLine();
                    if (line != null) {
                        gatewayLines.add(line);
                    }
                } catch (IOException e) {
                    // closed, or the client went away before its line
                }
            }
        }, "gateway-" + socket.getLocalPort());
        accept.setDaemon(true);
        accept.start();
        return socket;
    }

    private static SSLContext tlsContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---- the API server ----

    private void api(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/wf-service/proxy/".length());
        apiCalls.add(name);
        if (apiAnswersWithPage) {
            read(ex);
            send(ex, "<html><body>Service unavailable</body></html>");
            return;
        }
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(read(ex));
            JSONObject header = request.getJSONObject("header");
            JSONObject body = request.getJSONObject("body");
            App app = app(header.optString("channel"), header.optString("appid"));
            if (app == null || !header.optString("sign").equals(md5(header.optString("reqTime")
                    + header.optString("channel") + header.optString("version") + header.optString("appid")))) {
                // a request it can't tie to a known app is refused with no body
                ex.sendResponseHeaders(401, -1);
                ex.close();
                return;
            } else {
                reply = answer(name, app, body, ex.getRemoteAddress().getAddress().getHostAddress());
            }
        } catch (Exception e) {
            reply = new JSONObject(Collections.singletonMap("rescode", "9999"));
        }
        send(ex, reply.toString());
    }

    private JSONObject answer(String name, App app, JSONObject body, String address) throws Exception {
        Subscriber byNet = byImsi(network.get(address));
        switch (name) {
            case "getPhoneNumByNetInfo.do":
                return byNet == null ? reply("0001", "no data connection of the carrier", null)
                        : reply("0000", "ok", new JSONObject().put("phone", byNet.phone));
            case "getRegionInfo.do":
                return byNet == null ? reply("0001", "no data connection of the carrier", null)
                        : reply("0000", "ok", new JSONObject().put("province", byNet.province));
            default:
                break;
        }
        Subscriber s = byPhone(decrypt(body.optString("phone"), app.key));
        if (s == null) {
            return reply("0002", "unknown subscriber", null);
        }
        switch (name) {
            case "getUserFlowInfo.do": {
                if (s.orders.isEmpty()) {
                    return reply("0001", "no order", null);
                }
                JSONArray orders = new JSONArray();
                for (String pid : s.orders) {
                    orders.put(new JSONObject().put("pid", pid).put("pname", plan(pid).pname));
                }
                return reply("0000", "ok", orders);
            }
            case "getUserFlowTraffic.do":
                return reply("0000", "ok", new JSONObject().put("total", s.trafficTotal)
                        .put("used", s.trafficUsed).put("remain", s.trafficTotal - s.trafficUsed));
            case "chkUser.do": {
                if (s.orders.isEmpty()) {
                    return reply("0001", "no order", null);
                }
                if (s.trafficUsed >= s.trafficTotal) {
                    return reply("0003", "traffic used up", null);
                }
                if (s.idKey == null && !body.optString("idkey").isEmpty()) {
                    s.idKey = body.optString("idkey");
                }
                if (!body.optString("idkey").equals(s.idKey)) {
                    return reply("0004", "idkey differs", null);
                }
                String[] token = tokens.get(s.phone);
                if (token == null || !token[1].equals(body.optString("lastReqTime"))) {
                    token = new String[]{Long.toHexString(random.nextLong()), String.valueOf(System.currentTimeMillis())};
                    tokens.put(s.phone, token);
                }
                JSONObject data = serverList().put("token", token[0]).put("lastReqTime", Long.parseLong(token[1]));
                return reply("0000", "ok", encrypt(data.toString(), app.key));
            }
            case "getServerInfo.do": {
                String[] token = tokens.get(s.phone);
                if (token == null || !token[0].equals(decrypt(body.optString("token"), app.key))) {
                    return reply("0010", "token invalid", null);
                }
                return reply("0000", "ok", encrypt(serverList().toString(), app.key));
            }
            default:
                return reply("0404", "no such service", null);
        }
    }

    /** The gateways: protocol 1 the TCP gateway, protocol 2 the HTTP proxy. */
    private JSONObject serverList() throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < gateways.size(); i++) {
            list.put(new JSONObject().put("ip", "127.0.0.1").put("port", gateways.get(i).getLocalPort())
                    .put("protocol", i + 1).put("proxy", 1));
        }
        return new JSONObject().put("srvList", list);
    }

    private static JSONObject reply(String code, String msg, Object data) throws JSONException {
        JSONObject reply = new JSONObject().put("rescode", code).put("resmsg", msg);
        return data == null ? reply : reply.put("data", data);
    }

    // ---- the store, the one-key registration and the log server ----

    private void store(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        Subscriber s = byPhone(query.get("usercode"));
        try {
            JSONObject reply = new JSONObject();
            if (!"getPidProvinceForbid".equals(query.get("serviceid")) || s == null
                    || app(query.get("cpid"), query.get("appid")) == null) {
                reply.put("resultcode", "1");
            } else {
                JSONArray list = new JSONArray();
                for (Plan plan : plans) {
                    list.put(new JSONObject().put("pid", plan.pid).put("pname", plan.pname)
                            .put("canUse", plan.provinces.contains(s.province)));
                }
                reply.put("resultcode", "0").put("data", list);
            }
            send(ex, reply.toString());
        } catch (JSONException e) {
            send(ex, "");
        }
    }

    private void oneKeyReg(HttpExchange ex) throws IOException {
        if (!registrationUp) {
            read(ex);
            send(ex, 503, "{\"one_key_reg\":{\"err_cd\":\"503\",\"err_msg\":\"busy\"}}");
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            Subscriber s = byImsi(new JSONObject(read(ex)).getJSONObject("one_key_reg").optString("imsi"));
            if (s == null) {
                answer.put("err_cd", "2001").put("err_msg", "unknown imsi");
            } else {
                answer.put("user_acct", s.phone);
            }
            send(ex, new JSONObject().put("one_key_reg", answer).toString());
        } catch (JSONException e) {
            send(ex, "{\"one_key_reg\":{\"err_cd\":\"1001\"}}");
        }
    }

    private void log(HttpExchange ex) throws IOException {
        String type = ex.getRequestURI().getPath().substring("/logserver/woflow/".length());
        events.add(new String[]{type, read(ex)});
        send(ex, "{\"rescode\":\"0000\"}");
    }

    // ---- data lookups and helpers ----

    private App app(String cpid, String appid) {
        for (App a : apps) {
            if (a.cpid.equals(cpid) && a.appid.equals(appid)) {
                return a;
            }
        }
        return null;
    }

    private Subscriber byImsi(String imsi) {
        for (Subscriber s : subscribers) {
            if (s.imsi.equals(imsi)) {
                return s;
            }
        }
        return null;
    }

    private Subscriber byPhone(String phone) {
        for (Subscriber s : subscribers) {
            if (s.phone.equals(phone)) {
                return s;
            }
        }
        return null;
    }

    private Plan plan(String pid) {
        for (Plan p : plans) {
            if (p.pid.equals(pid)) {
                return p;
            }
        }
        return new Plan(pid, "");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange ex, String text) throws IOException {
        send(ex, 200, text);
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** 3DES (CBC, PKCS5) with the app's 24-byte key, Base64: the encoding the SDK's API uses. */
    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("desede").generateSecret(
                new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8))),
                new IvParameterSpec("01234567".getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    static String encrypt(String text, String key) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String text, String key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
