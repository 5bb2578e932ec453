// Stand-in for Google Play services maps' BitmapDescriptor: here only a default marker of a given hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }

    public float getHue() { return mHue; }
}
