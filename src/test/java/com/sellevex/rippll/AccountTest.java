/*
 * Drives the Login, Register and EditUserProfile activities under Robolectric after StandIn.setUp.
 * Each test types into fields and clicks buttons, then checks both the screen and what the service
 * stored. Results that depend on the service arrive after the click returns, so the tests poll
 * with StandIn.waitFor before asserting; checks done on the form itself are asserted right after
 * the click. Static state in MainWindow and WebService carries the logged-in user between the
 * steps of a test.
 */
package com.sellevex.rippll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sellevex.rippll.activities.AddPicture;
import com.sellevex.rippll.activities.EditUserProfile;
import com.sellevex.rippll.activities.Login;
import com.sellevex.rippll.activities.Register;
import com.sellevex.rippll.activities.WebViewer;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.webservice.WebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log in, register and edit profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() throws Exception {
		StandIn.setUp();
	}

	/**
	 * Replaces the field's text directly, without key events.
	 */
	private static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void loginShowsTheServiceMessageThenLogsInAndSavesTheUser() throws Exception {
		// register takes no password, so the password is set afterwards through updateUser.
		String id = StandIn.register("Hal", true, 51.5, -0.1);
		Person hal = MainWindow.getLoggedInUser();
		hal.setPassword("secret");
		WebService.getInstance().updateUser(hal, null);
		// Clearing the static user makes Login start logged out, which the assertNull after the
		// wrong password depends on.
		MainWindow.loggedInUser = null;

		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.LoginEmail, hal.getEmail());
		type(login, R.id.LoginPassword, "wrong");
		login.findViewById(R.id.LoginButton).performClick();
		// Polls until the label fills, because the answer to the login request arrives after
		// performClick returns.
		StandIn.waitFor(() -> text(login, R.id.LoginError).length() > 0);
		assertEquals("Wrong email or password.", text(login, R.id.LoginError));
		assertNull(MainWindow.getLoggedInUser());

		type(login, R.id.LoginPassword, "secret");
		login.findViewById(R.id.LoginButton).performClick();
		StandIn.waitFor(() -> login.isFinishing());
		assertEquals(id, MainWindow.getLoggedInUser().getId());
		// A successful login also stores the user id in the app's shared preferences, which
		// MainWindow reads at its next start.
		assertEquals(id, RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
				.getString(MainWindow.LOGGED_IN_USER, null));

		login.findViewById(R.id.ForgottenPasswordButton).performClick();
		// The forgotten-password button opens a web page screen whose url extra points at the
		// password page.
		assertTrue(shadowOf(login).getNextStartedActivity().getStringExtra("url").contains("ForgottenPassword.aspx"));
		login.findViewById(R.id.RegisterButton).performClick();
		assertEquals(Register.class.getName(), StandIn.startedClass(login));
	}

	@Test
	public void loginWithoutTheServiceSaysErrorLoggingIn() throws Exception {
		// Binding port 0 picks a free port, and closing it leaves nothing listening there, so the
		// login request is refused and Login shows its generic error.
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		socket.close();
		MainWindow.webServiceUrl = "http://localhost:" + socket.getLocalPort() + "/";
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.LoginEmail, "nobody@example.com");
		login.findViewById(R.id.LoginButton).performClick();
		StandIn.waitFor(() -> text(login, R.id.LoginError).length() > 0);
		assertEquals("Error logging in", text(login, R.id.LoginError));
	}

	@Test
	public void registerChecksTheBoxesThenLogsInAndOpensTheProfile() throws Exception {
		final Register register = Robolectric.buildActivity(Register.class).setup().get();
		type(register, R.id.RegisterFirstName, "Ivy");
		type(register, R.id.RegisterLastName, "Lane");
		type(register, R.id.RegisterMobile, "07700900123");
		type(register, R.id.RegisterEmail, "ivy@example.com");
		register.findViewById(R.id.RegisterComplete).performClick();
		// The over-16 check comes before the terms check, and both errors are shown straight after
		// the click without waiting for the service.
		assertEquals("You must be over 16.", text(register, R.id.RegisterError));
		((CheckBox) register.findViewById(R.id.RegisterOver16Checkbox)).setChecked(true);
		register.findViewById(R.id.RegisterComplete).performClick();
		assertEquals("You must accept the terms.", text(register, R.id.RegisterError));
		((CheckBox) register.findViewById(R.id.RegisterAcceptTermsCheckbox)).setChecked(true);
		// The female radio leads to gender F, matching the M/F value WebService.register sends.
		register.findViewById(R.id.RegisterFemaleRadio).performClick();
		register.findViewById(R.id.RegisterComplete).performClick();

		StandIn.waitFor(() -> register.isFinishing());
		Person ivy = MainWindow.getLoggedInUser();
		assertEquals("Ivy", ivy.getFirstName());
		assertEquals("F", ivy.getGender());
		assertEquals("ivy@example.com", ivy.getEmail());
		// After registering, the new user is sent on to the profile editor.
		assertEquals(EditUserProfile.class.getName(), StandIn.startedClass(register));

		final Register again = Robolectric.buildActivity(Register.class).setup().get();
		// Only the case differs from the stored address, and the service still reports it as
		// taken.
		type(again, R.id.RegisterEmail, "IVY@example.com");
		((CheckBox) again.findViewById(R.id.RegisterOver16Checkbox)).setChecked(true);
		((CheckBox) again.findViewById(R.id.RegisterAcceptTermsCheckbox)).setChecked(true);
		again.findViewById(R.id.RegisterComplete).performClick();
		StandIn.waitFor(() -> text(again, R.id.RegisterError).length() > 0);
		assertEquals("That email address is already registered.", text(again, R.id.RegisterError));
	}

	@Test
	public void editProfileShowsTheUserAndSavesEveryField() throws Exception {
		// nanoTime keeps the address unique across runs; it belongs to another person, so Kim can
		// later try to take it.
		String taken = "jo" + System.nanoTime() + "@example.com";
		WebService.getInstance().register("Jo", "Other", taken, "", false, null);
		String id = StandIn.register("Kim", false, 51.5, -0.1);

		final EditUserProfile edit = Robolectric.buildActivity(EditUserProfile.class).setup().get();
		assertEquals("Kim", text(edit, R.id.EditUserProfileFirstName));
		type(edit, R.id.EditUserProfileFirstName, "Kimberley");
		type(edit, R.id.EditUserProfilePassword, "pa55");
		type(edit, R.id.EditUserProfileHomeCity, "London");
		type(edit, R.id.EditUserProfileDob, "01/02/1990");
		type(edit, R.id.EditUserProfileMotto, "Carpe diem");
		((CheckBox) edit.findViewById(R.id.EditUserProfilePushOn)).setChecked(true);
		edit.findViewById(R.id.EditUserProfileUpdateButton).performClick();
		StandIn.waitFor(() -> text(edit, R.id.EditUserProfileErrorLabel).length() > 0);
		assertEquals("Successfully updated.", text(edit, R.id.EditUserProfileErrorLabel));

		// Reads the person back from the service, so the assertions check what was stored and not
		// what the form shows.
		Person saved = WebService.getInstance().getPerson(id, null);
		assertEquals("Kimberley", saved.getFirstName());
		assertEquals("pa55", saved.getPassword());
		assertEquals("London", saved.getHomeTown());
		assertEquals("Carpe diem", saved.getMotto());
		assertTrue(saved.isPushAlertsOn());
		// The email alerts box was left unchecked, so it is sent as 0 and read back as false.
		assertFalse(saved.isEmailAlertsOn());
		assertTrue(saved.getAge() >= 36);

		type(edit, R.id.EditUserProfileEmail, taken);
		((TextView) edit.findViewById(R.id.EditUserProfileErrorLabel)).setText("");
		edit.findViewById(R.id.EditUserProfileUpdateButton).performClick();
		StandIn.waitFor(() -> text(edit, R.id.EditUserProfileErrorLabel).length() > 0);
		assertEquals("That email address is already registered.", text(edit, R.id.EditUserProfileErrorLabel));

		edit.findViewById(R.id.EditUserProfileChangeImageButton).performClick();
		android.content.Intent picture = shadowOf(edit).getNextStartedActivity();
		assertEquals(AddPicture.class.getName(), picture.getComponent().getClassName());
		// The profile image screen receives the logged-in person as the serializable data extra.
		assertEquals(id, ((Person) picture.getSerializableExtra("data")).getId());
	}

	@Test
	public void editProfileWhenLoggedOutAsksToLogIn() throws Exception {
		EditUserProfile edit = Robolectric.buildActivity(EditUserProfile.class).setup().get();
		assertEquals(Login.class.getName(), StandIn.startedClass(edit));
		// Without a logged-in user the editor starts Login and closes itself.
		assertTrue(edit.isFinishing());
	}
}
