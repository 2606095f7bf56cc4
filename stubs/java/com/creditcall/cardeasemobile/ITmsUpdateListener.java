// Stand-in for the CreditCall CardEase Mobile SDK's ITmsUpdateListener: told how the terminal
// configuration update from the terminal management system went.
package com.creditcall.cardeasemobile;

import java.util.Date;

public interface ITmsUpdateListener {
    void updateFinished(Date lastUpdateDate);

    void updateFailed(CardEaseMobileErrorCode errorCode);
}
