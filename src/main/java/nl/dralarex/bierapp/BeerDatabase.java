/*
 * Builds and migrates the app's SQLite schema for beers, venues, venue–beer links, ratings, notes
 * and the wishlist, and bulk-loads beers from '|'-separated text. A single helper is shared
 * through get(), and its Context is what lets fillBeers open the bundled asset. onCreate builds
 * the current schema from column tables, while onUpgrade replays numbered steps for databases made
 * by an older DATABASE_VERSION. Two static projection maps turn search-suggestion column names
 * into SQL expressions, and query applies one of them. makeSearchable normalises words for
 * matching.
 */
package nl.dralarex.bierapp;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Database helper for beers, venues, ratings, notes and the wishlist, including
 * projection maps for android's search suggestions.
 */
public class BeerDatabase extends SQLiteOpenHelper
{
	// Database Version
	public static final int DATABASE_VERSION = 16;
	// Database Name
	public static final String DATABASE_NAME = "beer";

	// Beers table name
	public static final String BEER_TABLE = "beer";

	// Venues table name
	public static final String VENUE_TABLE = "venue";

	// Notes table name
	public static final String NOTES_TABLE = "notes";

	// Ratings table name
	public static final String RATING_TABLE = "ratings";

	// Wishlist table name
	public static final String WISHLIST_TABLE = "wishlist";

	// Venue/Beers link table, has many information about beers in a certain venue
	public static final String VENUE_BEERS_TABLE = "venue_beers";

	// Beers Table Columns names
	public static final String KEY_WORD = "suggest_text_1";
	public static final String BEER_ID = "beer_id";
	public static final String BEER_SORTNAME = "beer_sortname";
	public static final String BEER_NAME = "beer_name";
	public static final String BEER_ALT_NAMES = "beer_alt_names";
	public static final String BEER_BREWERY = "brewery";
	public static final String BEER_ORIGIN = "origin";
	public static final String BEER_TYPE = "type";
	public static final String BEER_META_TYPE = "meta_type";
	public static final String BEER_FERMENTATION = "fermentation";
	public static final String BEER_ALCOHOL = "alcohol";
	public static final String BEER_SEDIMENT = "sediment";
	public static final String BEER_TASTE = "taste";
	public static final String BEER_BITTERNESS = "bitterness";
	public static final String BEER_DARKNESS = "darkness";
	public static final String BEER_DESCRIPTION = "description";
	public static final String BEER_PHOTO = "photo";
	public static final String BEER_PHOTO_URL = "photo_url";
	public static final String BEER_PHOTO_UPDATED_AT = "photo_updated_at";
	public static final String BEER_ENABLED = "beer_enabled";
	public static final String BEER_INFO_SOURCE = "info_source";
	public static final String BEER_COUNTRY_CODE = "country_code";
	public static final String BEER_GENERAL_RATING = "general_rating";
	public static final String BEER_GENERAL_FEATURED = "general_featured";
	public static final String BEER_NUMBER_OF_VENUES = "number_of_venues";
	public static final String BEER_SERVER_ID = "server_id";

	// Venues Table Columns names
	public static final String VENUE_ID = "venue_id";
	public static final String VENUE_NAME = "venue_name";
	public static final String VENUE_DESCRIPTION = "venue_description";
	public static final String VENUE_LATITUDE = "venue_latitude";
	public static final String VENUE_LONGITUDE = "venue_longitude";
	public static final String VENUE_ADDRESS = "address";
	public static final String VENUE_ZIP = "zip";
	public static final String VENUE_CITY = "city";
	public static final String VENUE_PHOTO = "photo";
	public static final String VENUE_ENABLED = "venue_enabled";
	public static final String VENUE_PHONE = "phone";
	public static final String VENUE_MAIL = "mail";
	public static final String VENUE_WEBSITE = "website";
	public static final String VENUE_TWITTER = "twitter";
	public static final String VENUE_FACEBOOK = "facebook";
	public static final String VENUE_OPENING_HOURS = "opening_hours";
	public static final String VENUE_NEWS = "news";

