// Stand-in for the payment-terminal SDK's CoreCloseBatchResponse: named only in a listener signature;
// this stand-in closes no batches.
package com.elvevo.core;

public class CoreCloseBatchResponse {
}
