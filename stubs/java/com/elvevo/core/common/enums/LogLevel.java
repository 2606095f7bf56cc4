// Stand-in for the payment-terminal SDK's LogLevel: how much the SDK logs.
package com.elvevo.core.common.enums;

public enum LogLevel {
    LEVEL_FULL
}
