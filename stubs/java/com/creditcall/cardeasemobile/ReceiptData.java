// Stand-in for the CreditCall CardEase Mobile SDK's ReceiptData: named only in a listener signature,
// as this stand-in never asks for a signature.
package com.creditcall.cardeasemobile;

public class ReceiptData {
}
