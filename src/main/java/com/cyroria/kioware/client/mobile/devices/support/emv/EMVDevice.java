package com.cyroria.kioware.client.mobile.devices.support.emv;

import com.cyroria.kioware.client.mobile.devices.EMVListener;

/**
 * A true return from connectToDevice or processTransaction only means the work started. Outcomes
 * come later through the listener and getLastResponse. isInitialized, isConnected and isBusy
 * report how far a module has progressed.
 */
public interface EMVDevice {
    /**
     * Set the parameters to use for connecting and processing transactions
     * @param parameters The parameters to use
     * @return True if the parameters are valid
     */
    boolean setParameters(EMVParameters parameters);

    /**
     * Start connecting to the device
     *
     * @return True if we start connecting
     */
    boolean connectToDevice();

    /**
     * Start processing the transaction
     *
     * @param transaction The transaction details
     * @return True if we start processing the transaction
     */
    boolean processTransaction(EMVTransaction transaction);

    /**
     * Cancels the current transaction
     */
    void cancelTransaction();

    /**
     * Get the response from the last transaction
     */
    EMVTransactionResponse getLastResponse();

    /**
     * Disconnects and shuts down the module
     */
    void dispose();

    /**
     * Sets the listener to communicate events to
     * @param listener The listener to receive events
     */
    void setListener(EMVListener listener);

    /**
     * Returns whether the module has been initialized with parameters
     */
    boolean isInitialized();

    /**
     * Returns whether the module is connected to the device
     */
    boolean isConnected();

    /**
     * Returns whether the module is busy processing
     */
    boolean isBusy();
}
