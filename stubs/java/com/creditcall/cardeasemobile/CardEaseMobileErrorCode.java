// Stand-in for the CreditCall CardEase Mobile SDK's CardEaseMobileErrorCode and its kinds (pin pad
// connection, storage, configuration, transaction): the codes that failures are reported with.
package com.creditcall.cardeasemobile;

public class CardEaseMobileErrorCode {
    private final int mCode;

    CardEaseMobileErrorCode(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public static class PortCommsConnectionErrorCode extends CardEaseMobileErrorCode {
        public static final PortCommsConnectionErrorCode PinPadNotFound = new PortCommsConnectionErrorCode(101);
        public static final PortCommsConnectionErrorCode PermissionDenied = new PortCommsConnectionErrorCode(102);

        PortCommsConnectionErrorCode(int code) {
            super(code);
        }
    }

    public static class StorageErrorCode extends CardEaseMobileErrorCode {
        public static final StorageErrorCode InvalidPassword = new StorageErrorCode(201);

        StorageErrorCode(int code) {
            super(code);
        }
    }

    public static class ConfigurationErrorCode extends CardEaseMobileErrorCode {
        public static final ConfigurationErrorCode PinPadNotSet = new ConfigurationErrorCode(301);
        public static final ConfigurationErrorCode TerminalIdNotSet = new ConfigurationErrorCode(302);
        public static final ConfigurationErrorCode TransactionKeyNotSet = new ConfigurationErrorCode(303);
        public static final ConfigurationErrorCode UpdateRequired = new ConfigurationErrorCode(304);

        ConfigurationErrorCode(int code) {
            super(code);
        }
    }

    public static class TransactionErrorCode extends CardEaseMobileErrorCode {
        public static final TransactionErrorCode Terminated = new TransactionErrorCode(401);

        TransactionErrorCode(int code) {
            super(code);
        }
    }
}