	// Venue/Beers link table columns
	public static final String VENUE_BEERS_VENUE_ID = "venue_id";
	public static final String VENUE_BEERS_BEER_ID = "beer_id";
	public static final String VENUE_BEERS_DRAFT = "draft";
	public static final String VENUE_BEERS_TEMPORARY = "temp";
	public static final String VENUE_BEERS_BOTTLE_YEAR = "bottle_year";
	public static final String VENUE_BEERS_RECOMMENDED = "recommended_by_venue";

	private static final String TAG = "BeerDatabase";
	private static final boolean DEBUG = false;

	/**
	 * Column order matters twice: getCreateTable makes the first entry the primary key, and
	 * fillBeers assigns the i-th '|' field of a line to the i-th entry, so reordering or inserting
	 * here changes both the key and how existing data files parse.
	 */
	protected static final String[][] BEER_COLUMNS = new String[][] {
			{ BEER_ID, "integer" },
			{ BEER_SORTNAME, "text" },
			{ BEER_NAME, "text" },
			{ BEER_ALT_NAMES, "text" },
			{ BEER_BREWERY, "text" },
			{ BEER_ORIGIN, "text" },
			{ BEER_TYPE, "text" },
			{ BEER_META_TYPE, "text" },
			{ BEER_FERMENTATION, "text" },
			{ BEER_ALCOHOL, "integer" },
			{ BEER_SEDIMENT, "bool" },
			{ BEER_TASTE, "text" },
			{ BEER_BITTERNESS, "real" },
			{ BEER_DARKNESS, "real" },
			{ BEER_DESCRIPTION, "text" },
			{ BEER_PHOTO, "text" },
			{ BEER_PHOTO_URL, "text" },
			{ BEER_PHOTO_UPDATED_AT, "real" },
			{ BEER_ENABLED, "bool" },
			{ BEER_INFO_SOURCE, "text" },
			{ BEER_COUNTRY_CODE, "text" },
			{ BEER_GENERAL_RATING, "real" },
			{ BEER_GENERAL_FEATURED, "bool" },
			{ BEER_NUMBER_OF_VENUES, "integer" },
			{ BEER_SERVER_ID, "text" },
	};

	/**
	 * The first entry, venue_id, becomes the primary key because createVenues passes no explicit
	 * key columns.
	 */
	protected static final String[][] VENUE_COLUMNS = new String[][] {
		{ VENUE_ID, "integer" },
		{ VENUE_NAME, "text" },
		{ VENUE_DESCRIPTION, "text" },
		{ VENUE_LATITUDE, "real" },
		{ VENUE_LONGITUDE, "real" },
		{ VENUE_ADDRESS, "text" },
		{ VENUE_ZIP, "text" },
		{ VENUE_CITY, "text" },
		{ VENUE_PHOTO, "text" },
		{ "last_updated", "integer" },
		{ VENUE_ENABLED, "bool" },
		{ VENUE_PHONE, "text" },
		{ VENUE_MAIL, "text" },
		{ VENUE_WEBSITE, "text" },
		{ VENUE_TWITTER, "text" },
		{ VENUE_FACEBOOK, "text" },
		{ VENUE_OPENING_HOURS, "text" },
		{ VENUE_NEWS, "text" }
	};

	/**
	 * The first two entries are reused by createVenues as the composite primary key, so one venue
	 * can list a given beer only once.
	 */
	protected static final String[][] VENUE_BEERS_COLUMNS = new String[][] {
		{ VENUE_BEERS_VENUE_ID, "integer" },
		{ VENUE_BEERS_BEER_ID, "integer" },
		{ VENUE_BEERS_DRAFT, "bool" },
		{ VENUE_BEERS_TEMPORARY, "bool" },
		{ VENUE_BEERS_BOTTLE_YEAR, "integer" },
		{ VENUE_BEERS_RECOMMENDED, "bool" },
	};

