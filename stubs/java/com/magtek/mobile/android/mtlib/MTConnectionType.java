// Stand-in for the MagTek SDK's MTConnectionType: the ways a card reader can be reached. The
// MagTek SDK is not served by any registry here.
package com.magtek.mobile.android.mtlib;

public enum MTConnectionType {
    Unknown,
    BLE,
    BLEEMV,
    BLEEMVT,
    Bluetooth,
    Audio,
    USB
}
