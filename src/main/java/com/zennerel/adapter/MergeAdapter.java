/*
 * Joins several ListAdapters, in the order they were added, into one adapter. Each position method
 * walks the enabled adapters and subtracts each adapter's count until the position falls inside
 * one. View types are numbered per piece, offset by the type counts of all earlier pieces.
 * Sections are also joined, from the adapters that implement SectionIndexer. A ChangeObserver on
 * each child turns its changes into notifications from this adapter.
 */
package com.zennerel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MergeAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Holds the pieces in the order they were added, plus a cached list of the enabled adapters.
     */
    protected PieceList pieces;

    public MergeAdapter() {
    	this.pieces = new PieceList();
    }

    public final void addAdapter(ListAdapter adapter) {
        this.pieces.addPiece(adapter);
        // Totals are recomputed on each call, so once the observer fires, the list sees a child's
        // new counts.
        adapter.registerDataSetObserver(new ChangeObserver());
    }

    /**
     * Example with A holding 3 items and B holding 5: position 4 does not fit A (4 >= 3), becomes
     * 1, and returns B's item 1.
     */
    public final Object getItem(int position) {
        Iterator iterator;
        for (iterator = this.pieces.getActiveAdapters().iterator(); iterator.hasNext();) {
            ListAdapter adapter = (ListAdapter) iterator.next();
            int size = adapter.getCount();
            if (position < size) {
                return adapter.getItem(position);
            }
            position -= size;
        }
        // Returns null past the last item, because the position was never below any count.
        return null;
    }

    public final int getCount() {
        int total = 0;
        Iterator iterator = this.pieces.getActiveAdapters().iterator();
        while (iterator.hasNext()) {
			ListAdapter adapter = (ListAdapter) iterator.next();
            total += adapter.getCount();
        }
        return total;
    }

    /**
     * Counts types over all pieces, disabled ones too, so the offsets match getItemViewType.
     * Returns at least 1, because a list view rejects a type count below one.
     */
    public final int getViewTypeCount() {
        int total = 0;
        Iterator iterator = this.pieces.getPieces().iterator();
        while (iterator.hasNext()) {
			Piece piece = (Piece) iterator.next();
            total += piece.adapter.getViewTypeCount();
        }
        return Math.max(total, 1);
    }

    /**
     * If A has 2 types and B has 1, B's type 0 is reported as 2. Out-of-range positions give -1,
     * the adapter constant for "ignore this view type".
     */
    public final int getItemViewType(int position) {
        int typeOffset = 0;
        int result = -1;
        Iterator iterator = this.pieces.getPieces().iterator();
        while (iterator.hasNext()) {
            Piece piece = (Piece) iterator.next();
            if (piece.enabled) {
                ListAdapter adapter = piece.adapter;
                int size = adapter.getCount();
                if (position < size) {
                    result = typeOffset + piece.adapter.getItemViewType(position);
                    break;
                }
                position -= size;
            }
            // The offset grows for disabled pieces as well, which keeps type numbers the same
            // whatever is enabled.
            typeOffset += piece.adapter.getViewTypeCount();
        }
        return result;
    }

    public final boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position, which is then answered
        // by the child that owns it.
        return false;
    }

    public final boolean isEnabled(int position) {
        Iterator iterator;
        for (iterator = this.pieces.getActiveAdapters().iterator(); iterator.hasNext();) {
            ListAdapter adapter = (ListAdapter) iterator.next();
            int size = adapter.getCount();
            if (position < size) {
                return adapter.isEnabled(position);
            }
            position -= size;
        }
        return false;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        Iterator iterator;
        for (iterator = this.pieces.getActiveAdapters().iterator(); iterator.hasNext();) {
            ListAdapter adapter = (ListAdapter) iterator.next();
            int size = adapter.getCount();
            if (position < size) {
                return adapter.getView(position, convertView,
                        parent);
            }
            position -= size;
        }
        return null;
    }

    /**
     * Returns -1 when the position lies past every active adapter.
     */
    public final long getItemId(int position) {
        Iterator iterator;
        for (iterator = this.pieces.getActiveAdapters().iterator(); iterator.hasNext();) {
            ListAdapter adapter = (ListAdapter) iterator.next();
            int size = adapter.getCount();
            if (position < size) {
                return adapter.getItemId(position);
            }
            position -= size;
        }
        return -1L;
    }

    /**
     * Returns true only if every active adapter has stable ids; with no adapters at all, it is
     * true.
     */
    public final boolean hasStableIds() {
        Iterator iterator = this.pieces.getActiveAdapters().iterator();
        while (iterator.hasNext()) {
			ListAdapter adapter = (ListAdapter) iterator.next();
            if (!(adapter.hasStableIds())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: A is an indexer with 2 sections and 3 items, B is plain with 4 items, and C is an
     * indexer. Section 3 passes A (it becomes section 1, offset 3), then B (offset 7), and C
     * answers 7 plus its own position for section 1. A section beyond every adapter returns 0.
     */
    public final int getPositionForSection(int section) {
        int positionOffset = 0;
        Iterator iterator = this.pieces.getActiveAdapters().iterator();
        while (iterator.hasNext()) {
            ListAdapter adapter = (ListAdapter) iterator.next();
            if ((adapter instanceof SectionIndexer)) {
                SectionIndexer indexer = (SectionIndexer) adapter;
                Object[] sections = indexer.getSections();
                int sectionCount = sections != null ? sections.length : 0;
                if (section < sectionCount)
                    return (positionOffset + indexer.getPositionForSection(section));
                if (sections != null)
                    section -= sectionCount;
            }
            // Adapters that are not indexers still move the position offset by their item count.
            positionOffset += adapter.getCount();
        }
        return 0;
    }

    /**
     * Each earlier indexer adds its section count to the offset. A position inside a non-indexing
     * adapter maps to section 0.
     */
    public final int getSectionForPosition(int position) {
        int sectionOffset = 0;
        Iterator iterator = this.pieces.getActiveAdapters().iterator();
        while (iterator.hasNext()) {
            ListAdapter adapter = (ListAdapter) iterator.next();
            int size = adapter.getCount();
            if (position < size) {
                if ((adapter instanceof SectionIndexer))
                    return (sectionOffset + ((SectionIndexer) adapter)
                            .getSectionForPosition(position));
                return 0;
            }
            if ((adapter instanceof SectionIndexer)) {
                Object[] sections = ((SectionIndexer) adapter).getSections();
                if (sections != null)
                    sectionOffset += sections.length;
            }
            position -= size;
        }
        return 0;
    }

    public final Object[] getSections() {
        ArrayList<Object> allSections = new ArrayList<Object>();
        Iterator iterator = this.pieces.getActiveAdapters().iterator();
        while (iterator.hasNext()) {
			ListAdapter adapter = (ListAdapter) iterator.next();
            if ((adapter instanceof SectionIndexer)) {
                Object[] sections = ((SectionIndexer) adapter).getSections();
                if (sections != null)
                    Collections.addAll(allSections, sections);
            }
        }
        // When no active adapter supplies any sections, an empty array is returned.
        if (allSections.size() == 0)
            return new String[0];
        return allSections.toArray(new Object[0]);
    }

    /**
     * Passes both kinds of change from any child straight on as this adapter's own change.
     */
    private final class ChangeObserver extends DataSetObserver {
        private ChangeObserver() {
        }

        public final void onChanged() {
            MergeAdapter.this.notifyDataSetChanged();
        }

        public final void onInvalidated() {
            MergeAdapter.this.notifyDataSetInvalidated();
        }
    }

    /**
     * Starts enabled; only enabled pieces are included in positions and sections.
     */
    private static final class Piece {
        ListAdapter adapter;
        boolean enabled;

        Piece(ListAdapter adapter) {
            this.enabled = true;
            this.adapter = adapter;
        }
    }

    private static final class PieceList {
        protected ArrayList<MergeAdapter.Piece> pieces;
        protected ArrayList<ListAdapter> adapters;

        private PieceList() {
            this.pieces = new ArrayList<MergeAdapter.Piece>();
            this.adapters = null;
        }

        final void addPiece(ListAdapter adapter) {
            this.pieces.add(new MergeAdapter.Piece(adapter));
            // The cached list is rebuilt on next use, so it includes the new piece.
            this.adapters = null;
        }

        /**
         * Returns the live list, disabled pieces included; the view-type methods use it.
         */
        final List<MergeAdapter.Piece> getPieces() {
            return this.pieces;
        }

        // Built on first use and cached until a piece is added
        final List<ListAdapter> getActiveAdapters() {
            // Only pieces enabled when this runs are included.
            if (adapters == null) {
                this.adapters = new ArrayList<ListAdapter>();
                Iterator iterator = this.pieces.iterator();
                while (iterator.hasNext()) {
                    MergeAdapter.Piece piece = (MergeAdapter.Piece) iterator.next();
                    if (piece.enabled)
                        this.adapters.add(piece.adapter);
                }
            }
            return this.adapters;
        }
    }
}
