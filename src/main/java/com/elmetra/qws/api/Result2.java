package com.elmetra.qws.api;

import org.json.JSONObject;

/**
 * Envelope of the "simple protocol" (URLs outside the configured host: places, comments). Both
 * protocols use the same envelope, so this is a {@link ResultV2} under the name those callers use.
 */
public class Result2 extends ResultV2 {
    private static final long serialVersionUID = 1L;

    public Result2(String json) {
        super(json);
    }

    public Result2(JSONObject json) {
        super(json);
    }

    public int getTotalCount() {
        return getTotal();
    }
}
