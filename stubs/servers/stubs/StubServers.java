// Replacement, not the real servers: the switchboard portal (every URL with
// /flexconnect/servlet/MainControllServlet.tdc?PA=...) and the mobile API (every URL with
// /v4/?requestType=...) that the app calls can't be had here. This is a small working
// replacement that keeps its own accounts, sessions, settings, SMS outbox and prices, and
// computes every answer from them. Tests and runs start it in-process on the loopback address;
// start() routes the hosts that the app's URLs name (and only those) to it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServers {

    /** The hosts that the app's URLs name; every other host is left to the JDK. */
    static final List<String> HOSTS = Arrays.asList("switchboard.example", "mobilflex.ixrelin.no",
            "flex.portal.example", "api.mobile-backend.example", "api.mobileserver.example",
            "api.price-proxy.example");

    /** The page the portal answers for an unknown or expired session. */
    public static final String EXPIRED = "Du har ikke brukt MobilFlex Connect på en stund, og er derfor logget ut.";

    /** The page the portal answers from the fifth wrong login in a row for a number on. */
    static final String LOCKED = "Du har tastet feil passord fem ganger, og kontoen er sperret.";

    static final String[] USAGE_KEYS = {"dataInclusive", "nationalDataVolume", "nationalCallAmount",
            "nationalDataAmount", "specialNumberAmount", "abroadAmount", "contentServicesAmount", "smsAmount",
            "mmsAmount", "roamingAmount", "smsVolume", "mmsVolume", "nationalCallVolume"};

    static final String[] PRICE_KEYS = {"Navn", "Startpris", "RingeTilNorge", "RingeTilEU", "RingeLokalt",
            "RingeTilRestenAvVerden", "SendeSMS", "SendeMMS", "Operator", "PrisPrMB", "Landskode"};

    public static class Group {
        public final String id, name;
        public final boolean choosable;
        public boolean member;

        Group(String id, String name, boolean choosable, boolean member) {
            this.id = id;
            this.name = name;
            this.choosable = choosable;
            this.member = member;
        }
    }

    public static class Account {
        public final String name, number, password, company;
        public final boolean switchboard;
        public String simCardNo = "", puk1 = "";
        /** The usage figures, by the keys of analysedData; each starts at "0". */
        public final Map<String, String> usage = new LinkedHashMap<>();
        public boolean dualEnabled, extSwitch, intSwitch, goHome;
        public String dualNumber = "", extNumber = "", intNumber = "", queueSwitch = "on", maxQueueLength = "5";
        public final List<Group> groups = new ArrayList<>();
        /** When set, each session of this account expires as soon as it is used. */
        public boolean expireOnEveryUse;
        int failedLogins;

        Account(String name, String number, String password, String company, boolean switchboard) {
            this.name = name;
            this.number = number;
            this.password = password;
            this.company = company;
            this.switchboard = switchboard;
            for (String key : USAGE_KEYS) {
                usage.put(key, "0");
            }
        }

        public Group addGroup(String id, String name, boolean choosable, boolean member) {
            Group group = new Group(id, name, choosable, member);
            groups.add(group);
            return group;
        }
    }

    /** The owner of an anonymous session (PA=11). */
    public final Account anonymous = new Account("", "", "", "", false);

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    final List<Map<String, String>> prices = new ArrayList<>();
    /** Each SMS sent: {number, text}. */
    public final List<String[]> outbox = Collections.synchronizedList(new ArrayList<String[]>());
    /** Each request's path and query, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    HttpServer server;

    public static StubServers start() throws IOException {
        StubServers stub = new StubServers();
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        System.setProperty("stubs.port", String.valueOf(stub.server.getAddress().getPort()));
        routeHosts();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Sends https URLs of HOSTS to http on the loopback address, same path and query. The factory
     * can be set once per JVM, so the flag and the port live in system properties.
     */
    static void routeHosts() {
        if (System.getProperty("stubs.routed") != null) {
            return;
        }
        System.setProperty("stubs.routed", "true");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (HOSTS.contains(u.getHost())) {
                    String loopback = InetAddress.getLoopbackAddress().getHostAddress();
                    return new URL("http://" + loopback + ":" + System.getProperty("stubs.port") + u.getFile()).openConnection();
                }
                try {
                    URLStreamHandler jdk = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
                            .getDeclaredConstructor().newInstance();
                    return new URL(null, u.toString(), jdk).openConnection();
                } catch (ReflectiveOperationException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    public synchronized Account addAccount(String name, String number, String password, String company, boolean switchboard) {
        Account account = new Account(name, number, password, company, switchboard);
        accounts.put(number, account);
        return account;
    }

    /** Adds a country's prices, the eleven values in the order of PRICE_KEYS. */
    public synchronized void addCountry(String... values) {
        Map<String, String> country = new LinkedHashMap<>();
        for (int i = 0; i < PRICE_KEYS.length; i++) {
            country.put(PRICE_KEYS[i], values[i]);
        }
        prices.add(country);
    }

    /** Ends every session of the account with this number. */
    public synchronized void expireSessions(String number) {
        sessions.values().removeIf(account -> account.number.equals(number));
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestURI().getPath() + "?" + query);
        Map<String, String> params = parse(query);
        String body, type;
        if (exchange.getRequestURI().getPath().contains("/flexconnect/")) {
            body = portal(exchange, params);
            type = "text/html; charset=UTF-8";
        } else {
            params.putAll(parse(read(exchange.getRequestBody())));
            try {
                body = api(params).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            type = "application/json; charset=UTF-8";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- The switchboard portal ----

    String portal(HttpExchange exchange, Map<String, String> q) {
        String pa = value(q, "PA");
        if (pa.equals("11")) {
            openSession(exchange, anonymous);
            return page("Velkommen til MobilFlex Connect");
        }
        if (pa.equals("12")) {
            return login(exchange, value(q, "mobil"), value(q, "password"));
        }
        Account a = session(exchange);
        if (pa.equals("30") && a != null) {
            Account target = accounts.get(q.get("mobil"));
            if (target != null) {
                outbox.add(new String[]{target.number, "Ditt passord til MobilFlex Connect er " + target.password});
            }
            return page("Passordet er sendt på SMS.");
        }
        if (a == null || a == anonymous) {
            return page(EXPIRED);
        }
        switch (pa) {
            case "521":
                a.dualEnabled = "on".equals(q.get("dualEnabled"));
                a.dualNumber = value(q, "dualNumber");
                return page("Endringene er lagret");
            case "520":
                return page("<form>" + checkbox("dualEnabled", "on", a.dualEnabled)
                        + "<input type=\"text\" name=\"dualNumber\" value=\"" + a.dualNumber + "\"></form>");
            case "45":
                a.extSwitch = "1".equals(q.get("extSwitch"));
                a.intSwitch = "1".equals(q.get("intSwitch"));
                a.extNumber = value(q, "cfuDataNr");
                a.intNumber = value(q, "pressNumberInt");
                return page("Endringene er lagret");
            case "87":
                return page("<form>" + checkbox("extSwitch", "1", a.extSwitch) + checkbox("intSwitch", "1", a.intSwitch)
                        + textInput("xcfuDataNr", a.extNumber) + textInput("xpressNumberInt", a.intNumber) + "</form>");
            case "41":
                List<String> chosen = Arrays.asList(value(q, "tilmkoe").split(","));
                a.goHome = chosen.get(0).equals("go_home");
                for (Group group : a.groups) {
                    if (group.choosable) {
                        group.member = chosen.contains(group.id);
                    }
                }
                a.queueSwitch = value(q, "queueSwitch");
                a.maxQueueLength = value(q, "maxQueueLength");
                return page("Endringene er lagret");
            case "84":
                StringBuilder form = new StringBuilder("<form><div>" + checkbox("go_home", "on", a.goHome) + "Gå hjem</div>");
                for (Group group : a.groups) {
                    form.append("<div>").append(group.choosable ? checkbox("tilmkoe", group.id, group.member)
                            : "<input type=\"hidden\" name=\"tilmkoe\" value=\"" + group.id + "\">").append(group.name).append("</div>");
                }
                for (String state : new String[]{"on", "off"}) {
                    form.append("<input type=\"radio\" name=\"queueSwitch\" value=\"").append(state).append('"')
                            .append(state.equals(a.queueSwitch) ? " checked" : "").append('>');
                }
                return page(form + textInput("maxQueueLength", a.maxQueueLength) + "</form>");
            default:
                return page("Ukjent side");
        }
    }

    String login(HttpExchange exchange, String number, String password) {
        Account a = accounts.get(number);
        if (a != null && a.failedLogins >= 5) {
            return page(LOCKED);
        }
        if (a == null || !a.password.equals(password)) {
            if (a != null && ++a.failedLogins >= 5) {
                return page(LOCKED);
            }
            return page("Galt mobilnummer eller passord");
        }
        if (!a.switchboard) {
            return page("Du har ikke tjenesten Mobilt sentralbord på ditt abonnement");
        }
        a.failedLogins = 0;
        openSession(exchange, a);
        return page("Velkommen, " + a.name);
    }

    void openSession(HttpExchange exchange, Account account) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, account);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
    }

    /** The owner of the first live session that any JSESSIONID cookie of the request names, or null. */
    Account session(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? Collections.<String>emptyList() : headers) {
            for (String cookie : header.split("[;,]")) {
                String[] pair = cookie.trim().split("=", 2);
                Account a = pair[0].equals("JSESSIONID") && pair.length == 2 ? sessions.get(pair[1]) : null;
                if (a != null && a.expireOnEveryUse) {
                    sessions.remove(pair[1]);
                } else if (a != null) {
                    return a;
                }
            }
        }
        return null;
    }

    static String page(String content) {
        return "<html><head><title>MobilFlex Connect</title></head><body>" + content + "</body></html>";
    }

    static String checkbox(String name, String value, boolean checked) {
        return "<input type=\"checkbox\" name=\"" + name + "\" value=\"" + value + "\"" + (checked ? " checked" : "") + ">";
    }

    /** A text input, left out when the value is empty. */
    static String textInput(String name, String value) {
        return value.isEmpty() ? "" : "<input type=\"text\" name=\"" + name + "\" value=\"" + value + "\">";
    }

    // ---- The mobile API ----

    JSONObject api(Map<String, String> q) throws JSONException {
        String requestType = value(q, "requestType");
        if (requestType.equals("pricesAbroad")) {
            return new JSONObject().put("status", 100).put("result", new JSONArray(prices));
        }
        String username = value(q, "username"), password = value(q, "password");
        if (username.isEmpty() || password.isEmpty()) {
            return new JSONObject().put("status", "102").put("result", "Mangler brukernavn eller passord");
        }
        Account a = accounts.get(username);
        if (a == null || !a.password.equals(password) || !a.switchboard) {
            return new JSONObject().put("status", "104").put("result", "Ingen tilgang");
        }
        if (requestType.equals("usage")) {
            JSONObject subscription = new JSONObject().put("phoneNo", a.number).put("simCardNo", a.simCardNo).put("puk1", a.puk1);
            JSONObject usage = new JSONObject().put("subscription", subscription)
                    .put("subscriptionUsageList", new JSONObject().put("analysedData", new JSONObject(a.usage)));
            return new JSONObject().put("status", "100").put("result", usage.toString());
        }
        if (requestType.equals("contacts")) {
            JSONArray contacts = new JSONArray();
            for (Account colleague : accounts.values()) {
                if (colleague.company.equals(a.company)) {
                    contacts.put(new JSONObject().put("name", colleague.name).put("phone_no", colleague.number));
                }
            }
            return new JSONObject().put("status", "100").put("result", new JSONObject().put("contacts_company", contacts));
        }
        return new JSONObject().put("status", "103").put("result", "Ukjent requestType");
    }

    // ---- Helpers ----

    static String value(Map<String, String> q, String key) {
        String value = q.get(key);
        return value == null ? "" : value;
    }

    static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
