package com.cyroria.kioware.client.mobile.devices;

interface KWChromecast {
    void startListening(String app_id, String namespace, in String[] deviceIds);
    void stopListening();
    String sendMessage(String id, String data);
    String[] getDeviceIds();
    String getStatus(String id);
    String[] getMessages(String id);
    String[] getPendingMessages(String id);
    String[] getSuccessfulMessages(String id);
    String[] getFailedMessages(String id);
}
