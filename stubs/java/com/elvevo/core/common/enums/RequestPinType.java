// Stand-in for the payment-terminal SDK's RequestPinType: named only in a listener signature;
// this stand-in asks for no PIN.
package com.elvevo.core.common.enums;

public enum RequestPinType {
}
