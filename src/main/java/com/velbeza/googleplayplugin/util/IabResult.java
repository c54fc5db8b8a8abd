/*
 * Pairs a store response code with a message; only code 0 counts as success, so any other value,
 * negative ones included, is a failure.
 */
package com.velbeza.googleplayplugin.util;

public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult( int response, String message )
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public boolean isSuccess()
	{
		return mResponse == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}
}
