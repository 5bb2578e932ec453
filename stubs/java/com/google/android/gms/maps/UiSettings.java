// Stand-in for Google Play services maps' UiSettings: keeps the control flags.
package com.google.android.gms.maps;

public class UiSettings {

    /**
     * Zoom controls and location button start off here, while the maps library enables both by
     * default.
     */
    private boolean mZoomControls, mGestures = true, mMyLocationButton;

    public void setZoomControlsEnabled(boolean enabled) { mZoomControls = enabled; }
    public void setAllGesturesEnabled(boolean enabled) { mGestures = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { mMyLocationButton = enabled; }

    public boolean isZoomControlsEnabled() { return mZoomControls; }
    public boolean isAllGesturesEnabled() { return mGestures; }
    public boolean isMyLocationButtonEnabled() { return mMyLocationButton; }
}
