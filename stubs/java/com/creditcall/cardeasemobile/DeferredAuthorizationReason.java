// Stand-in for the CreditCall CardEase Mobile SDK's DeferredAuthorizationReason: named only in a
// listener signature, as this stand-in never defers an authorisation.
package com.creditcall.cardeasemobile;

public enum DeferredAuthorizationReason {
}
