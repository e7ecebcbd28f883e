package com.welviro.oetouch.managers;

/**
 * An error whose message comes from the server and is shown to the user as it is.
 */
public class MessageException extends Exception {

    public MessageException(String message) {
        super(message);
    }
}
