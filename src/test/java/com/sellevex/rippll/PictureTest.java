/*
 * Drives the AddPicture screen with three kinds of "data" extra: a Message to send, the logged-in
 * Person whose picture is being set, and a Place to add a photo to. A dialog first asks for the
 * source of the picture: the negative button opens the gallery and the positive button opens the
 * TakePicture camera screen. A gallery choice is simulated by inserting a media store row, writing
 * bytes to the file it names and returning its URI as the picked result. After the Add button is
 * pressed, the test waits for the screen to finish and then reads the outcome back through
 * WebService. Each test starts from StandIn.setUp with Me registered and logged in.
 */
package com.sellevex.rippll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.MotionEvent;
import android.view.View;

import com.sellevex.rippll.activities.AddPicture;
import com.sellevex.rippll.activities.TakePicture;
import com.sellevex.rippll.model.Message;
import com.sellevex.rippll.model.Place;
import com.sellevex.rippll.utils.DrawableManager;
import com.sellevex.rippll.utils.UserInterfaceUtils;
import com.sellevex.rippll.webservice.WebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Add a picture from the gallery or the camera; the pictures come back from the web. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	/**
	 * Id of the user registered in setUp.
	 */
	private String me;

	@Before
	public void setUp() throws Exception {
		StandIn.setUp();
		// register leaves Me logged in, so MainWindow.getLoggedInUser is Me in the tests below.
		me = StandIn.register("Me", false, 51.5, -0.1);
	}

	/**
	 * Opens AddPicture with the extra and answers its source dialog. The looper is idled so the
	 * click's effects, such as starting the gallery or the camera, happen before the test inspects
	 * them.
	 */
	private static ActivityController<AddPicture> addPicture(Serializable data, int button) {
		ActivityController<AddPicture> controller = Robolectric.buildActivity(AddPicture.class, new Intent().putExtra("data", data)).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The gallery was opened: the user picks a picture it holds, with these bytes. */
	private static void pick(AddPicture add, byte[] picture) throws Exception {
		// The gallery must have been started for a result with ACTION_PICK; that request is
		// answered below.
		IntentForResult gallery = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		ContentValues values = new ContentValues();
		values.put(ImageColumns.DISPLAY_NAME, "picture.jpg");
		// The inserted row gets a file path in its DATA column; the test writes the picture bytes
		// to that file, creating its folders first.
		Uri uri = add.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor cursor = add.getContentResolver().query(uri, null, null, null, null);
		cursor.moveToFirst();
		File file = new File(cursor.getString(cursor.getColumnIndex(ImageColumns.DATA)));
		cursor.close();
		file.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(file);
		stream.write(picture);
		stream.close();
		// Returns the row's URI to AddPicture as the picked item.
		shadowOf(add).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** A finger on the screen: a disabled button takes no tap. */
	private static void tap(View view) {
		// Down and up at (1, 1) inside the view, with time and meta state 0, make a tap that goes
		// through the view's own touch handling.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// Runs whatever the tap posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A blank square bitmap compressed to JPEG at quality 90; its width is later read back to
	 * identify the upload.
	 */
	private static byte[] jpeg(int size) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
		return stream.toByteArray();
	}

	@Test
	public void galleryPictureIsSentAsAPictureMessage() throws Exception {
		// Registering Bob logs him in, so Me is logged in again next.
		String bob = StandIn.register("Bob", true, 51.5, -0.1);
		StandIn.login(me);
		Message message = new Message();
		message.setText("Look at this");
		message.setSenderId(me);
		message.setRecipientUserId(bob);
		final AddPicture add = addPicture(message, AlertDialog.BUTTON_NEGATIVE).get();
		// An 8 × 8 picture is picked from the gallery.
		pick(add, jpeg(8));
		add.findViewById(R.id.AddPictureAddButton).performClick();
		// The upload runs in the background; the screen finishes when it is done.
		StandIn.waitFor(() -> add.isFinishing());

		Message sent = WebService.getInstance().getConversation(bob, null).get(0);
		assertEquals("Look at this", sent.getText());
		assertEquals(me, sent.getSenderId());
		// The full image is downloaded again; its width of 8 shows that the picked bytes were
		// stored.
		BitmapDrawable full = (BitmapDrawable) DrawableManager.fetchDrawable(UserInterfaceUtils.getFullImageUrl(sent.getImageUrl()), false);
		assertEquals(8, full.getBitmap().getWidth());
	}

	@Test
	public void cameraPictureIsSavedThenPickedAsTheProfilePicture() throws Exception {
		// The positive button chooses the camera, which AddPicture starts for a result.
		ActivityController<AddPicture> controller = addPicture(MainWindow.getLoggedInUser(), AlertDialog.BUTTON_POSITIVE);
		final AddPicture add = controller.get();
		IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(TakePicture.class.getName(), camera.intent.getComponent().getClassName());

		// The camera screen is built by hand because Robolectric does not start it.
		TakePicture take = Robolectric.buildActivity(TakePicture.class).setup().get();
		// The test taps twice, 5 ms apart, before expecting the screen to finish with RESULT_OK.
		tap(take.findViewById(R.id.TakePictureButton));
		Thread.sleep(5);
		tap(take.findViewById(R.id.TakePictureButton));
		assertTrue(take.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(take).getResultCode());
		// Exactly one file with the "Purpll_" prefix must have been saved in external storage.
		File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("Purpll_"));
		assertEquals(1, saved.length);

		// AddPicture is paused and stopped, as it would be while another screen is in front,
		// before it gets the camera result.
		controller.pause().stop();
		shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// Receiving the camera result makes AddPicture send ACTION_MEDIA_MOUNTED as the first
		// broadcast.
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		controller.restart();
		// Back on screen, AddPicture opens the gallery, and the saved camera file is picked from
		// it.
		pick(add, Files.readAllBytes(saved[0].toPath()));
		add.findViewById(R.id.AddPictureAddButton).performClick();
		StandIn.waitFor(() -> add.isFinishing());
		String thumbnail = MainWindow.getLoggedInUser().getThumbnailUrl();
		// The logged-in user's thumbnail now points to an uploaded photo.
		assertTrue(thumbnail.contains("/photos/"));
	}

	@Test
	public void galleryPictureIsAddedToThePlace() throws Exception {
		Place place = WebService.getInstance().getPlace("108", null);
		// The place may have no photo list yet, which counts as 0.
		int photos = place.getPhotos() == null ? 0 : place.getPhotos().size();
		final AddPicture add = addPicture(place, AlertDialog.BUTTON_NEGATIVE).get();
		pick(add, jpeg(4));
		add.findViewById(R.id.AddPictureAddButton).performClick();
		StandIn.waitFor(() -> add.isFinishing());
		// The place is fetched again, so the extra photo must be stored on the server.
		assertEquals(photos + 1, WebService.getInstance().getPlace("108", null).getPhotos().size());
	}

	@Test
	public void cancelledGalleryClosesTheScreen() throws Exception {
		// Without a pick, the screen stays open until the gallery returns.
		AddPicture add = addPicture(MainWindow.getLoggedInUser(), AlertDialog.BUTTON_NEGATIVE).get();
		IntentForResult gallery = shadowOf(add).getNextStartedActivityForResult();
		assertFalse(add.isFinishing());
		// A cancelled gallery returns no data, and AddPicture finishes.
		shadowOf(add).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
		assertTrue(add.isFinishing());
	}
}
