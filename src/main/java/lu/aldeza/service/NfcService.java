package lu.aldeza.service;

import android.content.Intent;

/**
 * NFC tag reading for the web services.
 */
public interface NfcService {

    void enableNfcReader();

    /**
     * @return the content of the tag that the intent delivers
     */
    String resolveNfcIntentReader(Intent intent);

    boolean isNfcEnabled();

    void nfcEnableForegroundDispatch();

    void nfcDisableForegroundDispatch();

    /**
     * @return "YES" or "NO", as the page expects it
     */
    String nfcStatus();
}
