/*
 * Adapts a list of Beer items to list rows and provides section indexing for fast scrolling.
 * newView inflates a row and stores its child views in a BeerListCache tag. bindView fills that
 * row and leaves alone any child the layout lacks. changeCursor replaces the items and then calls
 * notifyDataSetChanged, which rebuilds the three section lists through the ConvertToSection
 * callback. The SectionIndexer methods only read those lists, so they return 0 or an empty array
 * until the first rebuild. Section headers inside rows are decided per row, by comparing each
 * item's section with the previous item's.
 */
package nl.dralarex.bierapp;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zenmelin.common.FragmentActivityBase;
import com.zenmelin.image.ImageCache;

import java.util.ArrayList;
import java.util.TreeMap;

public class BeerListAdapter extends ArrayAdapter<Beer> implements SectionIndexer {

	protected static final String TAG = "BeerListAdapter";
	private static final boolean DEBUG = false;
	/**
	 * Section labels in list order, one entry per run of equal non-null section names; built by
	 * notifyDataSetChanged.
	 */
	ArrayList<String> sections;
	/**
	 * For each list position, the index into sections of the run it belongs to; items before the
	 * first non-null section get -1.
	 */
	ArrayList<Integer> sectionIndexForPosition;
	/**
	 * For each section index, the list position where that section's run starts.
	 */
	ArrayList<Integer> positionForSectionIndex;
	private int layout;
	FragmentActivityBase context;
	@Nullable
	CheckedCallback callback;
	boolean selectable;
	/**
	 * Optional translation from section names to header text; a name with no entry shows an empty
	 * header.
	 */
	private TreeMap<String, String>                   map;
	private VenueData                                 venue;
	private UserData                                  user;
	/**
	 * Gives the section name of each beer; both the row headers and the section index are built
	 * from it.
	 */
	ConvertToSection<Beer>                            sectionConvertor;
	private LayoutInflater                            mInflater;
	private ImageCache                                imageCache;

	/**
	 * True until changeCursor has delivered data once, so callers can tell an empty list from one
	 * that is still loading.
	 */
	boolean loading = true;

	public void setImageCache(ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	public BeerListAdapter(@NonNull FragmentActivityBase context, int layout, @Nullable ArrayList<Beer> beers, CheckedCallback cb,
	                       boolean selectable, ConvertToSection<Beer> convertToSection) {
		// A null list is replaced by an empty one, so getCount and getItem work before
		// changeCursor; the section lists stay null until notifyDataSetChanged runs.
		super(context, layout, beers != null ? beers : new ArrayList<Beer>());

		this.layout = layout;
		this.context = context;
		this.callback = cb;
		this.selectable = selectable;
		mInflater = context.getLayoutInflater();
		this.sectionConvertor = convertToSection;
	}

	/**
	 * @param callback the callback to set
	 */
	public void setCheckedCallback(@Nullable CheckedCallback callback) {
		this.callback = callback;
	}

    /**
     * Reuses the given view or inflates a new one, then binds the item at the position.
     *
     * @param position      the index of the item you need to display
     * @param convertView   technically the same view you returned from a
     *                      previous call to getView()
     * @param parent        The parent ViewGroup that is used for inflation.

     */
    @Override
    public View getView(int position, @Nullable View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            // Only calls without a recycled row go through newView; a recycled row keeps its
            // BeerListCache tag.
            v = newView(context, parent);
        } else {
            v = convertView;
        }

	    // A position past the end leaves the view unbound instead of throwing.
	    Beer sourceItem = position < getCount() ? getItem(position) : null;
	    if (sourceItem != null) {
            bindView(v, position, sourceItem);
	    }
        return v;
    }

