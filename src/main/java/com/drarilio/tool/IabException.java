/*
 * Checked exception wrapping an IabResult, whose message becomes the exception message; the int
 * form builds that result first.
 */
package com.drarilio.tool;

public class IabException extends Exception {
    private IabResult result;

    public IabException(IabResult result){
        super(result.getMessage());
        this.result = result;
    }

    public IabException(int response, String message){
        this(new IabResult(response, message));
    }

    public IabResult getResult(){
        return result;
    }
}
