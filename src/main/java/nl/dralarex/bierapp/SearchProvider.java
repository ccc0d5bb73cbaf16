/*
 * Read-only content provider for search. Two URI patterns go to the suggestions path and one goes
 * to the words path. Both paths build a new SuggestionsCursor, run its search on the text and
 * return it, and they map the system's bare suggestion path word to an empty string. Write
 * operations throw UnsupportedOperationException, and unknown URIs throw IllegalArgumentException
 * from both query and getType.
 */
package nl.dralarex.bierapp;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.zenmelin.image.ImageCache;

public class SearchProvider extends ContentProvider {
    // Constants for identifying the requested operation
    private static final int SEARCH_WORDS = 0;
    private static final int SEARCH_SUGGEST = 2;
    String TAG = SearchProvider.class.getSimpleName();

    /**
     * The authority shared by every URI pattern registered in buildUriMatcher.
     */
    public static String AUTHORITY = "nl.dralarex.bierapp.BeerSearchProvider";
    public static final String BEERS_MIME_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.beer";

    private static final UriMatcher sURIMatcher = buildUriMatcher();
    private BeerDataInterface dataInterface;
    private ImageCache imageCache;
    SuggestionsCursor suggestionsCursor;

    /**
     * Builds the UriMatcher for the search URIs.
     */
    private static UriMatcher buildUriMatcher() {
        // Unregistered URIs match NO_MATCH, which query and getType turn into
        // IllegalArgumentException.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, "beerbook", SEARCH_WORDS);
        matcher.addURI(AUTHORITY, "search_suggest_query", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, "search_suggest_query/*", SEARCH_SUGGEST);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        dataInterface = BeerDataInterface.from(getContext());
        imageCache = ImageCache.from(getContext());
        suggestionsCursor = new SuggestionsCursor(getContext(), dataInterface);

        // Returning true reports that the provider loaded successfully.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Log.i(TAG, "query: " + uri + " selection:" + selection + " args:" + (selectionArgs == null ? "(null)" : selectionArgs.length));
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // For ".../search_suggest_query/abc" the last segment is "abc". Without a trailing
                // segment it is the path word itself, which getSuggestions maps to an empty
                // search.
                String query = uri.getLastPathSegment();
                return getSuggestions(query);
            case SEARCH_WORDS:
                // The path is fixed, so the words come as the first selection argument.
                String queryWords = (selectionArgs != null && selectionArgs.length > 0) ? selectionArgs[0] : "";
                return search(queryWords);
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    private Cursor getSuggestions(String query) {
        // A new cursor is built for each query and handed to the caller.
        SuggestionsCursor cursor = new SuggestionsCursor(getContext(), dataInterface);
        cursor.search(SearchManager.SUGGEST_URI_PATH_QUERY.equals(query) ? "" : query);
        return cursor;
    }

    private Cursor search(String query) {
        SuggestionsCursor cursor = new SuggestionsCursor(getContext(), dataInterface);
        cursor.search(SearchManager.SUGGEST_URI_PATH_QUERY.equals(query) ? "" : query);
        return cursor;
    }


    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case SEARCH_WORDS:
                return BEERS_MIME_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: insert, delete and update all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

}
