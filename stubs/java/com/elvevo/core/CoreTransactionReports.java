// Stand-in for the payment-terminal SDK's CoreTransactionReports: named only in a listener signature;
// this stand-in makes no reports.
package com.elvevo.core;

public class CoreTransactionReports {
}
