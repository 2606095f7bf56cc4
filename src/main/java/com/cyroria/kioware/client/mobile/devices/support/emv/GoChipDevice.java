/*
 * Wraps a card payment terminal SDK, reached through the AndroidTerminal singleton, behind the
 * EMVDevice interface, where every request returns at once and its result arrives later through
 * EMVListener. The steps run in order: setParameters sets up the SDK and starts GoChipActivity,
 * connectToDevice asks the SDK to open the reader, and processTransaction starts a sale or refund.
 * The SDK callbacks below set the initialized and connected flags and report results. All SDK
 * calls are posted to the main looper, while the flags, the pending transaction and the last
 * response are read and written only under this object's lock. The busy flag lets only one posted
 * request wait for its callback at a time.
 */
package com.cyroria.kioware.client.mobile.devices.support.emv;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cyroria.kioware.client.mobile.devices.EMVListener;
import com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils;
import com.google.gson.Gson;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.admin.AndroidTerminal;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.SignatureCollection;

import java.math.BigDecimal;
import java.util.HashMap;

public class GoChipDevice extends CoreAPIListenerBase implements EMVDevice
{
    private Context context = null;
    private EMVListener listener = null;
    private EMVParameters params = null;
    private EMVTransaction currentTransaction = null;
    private EMVTransactionResponse lastResponse = null;
    private boolean initialized = false;
    private boolean connected = false;
    /**
     * Set when a request is posted and cleared by the callback that ends it, or by
     * cancelTransaction or notifyError. While it is set, a new setParameters, connectToDevice or
     * processTransaction call is refused.
     */
    private boolean busy = false;
    private Handler mainThreadHandler = null;

    public GoChipDevice(Context context)
    {
        this.context = context;
        this.initialized = false;
        this.connected = false;
        this.busy = false;
        // Every SDK call in this class runs through this handler on the main thread, whichever
        // thread calls the public methods.
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean isInitialized()
    {
        synchronized (this)
        {
            return this.initialized;
        }
    }

    @Override
    public boolean isConnected()
    {
        synchronized (this)
        {
            return this.connected;
        }
    }

    @Override
    public boolean isBusy()
    {
        synchronized (this)
        {
            return this.busy;
        }
    }

    @Override
    public EMVTransactionResponse getLastResponse()
    {
        synchronized (this)
        {
            return this.lastResponse;
        }
    }

    @Override
    public void setListener(EMVListener listener)
    {
        synchronized (this)
        {
            this.listener = listener;
        }
    }

    /**
     * Returns true without doing anything once initialized, and false while another request is
     * pending. Otherwise true only means the setup was posted; the outcome comes through
     * onInitialized, with true from onSettingsRetrieved or false from notifyError.
     */
    @Override
    public boolean setParameters(EMVParameters params)
    {
        synchronized (this)
        {
            if (this.initialized)
                return true;

            if (this.busy)
                return false;

            this.busy = true;
            this.params = params;

            this.mainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Registers this object as the SDK listener, so the overridden callbacks in
                    // this class receive its events.
                    AndroidTerminal.getInstance().initialize(GoChipDevice.this);
                    AndroidTerminal.getInstance().setMode(GoChipDevice.this.params.getGoChipMode());
                    AndroidTerminal.getInstance().setLogLevel(LogLevel.LEVEL_FULL);

                    // Without a currency in the parameters, the SDK's currency setting is left
                    // unchanged.
                    if (GoChipDevice.this.params.currency != null)
                        AndroidTerminal.getInstance().setCurrency(Currency.fromValue(GoChipDevice.this.params.currency));

                    Intent intent = new Intent(GoChipDevice.this.context, GoChipActivity.class);
                    // The parameters travel to the activity as a JSON string extra, because Intent
                    // extras cannot carry the object directly.
                    intent.putExtra(GoChipActivity.EXTRA_PARAMS, new Gson().toJson(GoChipDevice.this.params));
                    // Android needs this flag to start an activity from a context that is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    GoChipDevice.this.context.startActivity(intent);
                }
            });

