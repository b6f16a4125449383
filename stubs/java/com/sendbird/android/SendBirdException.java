// Stand-in for the chat SDK (not served): the error every callback of the stand-in reports.
package com.sendbird.android;

public class SendBirdException extends Exception {
    private final int mCode;

    public SendBirdException(String message) {
        this(message, 0);
    }

    public SendBirdException(String message, int code) {
        super(message);
        mCode = code;
    }

    /** 0 when the error was built without a code; the stand-in's own codes are in ChatServer. */
    public int getCode() {
        return mCode;
    }
}
