/*
 * Turns the raw-text callback into a JSON one: onResult parses the text and passes the object to
 * the subclass's handleJson. If parsing or handling throws, the error is logged and handleJson is
 * called again with an error object built from code 100005. Subclasses therefore get one path for
 * both success and failure.
 */
package com.elmetra.qws.callback2;

import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.utils.BoltLogger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResultListener implements HttpListener {
	private static final String TAG = "HttpJsonListener";
	
	public abstract void handleJson(JSONObject json);

	@Override
	public final void onResult(String result) {
		try {
			JSONObject json = new JSONObject(result);
			handleJson(json);
		} catch (Exception e) {
			BoltLogger.d(TAG, e);
			try {
				// Report a JSON parse error to the subclass
				JSONObject errorJson = new JSONObject(ResultV2.toErrorJson(
						"100005",
						ResultV2.getMessageFor("100005")));
				// The catch also covers handleJson itself, so a subclass that throws on the first
				// object gets a second call with the error object.
				handleJson(errorJson);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
}
