/*
 * Sends one HTTP GET or POST with the Apache client and returns the response body as a string, or
 * null on any failure. For a POST, the caller packs the endpoint and the request body into a
 * single url string, split at the first "?". A 302 reply is followed by calling the method again
 * with the Location header. The cookies from the most recent request are kept in the shared static
 * Cookies list.
 */
package com.drarilio.payment;

import android.util.Log;

import com.drarilio.login.CONST;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Tools {

    private static final String  apiVersion = "1.0.5";
    private static final String  TAG = "Tools";
    public static boolean TRACE=CONST.DEBUG;
    public static List<Cookie> Cookies;

    /**
     * Adds the version header to headerMap, which is the caller's own map, and sends every entry
     * as a request header. The call blocks until the response arrives, a timeout of 10000 ms is
     * reached, or the request fails.
     */
    public static String HttpRequest(String url,String methodType , Map<String, String> headerMap){

        headerMap.put("UJET-API-VERSION", apiVersion);
        InputStream is = null;
        String responseBody = null;

        if(TRACE) Log.i(TAG, "executeHttpRequestB url="+url);
        HttpParams httpParameters = new BasicHttpParams();
        httpParameters.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
        httpParameters.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
        // Automatic redirects are turned off so that a 302 reaches the check below, where a POST
        // can carry its body on to the new url.
        HttpClientParams.setRedirecting(httpParameters, false);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpResponse response = null;
        try {

            if("POST".equals(methodType)){
                if(TRACE) Log.i(TAG, "HttpPost ="+url.substring(0,url.indexOf("?")));
                HttpPost httppost = new HttpPost(url.substring(0,url.indexOf("?")));

                String postData=url.substring(url.indexOf("?")+1,url.length());
                if(TRACE) Log.i(TAG, "postData ="+postData);
                for (Object key : headerMap.keySet()) {
                    httppost.addHeader(key.toString(), headerMap.get(key));
                }
                // The text after "?" becomes the entity only if it parses as a JSON object. Text
                // such as "a=1&b=2" fails the parse, and the POST is then sent with no body.
                boolean isJSONFormat=false;
                try{
                    JSONObject jsonObject=new JSONObject(postData);
                    isJSONFormat=true;
                } catch (JSONException ex) {
                    if(TRACE) Log.i(TAG, "JSONException="+ex.toString());
                }
                if(isJSONFormat){
                    StringEntity se = new StringEntity(postData);
                    // 设置请求参数
                    httppost.setEntity(se);

                }
                response = httpClient.execute(httppost);
                // Cookies is replaced after every request, including each redirect hop, so it
                // holds the cookie store of the last client used.
                Cookies = httpClient.getCookieStore().getCookies();
            } else{
                if(TRACE) Log.i(TAG, "HttpGet");
                HttpGet httpget = new HttpGet(url);
                for (Object key : headerMap.keySet()) {
                    httpget.addHeader(key.toString(), headerMap.get(key));
                }
                response = httpClient.execute(httpget);
                Cookies = httpClient.getCookieStore().getCookies();
            }

            int rc = response.getStatusLine().getStatusCode();

            if(TRACE) Log.i(TAG, "-->"+"rc="+rc);

            // Any status other than 200 or 302 throws here and ends in the catch, so the caller
            // gets null.
            if(rc != HttpURLConnection.HTTP_OK && rc != HttpURLConnection.HTTP_MOVED_TEMP) {
                throw new IOException("HTTP response code: " + rc);
            }

            if(rc == HttpURLConnection.HTTP_MOVED_TEMP){
                String NewUrl = response.getFirstHeader("location").getValue();
                if(TRACE) Log.i(TAG, "location url="+NewUrl);
                // headerMap already holds the version header, so the put on re-entry just
                // overwrites it. A POST carries its body on to the new url.
                if("POST".equals(methodType)) NewUrl += url.substring(url.indexOf("?"));
                // Each redirect hop builds a fresh client with the same timeouts. The body of the
                // final non-redirect reply is passed back up through every level of the recursion.
                return HttpRequest(NewUrl,methodType,headerMap);
            }else{
                // Read the response body
                HttpEntity entity = response.getEntity();

                responseBody = EntityUtils.toString(entity);
            }

            return responseBody;
        }catch (Exception ex) {
            if(TRACE) Log.i(TAG, "ex="+ex.toString());
            return null;
        } finally {
            try {if (is != null) is.close();} catch (Exception squish) {}
            // The client's connections are released before the method returns, including after a
            // redirect, where the inner call has already returned its result.
            try {httpClient.getConnectionManager().shutdown();} catch (Exception squish) {}
        }
    }
}
