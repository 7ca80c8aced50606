/*
 * Lets the user pick three people filters: gender, how recent a check-in is, and how far away.
 * Each filter is a group of radio buttons whose chosen index lives in a static field on
 * MainWindow. onCreate finds the buttons, checks the one that matches the stored index, and sends
 * every click in a group to that group's setter. Each setter checks only the clicked button, turns
 * the checked states back into an index, and stores it on MainWindow. It also writes the index to
 * the app's private shared preferences, so other screens see the choice now and later launches see
 * it too.
 */
package com.sellevex.rippll.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.sellevex.rippll.MainWindow;
import com.sellevex.rippll.R;

public class PeopleSettings extends StandardMenuActivity
{
	/**
	 * Gender group, stored as 0 for both, 1 for female and 2 for male.
	 */
	RadioButton genderBoth;
	RadioButton genderFemale;
	RadioButton genderMale;

	/**
	 * Check-in recency group, stored as 0 for hour, 1 for day, 2 for week and 3 for all.
	 */
	RadioButton lastCheckinHour;
	RadioButton lastCheckinDay;
	RadioButton lastCheckinWeek;
	RadioButton lastCheckinAll;

	/**
	 * Location group, stored as 0 for nearby, 1 for city, 2 for country and 3 for anywhere.
	 */
	RadioButton locationNearby;
	RadioButton locationCity;
	RadioButton locationCountry;
	RadioButton locationAnywhere;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.people_settings);

		genderBoth = (RadioButton)findViewById(R.id.PeopleSettingsGenderBoth);
		genderFemale = (RadioButton)findViewById(R.id.PeopleSettingsGenderFemale);
		genderMale = (RadioButton)findViewById(R.id.PeopleSettingsGenderMale);

		// If the stored index is outside 0 to 2, no gender button starts checked, and the group
		// stays blank until the user picks one.
		if (MainWindow.gender == 0) {
			genderBoth.setChecked(true);
		} else if (MainWindow.gender == 1) {
			genderFemale.setChecked(true);
		} else if (MainWindow.gender == 2) {
			genderMale.setChecked(true);
		}

		// All three listeners pass the clicked view to setGender, which finds the button by
		// identity rather than by id.
		genderBoth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				setGender((RadioButton)arg);
			}
		});
		genderMale.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View arg) {
				setGender((RadioButton)arg);
			}
		});
		genderFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				setGender((RadioButton)arg);
			}
		});

		lastCheckinHour = (RadioButton)findViewById(R.id.PeopleSettingsCheckinHour);
		lastCheckinDay = (RadioButton)findViewById(R.id.PeopleSettingsCheckinDay);
		lastCheckinWeek = (RadioButton)findViewById(R.id.PeopleSettingsCheckinWeek);
		lastCheckinAll = (RadioButton)findViewById(R.id.PeopleSettingsCheckinAll);

		// Same mapping as the lastCheckin setter; a value outside 0 to 3 leaves the group
		// unchecked.
		if (MainWindow.lastCheckin == 0) {
			lastCheckinHour.setChecked(true);
		} else if (MainWindow.lastCheckin == 1) {
			lastCheckinDay.setChecked(true);
		} else if (MainWindow.lastCheckin == 2) {
			lastCheckinWeek.setChecked(true);
		} else if (MainWindow.lastCheckin == 3) {
			lastCheckinAll.setChecked(true);
		}

		lastCheckinHour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				setLastCheckin((RadioButton)arg);
			}
		});
		lastCheckinDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				setLastCheckin((RadioButton)arg);
			}
		});
		lastCheckinWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				setLastCheckin((RadioButton)arg);
			}
		});
		lastCheckinAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				setLastCheckin((RadioButton)arg);
			}
		});

		locationNearby = (RadioButton)findViewById(R.id.PeopleSettingsWhereNearby);
		locationCity = (RadioButton)findViewById(R.id.PeopleSettingsWhereCity);
		locationCountry = (RadioButton)findViewById(R.id.PeopleSettingsWhereCountry);
		locationAnywhere = (RadioButton)findViewById(R.id.PeopleSettingsWhereAnywhere);

		// Same mapping as setLocation; a value outside 0 to 3 leaves the group unchecked.
		if (MainWindow.location == 0) {
			locationNearby.setChecked(true);
		} else if (MainWindow.location == 1) {
			locationCity.setChecked(true);
		} else if (MainWindow.location == 2) {
			locationCountry.setChecked(true);
		} else if (MainWindow.location == 3) {
			locationAnywhere.setChecked(true);
		}

		locationNearby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				setLocation((RadioButton)arg);
			}
		});
		locationCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				setLocation((RadioButton)arg);
			}
		});
		locationCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				setLocation((RadioButton)arg);
			}
		});
		locationAnywhere.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				setLocation((RadioButton)arg);
			}
		});

	}

	/**
	 * Each button is checked only if it is the same object as buttonChosen, so at most one stays
	 * checked. The index is then read back from the checked states. For example, picking
	 * genderFemale gives false, true, false, which yields 1. A button from another group unchecks
	 * all three and falls through to 2.
	 */
	public void setGender (RadioButton buttonChosen) {
		genderBoth.setChecked(buttonChosen == genderBoth);
		genderFemale.setChecked(buttonChosen == genderFemale);
		genderMale.setChecked(buttonChosen == genderMale);

		MainWindow.gender = (genderBoth.isChecked() ? 0 : (genderFemale.isChecked() ? 1 : 2));

		// The file name and key come from MainWindow, so whatever reads preferences at startup
		// finds the value under the same key.
		SharedPreferences preferences = getSharedPreferences(MainWindow.APP_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();		
		editor.putInt(MainWindow.GENDER_KEY, MainWindow.gender);
		// commit writes synchronously before returning, so the saved value matches the static
		// field as soon as the click handler ends.
		editor.commit();
	}

	public void setLastCheckin(RadioButton buttonChosen) {
		lastCheckinHour.setChecked(buttonChosen == lastCheckinHour);
		lastCheckinDay.setChecked(buttonChosen == lastCheckinDay);
		lastCheckinWeek.setChecked(buttonChosen == lastCheckinWeek);
		lastCheckinAll.setChecked(buttonChosen == lastCheckinAll);

		// The nested ternaries give 0 for hour, 1 for day and 2 for week. When none of those three
		// is checked, the result is 3, which covers all and also a foreign button.
		MainWindow.lastCheckin = (lastCheckinHour.isChecked() ? 0 : 
			(lastCheckinDay.isChecked() ? 1 : 
				(lastCheckinWeek.isChecked() ? 2 : 3)));

		SharedPreferences preferences = getSharedPreferences(MainWindow.APP_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();		
		editor.putInt(MainWindow.LAST_CHECKIN_KEY, MainWindow.lastCheckin);
		editor.commit();

	}

	public void setLocation (RadioButton buttonChosen) {
		locationNearby.setChecked(buttonChosen == locationNearby);
		locationCity.setChecked(buttonChosen == locationCity);
		locationCountry.setChecked(buttonChosen == locationCountry);
		locationAnywhere.setChecked(buttonChosen == locationAnywhere);

		// Same fall-through as check-in: 0 nearby, 1 city, 2 country, and 3 whenever none of the
		// first three is checked.
		MainWindow.location = (locationNearby.isChecked() ? 0 : 
			(locationCity.isChecked() ? 1 : 
				(locationCountry.isChecked() ? 2 : 3)));

		SharedPreferences preferences = getSharedPreferences(MainWindow.APP_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();		
		editor.putInt(MainWindow.LOCATION_KEY, MainWindow.location);
		editor.commit();
	}

}
