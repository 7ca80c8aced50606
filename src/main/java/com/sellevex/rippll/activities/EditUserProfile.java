/*
 * Edits the logged-in user's profile. onStart requires a login: it fills every field from the
 * person that MainWindow returns, or it finishes. Saving copies the fields into that person on a
 * worker thread, sends it with WebService.updateUser, and shows the outcome in a label on the UI
 * thread. Changing the picture goes through AddPicture, with the person as its "data" extra.
 */
package com.sellevex.rippll.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellevex.rippll.MainWindow;
import com.sellevex.rippll.R;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.utils.DrawableManager;
import com.sellevex.rippll.utils.UserInterfaceUtils;
import com.sellevex.rippll.webservice.WebService;

import java.util.Map;

public class EditUserProfile extends StandardMenuActivity {
	private Person person;
	private EditText about;
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText password;
	private EditText homeCity;
	private EditText homeCountry;
	private EditText mobileNumber;
	private EditText dob;	
	private EditText motto;		
	private CheckBox pushOn;		
	private CheckBox emailOn;		
	private ImageView image;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_user_profile);
		
		image = (ImageView) findViewById(R.id.EditUserProfileImage);
		about = (EditText) findViewById(R.id.EditUserProfileAboutText);
		firstName = (EditText) findViewById(R.id.EditUserProfileFirstName);
		lastName = (EditText) findViewById(R.id.EditUserProfileLastName);
		email = (EditText) findViewById(R.id.EditUserProfileEmail);
		password = (EditText) findViewById(R.id.EditUserProfilePassword);
		homeCity = (EditText) findViewById(R.id.EditUserProfileHomeCity);
		homeCountry = (EditText) findViewById(R.id.EditUserProfileHomeCountry);
		mobileNumber = (EditText) findViewById(R.id.EditUserProfileMobileNumber);
		dob = (EditText) findViewById(R.id.EditUserProfileDob);
		motto = (EditText) findViewById(R.id.EditUserProfileMotto);
		pushOn = (CheckBox) findViewById(R.id.EditUserProfilePushOn);
		emailOn = (CheckBox) findViewById(R.id.EditUserProfileEmailOn);

		
		Button uploadButton = (Button) findViewById(R.id.EditUserProfileChangeImageButton);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				uploadPicture();
			}
		});
		Button updateButton = (Button) findViewById(R.id.EditUserProfileUpdateButton);
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				save();
			}
		});
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back from AddPicture refills the fields from the current
		// logged-in person; when showLoginIfNotLoggedIn returns true, this screen finishes
		// instead.
		if(!UserInterfaceUtils.showLoginIfNotLoggedIn(this)) {
			// person is used later by saveInBackground and uploadPicture, so both depend on
			// onStart having run with a logged-in user.
			person = MainWindow.getLoggedInUser();
			DrawableManager.fetchDrawableOnThread(person.getThumbnailUrl(), image);
			about.setText(person.getAboutMe());
			firstName.setText(person.getFirstName());
			lastName.setText(person.getLastName());
			email.setText(person.getEmail());
			password.setText(person.getPassword());
			homeCity.setText(person.getHomeTown());
			homeCountry.setText(person.getHomeCountry());
			mobileNumber.setText(person.getMobile());
			dob.setText(person.getDob());
			motto.setText(person.getMotto());
			pushOn.setChecked(person.isPushAlertsOn());
			emailOn.setChecked(person.isEmailAlertsOn());
		} else {
			finish();
		}
	}	
	
	/**
	 * Save the changes to the user's profile.
	 */
	public void save() {
    	((ProgressBar) findViewById(R.id.EditUserProfileSpinner)).setVisibility(View.VISIBLE);

		Thread thread = new Thread ( new Runnable() {

			public void run() {
				saveInBackground();
			}
			
		});
		thread.start();
	}
	
	//runs in its own thread
		public void saveInBackground() {
			// Every field is copied, changed or not, so the whole profile goes out in one
			// updateUser call.
			person.setAboutMe(about.getText().toString());
			person.setFirstName(firstName.getText().toString());
			person.setLastName(lastName.getText().toString());
			person.setEmail(email.getText().toString());
			person.setPassword(password.getText().toString());
			person.setHomeTown(homeCity.getText().toString());
			person.setHomeCountry(homeCountry.getText().toString());
			person.setMobile(mobileNumber.getText().toString());
			person.setDob(dob.getText().toString());
			person.setMotto(motto.getText().toString());
			person.setPushAlertsOn(pushOn.isChecked());
			person.setEmailAlertsOn(emailOn.isChecked());
			
			// results is final so that the UI runnable can read it; null means no usable response.
			final Map<String, String> results = WebService.getInstance().updateUser(person, this);
			
			// Now perform UI stuff in the main thread
			runOnUiThread( new Runnable () {
				public void run() {
					completeSave(results);
					
				}			
			});
		}

		// this is now in the main thread again.
		public void completeSave(Map<String, String> results) {
			// Outcomes are checked in order: a "Success" status wins, then a uiMessage from the
			// server, then a generic error. For example, a status of "Failed" with a uiMessage of
			// "X" shows "X".
			if(results != null && results.get("status").equalsIgnoreCase("Success")) {
				TextView errorLabel = (TextView) findViewById(R.id.EditUserProfileErrorLabel);
				errorLabel.setText("Successfully updated.");
			} else if (results != null && results.get("uiMessage") != null) {
				TextView errorLabel = (TextView) findViewById(R.id.EditUserProfileErrorLabel);
				errorLabel.setText(results.get("uiMessage"));
			} else {
				TextView errorLabel = (TextView) findViewById(R.id.EditUserProfileErrorLabel);
				errorLabel.setText("Error updating user.");
			}
			((ProgressBar) findViewById(R.id.EditUserProfileSpinner)).setVisibility(View.INVISIBLE);
		}
	
	
	public void uploadPicture() {
		Intent addPicture = new Intent(this, AddPicture.class);
		// AddPicture sees a Person here and uploads the picture as the profile image.
		addPicture.putExtra("data", person);
		startActivity(addPicture);
	}
	
	
}