	/**
	 * Projection maps for search suggestions.
	 */
    private static final HashMap<String,String> mColumnMapBeers = buildColumnMapBeers();
    private static final HashMap<String,String> mColumnMapVenues = buildColumnMapVenues();
    /**
     * Matches a single dot, hyphen or space; makeSearchable deletes every match.
     */
    static Pattern makeSearchablePattern = Pattern.compile("[\\.\\- ]");
	/**
	 * Needed by fillBeers(SQLiteDatabase) to open the bundled asset.
	 */
	Context cxt;

    private BeerDatabase(Context c)
	{
		this(c, DATABASE_NAME);
	}

	public BeerDatabase(Context c, String name)
	{
        super(c, name, null, DATABASE_VERSION);
		cxt = c;
    }

	private static BeerDatabase single;

	/**
	 * Builds the helper from the application context on first use, so the instance kept for the
	 * life of the process holds no Activity; later calls ignore their argument and return the same
	 * instance.
	 */
	public static BeerDatabase get(Context c)
	{
		if (single == null)
		{
			single = new BeerDatabase(c.getApplicationContext());
		}
		return single;
	}

    @Override
    public void onCreate(@NonNull SQLiteDatabase db) {
		createBeers(db);
       	createVenues(db);
		createRatings(db);
		createNotes(db);
		createWishlist(db);
	}

	public void createWishlist(@NonNull SQLiteDatabase db)
	{
        db.execSQL("CREATE TABLE " + WISHLIST_TABLE + " (" +
				BaseColumns._ID + " integer, " +
				"wishlist_timestamp" + " DATETIME DEFAULT CURRENT_TIMESTAMP, " +
				"PRIMARY KEY(" + BaseColumns._ID + "))");
	}

	public void createRatings(@NonNull SQLiteDatabase db)
	{
        db.execSQL("CREATE TABLE " + RATING_TABLE + " (" +
				BaseColumns._ID + " integer, " +
				"rating" + " int, " +
				"rating_timestamp" + " DATETIME DEFAULT CURRENT_TIMESTAMP, " +
				"PRIMARY KEY(" + BaseColumns._ID + "))");
	}

	public void createNotes(@NonNull SQLiteDatabase db)
	{
        db.execSQL("CREATE TABLE " + NOTES_TABLE + " (" +
				BaseColumns._ID + " integer, " +
				"note" + " text, " +
				"PRIMARY KEY(" + BaseColumns._ID + "))");
	}

	/**
	 * Builds CREATE TABLE text from {name, type} pairs. With null key columns the first column is
	 * the key, e.g. beer gives "...,server_id text,PRIMARY KEY(beer_id))". With key columns each
	 * is followed by " ,", and the final character is cut, so venue_beers ends "PRIMARY
	 * KEY(venue_id ,beer_id ))".
	 */
	@NonNull
	public String getCreateTable(String table, @NonNull String[][] columns, @Nullable String[][] uniqueColumns)
	{
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE ");
		sql.append(table);
		sql.append(" (");
		for (String[] column : columns)
		{
			sql.append(column[0]);
			sql.append(" ");
			sql.append(column[1]);
			sql.append(",");
		}
		// Every column is followed by a comma, so the PRIMARY KEY clause must come last to keep
		// the statement valid.
		sql.append("PRIMARY KEY(");
		if (uniqueColumns != null)
		{
			for (String[] column : uniqueColumns)
			{
				sql.append(column[0]);
				sql.append(" ,");
			}
				// remove last ","
			sql.setLength(sql.length() - 1);
		}
		else
			sql.append(columns[0][0]);
		sql.append(")");
		sql.append(")");
		return sql.toString();
	}

	public void createVenues(@NonNull SQLiteDatabase db)
	{
        db.execSQL(getCreateTable(BeerDatabase.VENUE_TABLE, VENUE_COLUMNS, null));
		String[][] uniqueVenueBeerColumns = new String[][] { VENUE_BEERS_COLUMNS[0], VENUE_BEERS_COLUMNS[1] };
        db.execSQL(getCreateTable(BeerDatabase.VENUE_BEERS_TABLE, VENUE_BEERS_COLUMNS, uniqueVenueBeerColumns));
	}

