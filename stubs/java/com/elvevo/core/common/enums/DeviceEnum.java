// Stand-in for the payment-terminal SDK's DeviceEnum: the kind of terminal to drive.
package com.elvevo.core.common.enums;

public enum DeviceEnum {
    NODEVICE,
    INGENICO
}
