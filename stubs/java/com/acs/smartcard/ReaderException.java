// Stand-in for the ACS smart card library's ReaderException: what the reader throws when a
// command cannot be carried out. The ACS library is not served by any registry here.
package com.acs.smartcard;

public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
