// Stand-in for the CreditCall CardEase Mobile SDK's ConfigurationException: thrown when the terminal
// is not configured for what was asked.
package com.creditcall.cardeasemobile;

public class ConfigurationException extends Exception {
    private final CardEaseMobileErrorCode.ConfigurationErrorCode mConfigurationErrorCode;

    ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode configurationErrorCode) {
        super("Configuration error " + configurationErrorCode.getCode());
        mConfigurationErrorCode = configurationErrorCode;
    }

    public CardEaseMobileErrorCode.ConfigurationErrorCode getConfigurationErrorCode() {
        return mConfigurationErrorCode;
    }
}
