/*
 * Callback that reports the position of a checked item.
 */
package nl.dralarex.bierapp;

public interface CheckedCallback {
    void onItemChecked(int position);
}
