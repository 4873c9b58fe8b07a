// Stand-in for Google Play services maps' GoogleMap (com.google.android.gms:play-services-maps).
// Draws nothing: it keeps the markers, polylines and camera so the app's code runs and tests can
// read them. Camera changes take effect at once; the listeners hear of them afterwards on the main
// looper, onCameraMoveStarted(reason) then onCameraIdle, one pair for all the changes made in one
// turn of the looper (as one settle of the real camera).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int REASON_GESTURE = 1;
    public static final int REASON_DEVELOPER_ANIMATION = 3;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int pendingMoveReason;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveStartedListener moveStartedListener;

    public final Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public final Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    public final void moveCamera(CameraUpdate update) {
        changeCamera(update, REASON_DEVELOPER_ANIMATION);
    }

    /**
     * The camera jumps at once, as with moveCamera. getCameraPosition gives the end position right
     * away, where the real call animates over time.
     */
    public final void animateCamera(CameraUpdate update) {
        changeCamera(update, REASON_DEVELOPER_ANIMATION);
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    /** Nobody taps the stand-in map, so the listener is never called. */
    public final void setOnMapClickListener(OnMapClickListener listener) {
    }

    /** Stand-in only (tests): the markers on the map, oldest first. */
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Stand-in only (tests): the polylines on the map, oldest first. */
    public final List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /** Stand-in only (tests): the user drags the map so that its centre comes to target. */
    public final void simulateDrag(LatLng target) {
        changeCamera(CameraUpdateFactory.newLatLng(target), REASON_GESTURE);
    }

    private void changeCamera(CameraUpdate update, int reason) {
        camera = update.applyTo(camera);
        // Later changes in the same looper turn keep the first change's reason, so a simulateDrag
        // right after moveCamera is reported as REASON_DEVELOPER_ANIMATION. A value of 0 means no
        // post is pending, since neither reason is 0.
        if (pendingMoveReason != 0) {
            return;
        }
        pendingMoveReason = reason;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int moveReason = pendingMoveReason;
                pendingMoveReason = 0;
                if (moveStartedListener != null) {
                    moveStartedListener.onCameraMoveStarted(moveReason);
                }
                if (idleListener != null) {
                    idleListener.onCameraIdle();
                }
            }
        });
    }
}
