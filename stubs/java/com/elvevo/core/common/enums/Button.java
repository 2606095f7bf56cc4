// Stand-in for the payment-terminal SDK's Button: named only in a listener signature;
// this stand-in reports no button presses.
package com.elvevo.core.common.enums;

public enum Button {
}
