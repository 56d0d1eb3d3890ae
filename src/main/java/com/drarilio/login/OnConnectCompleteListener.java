/*
 * Callback pair for a network call: success receives the API value and a JSON object, and failure
 * receives an Error.
 */
package com.drarilio.login;

import com.drarilio.network.ConnectEngine;

import org.json.JSONObject;

public interface OnConnectCompleteListener
{
    public void onSuccess(ConnectEngine.API api, JSONObject jsonObject);
    public void onError(Error error);
}
