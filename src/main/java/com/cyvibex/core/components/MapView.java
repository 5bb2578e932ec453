package com.cyvibex.core.components;

import android.content.Context;
import android.view.MotionEvent;

/**
 * MapView that keeps its parent from intercepting touch events
 * while the map is being touched.
 *
 */
public class MapView extends com.google.android.gms.maps.MapView {

    public MapView(Context context) {
        super(context);
    }

    /**
     * During a down, move or scroll, the parent must not take over the gesture from the map. Up or
     * cancel hands control back. The event always reaches the map.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_SCROLL:
                // Disallow parent to intercept touch events.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Allow parent to intercept touch events.
                this.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        return super.dispatchTouchEvent(event);
    }

}
