// Stand-in for Google Play services base (com.google.android.gms.common.ConnectionResult) written for this project; not the real library.
package com.google.android.gms.common;

/** Result codes of Play services checks; the stand-in only ever answers SUCCESS. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
