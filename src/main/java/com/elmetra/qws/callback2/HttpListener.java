/*
 * Callback pair for a request: onPrepare for setup such as showing progress, onResult with the
 * response as text.
 */
package com.elmetra.qws.callback2;

public interface HttpListener {
	void onPrepare();

	void onResult(String result);
}
