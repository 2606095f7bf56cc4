// Stand-in for the CreditCall CardEase Mobile SDK's TransactionException: thrown when a transaction
// step is asked for that no transaction awaits.
package com.creditcall.cardeasemobile;

public class TransactionException extends Exception {
    TransactionException(String message) {
        super(message);
    }
}
