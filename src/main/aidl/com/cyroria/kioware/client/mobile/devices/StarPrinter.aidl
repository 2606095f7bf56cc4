package com.cyroria.kioware.client.mobile.devices;

interface StarPrinter {
    String getPrinterStatus(String interfaceName);
    String getFirmwareInfo(String interfaceName);
    boolean send_command(String interfaceName, int width, in byte[] data);
}
