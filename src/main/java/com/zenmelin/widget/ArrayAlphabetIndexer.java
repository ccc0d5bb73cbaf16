package com.zenmelin.widget;

import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import java.text.Collator;
import java.util.ArrayList;

/**
 * Section indexer over a list sorted by the converted string. Each section is one character of the
 * alphabet, matched against an item's first letter. Found positions are cached until the data
 * changes.
 */
public class ArrayAlphabetIndexer<T>
		extends DataSetObserver
		implements SectionIndexer
{

	public abstract static class ConvertToString<T>
	{
		public abstract String getString(T t);
	}

	/**
	 * @brief The sorted items being indexed
	 */
	protected @Nullable ArrayList<T> mDataCursor;

	/**
	 * @brief The sections array
	 */
	protected CharSequence mAlphabet;

	/**
	 * @brief Converts an item to the string it is sorted by
	 */
	protected ConvertToString<T> mColumnIndex;

	/**
	 * @brief A temporary cache of the section positions.
	 */
	private SparseIntArray mAlphaMap;
	private Collator mCollator;
	private int mAlphabetLength;
	private String[] mAlphabetArray;

	public ArrayAlphabetIndexer(ArrayList<T> dataCursor,
								ConvertToString<T> sortedColumnIndex,
								@NonNull CharSequence alphabet)
	{
		super();
		mDataCursor = dataCursor;
		mColumnIndex = sortedColumnIndex;

		mAlphabet = alphabet;
		mAlphabetLength = mAlphabet.length();
		mAlphabetArray = new String[mAlphabetLength];
		for (int i = 0; i < mAlphabetLength; i++)
			mAlphabetArray[i] = Character.toString(mAlphabet.charAt(i));

		mAlphaMap = new SparseIntArray(mAlphabetLength);

		mCollator = Collator.getInstance();
		// Primary strength ignores case and accents, so "a", "A" and "á" compare equal.
		mCollator.setStrength(Collator.PRIMARY);
	}

	/**
	 * @brief Returns the section array constructed from the alphabet provided in
	 * the constructor.
	 *
	 */
	@Override
	public Object[] getSections()
	{
		return mAlphabetArray;
	}

	/**
	 * The cache holds positions in the old list, so it must be cleared.
	 */
	public void setCursor(@Nullable ArrayList<T> cursor)
	{
		mDataCursor = cursor;
		mAlphaMap.clear();
	}

	protected int compare(@NonNull String word, String letter)
	{
		String firstLetter;

		// An empty string is compared as " ".
		if (word.length() == 0)
		{
			firstLetter = " ";
		} else
		{
			firstLetter = word.substring(0, 1);
		}

		return mCollator.compare(firstLetter, letter);
	}

	@Override
	public int getPositionForSection(int sectionIndex)
	{
		SparseIntArray alphaMap = mAlphaMap;
		final ArrayList<T> cursor = mDataCursor;
		if (cursor == null || mAlphabet == null)
		{
			return 0;
		}

		// Section 0 always maps to position 0 without searching.
		if (sectionIndex <= 0)
		{
			return 0;
		}
		// Indexes past the end clamp to the last letter.
		if (sectionIndex >= mAlphabetLength)
		{
			sectionIndex = mAlphabetLength - 1;
		}

		int count = cursor.size();
		int start = 0;
		int end = count;

		char letter = mAlphabet.charAt(sectionIndex);
		String letterString = Character.toString(letter);

		// MIN_VALUE marks a letter not yet cached; a negative entry bounds the search from above.
		int alphaIndex = alphaMap.get(letter, Integer.MIN_VALUE);
		if (Integer.MIN_VALUE != alphaIndex)
		{
			if (alphaIndex >= 0)
			{
				return alphaIndex;
			} else
			{
				// Get the normalized negative value
				end = -alphaIndex;
			}
		}

		if (sectionIndex > 0)
		{
			char prevLetter = mAlphabet.charAt(sectionIndex - 1);
			int prevLetterIndex = alphaMap.get(prevLetter, Integer.MIN_VALUE);
			if (prevLetterIndex != Integer.MIN_VALUE)
			{
				// The list is sorted, so this letter cannot start before the previous letter's
				// position.
				start = Math.abs(prevLetterIndex);
			}
		}


		// Finds the first match: for Adam, Bob, Bob, John and "B", pos goes 2, 1, 0, then returns
		// 1.
		int pos = (end + start) / 2;

		while (pos < end)
		{
			// retrieve item from array

			String curName = mColumnIndex.getString(cursor.get(pos));


			// Items with a null string are skipped by stepping back; at position 0 the search
			// stops.
			if (curName == null)
			{
				if (pos == 0)
				{
					break;
				} else
				{
					pos--;
					continue;
				}
			}

			int diff = compare(curName, letterString);

			if (diff != 0)
			{
				if (diff < 0)
				{
					start = pos + 1;
					// Every item sorts before the letter, so the result is the list size.
					if (start >= count)
					{
						pos = count;
						break;
					}
				} else
				{
					end = pos;
				}
			} else
			{
				// They're the same so we'll check to see if the user is looking for
				// the first instance in a series of items in the case where there
				// is a list similar to the following.
				//
				// Adam
				// Bob
				// Bob
				// Bob
				// John
				//
				// In the event the user is searching for Bob we want to return the
				// index of the first Bob.
				if (start != pos)
				{
					// This may not be the first Bob in the list so set the end
					// to the current position and see what happens.
					end = pos;
				} else
				{
					// We're looking at the first item in the list or we've already
					// found the first instance so let's bail.
					break;
				}
			}

			pos = (start + end) / 2;

		}

		// A miss is cached as well: the first position sorting after the letter, or the list size.
		alphaMap.put(letter, pos);

		return pos;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		// Linear scan; returns 0 when no letter matches the item.
		String curName = mColumnIndex.getString(mDataCursor.get(position));

		for (int i = 0; i < mAlphabetLength; i++)
		{
			String letter = Character.toString(mAlphabet.charAt(i));
			if (compare(curName, letter) == 0)
				return i;
		}
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.DataSetObserver#onChanged()
	 */
	@Override
	public void onChanged()
	{
		super.onChanged();
		mAlphaMap.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.DataSetObserver#onInvalidated()
	 */
	@Override
	public void onInvalidated()
	{
		super.onInvalidated();
		mAlphaMap.clear();
	}
}
