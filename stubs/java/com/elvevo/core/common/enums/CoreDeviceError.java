// Stand-in for the payment-terminal SDK's CoreDeviceError: named only in a listener signature;
// this stand-in reports no device errors.
package com.elvevo.core.common.enums;

public enum CoreDeviceError {
}
