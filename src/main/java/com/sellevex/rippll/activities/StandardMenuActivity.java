/*
 * Base activity that builds the shared options menu only while MainWindow.hasMenu is true.
 * Otherwise it returns false, so no menu appears. Every selected item goes to UserInterfaceUtils,
 * and the activity reports it as handled.
 */
package com.sellevex.rippll.activities;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.sellevex.rippll.MainWindow;
import com.sellevex.rippll.utils.UserInterfaceUtils;

public class StandardMenuActivity extends Activity
{
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean handled = false;

		if (MainWindow.hasMenu) {
			UserInterfaceUtils.createStandardMenu(menu);
			handled = true;
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		UserInterfaceUtils.standardMenuResponse(item, this);
		return true;
	}
}
