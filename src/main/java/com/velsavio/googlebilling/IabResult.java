package com.velsavio.googlebilling;

/**
 * The outcome of a billing operation: a response code (the service's, 0 to 8, or one of the
 * helper's own, -1001 and below) and a readable message.
 */
public class IabResult
{
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		if (message == null || message.trim().length() == 0)
			mMessage = IabHelper.getResponseDesc(response);
		else
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
	}

	public int getResponse()
	{
		return mResponse;
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String toString()
	{
		return "IabResult: " + mMessage;
	}
}
