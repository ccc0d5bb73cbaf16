/*
 * Describes one venue, built either by decoding a sync entry payload with RawReader in a fixed
 * field order or by reading a Parcel. Both paths finish in init(), which derives the lowercase
 * search text and the map position. VenueStock separately decodes "venue-stock" entries into a map
 * from beer id to VenueBeer with an update time. The beers map feeds the new-beer and wishlist
 * counts against a UserData. setLocation caches distance and bearing from an origin, and
 * toGeofence turns the coordinates into a geofence. Equality and hashing use the id alone.
 */
package nl.dralarex.bierapp;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.zenmelin.network.RawReader;
import com.zenmelin.sync.Sync;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import in.nlopez.clustering.Clusterable;

import java.util.ArrayList;
import java.util.Date;

/**
 * Represents a venue
 */
public class VenueData implements Parcelable, Clusterable, Cloneable, Comparable<VenueData>, SearchItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "VenueData";

    /**
     * One beer a venue stocks, with draft and temporary flags.
     */
    public static class VenueBeer implements Parcelable {

        VenueBeer() {
        }

        /**
         * Field order must match writeToParcel in this class.
         */
        public VenueBeer(Parcel in) {
            beerId = in.readInt();
            draft = in.readByte() != 0;
            temporary = in.readByte() != 0;
        }

        public static final Creator<VenueBeer> CREATOR = new Creator<VenueBeer>() {
            @Override
            public VenueBeer createFromParcel(Parcel in) {
                return new VenueBeer(in);
            }

            @Override
            public VenueBeer[] newArray(int size) {
                return new VenueBeer[size];
            }
        };

        public boolean isDraft() {
            return draft;
        }

        public boolean isTemporary() {
            return temporary;
        }

        public int getBeerId() {
            return beerId;
        }

        int beerId;
        boolean draft;
        boolean temporary;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(beerId);
            dest.writeByte((byte) (draft ? 1 : 0));
            dest.writeByte((byte) (temporary ? 1 : 0));
        }
    }

    /**
     * A venue news item or event. The Parcel puts event first, while the sync payload puts it
     * last.
     */
    public static class News implements Parcelable {
        String title;
        String content;
        boolean event;

        News() {
        }

        News(Parcel in) {
            event = in.readByte() != 0;
            title = in.readString();
            content = in.readString();
        }

        boolean active() {
            return true;
        }

        /**
         * Requires both title and content to be non-null.
         */
        boolean valid() {
            return title != null && content != null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (event ? 1 : 0));
            dest.writeString(title);
            dest.writeString(content);
        }

        public static final Creator<News> CREATOR = new Creator<News>() {
            @Override
            public News createFromParcel(Parcel in) {
                return new News(in);
            }

            @Override
            public News[] newArray(int size) {
                return new News[size];
            }
        };
    }

    /**
     * beers is keyed by beer id; its keys drive getNumberOfNewBeers and
     * getNumberOfBeersOnWishlist.
     */
    SparseArray<VenueBeer> beers = new SparseArray<VenueBeer>();
    ArrayList<News> news = new ArrayList<VenueData.News>();
    int id;
    String name;
    String description;
    double latitude;
    double longitude;
    String[] photos;
    String city;
    String street;
    String zip;
    String phone;
    String mail;
    String website;
    String twitter;
    String facebook;
    /**
     * writeToParcel calls getTime on this, so it must be set before a venue is parceled.
     */
    Date lastUpdated;
    String[] openingHours;
    String markerId;
    /**
     * Derived from latitude and longitude; set while decoding and again by init.
     */
    LatLng position;

    public VenueBeer getAvailability(int beerId) {
        return beers.get(beerId);
    }

    /**
     * Orders venues by name, so both names must be non-null.
     */
    public int compareTo(VenueData other) {
        return getName().compareTo(other.getName());
    }

    static String trim(String str) {
        if (str == null) {
            return null;
        }
        return str.trim();
    }

    static public class VenueStock {
        static final String SYNC_TYPE = "venue-stock";
        static final String SYNC_VERSION = "0";

        int venueId;
        Date lastUpdated;
        SparseArray<VenueBeer> venueBeers;

        /**
         * The timestamp is in seconds. Casting to long before multiplying avoids int overflow;
         * 1,500,000,000 * 1000 would not fit in an int.
         */
        VenueStock(int venueId, int timestamp, SparseArray<VenueBeer> beers) {
            super();
            this.venueId = venueId;
            this.lastUpdated = new Date((long) timestamp * 1000);
            this.venueBeers = beers;
        }

        /**
         * The payload is an array of nested records, each holding beer id, draft flag and
         * temporary flag as integers, with any non-zero integer meaning true.
         */
        static public VenueStock fromSyncEntry(Sync.Entry stock) {
            RawReader venueBeersReader = new RawReader(stock.payload);

            ArrayList<VenueBeer> venueBeerList = venueBeersReader.readArray(new RawReader.ObjectReader<VenueData.VenueBeer>() {

                @Override
                public VenueBeer readObject(RawReader reader) {
                    VenueBeer venueBeer = new VenueBeer();
                    // Each record gets its own nested reader, so isValid reflects only that record
                    // and a bad one yields null.
                    RawReader newReader = reader.readReader();
                    venueBeer.beerId = newReader.readInteger();
                    venueBeer.draft = newReader.readInteger() != 0;
                    venueBeer.temporary = newReader.readInteger() != 0;

                    if (!newReader.isValid()) {
                        return null;
                    }
                    return venueBeer;
                }
            });
            // Make a list of available beers
            SparseArray<VenueBeer> venueBeers = new SparseArray<VenueBeer>();
            // If a beer id appears twice, the later record replaces the earlier one.
            for (VenueBeer venueBeer : venueBeerList) {
                venueBeers.put(venueBeer.beerId, venueBeer);
            }

            return new VenueStock(VenueStock.getIdFromEntry(stock), stock.modTime, venueBeers);
        }

        /**
         * Parses the text after the last '-', so an id such as "x-42" gives 42. Without a '-',
         * lastIndexOf is -1 and the whole id is parsed. It returns null for another type or a
         * non-numeric tail.
         */
        static public Integer getIdFromEntry(Sync.EntryId entryId) {
            if (SYNC_TYPE.equals(entryId.type)) {
                try {
                    int index = entryId.id.lastIndexOf('-');
                    String idStr = entryId.id.substring(index + 1);
                    return Integer.valueOf(idStr);
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
            return null;
        }
    }

    static final String SYNC_VERSION = "0";
    static final String SYNC_TYPE = "venue";

    /**
     * Create a venue from a sync entry
     *
     * @param entry the sync entry
     * @return the venue, or null if the payload is invalid
     */
    static public VenueData fromSyncEntry(Sync.Entry entry, Context context) {
        // A wrong type is a caller error and throws, whereas a bad payload returns null.
        if (!SYNC_TYPE.equals(entry.type)) {
            throw new IllegalArgumentException("type is " + entry.type + " instead of " + SYNC_TYPE);
        }

        VenueData venue = new VenueData();
        // The type was checked above, so getIdFromEntry takes its type branch here.
        venue.id = VenueData.getIdFromEntry(entry);

        RawReader reader = new RawReader(entry.payload);

        // The read order below is the payload format; reordering these reads misaligns every later
        // field.
        venue.name = VenueData.trim(reader.readString());
        String photo = reader.readString();
        // The payload carries one photo, wrapped in an array because getPhoto returns the last
        // element.
        venue.photos = new String[]{photo};

        venue.description = reader.readString();
        venue.phone = reader.readString();
        venue.twitter = reader.readString();
        venue.facebook = reader.readString();
        venue.website = reader.readString();
        venue.mail = reader.readString();
        // Coordinates travel as integers in units of 1e-7 degrees, so 523702157 becomes about
        // 52.37. The division is done in float before widening to double.
        venue.latitude = (float) reader.readInteger() / 10000000;
        venue.longitude = (float) reader.readInteger() / 10000000;
        venue.position = new LatLng(venue.getLatitude(), venue.getLongitude());
        venue.city = reader.readString();
        venue.street = reader.readString();
        venue.zip = reader.readString();

        venue.openingHours = reader.readStringArray();

        // Each news record is nested: title, content, then an unsigned integer used as the event
        // flag.
        venue.news = reader.readArray(new RawReader.ObjectReader<VenueData.News>() {
            @Override
            public News readObject(RawReader reader) {
                News news = new News();
                RawReader newReader = reader.readReader();
                news.title = newReader.readString();
                news.content = newReader.readString();
                news.event = newReader.readUnsignedInteger() != 0;

                if (!newReader.isValid()) {
                    return null;
                }
                return news;
            }
        });

        // Validity is checked once at the end, so an error anywhere in the top-level fields means
        // no venue is returned.
        if (!reader.isValid()) {
            return null;
        }

        venue.init();

        return venue;
    }

    /**
     * Unlike VenueStock, this has no NumberFormatException handler, so a non-numeric last id
     * propagates.
     */
    static public Integer getIdFromEntry(Sync.EntryId entryId) {
        if (SYNC_TYPE.equals(entryId.type)) {
            return Integer.valueOf(entryId.getLastId());
        }

        return null;
    }

    VenueData() {
    }

    public int getId() {
        return id;
    }

    /**
     * Id 7 gives the key "venue-7".
     */
    public String getKey() {
        return VENUE_IMAGE_PREFIX + Integer.valueOf(getId()).toString();
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return "[Venue " + getId() + " " + getName() + "]";
    }

    /**
     * Goes through getCity, so it yields "" rather than null.
     */
    public String getSecondName() {
        return getCity();
    }

    public String getDescription() {
        return description;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPhoto() {
        if (photos == null || photos.length == 0) {
            return null;
        }
        return photos[photos.length - 1];
    }

    public static final String VENUE_IMAGE_PREFIX = "venue-";

    /**
     * Drops the last four characters, taken as the extension, and inserts the image version. With
     * "front.png" and version "3" this gives "photo/venue/front.3.jpg". Names of four characters
     * or fewer give null.
     */
    public String getPhotoURL(String basename, BeerDataInterface bd) {
        String url = null;
        if (basename != null && basename.length() > 4) {
            String imageVersion = bd.getImageVersionVenue();
            String baseNameWithoutExtension = basename.substring(0, basename.length() - 4);
            url = "photo/venue/" + baseNameWithoutExtension + "." + imageVersion + ".jpg";
        }
        return url;
    }

    public String[] getPhotos() {
        return photos;
    }

    public String getImageCacheNameOf(String basename, BeerDataInterface bd) {
        return bd.getImageFilenameOfVenue(basename);
    }

    float distance;
    float bearing;

    public float getDistance() {
        return distance;
    }

    public float getBearing() {
        return bearing;
    }

    /**
     * Location.distanceBetween fills the distance in meters and the initial bearing in degrees, so
     * the array needs two slots. The results are cached for getDistance and getBearing.
     */
    public void setLocation(double originLatitude, double originLongitude) {
        float[] resultDistance = new float[2];
        Location.distanceBetween(originLatitude, originLongitude, getLatitude(), getLongitude(), resultDistance);
        distance = resultDistance[0];
        bearing = resultDistance[1];
    }

    /**
     * Asks only for the distance and leaves the cached distance and bearing unchanged.
     */
    public float distanceTo(double originLatitude, double originLongitude) {
        float[] resultDistance = new float[1];
        Location.distanceBetween(originLatitude, originLongitude, getLatitude(), getLongitude(), resultDistance);
        return resultDistance[0];
    }

    /**
     * Matches hashCode: venues with the same id are equal whatever their other fields.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof VenueData) && (((VenueData) obj).id == id);
    }

    @Override
    public int hashCode() {
        return id;
    }

    void setMarkerId(String markerId) {
        this.markerId = markerId;
    }

    String getMarkerId() {
        return markerId;
    }

    /**
     * Used for clustering; null until decoding or init sets it.
     */
    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * Stores "name, city" in lowercase, so name "De Bier" in "Utrecht" gives "de bier, utrecht".
     * search is case-sensitive against this, so queries must already be lowercase.
     */
    void init() {// create key for search
        String cityName = city != null ? city.toLowerCase() : "";
        String venueName = name != null ? name.toLowerCase() : "";
        searchText = venueName + ", " + cityName;
        position = new LatLng(getLatitude(), getLongitude());
    }

    public String getCity() {
        if (city == null) {
            return "";
        }
        return city;
    }

    public String getStreet() {
        if (street == null) {
            return "";
        }
        return street;
    }

    public String getZip() {
        if (zip == null) {
            return "";
        }
        return zip;
    }

    public String getPhoneNumber() {
        if (phone == null) {
            return "";
        }
        return phone;
    }

    public String getMailAddress() {
        if (mail == null) {
            return "";
        }
        return mail;
    }

    public String getWebsite() {
        if (website == null) {
            return "";
        }
        return website;
    }

    public String getTwitter() {
        if (twitter == null) {
            return "";
        }
        return twitter;
    }

    public String getFacebook() {
        if (facebook == null) {
            return "";
        }
        return facebook;
    }

    public String[] getOpeningHours() {
        return openingHours;
    }

    public ArrayList<News> getNewsItems() {
        return news;
    }

    /**
     * The request id is the venue id as text. Setting the expiration to -1 means the geofence
     * never expires, and the radius is in meters.
     */
    public Geofence toGeofence(int radius) {
        return 
                new Geofence.Builder().
                setRequestId(Integer.valueOf(getId()).toString()).// the id of the geofence is the venue id
                setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).
                setCircularRegion(getLatitude(), getLongitude(), radius).
                setExpirationDuration(-1).
                build();
    }

    private String searchText;

    /**
     * The beers this venue stocks that the user has not rated yet; 0 when userData is null.
     */
    int getNumberOfNewBeers(UserData userData) {
        // Counts stocked beers the user has no entry for or has not rated. With three stocked
        // beers of which the user rated one, the result is 2.
        int nbeers = 0;
        if (userData != null) {
            for (int n = beers.size(); n-- > 0; ) {
                UserData.UserBeer ub = userData.getUserBeer(beers.keyAt(n), false);
                if (ub == null || !ub.isRated()) {
                    ++nbeers;
                }
            }
        }
        return nbeers;
    }

    /**
     * Counts only stocked beers whose user entry exists and is on the wishlist.
     */
    int getNumberOfBeersOnWishlist(UserData userData) {
        int nbeers = 0;
        if (userData != null) {
            for (int n = beers.size(); n-- > 0; ) {
                UserData.UserBeer ub = userData.getUserBeer(beers.keyAt(n), false);
                if (ub != null && ub.isOnWishlist()) {
                    ++nbeers;
                }
            }
        }
        return nbeers;
    }

    /**
     * searchText is only set by init, so it must have run before this is called.
     */
    public boolean search(String search) {
        return searchText.contains(search);
    }

    /**
     * Object.clone is shallow, so beers, news and the arrays are shared with the original.
     */
    @Override
    public VenueData clone() {
        try {
            return (VenueData) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor. searchText, position, distance, bearing and
     * markerId are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeStringArray(photos);
        dest.writeString(city);
        dest.writeString(street);
        dest.writeString(zip);
        dest.writeString(phone);
        dest.writeString(mail);
        dest.writeString(website);
        dest.writeString(twitter);
        dest.writeString(facebook);
        dest.writeStringArray(openingHours);
        dest.writeTypedList(news);
        dest.writeSparseArray(beers);
        dest.writeLong(lastUpdated.getTime());
    }

    public static final Parcelable.Creator<VenueData> CREATOR = new Parcelable.Creator<VenueData>() {
        @Override
        public VenueData createFromParcel(Parcel in) {
            return new VenueData(in);
        }

        @Override
        public VenueData[] newArray(int size) {
            return new VenueData[size];
        }
    };

    /**
     * Reads in writeToParcel's order, then init rebuilds searchText and position, which are not
     * parceled.
     */
    VenueData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        photos = in.createStringArray();
        city = in.readString();
        street = in.readString();
        zip = in.readString();
        phone = in.readString();
        mail = in.readString();
        website = in.readString();
        twitter = in.readString();
        facebook = in.readString();
        openingHours = in.createStringArray();
        // Fills the list already created by the field initializer, which runs before this
        // constructor body.
        in.readTypedList(news, News.CREATOR);
        beers = in.readSparseArray(VenueBeer.class.getClassLoader());
        lastUpdated = new Date(in.readLong());
        init();
    }
}
