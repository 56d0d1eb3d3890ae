package com.drarilio.tool;

/**
 * Outcome of a billing operation: 0 is success; other values are the Play billing response
 * codes (e.g. 7 item already owned) or IabHelper's own negative codes (e.g. -1005 user cancelled).
 */
public class IabResult {
    private int response;
    private String message;

    public IabResult(int response, String message){
        this.response = response;
        this.message = message;
    }

    public int getResponse(){
        return response;
    }

    public String getMessage(){
        return message;
    }

    public boolean isSuccess(){
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure(){
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
