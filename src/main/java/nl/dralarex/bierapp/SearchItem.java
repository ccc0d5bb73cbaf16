/*
 * Contract for searchable items: key, names, photos, and how their photo URL and cache name are
 * derived.
 */
package nl.dralarex.bierapp;

public interface SearchItem {
    public String getKey();
    public String getName();
    public String getSecondName();
    public String[] getPhotos();
    public String getImageCacheNameOf(String url, BeerDataInterface provider);
    public String getPhotoURL(String baseURL, BeerDataInterface provider);
    public int getId();
}
