// Stand-in for the Facebook SDK's GraphResponse: the JSON body or the error of one Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse
{
	private final int responseCode;
	private final JSONObject jsonObject;
	private final FacebookRequestError error;

	GraphResponse(int responseCode, JSONObject jsonObject, FacebookRequestError error)
	{
		this.responseCode = responseCode;
		this.jsonObject = jsonObject;
		this.error = error;
	}

	public FacebookRequestError getError()
	{
		return error;
	}

	public JSONObject getJSONObject()
	{
		return jsonObject;
	}

	@Override
	public String toString()
	{
		return "{Response:  responseCode: " + responseCode + ", graphObject: " + jsonObject + ", error: " + error + "}";
	}
}
