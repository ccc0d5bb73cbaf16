/*
 * Keeps one user's per-beer state (rating, remarks, wishlist) in a sparse map keyed by beer id,
 * plus the user's own beers and profile text. There are two ways in. The UserData setters that
 * take a timestamp, and the payload decoders setProfile(byte[]) and setMyBeer, write values
 * straight into this object. The UserBeer mutators and setProfile(CharSequence...) leave the
 * fields untouched and only post change events on MainUtil's event bus. UserBeer is a Parcelable
 * whose field order is shared by writeToParcel and its Parcel constructor.
 */
package nl.dralarex.bierapp;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;

import com.zenmelin.common.Util;
import com.zenmelin.network.RawReader;

/**
 * User data
 */
public class UserData {
	public static int NO_PROFILE;

	/**
	 * One user's state for one beer. The enclosing UserData writes its package-private fields
	 * directly, while its public setters only announce a requested change.
	 */
	public static class UserBeer implements Parcelable {
		/**
		 * Zero matches the default of rating and the rating > 0 test in isRated.
		 */
		public static byte NO_RATING = 0;
		private static final String TAG = "UserBeer";
		int beerId;
		byte rating = 0; // a rating of 0 is no rating
		private int ratingTimestamp;
		String remarks;
		boolean onWishlist = false;
		int onWishlistTimestamp = 0;
		/**
		 * A negative value means no match; isEmpty relies on this.
		 */
		public int match = -1;

		UserBeer() {
		}

		public UserBeer(int beerId) {
			this.beerId = beerId;
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them, with onWishlist stored as a
		 * byte where any non-zero value is true; changing either method means changing the other.
		 */
		UserBeer(Parcel in) {
			beerId = in.readInt();
			rating = in.readByte();
			ratingTimestamp = in.readInt();
			remarks = in.readString();
			onWishlist = in.readByte() != 0;
			onWishlistTimestamp = in.readInt();
			match = in.readInt();
		}

		/**
		 * Copyconstructor
		 * 
		 * @param copy
		 *            copy source
		 */
		public UserBeer(final UserBeer copy) {
			beerId = copy.beerId;
			rating = copy.rating;
			ratingTimestamp = copy.ratingTimestamp;
			remarks = copy.remarks;
			onWishlist = copy.onWishlist;
			onWishlistTimestamp = copy.onWishlistTimestamp;
			match = copy.match;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(beerId);
			dest.writeByte(rating);
			dest.writeInt(ratingTimestamp);
			dest.writeString(remarks);
			dest.writeByte((byte) (onWishlist ? 1 : 0));
			dest.writeInt(onWishlistTimestamp);
			dest.writeInt(match);
		}

		public int getBeerId() {
			return beerId;
		}

		public int getRating() {
			return rating;
		}

		public String getRemarks() {
			return remarks;
		}

		/**
		 * True only when all four hold: no remarks, rating zero or below, not on the wishlist, and
		 * a negative match. Timestamps are ignored, so an entry holding only timestamps still
		 * counts as empty.
		 */
		public boolean isEmpty() {
			return remarks == null && rating <= 0 && !onWishlist && match < 0;
		}

		public boolean search(String search) {
			return Util.containsIgnoreCase(remarks, search);
		}

		public boolean isRated() {
			return rating > 0;
		}

		public int getRatingTimestamp() {
			return ratingTimestamp;
		}

		/**
		 * Does not change rating. It compares the int argument with the widened byte field and
		 * posts BeerRatingChanged only on a difference, so rating 3 with newRating 3 returns
		 * silently.
		 */
		public void setRating(int newRating) {
			if (rating == newRating) {
				return;
			}

			Log.i(TAG, "generating event for changed rating of beer " + beerId + " to " + newRating);
			SetRating(beerId, newRating);
		}

		public static class BeerRatingChanged {
			int id;
			int newRating;

			public BeerRatingChanged(int beerId, int rating) {
				id = beerId;
				newRating = rating;
			}
		}

		/**
		 * Static so a change can be announced by beer id without a UserBeer instance.
		 */
		public static void SetRating(int beerId, int newRating) {
			MainUtil.getEventBus().post(new BeerRatingChanged(beerId, newRating));
		}

		public static class BeerRemarksChanged {
			int id;
			String newRemarks;

			public BeerRemarksChanged(int beerId, String remarks) {
				id = beerId;
				newRemarks = remarks;
			}
		}

		public static void SetRemarks(int beerId, String remarks) {
			MainUtil.getEventBus().post(new BeerRemarksChanged(beerId, remarks));
		}

		/**
		 * Set the new remarks on the specified beer
		 */
		public void setRemarks(String newRemarks) {
			// Turning "" into null makes an empty text equal to no remarks. The reference test
			// then covers null against null, and equals covers distinct strings with the same
			// text. For example, remarks null and newRemarks "" posts nothing.
			if (newRemarks != null && newRemarks.length() == 0) {
				newRemarks = null;
			}
			if (remarks == newRemarks) {
				return;
			} else if (remarks != null && remarks.equals(newRemarks)) {
				return;
			}

			SetRemarks(beerId, newRemarks);
		}

		/**
		 * A non-static inner class, so each event also holds a hidden reference to its enclosing
		 * UserBeer besides item.
		 */
		public class BeerWishlistChanged {
			public BeerWishlistChanged(UserBeer userBeer, boolean wish) {
				item = userBeer;
				enabled = wish;
			}

			UserBeer item;
			boolean enabled;
		}

		/**
		 * Posts an event carrying this very object; the onWishlist field itself is not changed
		 * here.
		 */
		public void setOnWishlist(boolean wish) {
			if (onWishlist == wish) {
				return;
			}

			MainUtil.getEventBus().post(new BeerWishlistChanged(this, wish));
		}

		public boolean isOnWishlist() {
			return onWishlist;
		}

		public int getWishlistTimestamp() {
			return onWishlistTimestamp;
		}

		public static final Creator<UserBeer> CREATOR = new Creator<UserBeer>() {
			@Override
			public UserBeer createFromParcel(Parcel in) {
				return new UserBeer(in);
			}

			@Override
			public UserBeer[] newArray(int size) {
				return new UserBeer[size];
			}
		};
	}

