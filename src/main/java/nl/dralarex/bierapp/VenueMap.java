/*
 * Shows venues on a Google map, grouping nearby venue markers into clusters and framing the camera
 * around the last known location and the nearest venues. onCreateView subscribes to user and venue
 * data. Each venue result refills the clusterer, but the clusterer is only built in
 * onActivityCreated, so a result that arrives earlier is stored without being drawn. Two maps
 * filled by the clusterer's listeners resolve info-window clicks: a venue marker opens that venue,
 * and a cluster marker zooms to fit its members. Locations arrive over the event bus. The camera
 * is saved in onPause and restored in onResume.
 */
package nl.dralarex.bierapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelin.common.ShowTitle;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxSubscription;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import in.nlopez.clustering.Cluster;
import in.nlopez.clustering.Clusterable;
import in.nlopez.clustering.Clusterer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class VenueMap extends Fragment implements ShowTitle {
    private static final String TAG             = "VenueMap";
    private static final boolean DEBUG          = false;

    MapView mapView;
    DataSetObserver mapDataSetObserver;
    /**
     * Filled by the clusterer's marker listener and emptied on each new venue result, so a click
     * only resolves markers from the current result.
     */
    HashMap<Marker,VenueData> markers = new HashMap<>();
    /**
     * Counterpart of markers for cluster markers, kept in step with it by the same
     * clear-and-refill cycle.
     */
    HashMap<Marker,Cluster> clusters = new HashMap<>();

    /**
     * Limits automatic framing in update() to once per view; onCreateView resets it.
     */
    boolean cameraSet = false;
    private Location lastLocation;
    private ArrayList<VenueData> venues;
    private UserData user;
    /**
     * Written in onPause, then applied once and cleared in onResume.
     */
    CameraPosition mapViewPauseCameraPosition;
    private RxSubscription venuesSubscription;
    private RxSubscription userSubscription;
    /**
     * Null until onActivityCreated, so venue results delivered before then are kept in venues but
     * not placed.
     */
    Clusterer<VenueData> clusterer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration outlives view recreation and is paired with unregister in onDestroy;
        // because onEvent is sticky, registering delivers the latest Location at once.
        super.onCreate(savedInstanceState);

        // Register with event bus now, to get lastLocation if available
        MainUtil.getEventBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = MainUtil.createMainMap(getActivity());
        // With no map, a blank view is returned before any subscription is made, and every later
        // lifecycle method skips map work because mapView stays null.
        if (mapView == null) {
            return new View(container.getContext());
        }

        // MapView needs the fragment's lifecycle calls forwarded to it, starting with onCreate
        // before getMapAsync.
        mapView.onCreate(savedInstanceState);

        final TypedValue actionBarSize = new TypedValue();
        int[] actionBarAttrs = new int[]{R.attr.contentInset, R.attr.contentInsetBottom};
        TypedArray styledAttributes = getActivity().obtainStyledAttributes(actionBarSize.data, actionBarAttrs);
        final int insetTop = styledAttributes.getDimensionPixelSize(0, 0);
        final int insetBottom = styledAttributes.getDimensionPixelSize(1, 0);
        styledAttributes.recycle();

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Show the venue of a regular marker
                        VenueData venue = markers.get(marker);
                        if (venue != null) {
                            MainUtil.enableMyLocation(getContext(), googleMap, false);
                            // The click can arrive after the fragment is detached, when
                            // getActivity() is null.
                            if (getActivity() != null) {
                                MainUtil.showVenue(getActivity(), false, venue.getId(), venue.getName(), null, null);
                            }
                        }

                        // Zoom in a cluster
                        Cluster cluster = clusters.get(marker);
                        if (cluster != null) {
                            // Inside this block, markers means the cluster's members and shadows
                            // the field of the same name.
                            List<Clusterable> markers = cluster.getMarkers();
                            // LatLngBounds.Builder.build throws if no point was included, so an
                            // empty cluster is skipped.
                            if (markers != null && markers.size() > 0) {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                for (Clusterable clusterable : markers) {
                                    builder = builder.include(clusterable.getPosition());
                                }
                                LatLngBounds bounds = builder.build();
                                // Zero padding fits the members' bounding box exactly to the
                                // view's edges.
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                            }
                        }
                    }
                });
                // Show only Holland by default, zooming on either the last location (if known) or all venues (if loaded)
                LatLng holland = new LatLng(52.088889d, 5.115556d); //Utrecht
                // This fixed view stays until update() replaces it with location-based bounds.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(holland, 7f));
            }
        });


        userSubscription = BeerDataInterface.from(getActivity()).getUser().subscribe("VenueMap::getUser", new RxInlineValueObserver<UserData>() {
            @Override
            public void onStable(RxSubscription rxSubscription, UserData data) {
                // Only stored; wishlist snippets read it when markers are built, so markers
                // already drawn keep the snippets they were built with.
                user = data;
            }
        });
        // Reset so a recreated view frames the camera again.
        cameraSet = false;
        venuesSubscription = BeerDataInterface.from(getActivity()).getVenues().subscribe("VenueMap::getVenues", new RxInlineValueObserver<BeerDataInterface.VenueResult>() {
            @Override
            public void onStable(RxSubscription rxSubscription, BeerDataInterface.VenueResult result) {
                // Stored before the guard so a later location event can still frame the camera
                // from it.
                venues = result.getVenues();
                // Place venues on the map
                if (mapView == null || clusterer == null) {
                    // No map or clusterer to place the venues on
                    return;
                }
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.clear();
                    }
                });

                // The clusterer and both lookup maps are emptied together so markers from the
                // previous result cannot resolve clicks.
                clusterer.clear();
                markers.clear();
                clusters.clear();
                if (result != null) {
                    clusterer.addAll(result.getVenues());
                    clusterer.forceUpdate();
                }
                // And update the camera if necessary
                update();
            }
        });
        return mapView;
    }

    /**
     * Frames the camera once around the last location plus up to three nearest venues. With venues
     * at 4, 1, 7, 2 and 9 km, the bounds cover the location and the 1, 2 and 4 km venues. Sorting
     * reorders the shared venues list in place.
     */
    private void update() {
        Log.i(TAG, "update(): cameraSet=" + cameraSet + " lastLocation=" + lastLocation + " venues=" + (venues != null ? venues.size() : 0) + " mapView=" + mapView);
        // newLatLngBounds without a size needs a laid-out map view, hence the isLaidOut check
        // alongside the data checks.
        if (cameraSet || lastLocation == null || venues == null || venues.size() <= 0 || mapView == null || !ViewCompat.isLaidOut(mapView)) {
            // Too soon to set camera
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        for (VenueData venue : venues) {
            // Each venue gets the current location before sorting, because the comparator orders
            // them by getDistance.
            venue.setLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
        Collections.sort(venues, new Comparator<VenueData>() {
            @Override
            public int compare(@NonNull VenueData lhs, @NonNull VenueData rhs) {
                return Float.compare(lhs.getDistance(), rhs.getDistance());
            }
        });
        // Include three closest things in the view:
        for (int i = 0; i < venues.size() && i < 3; i++) {
            builder = builder.include(venues.get(i).getPosition());
        }
        final LatLngBounds bounds = builder.build();

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The padding dimension keeps the included markers off the view's edges.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelSize(R.dimen.padding_map)));
            }
        });
        // Set before the asynchronous move runs, so later calls return early even if the map is
        // not ready yet.
        cameraSet = true;
    }

    @Subscribe(sticky = true)
    public void onEvent(Location location) {
        this.lastLocation = location;
        update();
    }

    /**
     * Decodes the cluster drawable, copies it into a mutable ARGB_8888 bitmap so a Canvas can draw
     * on it, and writes text centred horizontally. The baseline sits at a third of the height plus
     * a third of the text size: at density 3 with a 90 px marker, the size is 60 and the baseline
     * is 30 + 20 = 50.
     */
    public static Bitmap getClusteredLabel(String text, Context context) {
        Bitmap mapMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_marker_multiple)
                .copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(mapMarker);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(Color.WHITE);
        paint.setTextSize(20 * context.getResources().getDisplayMetrics().density);
        canvas.drawText(String.valueOf(text), mapMarker.getWidth() / 2, mapMarker.getHeight() / 3 + paint.getTextSize() / 3, paint);

        return mapMarker;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The placeholder from onCreateView has no map to set up.
        if (mapView == null)
            return;

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The my-location layer and its button are enabled only if fine location
                // permission is granted when the map becomes ready; enabling the layer without it
                // throws SecurityException.
                googleMap.setMyLocationEnabled(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                googleMap.getUiSettings().setAllGesturesEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
            }
        });
        clusterer = new Clusterer<>(getActivity(), mapView);
        clusterer.setOnPaintingMarkerListener(new Clusterer.OnPaintingMarkerListener<VenueData>() {
            @Override
            public void onMarkerCreated(Marker marker, VenueData data, Context context) {
                markers.put(marker, data);
            }

            @Override
            public MarkerOptions onCreateMarkerOptions(VenueData data, Context context) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(data.getPosition())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_beer))
                        .title(data.getName());

                // A snippet is added only for a positive count; getQuantityString picks the plural
                // form for the count and formats the count into it.
                int wishlistCount = data.getNumberOfBeersOnWishlist(user);
                if (wishlistCount > 0) {
                    markerOptions.snippet(context.getResources().getQuantityString(R.plurals.venue_has_wishlist_beers, wishlistCount, wishlistCount));
                }
                return markerOptions;
            }
        });

        clusterer.setOnPaintingClusterListener(new Clusterer.OnPaintingClusterListener() {
            @Override
            public void onMarkerCreated(Marker marker, Cluster cluster, Context context) {
                clusters.put(marker, cluster);
            }
            @Override
            public MarkerOptions onCreateClusterMarkerOptions(Cluster cluster, Context context) {
                // The title and the drawn icon label both show the cluster's weight.
                return new MarkerOptions()
                        .title(context.getString(R.string.cluster_text, cluster.getWeight()))
                        .position(cluster.getCenter())
                        .icon(BitmapDescriptorFactory.fromBitmap(getClusteredLabel(Integer.valueOf(cluster.getWeight()).toString(), context)));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).getLocationHelper().enableLocationUpdates();
        if (mapView != null) {
            mapView.onResume();
        }
        if (mapView != null && mapViewPauseCameraPosition != null) {
            // Post a runnable to mapView, which will be run on a main thread
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && mapView != null) {
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                if (mapViewPauseCameraPosition != null) {
                                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(mapViewPauseCameraPosition));
                                }
                                // Cleared so the saved position is restored only once per pause.
                                mapViewPauseCameraPosition = null;
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((BaseActivity) getActivity()).getLocationHelper().disableLocationUpdates();
        if (mapView != null) {
            mapView.onPause();
        }
        if (mapView != null) {
            // Captured when the map is ready; if it is not ready yet, the position is taken
            // whenever the callback runs.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mapViewPauseCameraPosition = googleMap.getCameraPosition();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) {
            mapView.onDestroy();
            // Nulling mapView makes later subscription callbacks and update() skip map work for
            // this view.
            mapView = null;
        }
        if (venuesSubscription != null) {
            // Cancelled with the view so that venue and user results no longer reach it.
            venuesSubscription.unsubscribe();
            venuesSubscription = null;
        }
        if (userSubscription != null) {
            userSubscription.unsubscribe();
            userSubscription = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends sticky Location delivery begun in onCreate.
        MainUtil.getEventBus().unregister(this);
    }

    @Override
    public void showTitle(TitleBuilder titleBuilder) {
        titleBuilder.setTitle(R.string.venueMap);
        titleBuilder.setScrollFlags(0);
    }

    @Override
    public void destroyTitle(View titleView) {
    }
}
