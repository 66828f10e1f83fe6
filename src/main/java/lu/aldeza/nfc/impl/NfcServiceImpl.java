/*
 * Stands in for an NFC reader: every method only logs or does nothing. isNfcEnabled always answers
 * false, resolveNfcIntentReader returns an empty string and nfcStatus reports "NO", so callers see
 * NFC as unavailable.
 */
package lu.aldeza.nfc.impl;

import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import lu.aldeza.service.NfcService;

/**
 * NfcServiceImpl (mock implementation, NFC always reported as disabled)
 */
 
public class NfcServiceImpl implements NfcService {

    private static final String TAG = "NfcServiceImpl";
    private AppCompatActivity activity;

    public NfcServiceImpl(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void enableNfcReader() {
        Log.d(TAG, "Mock for enable NFC Reader");
    }

    @Override
    public String resolveNfcIntentReader(Intent intent) {
        Log.d(TAG, "Mock !");
        // Returns an empty string, never null, whatever the intent holds.
        return "";
    }

    @Override
    public boolean isNfcEnabled() {
        return false;
    }

    @Override
    public void nfcEnableForegroundDispatch() {
    }

    @Override
    public void nfcDisableForegroundDispatch() {
    }

    @Override
    public String nfcStatus() {
        return "NO";
    }
}
