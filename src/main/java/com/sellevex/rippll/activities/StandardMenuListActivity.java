/*
 * List-screen form of the standard menu activity. It always builds the shared options menu,
 * whatever the menu flag says, and passes every selected item to UserInterfaceUtils.
 */
package com.sellevex.rippll.activities;

import android.app.ListActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.sellevex.rippll.utils.UserInterfaceUtils;

public class StandardMenuListActivity extends ListActivity
{
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		UserInterfaceUtils.createStandardMenu(menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		UserInterfaceUtils.standardMenuResponse(item, this);
		return true;
	}
}
