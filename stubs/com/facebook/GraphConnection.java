// Stand-in for the Facebook SDK's Graph HTTP layer: one blocking call to http://graph.facebook.com (run it off the main thread).
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class GraphConnection
{
	static final String GRAPH_URL = "http://graph.facebook.com";

	int responseCode;
	JSONObject json;
	String errorMessage;

	/**
	 * Sends GET (parameters in the query) or POST (parameters as a form body) to GRAPH_URL + path.
	 * errorMessage is set when the reply is not 2xx, carries an "error" object, or cannot be read.
	 */
	static GraphConnection request(String method, String path, Bundle parameters)
	{
		GraphConnection result = new GraphConnection();
		HttpURLConnection connection = null;
		try
		{
			String form = encode(parameters);
			String url = GRAPH_URL + path;
			if (method.equals("GET") && form.length() > 0)
				url = url + "?" + form;
			Log.d("GraphConnection", method + " " + url);

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			if (method.equals("POST"))
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}

			result.responseCode = connection.getResponseCode();
			InputStream in = result.responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String body = in == null ? "" : read(in);
			if (body.length() > 0)
				result.json = new JSONObject(body);

			JSONObject error = result.json == null ? null : result.json.optJSONObject("error");
			if (error != null)
				result.errorMessage = error.optString("message");
			else if (result.responseCode >= 400 || result.json == null)
				result.errorMessage = "HTTP " + result.responseCode;
		}
		catch (IOException e)
		{
			result.errorMessage = e.toString();
		}
		catch (JSONException e)
		{
			result.errorMessage = e.toString();
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		return result;
	}

	GraphResponse toResponse()
	{
		FacebookRequestError error = errorMessage == null ? null : new FacebookRequestError(responseCode, errorMessage);
		return new GraphResponse(responseCode, json, error);
	}

	private static String encode(Bundle parameters) throws UnsupportedEncodingException
	{
		StringBuilder form = new StringBuilder();
		if (parameters == null)
			return "";
		for (String key : parameters.keySet())
		{
			// Values that are not strings read as null here and are left out of the form, unlike
			// the real SDK, which also sends numbers and booleans.
			String value = parameters.getString(key);
			if (value == null)
				continue;
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		return form.toString();
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1)
			bytes.write(buffer, 0, count);
		in.close();
		return bytes.toString("UTF-8");
	}
}
