// Stand-in for the payment-terminal SDK's CoreMode: which host the terminal works against.
package com.elvevo.core.common.enums;

public enum CoreMode {
    LIVE,
    TEST,
    DEV
}
