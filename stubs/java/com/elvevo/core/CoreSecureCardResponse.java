// Stand-in for the payment-terminal SDK's CoreSecureCardResponse: named only in a listener signature;
// this stand-in stores no cards.
package com.elvevo.core;

public class CoreSecureCardResponse {
}
