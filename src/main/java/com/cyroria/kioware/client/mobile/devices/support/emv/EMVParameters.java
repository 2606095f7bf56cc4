/*
 * Carries terminal and device settings, deserialized by Gson from a JSON string, and maps the
 * integer codes mode, deviceType and deviceInterface onto elvevo and CardEase enum values through
 * three nested enums. Each fromInt picks a constant by ordinal, so the order of constants is part
 * of the format, and falls back to a default for out-of-range codes.
 */
package com.cyroria.kioware.client.mobile.devices.support.emv;

import com.cyroria.kioware.client.mobile.devices.CardEaseMobileTypes;
import com.google.gson.Gson;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;

public class EMVParameters {
    public String terminalId;
    public String secret;
    public int mode;
    public int deviceType;
    public int deviceInterface;
    public String deviceName;
    public String currency;

    public enum Mode {
        LIVE(CoreMode.LIVE),
        TEST(CoreMode.TEST),
        DEV(CoreMode.DEV);

        public CoreMode goChipMode;

        Mode(CoreMode goChipMode) {
            this.goChipMode = goChipMode;
        }

        /**
         * For example 1 gives TEST, while -1 or 3 gives LIVE.
         */
        public static Mode fromInt(int value) {
            if(value >= 0 && value < Mode.values().length) {
                return Mode.values()[value];
            }
            return Mode.LIVE;
        }
    }

    public enum DeviceType {
        MUIRA(DeviceEnum.NODEVICE),
        INGENICO(DeviceEnum.INGENICO);

        public DeviceEnum goChipDeviceType;

        DeviceType(DeviceEnum goChipDeviceType) {
            this.goChipDeviceType = goChipDeviceType;
        }

        /**
         * 0 gives MUIRA, which maps to DeviceEnum.NODEVICE; out-of-range codes give INGENICO.
         */
        public static DeviceType fromInt(int value) {
            if(value >= 0 && value < DeviceType.values().length) {
                return DeviceType.values()[value];
            }
            return DeviceType.INGENICO;
        }
    }

    public enum DeviceInterface {
        BLUETOOTH(DeviceConnectionType.BLUETOOTH, CardEaseMobileTypes.MIURA_BLUETOOTH),
        USB(DeviceConnectionType.USB_CDC, CardEaseMobileTypes.MIURA_USB);

        public DeviceConnectionType goChipConnectionType;
        public CardEaseMobileTypes cardEaseMobileType;

        DeviceInterface(DeviceConnectionType goChipConnectionType, CardEaseMobileTypes cardEaseMobileType) {
            this.goChipConnectionType = goChipConnectionType;
            this.cardEaseMobileType = cardEaseMobileType;
        }

        /**
         * 0 gives BLUETOOTH and 1 gives USB; any other code also gives USB.
         */
        public static DeviceInterface fromInt(int value) {
            if(value >= 0 && value < DeviceInterface.values().length) {
                return DeviceInterface.values()[value];
            }
            return DeviceInterface.USB;
        }
    }

    public CoreMode getGoChipMode() {
        return Mode.fromInt(mode).goChipMode;
    }

    public DeviceEnum getGoChipDeviceType() {
        return DeviceType.fromInt(deviceType).goChipDeviceType;
    }

    public DeviceConnectionType getGoChipDeviceInterface() {
        return DeviceInterface.fromInt(deviceInterface).goChipConnectionType;
    }

    /**
     * Reads the same deviceInterface code as getGoChipDeviceInterface, so the CardEase type and
     * connection type always come from one enum constant.
     */
    public CardEaseMobileTypes getCardeaseDeviceType() { return DeviceInterface.fromInt(deviceInterface).cardEaseMobileType; }

    /**
     * Fields missing from the JSON keep Java defaults: null strings and 0 codes, which select
     * LIVE, MUIRA and BLUETOOTH.
     */
    public static EMVParameters fromString(String parameters) {
        return new Gson().fromJson(parameters, EMVParameters.class);
    }
}
