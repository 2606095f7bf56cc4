// Stand-in for the payment-terminal SDK's CoreSettings: the terminal settings that the host sends
// back once initWithConfiguration has been accepted; nothing in this project reads them.
package com.elvevo.core;

public class CoreSettings {
}
