/*
 * Stand-in for the SDK's servers: the SDK api (api.sdk.example: token, init settings, accounts,
 * Google Play orders, Facebook invite campaign, web pages), push (push.sdk.example), third-party
 * pay (pay.example), the Facebook Graph API (graph.facebook.com) and pictures (img.sdk.example).
 * One JDK HTTP server on 127.0.0.1 that the app reaches through the JVM proxy settings
 * http.proxyHost/http.proxyPort, so requests arrive with the absolute URL and are told apart by host.
 * Settings come from server-data.json (class path resource /sdkserver/server-data.json, or a given
 * file); accounts, tokens, orders and invite records live in memory, per server.
 *
 * Run it alone:
 *   javac -d /tmp/srv stubs/sdkserver/*.java
 *   java -cp /tmp/srv sdkserver.SdkServer 8099 stubs/sdkserver/server-data.json
 *   curl -x http://127.0.0.1:8099 "http://api.sdk.example/sdkapi/api/init/getOAuth?prm=$(printf '{}' | base64 -w0)"
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;

public class SdkServer {

    private static final String FUNCTION_PATH = "/sdkapi/api/function/get/";
    private static final String[] WEB_PAGES = {
        "changeInfo", "Change account information",
        "forgetPassword", "Forgot password",
        "accountSetting", "Account settings",
        "checkInfo", "Verify account information"
    };

    /** An error reply: "code" and "desc". */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Account {
        String password;
        String uid;
        int logins;
    }

    private static final class InviteRecord {
        final List<Object> names = new ArrayList<Object>();
        boolean liked;
        /** like reward, gift 1, gift 2, gift 3 */
        final boolean[] received = new boolean[4];
    }

    private final HttpServer server;
    private final Map<String, Object> data;
    private final Random random = new SecureRandom();
    private final Set<String> tokens = new HashSet<String>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, String> facebookTokens = new HashMap<String, String>();
    private final Set<String> billingOrders = new HashSet<String>();
    private final Set<String> payOrders = new HashSet<String>();
    private final Map<String, InviteRecord> invites = new HashMap<String, InviteRecord>();
    private final List<Map<String, Object>> pushes = new ArrayList<Map<String, Object>>();
    private int nextUid = 100001;
    private int orderCount;
    private int graphCount;

    private SdkServer(int port, String dataFile) throws IOException {
        data = loadData(dataFile);
        for (Object item : list(data.get("accounts"))) {
            Map<String, Object> entry = map(item);
            createAccount(str(entry, "account")).password = str(entry, "password");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Reply reply;
                try {
                    reply = answer(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = text(500, "text/plain", e.toString());
                }
                exchange.getResponseHeaders().set("Content-Type", reply.type);
                exchange.sendResponseHeaders(reply.status, reply.body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply.body);
                out.close();
                exchange.close();
            }
        });
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1 and points the JVM's http proxy at it. */
    public static SdkServer start(String dataFileOrNull) throws IOException {
        SdkServer sdkServer = new SdkServer(0, dataFileOrNull);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sdkServer.getPort()));
        return sdkServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Waits (a second at most) for the answers still being written, so a client never sees one cut off. */
    public void stop() {
        server.stop(1);
    }

    /** args: port [data file]. Prints the port and serves until killed. */
    public static void main(String[] args) throws IOException {
        SdkServer sdkServer = new SdkServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println(sdkServer.getPort());
    }

    private static Map<String, Object> loadData(String dataFile) throws IOException {
        InputStream in;
        if (dataFile != null)
            in = new FileInputStream(dataFile);
        else
            in = SdkServer.class.getResourceAsStream("/sdkserver/server-data.json");
        if (in == null)
            throw new FileNotFoundException("/sdkserver/server-data.json is not on the class path");
        try {
            return Json.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    /****************************** requests ******************************/

    private Reply answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        if (host == null)
            host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null)
            host = "";
        if (host.indexOf(':') >= 0)
            host = host.substring(0, host.indexOf(':'));
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        Map<String, String> params = new HashMap<String, String>();
        readForm(uri.getRawQuery(), params);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()))
            readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        System.out.println("SdkServer: " + exchange.getRequestMethod() + " http://" + host + path);
        synchronized (this) {
            return route(host, path, params);
        }
    }

    /** Adds name=value pairs; values are URL-decoded except "prm", whose Base64 is sent raw. */
    private static void readForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), name.equals("prm") ? value : decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private Reply route(String host, String path, Map<String, String> params) throws IOException {
        if (host.equals("api.sdk.example")) {
            if (path.equals("/sdkapi/api/init/getOAuth"))
                return sdkReply(null, params);
            if (path.startsWith(FUNCTION_PATH))
                return sdkReply(path.substring(FUNCTION_PATH.length()), params);
            if (path.startsWith("/web/"))
                return webPage(path.substring(5), params);
        } else if (host.equals("push.sdk.example")) {
            if (path.equals("/pushmessage/send"))
                return sdkReply("push", params);
        } else if (host.equals("pay.example")) {
            return pay(path, params);
        } else if (host.equals("graph.facebook.com")) {
            return graph(path, params);
        } else if (host.equals("img.sdk.example")) {
            if (path.endsWith(".png") && path.length() > 5)
                return picture(path.substring(1, path.length() - 4));
        }
        return notFound();
    }

    /****************************** SDK api ******************************/

    /** name null = getOAuth (prm = Base64 JSON); otherwise prm = Base64({"prm": DES(json), "token"}). */
    private Reply sdkReply(String name, Map<String, String> params) {
        Map<String, Object> reply;
        try {
            if (name == null) {
                decodeJson(params.get("prm"));
                String token = randomString(32);
                tokens.add(token);
                reply = ok();
                reply.put("token", token);
            } else {
                reply = function(name, decodeParameters(params.get("prm")));
                if (reply == null)
                    return notFound();
            }
        } catch (Refusal refusal) {
            reply = new LinkedHashMap<String, Object>();
            reply.put("code", refusal.code);
            reply.put("desc", refusal.getMessage());
        }
        return json(200, reply);
    }

    private static Map<String, Object> decodeJson(String base64) throws Refusal {
        try {
            return Json.parseObject(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Refusal(1000, "Bad parameter");
        }
    }

    private Map<String, Object> decodeParameters(String prm) throws Refusal {
        Map<String, Object> outer = decodeJson(prm);
        String token = str(outer, "token");
        if (!tokens.contains(token))
            throw new Refusal(1001, "Invalid token");
        try {
            byte[] key = token.substring(0, 8).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(key, 0, 8));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(str(outer, "prm")));
            return Json.parseObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Refusal(1000, "Bad parameter");
        }
    }

    /** Answers one api function (or "push"); null for an unknown name. */
    private Map<String, Object> function(String name, Map<String, Object> prm) throws Refusal {
        String account = str(prm, "account");
        Map<String, Object> reply = ok();
        switch (name) {
            case "application-getInit":
                reply.putAll(map(data.get("init")));
                return reply;
            case "user-register":
                if (accounts.containsKey(account))
                    throw new Refusal(1003, "Account already exists");
                createAccount(account).password = str(prm, "paswd");
                return login(account);
            case "user-login": {
                Account known = accounts.get(account);
                if (known == null || known.password == null || !known.password.equals(str(prm, "paswd")))
                    throw new Refusal(1002, "Wrong account or password");
                return login(account);
            }
            case "user-quick_login":
                return login("guest_" + str(prm, "device"));
            case "user-fb_login": {
                String userId = facebookTokens.get(str(prm, "accessToken"));
                if (userId == null)
                    throw new Refusal(1002, "Invalid Facebook token");
                return login("fb_" + userId);
            }
            case "user-google_login": {
                String accessToken = str(prm, "accessToken");
                String googleAccount = "";
                try {
                    if (accessToken.startsWith("ya29."))
                        googleAccount = new String(Base64.getUrlDecoder().decode(accessToken.substring(5)), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    googleAccount = "";
                }
                if (googleAccount.isEmpty())
                    throw new Refusal(1002, "Invalid Google token");
                return login(googleAccount);
            }
            case "billing-getGoogleBillingItem": {
                Map<String, Object> billing = map(data.get("billing"));
                List<Object> itemList = new ArrayList<Object>();
                for (Object productId : list(billing.get("productids"))) {
                    Map<String, Object> item = new LinkedHashMap<String, Object>();
                    item.put("productid", productId);
                    itemList.add(item);
                }
                reply.put("pubkey", str(billing, "pubkey"));
                reply.put("itemList", itemList);
                return reply;
            }
            case "billing-order": {
                String orderId = String.format("GP%08d", ++orderCount);
                billingOrders.add(orderId);
                reply.put("orderid", orderId);
                return reply;
            }
            case "billing-googleBillingDone":
                if (!billingOrders.contains(str(prm, "orderid")))
                    throw new Refusal(1005, "Unknown order");
                return reply;
            case "fbinvite-getSetting": {
                InviteRecord record = invite(account);
                Map<String, Object> inviteList = new LinkedHashMap<String, Object>();
                inviteList.put("invite_count", record.names.size());
                inviteList.put("invite_names", record.names);
                Map<String, Object> receiveList = new LinkedHashMap<String, Object>();
                receiveList.put("like", record.received[0] ? 1 : 0);
                receiveList.put("first", record.received[1] ? 1 : 0);
                receiveList.put("second", record.received[2] ? 1 : 0);
                receiveList.put("third", record.received[3] ? 1 : 0);
                reply.put("setting", map(map(data.get("invite")).get("setting")));
                reply.put("invite_list", inviteList);
                reply.put("receive_list", receiveList);
                reply.put("isLike", record.liked ? 1 : 0);
                return reply;
            }
            case "fbinvite-setInvite": {
                InviteRecord record = invite(account);
                List<Object> names;
                try {
                    names = list(Json.parseObject(str(prm, "namelist")).get("list"));
                } catch (IllegalArgumentException e) {
                    throw new Refusal(1000, "Bad parameter");
                }
                for (Object invited : names) {
                    if (!record.names.contains(invited))
                        record.names.add(invited);
                }
                reply.put("invite_count", record.names.size());
                return reply;
            }
            case "fbinvite-setReceiveResult": {
                InviteRecord record = invite(account);
                Map<String, Object> setting = map(map(data.get("invite")).get("setting"));
                String reward = str(prm, "reward");
                int index = "1234".indexOf(reward);
                if (reward.length() != 1 || index < 0)
                    throw new Refusal(1000, "Bad parameter");
                if (record.received[index])
                    throw new Refusal(1004, "Reward already received");
                if (index == 0 && !record.liked)
                    throw new Refusal(1004, "Press like first");
                String[] conditions = {null, "first_condition", "second_condition", "third_condition"};
                if (index > 0 && record.names.size() < Integer.parseInt(str(setting, conditions[index])))
                    throw new Refusal(1004, "Not enough friends invited yet");
                record.received[index] = true;
                return reply;
            }
            case "fbinvite-setLike":
                invite(account).liked = "1".equals(str(prm, "isLike"));
                return reply;
            case "push":
                pushes.add(prm);
                System.out.println("SdkServer: push token recorded for " + account);
                return reply;
            default:
                return null;
        }
    }

    private Account createAccount(String account) {
        Account created = new Account();
        created.uid = String.valueOf(nextUid++);
        accounts.put(account, created);
        return created;
    }

    /** Logs the account in (creating it when new) and answers the login fields. */
    private Map<String, Object> login(String account) {
        Account known = accounts.get(account);
        if (known == null)
            known = createAccount(account);
        String session = randomString(32);
        sessions.put(session, account);
        Map<String, Object> reply = ok();
        reply.put("uid", known.uid);
        reply.put("session", session);
        reply.put("account", account);
        reply.put("firstLogin", known.logins == 0 ? "1" : "0");
        reply.put("showVerify", data.containsKey("showVerify") ? str(data, "showVerify") : "0");
        known.logins++;
        return reply;
    }

    private InviteRecord invite(String account) {
        InviteRecord record = invites.get(account);
        if (record == null) {
            record = new InviteRecord();
            invites.put(account, record);
        }
        return record;
    }

    private Reply webPage(String page, Map<String, String> params) {
        for (int i = 0; i < WEB_PAGES.length; i += 2) {
            if (WEB_PAGES[i].equals(page)) {
                String account = sessions.get(params.get("session"));
                String body = "<h3>" + escape(WEB_PAGES[i + 1]) + "</h3>"
                        + "<p>" + (account == null ? "Not logged in" : "Account: " + escape(account)) + "</p>"
                        + "<button onclick=\"drarilioSDK.closeWebview()\">Close</button>";
                return html(WEB_PAGES[i + 1], body);
            }
        }
        return notFound();
    }

    /****************************** third-party pay ******************************/

    private Reply pay(String path, Map<String, String> params) {
        Map<String, Object> reply = ok();
        if (path.equals("/igb/third_party_item")) {
            reply.put("item", list(data.get("payWays")));
        } else if (path.equals("/igb/order")) {
            String orderId = String.format("PO%08d", ++orderCount);
            payOrders.add(orderId);
            reply.put("orderid", orderId);
            reply.put("contentid", params.containsKey("contentid") ? params.get("contentid") : "");
            reply.put("webview", "http://pay.example/igb/webpay");
            reply.put("resultUrl", "http://pay.example/igb/result");
        } else if (path.equals("/igb/result")) {
            if (!payOrders.contains(params.get("orderid"))) {
                reply.put("code", 1005);
                reply.put("desc", "Unknown order");
            }
        } else if (path.equals("/igb/webpay")) {
            String orderId = params.get("orderid");
            String body = payOrders.contains(orderId)
                    ? "<p>Order " + escape(orderId) + ", amount " + escape(String.valueOf(params.get("amount"))) + "</p>"
                            + "<p>This payment page takes no payment.</p>"
                    : "<p>Unknown order</p>";
            return html("Payment", body + "<button onclick=\"drarilioBilling.cancel()\">Cancel</button>");
        } else {
            return notFound();
        }
        return json(200, reply);
    }

    /****************************** Facebook Graph ******************************/

    private Reply graph(String path, Map<String, String> params) {
        Map<String, Object> facebook = map(data.get("facebook"));
        Map<String, Object> user = map(facebook.get("user"));
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        // Unlike the Graph API token endpoint, which wants app credentials or a login code, this
        // one reads no parameters. Each call hands out a new token for the single user in the data
        // file, and a file without facebook.user gives 404.
        if (path.equals("/oauth/access_token")) {
            if (user.isEmpty())
                return json(404, graphError("no user", null));
            String token = "EAA" + randomString(40);
            facebookTokens.put(token, str(user, "id"));
            reply.put("access_token", token);
            reply.put("user_id", str(user, "id"));
            // The lifetime is only reported. Tokens in facebookTokens never expire and stay valid
            // until this server stops.
            reply.put("expires_in", 5184000);
            return json(200, reply);
        }
        if (!path.equals("/me") && !path.startsWith("/me/"))
            return notFound();
        // Unlike the Graph API, which also takes the token from an Authorization header, only the
        // access_token query or form parameter is read here.
        String userId = facebookTokens.get(params.get("access_token"));
        if (userId == null)
            return json(400, graphError("Invalid OAuth access token", 190));
        // Unlike the Graph API, which gives only id and name unless "fields" asks for more, this
        // always answers id, name and picture, and it ignores "fields".
        if (path.equals("/me"))
            return json(200, person(user));
        // Both friend lists come whole from the data file, cut to "limit" when it parses as an
        // integer. Unlike the Graph API, no "paging" cursors or "summary" are returned, and
        // "after" or "before" are ignored, so a client never gets a next page. A negative limit
        // gives an empty list.
        if (path.equals("/me/invitable_friends") || path.equals("/me/friends")) {
            List<Object> friends = list(facebook.get(path.substring(4)));
            int limit = friends.size();
            try {
                if (params.containsKey("limit"))
                    limit = Math.min(limit, Integer.parseInt(params.get("limit").trim()));
            } catch (NumberFormatException e) {
                limit = friends.size();
            }
            List<Object> people = new ArrayList<Object>();
            for (int i = 0; i < limit; i++)
                people.add(person(map(friends.get(i))));
            reply.put("data", people);
            return json(200, reply);
        }
        if (path.equals("/me/apprequests")) {
            List<Object> to = new ArrayList<Object>();
            for (String id : String.valueOf(params.get("to")).split(",")) {
                if (!id.trim().isEmpty() && !id.equals("null"))
                    to.add(id.trim());
            }
            reply.put("request", String.valueOf(500000000L + ++graphCount));
            reply.put("to", to);
            return json(200, reply);
        }
        if (path.equals("/me/feed")) {
            reply.put("id", userId + "_" + (700000000L + ++graphCount));
            return json(200, reply);
        }
        return notFound();
    }

    private static Map<String, Object> person(Map<String, Object> who) {
        Map<String, Object> picture = new LinkedHashMap<String, Object>();
        picture.put("url", "http://img.sdk.example/fb_" + str(who, "id") + ".png");
        Map<String, Object> pictureData = new LinkedHashMap<String, Object>();
        pictureData.put("data", picture);
        Map<String, Object> person = new LinkedHashMap<String, Object>();
        person.put("id", str(who, "id"));
        person.put("name", str(who, "name"));
        person.put("picture", pictureData);
        return person;
    }

    private static Map<String, Object> graphError(String message, Integer code) {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("message", message);
        if (code != null)
            error.put("code", code);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("error", error);
        return reply;
    }

    /****************************** pictures ******************************/

    /** A 64x64 PNG in one colour taken from the name. */
    private static Reply picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    /****************************** helpers ******************************/

    private String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static Map<String, Object> ok() {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("code", 1);
        return reply;
    }

    private static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply json(int status, Map<String, Object> reply) {
        return text(status, "application/json; charset=utf-8", Json.write(reply));
    }

    private static Reply html(String title, String body) {
        return text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + escape(title) + "</title></head>"
                + "<body>" + body + "</body></html>");
    }

    private static Reply notFound() {
        return text(404, "text/plain", "Not found");
    }

    private static Reply text(int status, String type, String body) {
        return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
    }
}
