// A plain stand-in for the marker clustering library in.nlopez.clustering (written from its
// callers). Items within CLUSTER_DISTANCE_PX of each other on screen at the map's current zoom
// (Web Mercator, the world 256 * 2^zoom pixels wide) form a group. Each lone item and each group
// gets one marker through GoogleMap.addMarker, with the options and the callback of its listener.
// It groups again when the zoom changes, or the items did, and on forceUpdate.
package in.nlopez.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Clusterer<T extends Clusterable> {

    public interface OnPaintingMarkerListener<T> {
        void onMarkerCreated(Marker marker, T item, Context context);

        MarkerOptions onCreateMarkerOptions(T item, Context context);
    }

    public interface OnPaintingClusterListener {
        void onMarkerCreated(Marker marker, Cluster cluster, Context context);

        MarkerOptions onCreateClusterMarkerOptions(Cluster cluster, Context context);
    }

    private static final double CLUSTER_DISTANCE_PX = 60;
    private static final double MAX_LATITUDE = 85.05112878;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<T> items = new ArrayList<>();
    private final List<Marker> painted = new ArrayList<>();
    private GoogleMap map;
    private OnPaintingMarkerListener<T> markerListener;
    private OnPaintingClusterListener clusterListener;
    /** The zoom the markers on the map were grouped at; NaN once the items changed. */
    private float paintedZoom = Float.NaN;

    public Clusterer(Context context, MapView mapView) {
        this.context = context;
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        if (map.getCameraPosition().zoom != paintedZoom) paint();
                    }
                });
                if (!items.isEmpty()) paint();
            }
        });
    }

    public void setOnPaintingMarkerListener(OnPaintingMarkerListener<T> listener) {
        markerListener = listener;
    }

    public void setOnPaintingClusterListener(OnPaintingClusterListener listener) {
        clusterListener = listener;
    }

    public void addAll(List<T> newItems) {
        items.addAll(newItems);
        paintedZoom = Float.NaN;
    }

    /**
     * Drops the items and takes their markers off the map.
     */
    public void clear() {
        items.clear();
        removePainted();
        paintedZoom = Float.NaN;
    }

    /**
     * Groups and paints on the main looper, after what was posted to it before.
     */
    public void forceUpdate() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                paint();
            }
        });
    }

    private void removePainted() {
        for (Marker marker : painted) {
            marker.remove();
        }
        painted.clear();
    }

    private void paint() {
        if (map == null) return;
        removePainted();
        paintedZoom = map.getCameraPosition().zoom;
        double worldPx = 256 * Math.pow(2, paintedZoom);

        List<T> left = new ArrayList<>(items);
        while (!left.isEmpty()) {
            T first = left.remove(0);
            double firstX = x(first.getPosition()) * worldPx;
            double firstY = y(first.getPosition()) * worldPx;
            List<Clusterable> group = new ArrayList<>();
            group.add(first);
            for (Iterator<T> it = left.iterator(); it.hasNext(); ) {
                T item = it.next();
                double dx = x(item.getPosition()) * worldPx - firstX;
                double dy = y(item.getPosition()) * worldPx - firstY;
                if (Math.sqrt(dx * dx + dy * dy) <= CLUSTER_DISTANCE_PX) {
                    group.add(item);
                    it.remove();
                }
            }
            if (group.size() == 1) {
                paintItem(first);
            } else {
                paintCluster(new Cluster(group));
            }
        }
    }

    private void paintItem(T item) {
        if (markerListener == null) return;
        MarkerOptions options = markerListener.onCreateMarkerOptions(item, context);
        if (options == null) return;
        Marker marker = map.addMarker(options);
        painted.add(marker);
        markerListener.onMarkerCreated(marker, item, context);
    }

    private void paintCluster(Cluster cluster) {
        if (clusterListener == null) return;
        MarkerOptions options = clusterListener.onCreateClusterMarkerOptions(cluster, context);
        if (options == null) return;
        Marker marker = map.addMarker(options);
        painted.add(marker);
        clusterListener.onMarkerCreated(marker, cluster, context);
    }

    private static double x(LatLng position) {
        return (position.longitude + 180) / 360;
    }

    private static double y(LatLng position) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }
}