            return true;
        }
    }

    /**
     * Needs a finished setParameters. True means the connect request was posted, and the outcome
     * comes through onConnected.
     */
    @Override
    public boolean connectToDevice()
    {
        synchronized (this)
        {
            if (this.connected)
                return true;

            if (!this.initialized || this.busy)
                return false;

            this.busy = true;

            this.mainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    AndroidTerminal.getInstance().initDevice(
                            GoChipDevice.this.params.getGoChipDeviceType(),
                            GoChipDevice.this.params.getGoChipDeviceInterface(),
                            null);
                }
            });

            return true;
        }
    }

    @Override
    public boolean processTransaction(EMVTransaction transaction)
    {
        synchronized (this)
        {
            // A transaction needs both setup steps done and no other request pending.
            if (!this.initialized || !this.connected || this.busy)
                return false;

            switch (transaction.getType())
            {
                case SALE:
                    processSaleTransaction(transaction.amount);
                    break;

                case REFUND:
                    processRefundTransaction(transaction.amount, transaction.reference, transaction.operatorPin);
                    break;

                // An unsupported type is refused before anything is posted, so busy stays clear.
                default:
                    return false;
            }

            // Set after the post but still under the lock. The response callbacks take the same
            // lock, so they always see busy and currentTransaction already set.
            this.busy = true;
            this.currentTransaction = transaction;

            return true;
        }
    }

    private void processSaleTransaction(final String amount)
    {
        this.mainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The amount string must be a decimal number. It is rounded to cents half-even, so
                // "12.345" becomes 12.34 and "12.5" becomes 12.50.
                BigDecimal amt = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_EVEN);

                CoreSale sale = new CoreSale(amt);
                sale.setSignatureCollection(SignatureCollection.MANUAL);

                AndroidTerminal.getInstance().processSale(sale);
            }
        });
    }

    private void processRefundTransaction(final String amount, final String reference, final String operatorPin)
    {
        this.mainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                BigDecimal amt = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                CoreRefund refund = new CoreRefund(amt);
                refund.setUniqueRef(reference);
                refund.setReason("");

                // The operator is set on the refund only when a PIN was supplied.
                if (operatorPin != null)
                    refund.setOperator(operatorPin);

                AndroidTerminal.getInstance().processRefund(refund);
            }
        });
    }

    /**
     * Not guarded by busy. The SDK cancel runs first on the main thread, and only then are the
     * pending transaction and busy cleared, even when nothing was pending.
     */
    @Override
    public void cancelTransaction()
    {
        this.mainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AndroidTerminal.getInstance().cancelTransaction();

                synchronized (GoChipDevice.this)
                {
                    GoChipDevice.this.currentTransaction = null;
                    GoChipDevice.this.busy = false;
                }
            }
        });
    }

    /**
     * Disconnects the reader and then releases SDK resources, in that order, on the main thread.
     * The flags are left as they are.
     */
    @Override
    public void dispose()
    {
        this.mainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AndroidTerminal.getInstance().disconnectDevice();
                AndroidTerminal.getInstance().releaseResources();
            }
        });
    }

    /**
     * Ends the setup step. Exceptions from the listener, including a null listener, are swallowed
     * so the flags stay updated.
     */
    @Override
    public void onSettingsRetrieved(CoreSettings coreSettings)
    {
        synchronized (this)
        {
            this.initialized = true;
            this.busy = false;

            try
            {
                this.listener.onInitialized(true);
            }
            catch (Exception e)
            {

            }
        }
    }

    @Override
    public void onError(CoreError coreError, String message)
    {
        DeviceLibUtils.LogErr("GoChip error: " + coreError + " message: " + message);
        // Which listener call reports this error depends on how far the setup has got; see
        // notifyError.
        notifyError();
    }

    @Override
    public void onDeviceConnected(DeviceEnum deviceEnum, HashMap<String, String> details)
    {
        synchronized (this)
        {
            this.connected = true;
            this.busy = false;

            try
            {
                this.listener.onConnected(true);
            }
            catch (Exception e)
            {

            }
        }
    }

    @Override
    public void onDeviceDisconnected(DeviceEnum deviceEnum)
    {
        DeviceLibUtils.LogErr("GoChip device disconnected");

        synchronized (this)
        {
            // Cleared before notifyError runs, so once initialized, a disconnect reports
            // onConnected(false), even while a transaction is pending, rather than a failed
            // transaction.
            this.connected = false;
        }

        notifyError();
    }

    @Override
    public void onDeviceError(CoreDeviceError coreDeviceError, String message)
    {
        DeviceLibUtils.LogErr("GoChip device error: " + coreDeviceError + " message: " + message);
        // With the reader connected and a transaction pending, this reports a failed transaction
        // response.
        notifyError();
    }

    @Override
    public void onDeviceConnectionError()
    {
        DeviceLibUtils.LogErr("GoChip device failed to connect");

        synchronized (this)
        {
            // Cleared first so that notifyError reports onConnected(false) once setup is done.
            this.connected = false;
        }

        notifyError();
    }

    @Override
    public void onSaleResponse(CoreSaleResponse coreSaleResponse)
    {
        notifyResponse(coreSaleResponse);
    }

    @Override
    public void onRefundResponse(CoreRefundResponse coreRefundResponse)
    {
        notifyResponse(coreRefundResponse);
    }

    /**
     * Any response delivered here is reported with success set to true. The SDK code is passed
     * through in responseCode for the caller to interpret. A response that arrives after the
     * transaction was cancelled is reported without its type.
     */
    private void notifyResponse(CoreResponse coreResponse)
    {
        synchronized (this)
        {
            this.lastResponse = new EMVTransactionResponse();
            if (this.currentTransaction != null)
                this.lastResponse.type = this.currentTransaction.type;
            this.lastResponse.success = true;
            this.lastResponse.responseCode = coreResponse.getCode();
            this.lastResponse.reference = coreResponse.getUniqueRef();
            this.lastResponse.pan = coreResponse.getCardNumber();
            this.lastResponse.expiryDate = coreResponse.getExpiryDate();

            // Clearing these lets the next processTransaction be accepted.
            this.currentTransaction = null;
            this.busy = false;

            try
            {
                // The listener receives the response's string form, not the object.
                this.listener.onTransactionComplete(this.lastResponse.toString());
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Reports the first unfinished stage. If not initialized it sends onInitialized(false); if
     * initialized but not connected, onConnected(false); if both and a transaction is pending, a
     * response with success false and only its type set. Otherwise it reports nothing.
     */
    private void notifyError()
    {
        synchronized (this)
        {
            if (!this.initialized)
            {
                try
                {
                    this.listener.onInitialized(false);
                }
                catch (Exception e)
                {

                }
            }
            else if (!this.connected)
            {
                try
                {
                    this.listener.onConnected(false);
                }
                catch (Exception e)
                {

                }
            }
            else if (this.currentTransaction != null)
            {
                this.lastResponse = new EMVTransactionResponse();
                this.lastResponse.type = this.currentTransaction.type;
                this.lastResponse.success = false;

                try
                {
                    this.listener.onTransactionComplete(this.lastResponse.toString());
                }
                catch (Exception e)
                {

                }
            }

            // Always cleared, whatever was reported, so the failed step can be requested again.
            this.currentTransaction = null;
            this.busy = false;
        }
    }
}
