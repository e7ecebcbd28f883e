/*
 * Lists session lifecycle states. The 0x0200 bit in a code marks open states, so Open through
 * OpenDisconnected are open and the others are not.
 */
package com.welviro.sdk;

public enum SessionState {
    Created(0x0000),
    CreatedTokenLoaded(0x0001),
    Open(0x0202),
    OpenActivated(0x0203),
    OpenRecalled(0x0204),
    OpenDisconnected(0x0205),
    ClosedLoginFailed(0x0106),
    Closed(0x0107);

    int code;

    SessionState(int code) {
        this.code = code;
    }

    public boolean isOpen() {
        return (this.code & 0x0200) != 0x0000;
    }
}
