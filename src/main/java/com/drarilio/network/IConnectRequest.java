/*
 * Receives DateConnect results: parsed JSON with its key, or an error code and message.
 */
package com.drarilio.network;

import org.json.JSONObject;

public interface IConnectRequest {

	public void httpError(int errorCode,String errorMsg);
	public void httpResult(JSONObject jobject,String key);
}
