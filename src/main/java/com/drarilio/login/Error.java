/*
 * Holds an error code and message; both setters return this so an instance can be built in one
 * chained expression, and fields left unset stay null.
 */
package com.drarilio.login;

public class Error 
{
	private String errorCode;
	private String errorMessage;
	public Error()
	{
		
	}
	
	public Error setErrorCode(String code)
	{
		this.errorCode = code;
		return this;
	}
	
	public String getErrorCode()
	{
		return this.errorCode;
	}
	
	public Error setErrorMessage(String message)
	{
		this.errorMessage = message;
		return this;
	}
	
	public String getErrorMessage()
	{
		return this.errorMessage;
	}
}
