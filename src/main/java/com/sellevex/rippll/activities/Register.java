/*
 * Collects sign-up details and gates them on two required checkboxes. It then sends them to the
 * web service on a worker thread. Back on the UI thread, a successful result's user id becomes the
 * logged-in person and is saved to preferences, and the screen opens the profile editor. Otherwise
 * the service's message, or a generic one, appears in the error view.
 */
package com.sellevex.rippll.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sellevex.rippll.MainWindow;
import com.sellevex.rippll.R;
import com.sellevex.rippll.webservice.WebService;

import java.util.Map;

public class Register extends StandardMenuActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);

		Button completeButton = (Button)findViewById(R.id.RegisterComplete);
		completeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0)
			{
				register();
			}
		});
	}

	public void register()
	{
		ProgressBar loadingSpinner = (ProgressBar)findViewById(R.id.RegisterSpinner);
		loadingSpinner.setVisibility(View.VISIBLE);

		TextView errorView = (TextView)findViewById(R.id.RegisterError);

		// Clears the message from an earlier attempt before the checks run.
		errorView.setText("");

		CheckBox ageCheckbox = (CheckBox)findViewById(R.id.RegisterOver16Checkbox);
		CheckBox termsCheckbox = (CheckBox)findViewById(R.id.RegisterAcceptTermsCheckbox);

		// The checks run in order, so with both boxes unticked only the age message shows. The
		// spinner is hidden on either failure because no request starts.
		if (!ageCheckbox.isChecked()) {
			errorView.setText("You must be over 16.");
			loadingSpinner.setVisibility(View.INVISIBLE);
		} else if (!termsCheckbox.isChecked()) {
			errorView.setText("You must accept the terms.");
			loadingSpinner.setVisibility(View.INVISIBLE);
		} else {
			// The web call runs off the UI thread. The spinner stays visible until
			// completeRegister hides it.
			Thread t = new Thread(new Runnable() {
				public void run()
				{
					registerInBackground();
				}
			});
			t.start();			
		}
	}

	public void registerInBackground()
	{
		// The form fields are read here on the worker thread, just before the request is sent.
		final String firstName = ((EditText)findViewById(R.id.RegisterFirstName)).getText().toString();
		final String lastName = ((EditText)findViewById(R.id.RegisterLastName)).getText().toString();
		final String mobile = ((EditText)findViewById(R.id.RegisterMobile)).getText().toString();
		final String email = ((EditText)findViewById(R.id.RegisterEmail)).getText().toString(); 
		final boolean isMale = ((RadioButton)findViewById(R.id.RegisterMaleRadio)).isChecked();
		final Map<String, String> results = WebService.getInstance().register(firstName, lastName, email, mobile, isMale, this);

		runOnUiThread(new Runnable() {
			public void run() {
				// A status of Success in any letter case counts as success. The returned userID
				// becomes the logged-in person and is saved under LOGGED_IN_USER so it is still
				// there after a restart.
				if (results != null && "Success".equalsIgnoreCase(results.get("status"))) {
					String newUserId = results.get("userID");
					MainWindow.setLoggedInPerson(newUserId);
					
					SharedPreferences preferences = getSharedPreferences(MainWindow.APP_PREFERENCES, MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(MainWindow.LOGGED_IN_USER, newUserId);
					editor.commit();
				}
				
				// Called in the same UI-thread runnable, after the preference write, for success
				// and failure alike.
				completeRegister(results);
			}});
	}

	public void completeRegister(Map<String, String> result)
	{
		ProgressBar loadingSpinner = (ProgressBar)findViewById(R.id.RegisterSpinner);
		loadingSpinner.setVisibility(View.INVISIBLE);

		TextView errorView = (TextView)findViewById(R.id.RegisterError);
		if (result != null && "Success".equalsIgnoreCase(result.get("status"))) {
			Intent intent = new Intent(this, EditUserProfile.class);
			// finish removes this screen, so going back from the profile editor skips
			// registration.
			finish();
			startActivity(intent);
		} else if (result != null && result.get("uiMessage") != null) {
			errorView.setText(result.get("uiMessage"));

		} else {
			errorView.setText("Error creating profile");
		}
	}
}
