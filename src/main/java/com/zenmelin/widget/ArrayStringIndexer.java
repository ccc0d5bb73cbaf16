/*
 * Section indexer over an ArrayAdapter in which each run of consecutive items with the same string
 * forms one section. It registers itself as the adapter's observer, and update rebuilds the
 * section strings and their start positions on construction, on setCursor and on onChanged.
 * getSectionForPosition binary-searches the section strings, ordering null after any other string.
 */
package com.zenmelin.widget;

import android.database.DataSetObserver;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ArrayStringIndexer<T>
		extends DataSetObserver
		implements SectionIndexer
{

	public abstract static class ConvertToString<T>
	{
		public abstract String getString(T t);
	}

	/**
	 * @brief The adapter holding the sorted items being indexed
	 */
	protected @Nullable ArrayAdapter<T> mDataCursor;

	/**
	 * @brief Converts an item to the string it is sectioned by
	 */
	protected ConvertToString<T> mColumnIndex;

	/**
	 * Parallel arrays: mSectionArray[i] is the string of section i and mSectionPositionsArray[i]
	 * is the position of its first item.
	 */
	private String[] mSectionArray;
	private int[] mSectionPositionsArray;

	public ArrayStringIndexer(ArrayAdapter<T> dataCursor,
							  ConvertToString<T> sortedColumnIndex)
	{

		super();
		mDataCursor = dataCursor;
		mColumnIndex = sortedColumnIndex;
		if (mDataCursor != null)
			mDataCursor.registerDataSetObserver(this);
		update();
	}

	@Override
	public Object[] getSections()
	{
		return mSectionArray;
	}

	public void setCursor(@Nullable ArrayAdapter<T> cursor)
	{
		// The old adapter is unregistered first, so it no longer triggers update after the swap.
		if (mDataCursor != null)
			mDataCursor.unregisterDataSetObserver(this);
		mDataCursor = cursor;
		if (mDataCursor != null)
			mDataCursor.registerDataSetObserver(this);
		update();
	}

	// Builds a section for every position where the item's string changes
	private void update()
	{
		if (mDataCursor != null)
		{
			ArrayList<String> sections = new ArrayList<>();
			ArrayList<Integer> positions = new ArrayList<>();
			if (mDataCursor.getCount() > 0)
			{
				int i = 0;
				String prevSection = mColumnIndex.getString(mDataCursor.getItem(i));
				sections.add(prevSection);
				positions.add(i);
				i++;
				while (i < mDataCursor.getCount())
				{
					String curSection = mColumnIndex.getString(mDataCursor.getItem(i));
					// Items A, A, B, null, null, C give sections [A, B, null, C] at positions [0,
					// 2, 3, 5].
					if ((prevSection != null && !prevSection.equals(curSection)) ||
						prevSection == null && curSection != null)
					{
						sections.add(curSection);
						positions.add(i);
					}
					prevSection = curSection;
					++i;
				}
			}
			mSectionArray = sections.toArray(new String[sections.size()]);
			mSectionPositionsArray = new int[positions.size()];
			for (int i = positions.size() - 1; i >= 0; --i)
				mSectionPositionsArray[i] = positions.get(i);

		} else
		{
			mSectionArray = new String[0];
			mSectionPositionsArray = new int[0];
		}
	}

	@Override
	public int getPositionForSection(int sectionIndex)
	{
		if (sectionIndex < 0)
			return 0;
		// An index past the last section maps to the adapter's count, the position just after its
		// last item.
		if (sectionIndex >= mSectionPositionsArray.length)
			return mDataCursor.getCount();
		return mSectionPositionsArray[sectionIndex];
	}

	@Override
	public int getSectionForPosition(int position)
	{
		String curSection = mColumnIndex.getString(mDataCursor.getItem(position));
		// The comparator puts null after every other string.
		int idx = Arrays.binarySearch(mSectionArray, curSection, new Comparator<String>()
		{
			@Override
			public int compare(String lhs, String rhs)
			{
				// A null string sorts after any other.
				if (lhs == rhs)
					return 0;
				else if (lhs == null)
					return 1;
				else if (rhs == null)
					return -1;
				else
					return lhs.compareTo(rhs);
			}
		});
		if (idx >= 0)
			return idx;
		else
		{
			// When the item's string is not found, section 0 is returned.
			return 0;
		}
	}

	@Override
	public void onChanged()
	{
		super.onChanged();
		update();
	}

	@Override
	public void onInvalidated()
	{
		// update is not called here, so the section arrays stay as they were last built.
		super.onInvalidated();
	}

}
