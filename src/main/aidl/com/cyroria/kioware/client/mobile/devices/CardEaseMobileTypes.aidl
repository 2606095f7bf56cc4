package com.cyroria.kioware.client.mobile.devices;

parcelable CardEaseMobileTypes;
