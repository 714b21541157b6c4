/*
 * Wraps the raw response text in a ResultV2 and hands it to the subclass's handleResponse;
 * onResult is final.
 */
package com.elmetra.qws.callback2;

import com.elmetra.qws.api.ResultV2;

public abstract class ResponseListener implements HttpListener {
	private static final String TAG = "HttpJsonListener";
	
	public abstract void handleResponse(ResultV2 response);

	@Override
	public final void onResult(String result) {
		handleResponse(new ResultV2(result));
	}
}
