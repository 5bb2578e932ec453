// Stand-in for Google Play services maps' LatLngBounds: the box around the included points.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        // Averages longitudes plainly, unlike the real class, whose centre for bounds crossing the
        // 180° meridian stays between them.
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
    }

    public static final class Builder {
        private double mMinLat = Double.POSITIVE_INFINITY, mMaxLat = Double.NEGATIVE_INFINITY;
        private double mMinLon = Double.POSITIVE_INFINITY, mMaxLon = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            mMinLat = Math.min(mMinLat, point.latitude);
            mMaxLat = Math.max(mMaxLat, point.latitude);
            mMinLon = Math.min(mMinLon, point.longitude);
            mMaxLon = Math.max(mMaxLon, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (mMinLat > mMaxLat) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(mMinLat, mMinLon), new LatLng(mMaxLat, mMaxLon));
        }
    }
}