	/**
	 * beers holds per-user state keyed by beer id; mybeers holds user-created beers, also keyed by
	 * beer id.
	 */
	SparseArrayCompat<UserBeer> beers = new SparseArrayCompat<UserData.UserBeer>();
	SparseArrayCompat<Beer> mybeers = new SparseArrayCompat<Beer>();
	private String userName;
	private String name;
	private String city;
	private String country;
	private String profilePicture;
	private String memberSince;
	String profilePhoto;

	public String toString() {
		return "[UserData #" + beers.size() + " UserBeers]";
	}

	UserData() {
	}

	/**
	 * Clones both maps (the map structure, not the UserBeer or Beer values inside them). The
	 * profile strings are not copied and start null in the copy.
	 */
	UserData(UserData copy) {
		beers = copy.beers.clone();
		mybeers = copy.mybeers.clone();
	}

	static String trim(String str) {
		if (str == null) {
			return null;
		}
		return str.trim();
	}

	/**
	 * Returns null for an unknown id when create is false. With create true it inserts a fresh
	 * UserBeer with rating 0, no remarks, off the wishlist and match -1.
	 */
	public UserBeer getUserBeer(int beerId, boolean create) {
		UserBeer beer = beers.get(beerId);
		if (create && beer == null) {
			beer = new UserBeer(beerId);
			beers.put(beerId, beer);
		}
		return beer;
	}

	/**
	 * Unlike UserBeer.setRating, this writes the value in place and posts no event, creating the
	 * entry on demand.
	 */
	public void setRating(int beerId, byte rating, int ratingTimestamp) {
		UserBeer beer = getUserBeer(beerId, true);
		beer.rating = rating;
		beer.ratingTimestamp = ratingTimestamp;
	}

	public void setRemarks(int beerId, String remarks, int remarksTimestamp) {
		// TODO remarksTimestamp
		getUserBeer(beerId, true).remarks = remarks;
	}

	/**
	 * Writes both wishlist fields in place and posts no event.
	 */
	public void setWishlist(int beerId, boolean wishlist, int wishlistTimestamp) {
		UserBeer beer = getUserBeer(beerId, true);
		beer.onWishlist = wishlist;
		beer.onWishlistTimestamp = wishlistTimestamp;
	}

	/**
	 * Decodes name, city and country in that order. They are applied only if the reader is still
	 * valid after all three, so a short or malformed payload leaves the whole profile unchanged.
	 */
	public void setProfile(byte[] payload, int timestamp) {
		RawReader reader = new RawReader(payload);

		String newName = reader.readString();
		String newCity = reader.readString();
		String newCountry = reader.readString();

		if (!reader.isValid()) {
			return;
		}

		this.name = newName;
		this.city = newCity;
		this.country = newCountry;
	}

	/**
	 * Decodes name, brewery, style, alcohol, rating and remarks in that order. It builds a
	 * BeerData flagged myBeer with a matching UserBeer and stores the pair in mybeers, replacing
	 * any entry with the same id. The beers map is not touched.
	 */
	public void setMyBeer(int beerId, byte[] payload, int timestamp) {
		RawReader reader = new RawReader(payload);

		String name = reader.readString();
		String brewery = reader.readString();
		String style = reader.readString();
		// Alcohol travels as hundredths, so 520 becomes 5.2.
		float alcohol = (float) reader.readInteger() / 100;
		int rating = reader.readInteger();
		String remarks = reader.readString();

		UserBeer userBeer = new UserBeer();
		userBeer.beerId = beerId;
		// The narrowing cast keeps only the low 8 bits, so values above 127 wrap; 300 becomes 44.
		userBeer.rating = (byte) rating;
		userBeer.ratingTimestamp = timestamp;
		userBeer.remarks = remarks;

		BeerData beerData = new BeerData(beerId, name, brewery, style, alcohol);
		beerData.myBeer = true;
		Beer beer = new Beer(beerData, userBeer, null);
		mybeers.put(beerId, beer);
	}

	public void removeMyBeer(int beerId) {
		mybeers.remove(beerId);
	}

	public class UserDataChanged {
		CharSequence name;
		CharSequence city;
		CharSequence country;

		public UserDataChanged(CharSequence name, CharSequence city, CharSequence country) {
			super();
			this.name = name;
			this.city = city;
			this.country = country;
		}
	}

	/**
	 * Only posts UserDataChanged; the name, city and country fields here stay as they are.
	 */
	public void setProfile(CharSequence name, CharSequence city, CharSequence country) {
		MainUtil.getEventBus().post(new UserDataChanged(name, city, country));
	}

	public String getUserName() {
		return userName;
	}

	public String getFullName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getPhoto() {
		return profilePicture;
	}
}
