/*
 * Repeats the bind-check request for one device until the reply settles or three minutes pass.
 * start records the device, callback and start time, then sends the first request. A "07" reply
 * queues another request 5 seconds later through the handler. Any other code, or a "07" after the
 * timeout, goes to the callback once and ends the cycle. stop only blocks requests not yet sent.
 */
package com.elmetra.qws.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;

public class ResultPoller {
	private int timeoutMillis = 180 * 1000;
	private boolean stopped = false;
	private Context context;
	private int deviceId;
	private int deviceType;
	long startTime;
	private HttpListener callback;
	/**
	 * Handler(Callback) binds to the constructing thread's looper, so the poller must be created
	 * on a looper thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			request();
			return true;
		}
	});

	public void start(Context context, int deviceId, int deviceType, HttpListener callback) {
		stopped = false;
		this.context = context;
		this.deviceId = deviceId;
		this.deviceType = deviceType;
		this.callback = callback;
		startTime = System.currentTimeMillis();
		request();
	}

	private void request() {
		if(stopped) return;
		HttpMethods.getInstance(context).checkBindSuccess(deviceId, deviceType, new HttpListener() {
			@Override
			public void onPrepare() {
				callback.onPrepare();
			}

			@Override
			public void onResult(String jsonString) {
				String statusCode = new ResultV2(jsonString).getCode();
				if ("07".equals(statusCode)) {
					if (System.currentTimeMillis() - startTime > timeoutMillis) {
						callback.onResult(jsonString);
					} else {
						handler.sendEmptyMessageDelayed(0, 5000);
					}
				} else if ("33".equals(statusCode)) {
					// Code "33" is reported as the error JSON built by ResultV2.toErrorJson rather
					// than as the raw reply.
					callback.onResult(ResultV2.toErrorJson("33"));
				} else {
					callback.onResult(jsonString);
				}
			}
		});
	}

	public void stop() {
		stopped = true;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public int getDeviceType() {
		return deviceType;
	}
}
