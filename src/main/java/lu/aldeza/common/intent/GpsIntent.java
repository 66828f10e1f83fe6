package lu.aldeza.common.intent;

/**
 * Request code of the location settings screen opened by the GeolocationManager.
 */
public enum GpsIntent {

    REQ_CODE(100);

    private final int code;

    GpsIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
