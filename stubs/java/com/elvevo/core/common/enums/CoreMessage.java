// Stand-in for the payment-terminal SDK's CoreMessage: named only in a listener signature;
// this stand-in sends no prompts.
package com.elvevo.core.common.enums;

public enum CoreMessage {
}
