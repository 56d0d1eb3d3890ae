/*
 * Checks the error code and message that ConnectEngine reports when a token request fails. A
 * listener writes either "success" or "code: message" into the shared failure field, and the
 * helper polls that field until it is set. In the first case nothing is listening, because the SDK
 * server is started and stopped at once. In the later cases a local HttpServer answers every
 * request with a status and body chosen for that case.
 */
package com.drarilio.network;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.drarilio.TestSupport;
import com.drarilio.login.Error;
import com.drarilio.login.OnConnectCompleteListener;
import com.drarilio.tool.Utilities;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DateConnectTest {
    private String failure;

    /** Asks for a token (the first call the login screen makes) and waits for the error it gets. */
    private String failureOfTokenRequest(Activity activity) throws Exception {
        // The field is cleared first because waitFor stops as soon as the value is non-null, and a
        // value left from an earlier request would be returned at once.
        failure = null;
        ConnectEngine.getInstance(activity).setOnCompleteListener(new OnConnectCompleteListener() {
            @Override
            public void onSuccess(ConnectEngine.API api, JSONObject json) {
                failure = "success";
            }

            @Override
            public void onError(Error error) {
                failure = error.getErrorCode() + ": " + error.getErrorMessage();
            }
        });
        ConnectEngine.getInstance(activity).getDrarilioToken();
        // The answer arrives asynchronously, so the helper polls until the listener has written
        // something.
        TestSupport.waitFor("the answer", () -> failure != null);
        return failure;
    }

    @Test
    public void failedRequestsReportMaintenanceConnectFailOrAbnormalData() throws Exception {
        // No server answers, so the request cannot connect, and the engine reports code -1 with
        // "Data is abnormal".
        TestSupport.start(null).stop();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("-1: Data is abnormal", failureOfTokenRequest(activity));

        // A server that answers every request with the status in reply[0] and the body in reply[1].
        final Object[] reply = new Object[2];
        // The handler reads the reply array when each request arrives, so every case sets both
        // slots before it makes its request.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This points the http.proxyPort system property at the server's ephemeral port, so
        // requests that use the JVM proxy settings reach this handler.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            String maintain = Utilities.getString(activity, "System_maintain");
            String connectFail = Utilities.getString(activity, "Connect_fail");
            // The cases are laid out in triples of status, body and expected failure. A 503 or 408
            // status maps to the System_maintain text. A 500 status, and a 200 whose body is not
            // JSON, both map to the Connect_fail text.
            Object[] cases = {503, "Service Unavailable", "503: " + maintain, 408, "Request Timeout", "408: " + maintain,
                    500, "Internal Server Error", "500: " + connectFail, 200, "<html>not json</html>", "200: " + connectFail};
            for (int i = 0; i < cases.length; i += 3) {
                reply[0] = cases[i];
                reply[1] = cases[i + 1];
                assertEquals(cases[i + 2], failureOfTokenRequest(activity));
            }
        } finally {
            // The server is stopped in finally so that its port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
