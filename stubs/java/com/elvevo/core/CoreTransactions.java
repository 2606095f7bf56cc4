// Stand-in for the payment-terminal SDK's CoreTransactions: named only in a listener signature;
// this stand-in lists no transactions.
package com.elvevo.core;

public class CoreTransactions {
}
