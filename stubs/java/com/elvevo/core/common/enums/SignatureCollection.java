// Stand-in for the payment-terminal SDK's SignatureCollection: how a cardholder signature is collected.
package com.elvevo.core.common.enums;

public enum SignatureCollection {
    MANUAL
}
