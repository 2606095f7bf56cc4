/*
 * Reads JSON EMVParameters from the launching intent and initializes the elvevo AndroidTerminal
 * with its terminal id and secret. It then moves its task to the back so it leaves the foreground.
 */
package com.cyroria.kioware.client.mobile.devices.support.emv;

import android.app.Activity;
import android.os.Bundle;

import com.elvevo.core.admin.AndroidTerminal;

public class GoChipActivity extends Activity {

    public static final String EXTRA_PARAMS = "com.cyroria.kioware.client.mobile.devices.support.emv.GoChipActivity.EXTRA_PARAMS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EMVParameters parameters = EMVParameters.fromString(getIntent().getStringExtra(EXTRA_PARAMS));
        AndroidTerminal.getInstance().initWithConfiguration(this, parameters.terminalId, parameters.secret);

        moveTaskToBack(true);
    }
}
