// Stand-in for the Google Maps renderer (not the real library): a plain view that draws the
// markers as dots on a flat background, turns a tap into a LatLng around the camera target by a
// linear projection for the map-click listener, and hands a tapped marker to the marker-click
// listener. The camera moves at once.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MARKER_RADIUS_DP = 12;
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    final View view;

    GoogleMap(Context context) {
        view = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(0xFFB3E5FC);
                float density = getResources().getDisplayMetrics().density;
                paint.setTextSize(12 * density);
                for (Marker marker : markers) {
                    float[] xy = toScreen(marker.getPosition());
                    paint.setColor(0xFFD32F2F);
                    canvas.drawCircle(xy[0], xy[1], MARKER_RADIUS_DP / 2 * density, paint);
                    paint.setColor(0xFF000000);
                    canvas.drawText(String.valueOf(marker.getTitle()), xy[0] + MARKER_RADIUS_DP * density, xy[1], paint);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    tap(event.getX(), event.getY());
                return true;
            }
        };
    }

    /** Degrees per pixel at the camera's zoom: 256 dp span the world at zoom 0. */
    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density);
    }

    private float[] toScreen(LatLng point) {
        double scale = degreesPerPixel();
        return new float[]{(float) (view.getWidth() / 2f + (point.longitude - camera.target.longitude) / scale),
                (float) (view.getHeight() / 2f - (point.latitude - camera.target.latitude) / scale)};
    }

    private void tap(float x, float y) {
        float radius = MARKER_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        for (Marker marker : markers) {
            float[] xy = toScreen(marker.getPosition());
            if (Math.hypot(x - xy[0], y - xy[1]) <= radius) {
                // When no listener is set or it returns false, this only recentres the camera on
                // the marker. The SDK's default also opens the marker's info window.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
                    moveCamera(marker.getPosition(), camera.zoom);
                return;
            }
        }
        double scale = degreesPerPixel();
        LatLng point = new LatLng(camera.target.latitude - (y - view.getHeight() / 2f) * scale,
                camera.target.longitude + (x - view.getWidth() / 2f) * scale);
        if (mapClickListener != null)
            mapClickListener.onMapClick(point);
    }

    private void moveCamera(LatLng target, float zoom) {
        camera = new CameraPosition.Builder().target(target).zoom(zoom).build();
        view.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update.position.target, update.position.zoom);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }
}
