/*
 * Converts the first bitmap passed to execute into a Base64 string on a background thread, and
 * returns null when none is given.
 */
package com.elmetra.qws.scan;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.elmetra.qws.utils.BitmapUtil;

public class QrDecodeTask extends AsyncTask<Bitmap, Void, String> {

	@Override
	protected final String doInBackground(Bitmap... params) {
		if (params != null && params.length > 0 && params[0] != null)
			return BitmapUtil.toBase64(params[0]);
		return null;
	}

}
