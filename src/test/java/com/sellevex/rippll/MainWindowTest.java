package com.sellevex.rippll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	@Test
	public void startShowsHomeScreen() throws Exception {
		MainWindow main = Robolectric.buildActivity(MainWindow.class).setup().get();
		assertEquals("Inbox", ((Button) main.findViewById(R.id.Button01)).getText().toString());
		assertEquals("http://localhost:8390/", MainWindow.webServiceUrl);
		((Button) main.findViewById(R.id.Button03)).performClick();
		assertEquals(ViewPlaceList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