	public void createBeers(@NonNull SQLiteDatabase db)
	{
        db.execSQL(getCreateTable(BeerDatabase.BEER_TABLE, BEER_COLUMNS, null));
	}

	/**
	 * Uses replace, so calling it again with the same id overwrites the whole row and clears the
	 * other venue columns.
	 */
	public void addVenue(@NonNull SQLiteDatabase db, int id, String name, double lat, double lng)
	{
		ContentValues values = new ContentValues();
		values.put(BeerDatabase.VENUE_ID, id);
		values.put(BeerDatabase.VENUE_NAME, name);
		values.put(BeerDatabase.VENUE_LATITUDE, lat);
		values.put(BeerDatabase.VENUE_LONGITUDE, lng);
		db.replace(BeerDatabase.VENUE_TABLE, null, values);
	}

    /**
     * Loads the beer list bundled in the app's assets; any failure to open or read it is only
     * printed.
     */
    public void fillBeers(@NonNull SQLiteDatabase db)
	{
		InputStream is;
		try
		{
			is = cxt.getAssets().open("bierboek/db");
			fillBeers(db, is, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }

    public void fillBeers(InputStream is, TreeMap<Integer,String> beers)
	{
		fillBeers(getWritableDatabase(), is, beers);
	}

    /**
     * Parses one beer per line and writes each with replace, so rerunning updates rows by beer_id
     * instead of duplicating them. All writes share one transaction, which is marked successful
     * even after an exception, so rows parsed before a failure are kept. A non-numeric first field
     * throws from Integer.valueOf and ends the whole read. When beers is given it collects id to
     * name for each stored beer.
     */
    public void fillBeers(@NonNull SQLiteDatabase db, InputStream is, @Nullable TreeMap<Integer,String> beers)
	{
		db.beginTransaction();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null)
			{
				// ignore empty lines and comments
				if (line.length() == 0 || line.charAt(0) == '%' || line.charAt(0) == '#')
					continue;
				ContentValues values = new ContentValues();
				int from = 0;
				int i, beerID = 0;
				String beerName = "";
				// values are separated by '|'; a line ending in '|' has an empty last value
				for (i = 0; from <= line.length() && i < BEER_COLUMNS.length; i++)
				{
					int nextSeparator = line.indexOf('|', from);
					String value = (nextSeparator == -1 ? line.substring(from) : line.substring(from, nextSeparator));
					values.put(BEER_COLUMNS[i][0], value);

					if (i == 0)
						beerID = Integer.valueOf(value);
					if (i == 2)
						beerName = value;
					// Setting from past the end stops the loop after the last field. Trace for
					// "5|Abc|": fields "5", "Abc" and "", then from becomes 7 against a length of
					// 6.
					if (nextSeparator == -1)
						from = line.length() + 1;
					else
						from = nextSeparator+1;
				}
				// A line that ran out of fields before filling every column gets an empty name
				// here, so it never enters the beers map.
				if (beerID > 0 && i < BEER_COLUMNS.length)
				{
					beerName = "";
					values.put(BEER_COLUMNS[2][0], beerName);
				}
				// values holds one entry per parsed field, so only lines with a field for every
				// column reach the database; shorter lines are skipped.
				if (values.size() >= BEER_COLUMNS.length)
				{
					db.replace(BeerDatabase.BEER_TABLE, null, values);
					if (beers != null && beerName != null && beerName.length() > 0)
						beers.put(beerID, beerName);
	
					// assign beer to each venue 1 to 5 whose number divides the beer id
					for (int j = 1; j <= 5; j++)
					{
						// Example: beer 6 is linked to venues 1, 2, 3 and 6 would be too but the
						// loop stops at 5, giving 1, 2 and 3; beer 7 is linked only to venue 1.
						if (beerID % j == 0)
						{
							ContentValues venueBeerValues = new ContentValues();
							venueBeerValues.put(BeerDatabase.VENUE_BEERS_VENUE_ID, j);
							venueBeerValues.put(BeerDatabase.VENUE_BEERS_BEER_ID, beerID);
							db.replace(BeerDatabase.VENUE_BEERS_TABLE, null, venueBeerValues);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
    }

	public void prepareForNewBeers()
	{
	}

	/**
	 * Deliberately empty, so opening runs no extra connection setup.
	 */
	@Override
	public void onConfigure(SQLiteDatabase db)
	{
	}

	/**
	 * An empty override makes an older app version open a newer database unchanged instead of
	 * failing with the default downgrade exception.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldV, int newV)
	{
	}

    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldV, int newV)
	{
		// Each step checks only oldV, so a database from version 1 runs every block below in
		// order; the order matters because later steps rely on columns earlier ones add.
		if (oldV < 2) db.execSQL("ALTER TABLE " + BeerDatabase.BEER_TABLE +
				" ADD COLUMN " + BeerDatabase.BEER_COUNTRY_CODE + " text");
		if (oldV < 3) db.execSQL("ALTER TABLE " + BeerDatabase.BEER_TABLE +
				" ADD COLUMN " + BeerDatabase.BEER_ALT_NAMES + " text");
		if (oldV < 4) db.execSQL("ALTER TABLE " + BeerDatabase.BEER_TABLE +
				" ADD COLUMN " + BeerDatabase.BEER_META_TYPE + " text");
		if (oldV < 5) db.execSQL("ALTER TABLE " + BeerDatabase.RATING_TABLE +
				" ADD COLUMN " + "rating_timestamp" + " DATETIME default 0");
		if (oldV < 6) {
			db.execSQL("ALTER TABLE " + BeerDatabase.VENUE_BEERS_TABLE +
					" ADD COLUMN " + BeerDatabase.VENUE_BEERS_BOTTLE_YEAR + " integer default null");
			db.execSQL("ALTER TABLE " + BeerDatabase.VENUE_BEERS_TABLE +
					" ADD COLUMN " + BeerDatabase.VENUE_BEERS_RECOMMENDED + " bool default false");
		}
		// Version 7 already had a wishlist table in another shape, so it is dropped first; older
		// versions had none and just get it created.
		if (oldV < 8) {
			if (oldV == 7)
				db.execSQL("DROP TABLE " + BeerDatabase.WISHLIST_TABLE);
			createWishlist(db);
		}
		if (oldV < 9) {
			db.execSQL("ALTER TABLE " + BeerDatabase.BEER_TABLE +
					" ADD COLUMN " + BeerDatabase.BEER_GENERAL_RATING + " real");
			db.execSQL("ALTER TABLE " + BeerDatabase.BEER_TABLE +
					" ADD COLUMN " + BeerDatabase.BEER_GENERAL_FEATURED + " bool");
		}
		// Halves stored ratings in place; with the int column SQLite divides as integers, e.g. 7
		// becomes 3.
		if (oldV < 10)
			db.execSQL("UPDATE " + BeerDatabase.RATING_TABLE + " SET " + "rating" + " = " +
					"rating" + "/2");
		// Adds the venue count and fills it from existing links, e.g. a beer with three
		// venue_beers rows gets 3; beers with no links get 0.
		if (oldV < 11) {
			db.execSQL("ALTER TABLE " + BeerDatabase.BEER_TABLE +
					" ADD COLUMN " + BeerDatabase.BEER_NUMBER_OF_VENUES + " integer default 0");
			db.execSQL("UPDATE " + BeerDatabase.BEER_TABLE + " SET " + BeerDatabase.BEER_NUMBER_OF_VENUES +
						" = (SELECT count(*) FROM venue_beers vb WHERE vb.beer_id = " + BeerDatabase.BEER_TABLE + "." + BeerDatabase.BEER_ID + ")");
		}
		// Adds each venue contact column with a null default so existing rows stay valid.
		if (oldV < 12) {
			for (String[] column : new String[][] {
					{ VENUE_PHONE, "text" },
					{ VENUE_MAIL, "text" },
					{ VENUE_WEBSITE, "text" },
					{ VENUE_TWITTER, "text" },
					{ VENUE_FACEBOOK, "text" },
					{ VENUE_OPENING_HOURS, "text" }
				})
				db.execSQL("ALTER TABLE " + BeerDatabase.VENUE_TABLE +
						" ADD COLUMN " + column[0] + " " + column[1] + " default null");
		}
		if (oldV < 13)
			db.execSQL("ALTER TABLE " + BeerDatabase.VENUE_TABLE +
					" ADD COLUMN " + VENUE_NEWS + " text default null");
		if (oldV < 14)
			db.execSQL("ALTER TABLE " + BeerDatabase.BEER_TABLE +
					" ADD COLUMN " + BeerDatabase.BEER_SERVER_ID + " text default null");
		if (oldV < 15) {
			db.execSQL("ALTER TABLE " + BeerDatabase.BEER_TABLE +
					" ADD COLUMN " + BeerDatabase.BEER_PHOTO_URL + " text default null");
			db.execSQL("ALTER TABLE " + BeerDatabase.BEER_TABLE +
					" ADD COLUMN " + BeerDatabase.BEER_PHOTO_UPDATED_AT + " real default null");
		}
		// Indexes venue_beers by beer id; the composite primary key starts with venue_id and does
		// not cover lookups by beer alone.
		if (oldV < 16)
			db.execSQL("CREATE INDEX venue_beers_beer_id ON " + VENUE_BEERS_TABLE + " (" + VENUE_BEERS_BEER_ID + ")");
    }

	@NonNull
	private static HashMap<String, String> buildColumnMapBeers() {
		HashMap<String, String> map = new HashMap<>();
		map.put(KEY_WORD, BEER_NAME + " AS " + KEY_WORD);
		map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, BEER_BREWERY + " AS " +
				SearchManager.SUGGEST_COLUMN_TEXT_2);
		map.put(BaseColumns._ID, "'beer-' || " + BEER_ID + " AS " +
				BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
				"'beer-' || " + BEER_ID + " AS " +
						SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
				"'beer-' || " + BEER_ID + " AS " +
						SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	}

	@NonNull
	private static HashMap<String, String> buildColumnMapVenues() {
		HashMap<String, String> map = new HashMap<>();
		map.put(KEY_WORD, VENUE_NAME + " AS " + KEY_WORD);
		map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, VENUE_CITY + " AS " +
				SearchManager.SUGGEST_COLUMN_TEXT_2);
		map.put(BaseColumns._ID, "'venue-' || " + VENUE_ID + " AS " +
				BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
				"'venue-' || " + VENUE_ID + " AS " +
						SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
				"'venue-' || " + VENUE_ID + " AS " +
						SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	}

    @Nullable
    private Cursor query(boolean isBeers, String selection, String[] selectionArgs, String[] columns)
	{
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		if (isBeers) {
			builder.setTables(BEER_TABLE);
			builder.setProjectionMap(mColumnMapBeers);
		} else {
			builder.setTables(VENUE_TABLE);
			builder.setProjectionMap(mColumnMapVenues);
		}
		builder.buildQuery(columns, selection, selectionArgs, null, null, null, null);

        Cursor cursor = builder.query(getReadableDatabase(), columns, selection, selectionArgs, null, null, null);

        if (cursor == null)
            return null;
        if (!cursor.moveToFirst())
		{
            cursor.close();
            return null;
        }
        return cursor;
    }

	// remove spaces, dots, hyphens
	public static String makeSearchable(String word)
	{
		// Example: "De Molen-Bier." becomes "demolenbier"; trim then removes only other leading or
		// trailing whitespace left after the replacement.
		return makeSearchablePattern.matcher(word).replaceAll("").trim().toLowerCase();
	}
}
