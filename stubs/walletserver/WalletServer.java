/*
 * Stand-in for the wallet server that com.telmerex.wallet.WalletServerClient talks to (JSON POSTs
 * to <serverUrl>/WalletServer/<Name>), written from the client's side of the protocol. It runs
 * in-process on 127.0.0.1 (port 0) over plain HTTP and keeps real state per wallet.
 */
package walletserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A small HTTP/1.1 server (one connection at a time, closed after each reply) with the wallet
 * server's endpoints. The JDK's com.sun.net.httpserver is not used because it rewrites header
 * names ("Set-cookie"), which the client looks up case-sensitively as "Set-Cookie".
 * <p>
 * Other endpoints can be added with {@link #route}.
 */
public final class WalletServer {

    public static final int OK = 29000;
    public static final int WALLET_ALREADY_REGISTERED = 49000;
    public static final int UNKNOWN_WALLET = 49100;
    public static final int INVALID_TOKEN = 49200;
    public static final int TECHNICAL_ERROR = 69900;

    private static final String[] WALLET_CALLS = {"InitiateWalletRegistration", "RegisterWallet",
            "AddAppFromWallet", "RemoveAppFromWallet", "SynchDeviceFromWallet", "ExchangeSEData",
            "ExchangeSEDataResult", "NextOperation", "UpdatePushId", "UnregisterWallet"};

    /** One request as it came in; header names are lower case. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String path, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    /** One reply: status line, headers in order, body. */
    public static final class Reply {
        public final int status;
        public final String reason;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        public Reply(int status, String reason, byte[] body) {
            this.status = status;
            this.reason = reason;
            this.body = body;
        }
    }

    public interface Route {
        Reply handle(Request request) throws IOException;
    }

    /** An application of the catalogue, or its instance in a wallet. */
    public static final class App {
        public final String walletAppId;
        public final int qualifier;
        public final String technology;
        public final String seType;
        /** System parameter name to value: a String, a Number or a List of Strings. */
        public final Map<String, Object> metadata;
        public String status;
        /** The parameters AddAppFromWallet came with, as {"name", "value"} objects. */
        public JsonArray parameters;

        App(String walletAppId, int qualifier, String technology, String seType, Map<String, Object> metadata) {
            this.walletAppId = walletAppId;
            this.qualifier = qualifier;
            this.technology = technology;
            this.seType = seType;
            this.metadata = metadata;
        }
    }

    /** A wallet instance: made by InitiateWalletRegistration, confirmed by RegisterWallet. */
    public static final class Wallet {
        public final String instanceId;
        public final String token;
        /** The InitiateWalletRegistration request (walletId, pushType, profileId, info, ...). */
        public final JsonObject registration;
        public boolean registered;
        public byte[] deviceId;
        public String pushId;
        public String pushType;
        public final List<App> apps = new ArrayList<>();
        /** Set when the app list changes, cleared by SynchDeviceFromWallet. */
        public boolean changed;
        /** The walletApplicationInfo of the last SynchDeviceFromWallet. */
        public JsonArray reported;
        public final Deque<byte[]> seQueue = new ArrayDeque<>();
        /** Operation id to the bytes ExchangeSEDataResult answered with. */
        public final Map<Long, byte[]> seResults = new LinkedHashMap<>();

        Wallet(String instanceId, String token, JsonObject registration) {
            this.instanceId = instanceId;
            this.token = token;
            this.registration = registration;
        }
    }

    /** A failed request: its status code and description. */
    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, App> catalogue = new LinkedHashMap<>();
    private final Map<String, Wallet> wallets = new LinkedHashMap<>();
    /** Session id to wallet instance id. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Operation id of a handed-out SE exchange to its wallet. */
    private final Map<Long, Wallet> exchanges = new HashMap<>();
    private long lastOperationId;
    private ServerSocket socket;

    public WalletServer() {
        for (String name : WALLET_CALLS) {
            route("/WalletServer/" + name, this::walletCall);
        }
    }

    public synchronized WalletServer route(String path, Route route) {
        routes.put(path, route);
        return this;
    }

    public synchronized WalletServer addUser(String user, String password) {
        users.put(user, password);
        return this;
    }

    public synchronized WalletServer addCatalogueEntry(String walletAppId, int qualifier, String technology,
                                                       String seType, Map<String, Object> metadata) {
        catalogue.put(walletAppId, new App(walletAppId, qualifier, technology, seType, metadata));
        return this;
    }

    /** Queues bytes for the wallet's secure element: NextOperation answers EXCHANGE_SE_DATA while any wait. */
    public synchronized void queueSeData(String walletInstanceId, byte[] data) {
        wallets.get(walletInstanceId).seQueue.add(data);
    }

    /** The wallet's live state, or null once it is unregistered. */
    public synchronized Wallet wallet(String walletInstanceId) {
        return wallets.get(walletInstanceId);
    }

    public WalletServer start() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "wallet-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** The value for the client's setServerUrl. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket connection = socket.accept()) {
                exchange(new BufferedInputStream(connection.getInputStream()), connection.getOutputStream());
            } catch (IOException | RuntimeException e) {
                // the socket was closed, the peer went away, or the request was not HTTP
            }
        }
    }

    private void exchange(InputStream in, OutputStream out) throws IOException {
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            // A header name that appears more than once keeps only its last value here, whereas
            // HTTP lets a server combine repeated fields into one comma-separated list.
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        // The body is read only by Content-Length, so a chunked request body, which an HTTP/1.1
        // server must accept, is read here as empty and its bytes are left unread.
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        Request request = new Request(requestLine[0], requestLine[1], headers, body);

        Route route;
        synchronized (this) {
            route = routes.get(request.path);
        }
        Reply reply = route == null ? new Reply(404, "Not Found", new byte[0]) : route.handle(request);

        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status).append(' ').append(reply.reason)
                .append("\r\n");
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private synchronized Reply walletCall(Request request) {
        String session = authenticate(request.headers);
        if (session == null) {
            return new Reply(401, "Unauthorized", new byte[0]);
        }
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        String wrapper = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        JsonObject result = new JsonObject();
        JsonObject status = new JsonObject();
        result.add("status", status);
        Map<String, String> headers = new LinkedHashMap<>();
        try {
            JsonObject in = JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject(wrapper + "Request");
            handle(name, in, result, session, headers);
            status.addProperty("code", OK);
            status.addProperty("description", "OK");
        } catch (Failure f) {
            status.addProperty("code", f.code);
            status.addProperty("description", f.getMessage());
        } catch (RuntimeException e) {
            // unparsable body, or a field missing or of the wrong type
            status.addProperty("code", TECHNICAL_ERROR);
            status.addProperty("description", "Malformed request");
        }
        JsonObject body = new JsonObject();
        body.add(wrapper + "Response", result);
        Reply reply = new Reply(200, "OK", body.toString().getBytes(StandardCharsets.UTF_8));
        reply.headers.putAll(headers);
        return reply;
    }

    /**
     * A known sessionId cookie gives that session; otherwise Basic auth of a known user gives ""
     * (no session). Null means unauthorised.
     */
    private String authenticate(Map<String, String> headers) {
        String cookie = headers.get("cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair[0].equals("sessionId") && pair.length == 2 && sessions.containsKey(pair[1])) {
                    return pair[1];
                }
            }
            return null;
        }
        String authorization = headers.get("authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[1].equals(users.get(credentials[0])) ? "" : null;
    }

    private void handle(String name, JsonObject in, JsonObject out, String session, Map<String, String> headers)
            throws Failure {
        switch (name) {
            case "InitiateWalletRegistration": {
                String walletId = text(in, "walletId");
                for (Wallet w : wallets.values()) {
                    if (w.registered && walletId.equals(text(w.registration, "walletId"))) {
                        throw new Failure(WALLET_ALREADY_REGISTERED, "Wallet already registered");
                    }
                }
                Wallet wallet = new Wallet(UUID.randomUUID().toString(),
                        String.format("%06d", random.nextInt(1000000)), in);
                wallet.pushId = text(in, "registrationId");
                wallet.pushType = text(in, "pushType");
                wallets.put(wallet.instanceId, wallet);
                out.addProperty("walletInstanceId", wallet.instanceId);
                out.addProperty("token", wallet.token);
                break;
            }
            case "RegisterWallet": {
                Wallet wallet = wallets.get(text(in, "walletInstanceId"));
                if (wallet == null) {
                    throw new Failure(UNKNOWN_WALLET, "Unknown wallet");
                }
                if (wallet.registered) {
                    throw new Failure(WALLET_ALREADY_REGISTERED, "Wallet already registered");
                }
                if (!wallet.token.equals(text(in, "token"))) {
                    throw new Failure(INVALID_TOKEN, "Invalid token");
                }
                wallet.registered = true;
                wallet.deviceId = new byte[8];
                random.nextBytes(wallet.deviceId);
                out.addProperty("deviceId", Base64.getEncoder().encodeToString(wallet.deviceId));
                break;
            }
            case "AddAppFromWallet": {
                Wallet wallet = registered(in);
                App entry = catalogue.get(text(in, "walletAppId"));
                if (entry == null) {
                    throw new Failure(TECHNICAL_ERROR, "Unknown wallet application");
                }
                App app = new App(entry.walletAppId, entry.qualifier, entry.technology, entry.seType, entry.metadata);
                app.status = "deployed";
                app.parameters = in.has("parameters") ? in.getAsJsonArray("parameters") : null;
                wallet.apps.removeIf(a -> a.walletAppId.equals(app.walletAppId) && a.qualifier == app.qualifier);
                wallet.apps.add(app);
                wallet.changed = true;
                break;
            }
            case "RemoveAppFromWallet": {
                Wallet wallet = registered(in);
                String walletAppId = text(in, "walletAppId");
                int qualifier = in.get("qualifier").getAsInt();
                App app = null;
                for (App a : wallet.apps) {
                    if (a.walletAppId.equals(walletAppId) && a.qualifier == qualifier && !a.status.equals("removed")) {
                        app = a;
                    }
                }
                if (app == null) {
                    throw new Failure(TECHNICAL_ERROR, "Application not in wallet");
                }
                app.status = "removed";
                wallet.changed = true;
                break;
            }
            case "SynchDeviceFromWallet": {
                Wallet wallet = registered(in);
                wallet.reported = in.getAsJsonArray("walletApplicationInfo");
                JsonArray list = new JsonArray();
                for (App app : wallet.apps) {
                    list.add(toJson(app));
                }
                // A removed app is listed once, so that the device drops it, and then forgotten.
                wallet.apps.removeIf(a -> a.status.equals("removed"));
                wallet.changed = false;
                out.add("walletApplications", list);
                break;
            }
            case "ExchangeSEData": {
                Wallet wallet = registered(in);
                byte[] data = wallet.seQueue.poll();
                if (data == null) {
                    throw new Failure(TECHNICAL_ERROR, "No SE data queued");
                }
                long operationId = ++lastOperationId;
                exchanges.put(operationId, wallet);
                out.addProperty("operationId", operationId);
                out.addProperty("data", Base64.getEncoder().encodeToString(data));
                break;
            }
            case "ExchangeSEDataResult": {
                long operationId = in.get("operationId").getAsLong();
                Wallet wallet = exchanges.remove(operationId);
                if (wallet == null) {
                    throw new Failure(TECHNICAL_ERROR, "Unknown operation");
                }
                // The client encodes with line breaks (Android's Base64.DEFAULT).
                wallet.seResults.put(operationId, Base64.getMimeDecoder().decode(text(in, "data")));
                break;
            }
            case "NextOperation": {
                Wallet wallet = registered(in);
                if (session.isEmpty()) {
                    session = UUID.randomUUID().toString();
                    sessions.put(session, wallet.instanceId);
                }
                headers.put("Set-Cookie", "sessionId=" + session + "; Path=/; HttpOnly");
                out.addProperty("operation",
                        wallet.changed ? "SYNCHRONISE" : wallet.seQueue.isEmpty() ? "NOP" : "EXCHANGE_SE_DATA");
                break;
            }
            case "UpdatePushId": {
                Wallet wallet = registered(in);
                wallet.pushId = text(in, "newRegistrationId");
                wallet.pushType = text(in, "pushType");
                break;
            }
            default: { // UnregisterWallet
                Wallet wallet = registered(in);
                wallets.remove(wallet.instanceId);
                sessions.values().removeIf(wallet.instanceId::equals);
                exchanges.values().removeIf(w -> w == wallet);
                break;
            }
        }
    }

    private Wallet registered(JsonObject in) throws Failure {
        Wallet wallet = wallets.get(text(in, "walletInstanceId"));
        if (wallet == null || !wallet.registered) {
            throw new Failure(UNKNOWN_WALLET, "Unknown wallet");
        }
        return wallet;
    }

    private static String text(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject toJson(App app) {
        JsonArray meta = new JsonArray();
        for (Map.Entry<String, Object> entry : app.metadata.entrySet()) {
            JsonObject record = new JsonObject();
            record.addProperty("systemParamName", entry.getKey());
            if (entry.getValue() instanceof List) {
                JsonArray values = new JsonArray();
                for (Object value : (List<?>) entry.getValue()) {
                    values.add(typedValue(value));
                }
                record.add("listValue", values);
            } else {
                record.add("value", typedValue(entry.getValue()));
            }
            meta.add(record);
        }
        JsonObject metadata = new JsonObject();
        metadata.add("meta", meta);
        JsonObject json = new JsonObject();
        json.addProperty("walletAppId", app.walletAppId);
        json.addProperty("qualifier", app.qualifier);
        json.addProperty("appStatus", app.status);
        json.addProperty("technologyName", app.technology);
        json.addProperty("seType", app.seType);
        json.add("metadata", metadata);
        return json;
    }

    private static JsonObject typedValue(Object value) {
        JsonObject typed = new JsonObject();
        if (value instanceof Number) {
            typed.addProperty("longValue", (Number) value);
        } else {
            typed.addProperty("stringValue", String.valueOf(value));
        }
        return typed;
    }
}
