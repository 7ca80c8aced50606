/*
 * Shows a live camera preview and, on one button press, captures a single JPEG, writes it to
 * external storage and closes with a result. The camera is opened in onResume and released in
 * onPause. The preview starts once the surface exists, and the capture callback ends the activity.
 */
package com.sellevex.rippll.activities;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.sellevex.rippll.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera preview with a button: saves the picture taken as a JPEG on the
 * external storage, where AddPicture then picks it from the gallery.
 */
public class TakePicture extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback
{
	private Camera camera;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.take_picture);

		SurfaceView preview = (SurfaceView)findViewById(R.id.camera_preview);
		preview.getHolder().addCallback(this);
		// Push-buffer surfaces are what the camera preview draws into on older platform versions;
		// newer versions ignore the setting.
		preview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		Button takePictureButton = (Button)findViewById(R.id.TakePictureButton);
		takePictureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Disabling the button keeps a second takePicture from starting before the first
				// returns. It is never re-enabled, because onPictureTaken finishes the activity.
				arg0.setEnabled(false);
				// Only the JPEG callback is given, so onPictureTaken receives compressed JPEG
				// bytes.
				camera.takePicture(null, null, TakePicture.this);
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		camera = Camera.open();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The camera serves one client at a time, so it is stopped and released whenever the
		// activity leaves the foreground, and reopened in onResume.
		camera.stopPreview();
		camera.release();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try {
			// Relies on the camera already opened in onResume; an IOException leaves the preview
			// blank but the activity open.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{

	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		// The millisecond timestamp in the name keeps successive pictures from overwriting each
		// other.
		File picture = new File(Environment.getExternalStorageDirectory(), "Purpll_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream stream = new FileOutputStream(picture);
			try {
				stream.write(data);
			} finally {
				stream.close();
			}
			// RESULT_OK is set only after the bytes are written and the stream closed; on an
			// IOException the caller gets the default cancelled result.
			setResult(RESULT_OK);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finish();
	}
}
