// Stand-in for the CreditCall CardEase Mobile SDK's ICardEaseMobileInitialisationListener: told when
// the library wants its database password and when initialisation has finished.
package com.creditcall.cardeasemobile;

public interface ICardEaseMobileInitialisationListener {
    void newPasswordRequired();

    void passwordRequired(int maxAttemptsRemaining);

    void cemInitialisationCompleted(boolean isInitialised, CardEaseMobileErrorCode.StorageErrorCode errorCode);
}
