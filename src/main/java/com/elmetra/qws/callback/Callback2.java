/*
 * Declares a callback with no arguments and no result, run through execute().
 */
package com.elmetra.qws.callback;

public interface Callback2 {
	public void execute();
}
