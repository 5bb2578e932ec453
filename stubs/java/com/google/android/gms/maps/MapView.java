// Stand-in for Google Play services maps' MapView: a plain FrameLayout that draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    public MapView(Context context) {
        super(context);
    }
}
