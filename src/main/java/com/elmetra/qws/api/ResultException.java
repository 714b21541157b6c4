package com.elmetra.qws.api;

/**
 * A request refused before it is sent (bad input, no login ...). The code and message go to the
 * listener as error JSON through {@link ResultV2#toErrorJson(String, String)}.
 */
public class ResultException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String code;

    public ResultException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
