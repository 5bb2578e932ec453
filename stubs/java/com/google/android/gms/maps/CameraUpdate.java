// Stand-in for Google Play services maps' CameraUpdate: a new camera position, or a new target with an optional zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final CameraPosition mPosition;
    private final LatLng mTarget;
    private final Float mZoom;

    CameraUpdate(CameraPosition position, LatLng target, Float zoom) {
        mPosition = position;
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        if (mPosition != null) {
            return mPosition;
        }
        return new CameraPosition(mTarget, mZoom != null ? mZoom : current.zoom, current.tilt, current.bearing);
    }
}
