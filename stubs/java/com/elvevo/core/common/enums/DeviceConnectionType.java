// Stand-in for the payment-terminal SDK's DeviceConnectionType: how the terminal is reached.
package com.elvevo.core.common.enums;

public enum DeviceConnectionType {
    BLUETOOTH,
    USB_CDC
}
