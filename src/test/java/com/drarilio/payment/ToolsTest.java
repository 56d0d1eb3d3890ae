/*
 * Checks Tools.HttpRequest against a local HttpServer that is created on a free port before each
 * test and stopped after it. The /echo endpoint replies with the request method, the
 * UJET-API-VERSION header and the request body, so one string shows what was sent. The /moved
 * endpoint redirects to /echo with a 302, and /broken always answers 500. Together these show how
 * method, body, redirects and error statuses reach the return value.
 */
package com.drarilio.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private HttpServer server;
    /**
     * Port 0 picks a free port, so base is only known after start. The /moved handler reads base
     * at request time, after setUp has assigned it.
     */
    private String base;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> answer(exchange, 200, exchange.getRequestMethod() + " "
                + exchange.getRequestHeaders().getFirst("UJET-API-VERSION") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", base + "/echo");
            answer(exchange, 302, "");
        });
        server.createContext("/broken", exchange -> answer(exchange, 500, "oops"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // In HttpServer a length of -1 means no body, while 0 would mean a chunked body of unknown
        // length. That is why an empty body is sent as -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    public void httpRequestReturnsTheBodyAndFollowsRedirects() {
        // The trailing space comes from the empty request body. The second call shows that the 302
        // is followed and gives the same echo.
        assertEquals("GET 1.0.5 ", Tools.HttpRequest(base + "/echo", "GET", new HashMap<String, String>()));
        assertEquals("GET 1.0.5 ", Tools.HttpRequest(base + "/moved", "GET", new HashMap<String, String>()));
    }

    @Test
    public void postSendsAJsonQueryAsBodyAndOtherStatusesGiveNull() {
        // For a POST, a query that is JSON is sent as the body, while the form-style query k=1
        // yields an empty body.
        assertEquals("POST 1.0.5 {\"k\":1}", Tools.HttpRequest(base + "/echo?{\"k\":1}", "POST", new HashMap<String, String>()));
        assertEquals("POST 1.0.5 ", Tools.HttpRequest(base + "/echo?k=1", "POST", new HashMap<String, String>()));
        // A distinct String instance equal to "POST" behaves the same, so the method is matched by
        // content and not by identity.
        assertEquals("POST 1.0.5 {\"k\":1}", Tools.HttpRequest(base + "/echo?{\"k\":1}", new String("POST"), new HashMap<String, String>()));
        // A redirected POST keeps both its method and its JSON body.
        assertEquals("POST 1.0.5 {\"k\":1}", Tools.HttpRequest(base + "/moved?{\"k\":1}", "POST", new HashMap<String, String>()));
        // A POST with no query at all returns null, even though /echo answers 200.
        assertNull(Tools.HttpRequest(base + "/echo", "POST", new HashMap<String, String>()));
        // Any non-success status, such as this 500, returns null instead of the body "oops".
        assertNull(Tools.HttpRequest(base + "/broken", "GET", new HashMap<String, String>()));
    }
}
