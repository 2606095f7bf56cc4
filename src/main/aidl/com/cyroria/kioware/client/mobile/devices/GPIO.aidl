package com.cyroria.kioware.client.mobile.devices;

import com.cyroria.kioware.client.mobile.devices.GPIOChangeListener;
import com.cyroria.kioware.client.mobile.devices.USBOpenListener;

interface GPIO {
    void open(USBOpenListener listener);
    boolean isOpen();
    boolean close();
    void addChangeListener(GPIOChangeListener listener);
    void removeChangeListener(GPIOChangeListener listener);
    boolean setPortIOStates(long states);
    boolean setPortStates(long states);
    boolean setPortState(int port, boolean set);
    boolean setPortDutyCycle(int port, int dutyCycle);
    int getPortDutyCycle(int port);
    String getDeviceInfo();
    long getPortStates();
    boolean getPortState(int port);
    long readVoltage(int port);
    String writeRead(String message);
    byte[] writeReadBytes(in byte[] message);
    byte[] buildCommand(int command, in byte[] data);
    boolean flashFirmware();
}
