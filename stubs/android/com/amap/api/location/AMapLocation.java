// Stand-in for AMap's location SDK (a device service that can't be had here): a fix as the
// location client hands it on, built from an Android Location.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final int errorCode;

    public AMapLocation(Location fix, int errorCode) {
        super(fix == null ? "none" : fix.getProvider());
        if (fix != null) set(fix);
        this.errorCode = errorCode;
    }

    /** 0 means a valid fix. */
    public int getErrorCode() {
        return errorCode;
    }
}
