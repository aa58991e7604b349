package com.zalsatix.billing.lib;

/**
 * Outcome of an IabHelper operation: the store's (or the helper's own, negative) response code and
 * a message that also names that code.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// A blank message becomes the code's name. Otherwise the name is appended, e.g. "User
		// canceled. (response: -1005:User cancelled)".
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		} else {
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	public String getMessage() { return mMessage; }
	/**
	 * Only code 0 is a success. Every other store or helper code is a failure.
	 */
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
}
