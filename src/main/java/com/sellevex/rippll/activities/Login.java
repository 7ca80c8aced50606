/*
 * Signs the user in with email and password. The button clears the error, shows a spinner, hides
 * the keyboard and calls WebService.login on a worker thread. The result map is kept in
 * lastLoginResults, and completeLogin reads it on the UI thread. On success the user is set in
 * MainWindow, the id is saved to shared preferences and the screen closes. Otherwise the error
 * label shows the server's uiMessage or a generic message.
 */
package com.sellevex.rippll.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellevex.rippll.MainWindow;
import com.sellevex.rippll.R;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.utils.UserInterfaceUtils;
import com.sellevex.rippll.webservice.WebService;

import java.util.Map;

public class Login extends StandardMenuActivity {
	/**
	 * Written by the worker thread and read by completeLogin, which is posted only after the
	 * write.
	 */
	private Map<String, String> lastLoginResults;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		Button login = (Button) findViewById(R.id.LoginButton);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				login();
			}
		});
		Button register = (Button) findViewById(R.id.RegisterButton);
		register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent register = new Intent(Login.this, Register.class);
				startActivity(register);
			}
		});
		Button forgottenPassword = (Button) findViewById(R.id.ForgottenPasswordButton);
		forgottenPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showForgottenPassword();
			}
		});
	}
	
	public void showForgottenPassword() {
		// Opens the forgotten-password page inside the app, with MainWindow's partner id added as
		// a query parameter.
		UserInterfaceUtils.showWebviewInApp(this, "https://www.placefinder.example/ForgottenPassword.aspx?partnerID="+MainWindow.getPartnerId());
	}
	
	public void login() {
    	TextView errorLabel = (TextView) findViewById(R.id.LoginError);
    	errorLabel.setText("");
    	((ProgressBar) findViewById(R.id.LoginSpinner)).setVisibility(View.VISIBLE);

    	//hide the keyboard
		EditText email = (EditText) findViewById(R.id.LoginEmail);
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    // The email field's window token tells the input manager which window's keyboard to close.
	    imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
		
		Thread thread = new Thread ( new Runnable() {

			public void run() {
				loginInBackground();
			}
			
		});
		thread.start();
	}

	private void loginInBackground() {
		EditText email = (EditText) findViewById(R.id.LoginEmail);
		EditText password = (EditText) findViewById(R.id.LoginPassword);
		
		lastLoginResults = WebService.getInstance().login(email.getText().toString(), password.getText().toString(), this);
		
		runOnUiThread( completeLogin );
	}
	
	private Runnable completeLogin = new Runnable() {
		public void run() {
	    	((ProgressBar) findViewById(R.id.LoginSpinner)).setVisibility(View.INVISIBLE);
			// Calling equalsIgnoreCase on the literal means a missing status counts as failure
			// without an extra null check.
			if(lastLoginResults != null && "Success".equalsIgnoreCase(lastLoginResults.get("status"))) {
				// Now we've decided we're logged in, we need to provide follow up UI changes these are 
				// best done at this level
				Person person = MainWindow.setLoggedInPerson(lastLoginResults.get("userID"));
				if(person != null) {
					SharedPreferences settings = getSharedPreferences(MainWindow.APP_PREFERENCES, MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// The id is written under LOGGED_IN_USER in the app's private preferences, and
					// commit writes it before the screen closes.
					editor.putString(MainWindow.LOGGED_IN_USER, person.getId());
					editor.commit();
					
					// The screen closes only after the id is saved, which returns the user to
					// whichever screen opened login.
					finish();
				} else {
			    	TextView errorLabel = (TextView) findViewById(R.id.LoginError);
			    	errorLabel.setText("Error logging in");
				}
			} else if (lastLoginResults != null && lastLoginResults.get("uiMessage") != null) {
		    	TextView errorLabel = (TextView) findViewById(R.id.LoginError);
				errorLabel.setText(lastLoginResults.get("uiMessage"));
			} else {
		    	TextView errorLabel = (TextView) findViewById(R.id.LoginError);
		    	errorLabel.setText("Error logging in");
			}
		}		
	};
}