	public void bindView(@NonNull View v, final int position, @NonNull final Beer beer) {

        // A view not built by newView has no holder and is returned unbound.
        BeerListCache holder = (BeerListCache) v.getTag();
        if (holder == null) {
            return;
        }

        {
            if (holder.separator != null) {
                // A header shows only where the section differs from the previous item's, and a
                // null section never shows one. Example: sections A, A, B give headers at
                // positions 0 and 2.
                String section = sectionConvertor.getSection(beer);
                boolean showHeader = section != null;
                if (position > 0) {
                    Beer prev = getItem(position-1);
                    String prevSection = sectionConvertor.getSection(prev);
                    if ((section == null && prevSection == null) || (section != null && section.equals(prevSection))) {
                        showHeader = false;
                    }
                }
                if (showHeader) {
                    if (map != null) {
                        // When a map is set, the header text is looked up by section name; a
                        // missing entry yields null, which becomes an empty header just below.
                        section = map.get(section);
                    }
                    if (section == null)
                        section = "";
                    holder.separator.setText(section);
                    holder.separator.setVisibility(View.VISIBLE);
                } else {
                    holder.separator.setVisibility(View.GONE);
                }
            }
        }

        BeerData beerData = beer.beerData;

        int id = beerData.getId();
        holder.name.setText(beerData.getName());

        // A rating of 0 or less, or no user record, hides the bar. The bar shows half the value,
        // so a rating of 7 shows 3.5 stars.
        int rating = 0;
        if (beer.userBeer != null) {
            rating = beer.userBeer.getRating();
        }
        if (holder.rating != null) {
            if (rating <= 0) {
                holder.rating.setVisibility(View.GONE);
            } else {
                holder.rating.setVisibility(View.VISIBLE);
                holder.rating.setRating(rating / 2.0f);
            }
        }

        if (holder.details != null) {
            holder.details.setText(beerData.getBeerClass() + ", " + beerData.getAlcohol()+"%");
        }

        if (holder.checkbox != null) {
            // A new listener is set on every bind, so a recycled row reports the position it now
            // shows. The box is made non-focusable so that the list row can still take focus and
            // item clicks.
            if (selectable) {
                holder.checkbox.setFocusable(false);
                holder.checkbox.setClickable(true);
                holder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onItemChecked(position);
                        }
                    }
                });
             } else {
                holder.checkbox.setVisibility(View.GONE);
            }
        }

        if (holder.tags != null) {
            beer.addTags(holder.tags, context, true);
        }

        if (holder.icon != null) {

            // The transition name ties this icon to the shared-element transition that Beerbook
            // adds when it opens the details. It includes the beer id so that each row's name
            // differs.
            ViewCompat.setTransitionName(holder.icon, "beerPhoto-" + id);
            loadImage(beerData, holder.icon, context.getAssets());
        }

        if (holder.score != null) {
            holder.score.setVisibility(View.GONE);
        }

        if (holder.beermatch != null) {
            // The match text is visible only when all three hold: the user has not rated the beer,
            // a user record exists, and its match is 0 or more.
            holder.beermatch.setVisibility(rating <= 0 && beer.userBeer != null && beer.userBeer.match >= 0 ? View.VISIBLE : View.GONE);
            holder.beermatch.setText(beer.userBeer == null ? "" : context.getString(R.string.beermatch, beer.userBeer.match));
        }

    }

	private void loadImage(BeerData beerData, ImageView icon, AssetManager assets) {
		// Requests a 50 x 75 dp image, converted to pixels; at density 2.0 that is 100 x 150.
		float scale = context.getResources().getDisplayMetrics().density;
		BeerDataInterface.loadPhoto(context, imageCache, beerData, null, icon, false, true, (int) (50.0f * scale), (int) (75.0f * scale));
	}

	/**
	 * Inflates the row layout and attaches a {@link BeerListCache} holding its child views.
	 *
	 * @param context the context for managing resources
	 * @param parent  the ViewGroup for inflating
	 */
	@Nullable
	public View newView(Context context, ViewGroup parent) {
		// Inflated with attachToRoot false because the list adds the row itself.
		View v = mInflater.inflate(layout, parent, false);
		BeerListCache holder = new BeerListCache();
		holder.checkbox = (CheckBox) v.findViewById(android.R.id.checkbox);
		holder.icon = (ImageView) v.findViewById(android.R.id.icon);
		holder.score = (ProgressBar) v.findViewById(R.id.score);
		holder.name = (TextView) v.findViewById(android.R.id.text1);
		holder.details = (TextView) v.findViewById(android.R.id.text2);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.rating = (RatingBar) v.findViewById(R.id.rating);
		holder.separator = (TextView) v.findViewById(R.id.separator);
		holder.tags = (LinearLayout) v.findViewById(R.id.tags);
		holder.beermatch = (TextView) v.findViewById(R.id.beermatch);
		v.setTag(holder);
		return v;
	}

	public class BeerListCache {
		public TextView checkbox;
		public ImageView icon;
		public ProgressBar score;
		public TextView beermatch;
		public TextView name;
		public TextView details;
		public ImageView image;
		public RatingBar rating;
		public TextView separator;
		public LinearLayout tags;
	}

	@Override
	public int getPositionForSection(int section) {
		// An out-of-range index, or an index that has not been built yet, falls back to position
		// 0.
		if (positionForSectionIndex != null && section >=0 && section < positionForSectionIndex.size()) {
			return positionForSectionIndex.get(section);
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (sectionIndexForPosition != null && position >=0 && position < sectionIndexForPosition.size()) {
			return sectionIndexForPosition.get(position);
		}
		return 0;
	}

	@Override
	public Object[] getSections() {
		if (sections != null) {
			return sections.toArray();
		} else {
			return new String[0];
		}
	}

	public interface ConvertToSection<T> {
		@Nullable
		String getSection(T item);
	}

	public void changeCursor(@Nullable ArrayList<Beer> beers, VenueData venue, UserData user) {

		// Notification is off while clearing and refilling, so the list is not redrawn and the
		// sections are not rebuilt for each single change. The closing notifyDataSetChanged does
		// this once and, through ArrayAdapter, turns notification back on.
		setNotifyOnChange(false);

		this.venue = venue;
		this.user = user;

		clear();
		if (beers != null) {
			// ArrayAdapter has addAll only from Honeycomb on, so older versions add one beer at a
			// time.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				for (Beer beer : beers) {
					add(beer);
				}
			} else {
				addAll(beers);
			}
		}
		loading = false;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilds the section index on every data change, before listeners are told. A new name
		// starts a new section. A null name keeps the item in the current section, but it makes
		// the next non-null name start a new section even if that name repeats. Example: A, A, B,
		// null, B gives sections A, B, B starting at positions 0, 2 and 4, and the positions map
		// to sections 0, 0, 1, 1, 2.
		sections = new ArrayList<String>();
		sectionIndexForPosition = new ArrayList<Integer>();
		positionForSectionIndex = new ArrayList<Integer>();

		String last = null;
		int section = -1;

		for (int i = 0; i < getCount(); i++) {
			Beer beer = getItem(i);
			String section_name = sectionConvertor.getSection(beer);
			if (last == null || !last.equals(section_name)) {
				last = section_name;
				if (last != null) {
					// Above API 18 the label is the full name, cut before '(' (that also drops the
					// character just before it): "Stout (dark)" becomes "Stout"; a name that starts
					// with '(' stays whole. On older versions only the first letter is used.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
						int parenIndex = last.indexOf('(');
						if (parenIndex <= 0) {
							sections.add(last);
						} else {
							sections.add(last.substring(0, parenIndex - 1));
						}
					} else {
						sections.add(last.length() > 0 ? last.substring(0, 1) : last);
					}
					// Here the size of sectionIndexForPosition equals the current position i, so
					// it is the first position of the new section.
					positionForSectionIndex.add(sectionIndexForPosition.size());
					section++;
				}
			}
			sectionIndexForPosition.add(section);
		}

		super.notifyDataSetChanged();

	}

	public void setMap(TreeMap<String, String> map) {
		this.map = map;
	}

	@Override
	public boolean hasStableIds() {
		// Item ids are beer ids, so an id stays with the same beer when the list is reordered.
		return true;
	}

	@Override
	public long getItemId(int position) {
		// A position past the end returns 0 instead of throwing.
		return position >= getCount() ? 0 : getItem(position).beerData.getId();
	}

	public boolean isLoading() {
		return loading;
	}
}
