// A plain stand-in for the marker clustering library in.nlopez.clustering (written from its
// callers): an item that has a place on the map.
package in.nlopez.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface Clusterable {
    LatLng getPosition();
}
