// Stand-in for the payment-terminal SDK's CoreError: what an onError reports.
package com.elvevo.core.common.enums;

public enum CoreError {
    INVALID_CONFIGURATION,
    NOT_INITIALISED,
    NOT_CONNECTED
}
