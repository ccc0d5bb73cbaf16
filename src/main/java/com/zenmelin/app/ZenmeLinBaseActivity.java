/*
 * Base activity that attaches the main menu to the navigation drawer and keeps its checked entry
 * in step with getNavDrawerItem. It also forwards start, stop and low-memory events to ImageCache.
 */
package com.zenmelin.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenmelin.common.FragmentActivityWithDrawer;
import com.zenmelin.common.MenuAdapter;
import com.zenmelin.common.R;
import com.zenmelin.image.ImageCache;

public class ZenmeLinBaseActivity extends FragmentActivityWithDrawer
{
	private MenuAdapter menuAdapter;
	
	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		this.menuAdapter = MenuAdapter.applyMenuAdapter(this, R.menu.main);
		this.menuAdapter.setChecked(getNavDrawerItem());
		
		// Passes true when no drawer item is named, which is the default here.
		setBaseIsAlsoUp(getNavDrawerItem() == null);

		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public void updateNavigation(int navigationOffset, Fragment targetFragment)
	{
		super.updateNavigation(navigationOffset, targetFragment);
		
		// menuAdapter is set only in onPostCreate, so navigation updates before then skip the
		// checked state.
		if (this.menuAdapter != null)
			this.menuAdapter.setChecked(getNavDrawerItem());
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		ImageCache.onActivityStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		ImageCache.onActivityStop();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		
		ImageCache.onActivityLowMemory();
	}
	
	/**
	 * Returns null here, so no menu entry is checked unless a subclass overrides it.
	 */
	public String getNavDrawerItem()
	{
		return null;
	};
}
