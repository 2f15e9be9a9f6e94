/*
 * Checked exception that carries a YaxiMessage, uses that message's text as its own message, and
 * can carry a success flag.
 */
package com.jallalin.yaxi.api.exceptions;

import com.jallalin.yaxi.api.entities.YaxiMessage;

public class YaxiMessageException extends Exception {
    private static final long serialVersionUID = 4246145935679202129L;
    private YaxiMessage message;
    /**
     * Stays false when the one-argument constructor is used.
     */
    private boolean successResult;

    public YaxiMessageException(YaxiMessage message) {
        // message must not be null, because its text is read in the super call.
        super(message.message);
        this.message = message;
    }

    public YaxiMessageException(YaxiMessage message, boolean success) {
        super(message.message);
        this.message = message;
        this.successResult = success;
    }

    public boolean getSuccessResult() {
        return this.successResult;
    }

    public YaxiMessage getYaxiMessage() {
        return message;
    }
}
