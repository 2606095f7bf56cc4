// Stand-in for the payment-terminal SDK's CoreSignature: named only in a listener signature;
// this stand-in asks for no signatures.
package com.elvevo.core;

public class CoreSignature {
}
