// A plain stand-in for the marker clustering library in.nlopez.clustering (written from its
// callers): items that lie close together at the map's zoom, shown as one marker.
package in.nlopez.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Cluster {
    private final List<Clusterable> markers;

    Cluster(List<Clusterable> markers) {
        this.markers = markers;
    }

    public List<Clusterable> getMarkers() {
        return markers;
    }

    public int getWeight() {
        return markers.size();
    }

    /**
     * The mean of the members' positions.
     */
    public LatLng getCenter() {
        double latitude = 0;
        double longitude = 0;
        for (Clusterable marker : markers) {
            latitude += marker.getPosition().latitude;
            longitude += marker.getPosition().longitude;
        }
        return new LatLng(latitude / markers.size(), longitude / markers.size());
    }
}
