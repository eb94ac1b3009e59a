// Stand-in for a class of the maker's library, which can't be had here: only the members this project calls.
package com.experitest.image.agent;

public class InternalException extends RuntimeException {
    private final String code;

    public InternalException(Throwable cause, String message, String code) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
