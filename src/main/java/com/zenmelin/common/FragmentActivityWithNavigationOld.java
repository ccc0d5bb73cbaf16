package com.zenmelin.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentActivityWithNavigationOld extends FragmentActivityBase
		implements FragmentManager.OnBackStackChangedListener {
	private final static boolean DEBUG = false;
	private static final String TAG = "FragmentActivityWithNavigationOld";

	private static final String BACK_STACK_OF_FRAGMENTS = "FragmentActivityWithNavigationOld_BACK_STACK_OF_FRAGMENTS";

	// Without elements that represent fragments that has been removed and so
	// they are not present in parent fragment manager of those fragments
	@Nullable
	private ArrayList<String> backStack = null;

	private boolean baseIsAlsoUp;

	final Handler mHandler = new Handler();

	// Suppresses back stack change handling while navigation itself changes the stack
	boolean inProgress = false;

	/**
	 * Valid only after onCreate; backStack is null before that.
	 */
	public int getNavigationCount() {
		return backStack.size();
	}

	/**
	 * Set when the base element (finally destination) should be treated as UP menu.
	 * 
	 * @param baseIsAlsoUp
	 */
	public void setBaseIsAlsoUp(boolean baseIsAlsoUp) {
		this.baseIsAlsoUp = baseIsAlsoUp;
	}

	/**
	 * This function is called when navigation is changed. Depends on implementation it might set back button or other
	 * navigation element. <b>This function need to be override to have required functionality</b>
	 * 
	 * @param navigationCount
	 *            The current navigation count
	 */
	public void updateNavigation(int navigationCount, Fragment currentFragment) {
		// Up is shown when there is something to return to, or when the base itself counts as up.
		getSupportActionBar().setDisplayHomeAsUpEnabled(baseIsAlsoUp || navigationCount > 1);
	}

	/**
	 * Function that inform that back stack entry has been added to navigation
	 * 
	 * @param newFragment
	 *            Added fragment
	 * @param tag
	 *            Added fragment tag
	 */
	protected void addingFragmentInNavigation(Fragment newFragment, String tag) {

	}

	/**
	 * Function that inform that back stack entry is going to be removed from the navigation
	 * 
	 * @param tag
	 *            Removed fragment tag
	 */
	protected void removingFragmentInNavigation(String tag) {

	}

	// <browser like navigation>
	private void addNewBackStackEntry(Fragment fragment, String tag) {
		backStack.add(tag);

		addingFragmentInNavigation(fragment, tag);
	}

	private void removeLastBackStackEntry() {
		if (backStack.isEmpty()) {
			return;
		}
		int index = backStack.size() - 1;
		String tag = backStack.get(index);
		backStack.remove(index);

		removingFragmentInNavigation(tag);
	}

	/**
	 * Check all tags in back stack if they handle some fragment that was removed and remove tags that are no longer
	 * valid.
	 * 
	 * @return True if something has been removed from back stack false otherwise
	 */
	private boolean updateInternalStateOfBackStack() {
		// Only the top of the list is trimmed, and at least one entry always remains. Dead entries
		// below a live one stay until they reach the top.
		boolean changes = false;
		while (backStack.size() > 1) {
			Fragment fragment = getFragmentFromBackStack(backStack.size() - 1);
			if (fragment == null || !fragment.isAdded() || fragment.isRemoving()) {
				removeLastBackStackEntry();
				changes = true;
			} else {
				break;
			}
		}

		showBackStack("updateInternalStateOfBackStack");

		return changes;
	}

	// </browser like navigation>

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// backStack must be set before super.onCreate, so any code that reads it while fragments
		// are restored there finds a list.
		if (savedInstanceState != null) {
			backStack = savedInstanceState.getStringArrayList(BACK_STACK_OF_FRAGMENTS);
		}
		if (backStack == null) {
			backStack = new ArrayList<String>();
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Listens only after creation and then drops tags whose fragments did not survive
		// restoration.
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		updateInternalStateOfBackStack();
		callUpdateNavigation(null);
	}

	public abstract static class Extra {
		public abstract void extra(FragmentTransaction transaction, FragmentManager fm);
	}

	// <browser like navigation>

	public Fragment getCurrentFragment() {
		if (backStack.size() > 0) {
			return getFragmentFromBackStack(backStack.size() - 1);
		}

		return null;
	}

	/**
	 * Update navigation, it should be called whenever something has been changed in back stack
	 */
	public void callUpdateNavigation(Fragment fragment) {
		if (fragment == null)
			fragment = getCurrentFragment();

		// An empty list, or a top tag with no live fragment, leaves the navigation UI untouched.
		if (fragment == null) {
			// Нет ни одного фрагмента
			return;
		}

		updateNavigation(backStack.size(), fragment);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Read before navigating: with only the base left, the event falls through to the
			// superclass for default handling.
			boolean needSkip = backStack.size() > 1;

			// inProgress keeps onBackStackChanged from pruning mid-navigation; the list is pruned
			// and the navigation UI refreshed once afterwards.
			inProgress = true;
			onBackPressed(baseIsAlsoUp, true);
			inProgress = false;

			updateInternalStateOfBackStack();

			callUpdateNavigation(null);

			if (needSkip) {
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		inProgress = true;
		onBackPressed(true, false);
		inProgress = false;

		updateInternalStateOfBackStack();

		callUpdateNavigation(null);
	}

	public final void backToStart() {
		inProgress = true;
		removeUntilIncluding(0);
		inProgress = false;

		updateInternalStateOfBackStack();

		callUpdateNavigation(null);
	}

	public void goBack() {
		inProgress = true;
		onBackPressed(false, false);
		inProgress = false;

		updateInternalStateOfBackStack();

		callUpdateNavigation(null);
	}

	public void goUp() {
		inProgress = true;
		onBackPressed(false, true);
		inProgress = false;

		updateInternalStateOfBackStack();

		callUpdateNavigation(null);
	}

	// </browser like navigation>

	// <back stack>

	/**
	 * Find fragment of upper level
	 * 
	 * @return Index of fragment found or -1 if not found
	 */
	@Nullable
	private int getUpFragmentFromBackStackIndex() {
		// Returns the topmost entry marked with '*', or -1 when there is none.
		for (int i = backStack.size() - 1; i >= 0; i--) {
			String tag = backStack.get(i);
			if (tag.endsWith("*"))
				return i;
		}
		return -1;
	}

	/**
	 * Find fragment of upper level
	 * 
	 * @return Upper level fragment or null if not found
	 */
	@Nullable
	private Fragment getUpFragmentFromBackStack() {
		return getFragmentFromBackStack(getUpFragmentFromBackStackIndex());
	}

	// Tag at index; the last tag loses its trailing UP marker '*'
	private String getFragmentTag(final String[] fragments, int index) {
		String res = fragments[index];
		if (index == fragments.length - 1 && res.charAt(res.length() - 1) == '*') {
			res = res.substring(0, res.length() - 1);
		}
		return res;
	}

	/**
	 * Splits a back stack tag on '$': "list$item*" gives ["list", "item*"]. The first loop sizes
	 * the array as one more than the number of '$'; the for loop's i++ steps past each '$' found.
	 */
	private static String[] split(final String data) {
		int nlparam = 1;
		for (int i = 0; i < data.length(); i++) {
			i = data.indexOf('$', i);
			if (i < 0)
				break;
			nlparam++;
		}
		String[] result = new String[nlparam];
		int i = 0;
		int fieldn = 0;
		while (i < data.length()) {
			int start = i;
			i = data.indexOf('$', start);
			if (i < 0) {
				String param = data.substring(start);
				result[fieldn] = param;
				break;
			}

			String param = data.substring(start, i);
			result[fieldn] = param;

			i += 1; // skip $

			fieldn++;
		}
		return result;
	}

	/**
	 * Find fragment by tag in the form tag1$tag2$...$tagn
	 * 
	 * Recursive find version of getFragmentFromBackStack
	 * 
	 * @return Found element or null if not found
	 */
	@Nullable
	protected Fragment getFragmentFromNavigation(String tags) {
		String[] fragments = split(tags);

		// Walks from the activity's manager through each child manager. The result is null as soon
		// as one segment is not found.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(getFragmentTag(fragments, 0));
		for (int i = 1; fragment != null && i < fragments.length; i++) {
			fragment = fragment.getChildFragmentManager().findFragmentByTag(getFragmentTag(fragments, i));
		}
		return fragment;
	}

	/**
	 * Get fragment from back stack by its index
	 * 
	 * @param index
	 *            Fragment index in back stack
	 * @return Found fragment, or null else
	 */
	@Nullable
	private Fragment getFragmentFromBackStack(int index) {
		if (index < 0 || index >= backStack.size())
			return null;

		return getFragmentFromNavigation(backStack.get(index));
	}

	/**
	 * Get parent fragment from back stack by its index
	 * 
	 * @param index
	 *            Parent fragment index in back stack
	 * @return Found fragment, or null else
	 */
	@Nullable
	private Fragment getParentFragmentFromBackStack(int index) {
		if (index < 0 || index >= backStack.size())
			return null;

		String tags = backStack.get(index);
		String[] fragments = split(tags);
		if (fragments.length <= 1)
			return null;

		// Segments here are never the last, so none carries '*'. A single-segment tag has no
		// parent and gives null.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragments[0]);
		for (int i = 1; fragment != null && i < fragments.length - 1; i++) {
			fragment = fragment.getChildFragmentManager().findFragmentByTag(fragments[i]);
		}
		return fragment;
	}

	/**
	 * Handle press back key
	 * 
	 * @param finishActivity
	 *            Function finish activity in case if no fragment found in back stack
	 */
	private void onBackPressed(boolean finishActivity, boolean returnToUpFirst) {
		if (returnToUpFirst) {
			removeUntilIncluding(getUpFragmentFromBackStackIndex());
		} else {
			while (backStack.size() > 1) {
				Fragment fragment = getFragmentFromBackStack(backStack.size() - 1);

				if (fragment == null) {
					removeLastBackStackEntry();
					continue;
				}

				FragmentManager fragmentManager;
				Fragment parentFragment = fragment.getParentFragment();
				if (parentFragment != null)
					fragmentManager = parentFragment.getChildFragmentManager();
				else
					fragmentManager = getSupportFragmentManager();

				// После этого имя самого верхнего фрагмента изменится
				removeLastBackStackEntry();

				if (fragmentManager
						.popBackStackImmediate(fragment.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
					showBackStack("after onBackPressed");
					return;
				}
			}
			if (finishActivity)
				finish();

		}
	}

	/**
	 * Remove all fragments in back stack including fragment with index = inclIndex
	 * 
	 * @param inclIndex
	 *            Index of first fragment INCLUDED to be removed from the stack, all fragments with bigger index are
	 *            excluded from the stack
	 */
	private void removeUntilIncluding(int inclIndex) {
		showBackStack("removeUntilIncluding");

		FragmentManager lastFragmentManager = null;

		while (backStack.size() > 1 && inclIndex < backStack.size()) {
			Fragment fragment = getFragmentFromBackStack(backStack.size() - 1);
			removeLastBackStackEntry();

			// The entry leaves the list even when its fragment is gone. Children of a parent that
			// is no longer added are skipped without a pop, since their parent's manager is no
			// longer in use.
			if (fragment != null) {
				// Отсеиваем дочерние фрагменты неактивных фрагментов,
				// проверяя активность родительских
				Fragment parentFragment = fragment.getParentFragment();
				if (parentFragment != null && !parentFragment.isAdded())
					continue;

				FragmentManager fragmentManager;
				if (parentFragment != null) {
					fragmentManager = parentFragment.getChildFragmentManager();
				} else {
					fragmentManager = getSupportFragmentManager();
				}

				fragmentManager.popBackStack(fragment.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

				if (lastFragmentManager != fragmentManager && lastFragmentManager != null)
					lastFragmentManager.executePendingTransactions();

				lastFragmentManager = fragmentManager;
			}
		}

		if (lastFragmentManager != null)
			lastFragmentManager.executePendingTransactions();
	}

	/**
	 * Register new fragment
	 * 
	 * @param fragment
	 *            Fragment to register
	 * @param tag
	 *            Unique fragment tag
	 * @return True if fragment has been registered, false otherwise
	 */
	private boolean registerBackFragment(Fragment fragment, @Nullable String tag) {
		if (tag == null)
			return false;

		if (backStack.contains(tag)) {
			// Внутреннее состояние уже содержит фрагмент с таким тэгом
			return false;
		}

		addNewBackStackEntry(fragment, tag);
		showBackStack("registerBackFragment");
		return true;
	}

	/**
	 * Builds the entry tag as the path of tags from the top-level fragment down, joined by '$',
	 * with '*' appended for an UP entry. Parent "list" with child "item" and isUp gives
	 * "list$item*".
	 */
	public void registerBackFragment(@Nullable Fragment parentFragment, @NonNull Fragment fragment, boolean isUp) {
		StringBuffer tagBuffer = new StringBuffer(fragment.getTag());
		Fragment currParent = parentFragment;
		while (currParent != null) {
			if (tagBuffer.length() > 0)
				tagBuffer.insert(0, "$");
			tagBuffer.insert(0, currParent.getTag());
			currParent = currParent.getParentFragment();
		}
		if (isUp)
			tagBuffer.append("*");

		String completeTag = tagBuffer.toString();

		// Add fragment into its parent and back stack list only if it has not
		// been registered before or to imitate replace - Popped out
		if (!registerBackFragment(fragment, completeTag)) {
			return;
		}

		FragmentManager fragmentManager;
		if (parentFragment != null)
			fragmentManager = parentFragment.getChildFragmentManager();
		else
			fragmentManager = getSupportFragmentManager();

		// The activity's own listener sees only the activity manager's stack, so each child
		// manager that holds a registered fragment needs this listener too.
		if (fragmentManager != getSupportFragmentManager())
			fragmentManager.addOnBackStackChangedListener(this);
	}

	@SuppressWarnings("unused")
	private void showBackStack(String location) {
	}

	@Override
	public void onBackStackChanged() {
		// Changes made by this class's own navigation are handled by the caller once it finishes.
		if (inProgress) {
			return;
		}

		updateInternalStateOfBackStack();
		callUpdateNavigation(null);
	}

	// </back stack>

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the tag paths are saved; the framework restores the fragments under the same tags.
		outState.putStringArrayList(BACK_STACK_OF_FRAGMENTS, backStack);
	}

	// <show fragment>

	public static void showFragmentWithNavigationAsRoot(Activity activity, @NonNull Fragment fragment, String tag,
			CharSequence title, @Nullable Extra extra, boolean isUp) {
		// Does nothing when the activity is not a FragmentActivityWithNavigationOld.
		if (activity instanceof FragmentActivityWithNavigationOld) {
			FragmentActivityWithNavigationOld activity2 = (FragmentActivityWithNavigationOld) activity;
			activity2.showFragmentWithNavigationAsRoot(fragment, tag, title, extra, isUp);
		}
	}

	public static void showFragmentWithNavigation(Activity activity, Fragment parent, int containerId,
			@NonNull Fragment fragment, String tag, CharSequence title, @Nullable Extra extra, boolean isUp) {
		if (activity instanceof FragmentActivityWithNavigationOld) {
			FragmentActivityWithNavigationOld activity2 = (FragmentActivityWithNavigationOld) activity;
			activity2.showFragmentWithNavigation(parent, containerId, fragment, tag, title, extra, isUp);
		}
	}

	public static void showFragmentWithNavigation(Activity activity, Fragment currentFragment,
			@NonNull Fragment fragment, String tag, CharSequence title, @Nullable Extra extra, boolean isUp) {
		if (activity instanceof FragmentActivityWithNavigationOld) {
			FragmentActivityWithNavigationOld activity2 = (FragmentActivityWithNavigationOld) activity;

			int containerId;

			// Uses the container that holds the current fragment's view, falling back to the
			// content view when it is not attached.
			if (currentFragment == null || currentFragment.getView() == null
					|| currentFragment.getView().getParent() == null) {
				containerId = activity2.getContentViewCompat();
			} else {
				containerId = ((ViewGroup) currentFragment.getView().getParent()).getId();
			}

			activity2.showFragmentWithNavigation(
					currentFragment != null ? currentFragment.getParentFragment() : null, containerId, fragment, tag,
					title, extra, isUp);
		}
	}

	public static void showFragmentWithNavigation(Activity activity, @NonNull Fragment fragment, String tag,
			CharSequence title, @Nullable Extra extra, boolean isUp) {
		if (activity instanceof FragmentActivityWithNavigationOld) {
			FragmentActivityWithNavigationOld activity2 = (FragmentActivityWithNavigationOld) activity;

			// The new fragment goes into the manager of the top entry's parent, so it becomes a
			// sibling of the current fragment.
			Fragment parent = activity2.getParentFragmentFromBackStack(activity2.backStack.size() - 1);

			int containerId;

			Fragment currentFragment = activity2.getCurrentFragment();
			if (currentFragment == null || currentFragment.getView() == null
					|| currentFragment.getView().getParent() == null) {
				containerId = activity2.getContentViewCompat();
			} else {
				containerId = ((ViewGroup) currentFragment.getView().getParent()).getId();
			}

			activity2.showFragmentWithNavigation(parent, containerId, fragment, tag, title, extra, isUp);
		}
	}

	public int getContentViewCompat() {
		return android.R.id.content;
	}

	public void showFragmentWithNavigationAsRoot(@NonNull Fragment fragment, String tag, CharSequence title,
			@Nullable Extra extra, boolean isUp) {
		showFragmentWithNavigation(null, getContentViewCompat(), fragment, tag, title, extra, isUp);
	}

	/**
	 * Show fragment as main fragment and add added fragment into the back stack
	 * 
	 * @param addedFragment
	 *            Added fragment
	 * @param title
	 *            Recent fragment title, used in navigation apps
	 * @param isUp
	 *            Is shown fragment considered as UP for it parent fragment from navigation apps point of view
	 */
	public FragmentManager showFragmentWithNavigation(@Nullable Fragment parent, int containerId,
			@NonNull Fragment addedFragment, @Nullable String tag, @Nullable CharSequence title,
			@Nullable Extra extra, boolean isUp) {
		// A null tag would make the entry impossible to find again, so it is rejected.
		if (tag == null)
			throw new IllegalArgumentException("showFragmentWithNavigation() called with tag == null");

		FragmentManager fragmentManager;

		if (parent == null)
			fragmentManager = getSupportFragmentManager();
		else
			fragmentManager = parent.getChildFragmentManager();

		final FragmentTransaction ft = fragmentManager.beginTransaction();

		if (extra != null) {
			extra.extra(ft, fragmentManager);
		}

		ft.replace(containerId, addedFragment, tag);

		// The first fragment shown is kept out of the framework back stack. It stays as the base
		// entry, which back navigation never pops.
		if (backStack.size() > 0) {
			// New fragment will be pushed into stack
			// to create it we need or show back or way up
			ft.setTransition(isUp ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN : FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack(tag);
		}

		if (title != null)
			ft.setBreadCrumbTitle(title);

		ft.commitAllowingStateLoss();

		// Registration happens after the commit and uses the full path tag. A duplicate path
		// leaves the list unchanged.
		registerBackFragment(parent, addedFragment, isUp);

		return fragmentManager;
	}

	/**
	 * Replace current fragment by a new one
	 * 
	 * @param newFragment
	 *            New fragment
	 * @param title
	 *            Recent fragment title, used in navigation apps
	 * @param isUp
	 *            Is shown fragment considered as UP for it parent fragment from navigation apps point of view
	 */
	public void replaceCurrentFragmentWithNavigation(@NonNull Fragment newFragment, @Nullable String tag,
			@Nullable CharSequence title, @Nullable Extra extra, boolean isUp) {
		if (tag == null)
			throw new IllegalArgumentException("replaceCurrentFragmentWithNavigation() called with tag == null");

		// The parent comes from the top entry's path with its last segment dropped, so the
		// replacement goes into the same manager as the current fragment.
		Fragment parent = getParentFragmentFromBackStack(backStack.size() - 1);

		int containerId;

		Fragment currentFragment = getCurrentFragment();
		if (currentFragment == null || currentFragment.getView() == null
				|| currentFragment.getView().getParent() == null) {
			containerId = getContentViewCompat();
		} else {
			containerId = ((ViewGroup) currentFragment.getView().getParent()).getId();
		}

		FragmentManager fragmentManager;

		if (parent == null)
			fragmentManager = getSupportFragmentManager();
		else
			fragmentManager = parent.getChildFragmentManager();

		// Above the base the current fragment's own back stack entry is popped first and the new
		// one is added under its tag, so back pops it to the screen before the current one. The pop
		// runs at once with inProgress set, so the list is not pruned before the new one is added.
		boolean aboveBase = backStack.size() > 1 && currentFragment != null;
		if (aboveBase) {
			inProgress = true;
			fragmentManager.popBackStackImmediate(currentFragment.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			inProgress = false;
		}

		final FragmentTransaction ft = fragmentManager.beginTransaction();

		if (extra != null) {
			extra.extra(ft, fragmentManager);
		}

		// The new fragment takes the current fragment's place. The old tag is removed from the
		// list before the new one is registered, which keeps the count unchanged.
		ft.replace(containerId, newFragment, tag);
		if (aboveBase) {
			ft.addToBackStack(tag);
		}
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		if (title != null) {
			ft.setBreadCrumbTitle(title);
		}

		ft.commitAllowingStateLoss();

		if (backStack.size() > 0) {
			removeLastBackStackEntry();
		}

		showBackStack("replaceCurrentFragmentWithNavigation");
		registerBackFragment(parent, newFragment, isUp);
		showBackStack("replaceCurrentFragmentWithNavigation");
	}

	// </show fragment>

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Listeners are not part of saved state, so child managers of restored entries get this
		// listener again. Index 0, the base, is skipped.
		for (int i = backStack.size() - 1; i > 0; i--) {
			Fragment fragment = getFragmentFromBackStack(i);
			if (fragment != null) {
				Fragment parentFragment = fragment.getParentFragment();
				if (parentFragment != null) {
					parentFragment.getChildFragmentManager().addOnBackStackChangedListener(this);
				}
			}
		}

		updateNavigation(getNavigationCount(), getCurrentFragment());
	}
}
