/*
 * Lets the user pick or take a photo, then uploads it as a picture message, a place image or the
 * profile image, depending on the object in the "data" extra. onStart reads that extra and sets up
 * the labels. It then either opens the gallery or asks Camera or Pictures. onActivityResult
 * records the chosen image URI and shows a preview. The add button starts a worker thread that
 * turns the URI into a file path, calls the matching WebService upload, and then returns to the UI
 * thread to hide the spinner and finish.
 */
package com.sellevex.rippll.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellevex.rippll.MainWindow;
import com.sellevex.rippll.R;
import com.sellevex.rippll.model.Message;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.model.Place;
import com.sellevex.rippll.webservice.WebService;

public class AddPicture extends StandardMenuActivity {
	/**
	 * Request codes that let onActivityResult tell a gallery pick from a camera capture.
	 */
	private static final int CHOOSE_PICTURE = 0;
	private static final int TAKE_PICTURE = 1;
	private Uri chosenImage;
	private Message message;
	private Place place;
	private Person person;
	/**
	 * Set when the camera returns, so the next onStart opens the gallery, where the new photo can
	 * be picked, instead of asking again.
	 */
	private boolean justTakenPicture;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_picture);
		
        Button addButton = (Button) findViewById(R.id.AddPictureAddButton);
        addButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				addPicture();
			}
        	
        });

	}

	private void addPicture() {
    	((ProgressBar) findViewById(R.id.AddPictureSpinner)).setVisibility(View.VISIBLE);

		Thread thread = new Thread ( new Runnable() {

			public void run() {
				addPictureInBackground();
			}
			
		});
		thread.start();
	}

	private void addPictureInBackground() {
		// Turns the content URI from the picker into a file path through the DATA column, because
		// the upload calls take a path; chosenImage must already have been set by
		// onActivityResult.
		Cursor cursor = getContentResolver().query(chosenImage, null, null, null, null);  
		   cursor.moveToFirst();  
		   int idx = cursor.getColumnIndex(ImageColumns.DATA);  
		   String absoluteFilePath = cursor.getString(idx); 
		   cursor.close();
		// onStart sets at most one of message, place and person, and the one that is set picks the
		// kind of upload.
		if(message != null) {
			String filename = WebService.getInstance().uploadPictureMessage(absoluteFilePath, getApplicationContext());
			
			// The message text is read at send time, so edits made after onStart are included; the
			// file name returned by the upload becomes the message's image URL.
			EditText messageText = (EditText) findViewById(R.id.AddPictureMessageText);
			message.setText(messageText.getText().toString());
			message.setImageUrl(filename);
			WebService.getInstance().sendMessage(message, message.getRecipientUserId(), this);
		} else if (person != null) {
			WebService.getInstance().uploadProfileImage(absoluteFilePath);
			// After the upload, the logged-in person is set again from its own id.
			MainWindow.setLoggedInPerson(MainWindow.getLoggedInUser().getId());
		} else if ( place != null) {
			WebService.getInstance().uploadPlaceImage(absoluteFilePath, place.getId());
		}
	 
		// Views may only be touched on the main thread, so completion is posted back to it.
		runOnUiThread( new Runnable () {
			public void run() {
				completeAddPicture();
			}			
		});
	}

	private void completeAddPicture() {
        ((ProgressBar) findViewById(R.id.AddPictureSpinner)).setVisibility(View.INVISIBLE);
        finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent intent = getIntent();
		// Only the "data" extra drives this screen; callers put a Message, Place or Person there,
		// as EditUserProfile does with the person.
		Object obj = intent.getExtras().get("data");
		if(obj!=null) {
			// The targets are reset so that one from a previous onStart cannot remain when a
			// different kind of object arrives.
			message = null;
			place = null;
			person = null;
	        TextView description = (TextView) findViewById(R.id.AddPictureDescription);
	        Button addButton = (Button) findViewById(R.id.AddPictureAddButton);
	        EditText messageText = (EditText) findViewById(R.id.AddPictureMessageText);
	        TextView messageLabel = (TextView) findViewById(R.id.AddPictureMessageLabel);
			if(obj instanceof Message) {
				message = (Message) obj;
		        description.setText("Send picture message");
		        addButton.setText("Send");
		        messageText.setText(message.getText());
		        messageText.setVisibility(View.VISIBLE);
		        messageLabel.setVisibility(View.VISIBLE);
			} else if (obj instanceof Place) {
				place = (Place) obj;
		        description.setText("Add a picture to " + place.getName());
		        addButton.setText("Add");
		        messageText.setVisibility(View.INVISIBLE);
		        messageLabel.setVisibility(View.INVISIBLE);
			} else if (obj instanceof Person) {
				person = (Person) obj;
				description.setText("Set your profile picture.");
		        addButton.setText("Add");
		        messageText.setVisibility(View.INVISIBLE);
		        messageLabel.setVisibility(View.INVISIBLE);
			}
			// onStart runs again after each picker or camera activity returns, so these checks
			// choose the next step: after the camera, open the gallery; with an image already
			// chosen, do nothing; otherwise ask the user.
			if ( justTakenPicture ) {
				choosePicture();
				justTakenPicture = false;
			} else if ( chosenImage == null ) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Take a new picture with the camera or choose from your pictures.")
				       .setCancelable(false)
				       .setPositiveButton("Camera", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   takePicture();
				           }
				       })
				       .setNegativeButton("Pictures", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   choosePicture();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	private void takePicture() {
	    Intent takePicture = new Intent(this, TakePicture.class);
		startActivityForResult(takePicture, TAKE_PICTURE);
	}

	private void choosePicture() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, CHOOSE_PICTURE);       
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancelled or empty gallery pick closes the screen rather than leaving it without an
    	// image.
    	if(requestCode == CHOOSE_PICTURE && (data==null || data.getData() == null)) {
    		finish();
    	} else if (requestCode==CHOOSE_PICTURE) {
	         chosenImage = data.getData();
	         try {
		         ImageView imageView = (ImageView) findViewById(R.id.AddPictureImage);
		         Cursor cursor = getContentResolver().query(chosenImage, null, null, null, null);  
		         cursor.moveToFirst();  
		         int idx = cursor.getColumnIndex(ImageColumns.DATA);  
		         String fileSrc = cursor.getString(idx); 
		         cursor.close();
		         // The preview uses a reduced bitmap from resizeBitmap with 8; an OutOfMemoryError
		         // only skips the preview, and chosenImage stays set for the upload.
		         Bitmap image = WebService.resizeBitmap(fileSrc, 8);
		         imageView.setImageBitmap(image);
	         } catch(OutOfMemoryError e) {
	        	 
	         }
    	} else if (requestCode==TAKE_PICTURE) {
    		// The media-mounted broadcast asks the system to rescan external storage, so the
    		// camera photo can appear in the gallery that opens next.
    		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
	   			 Uri.parse("file://" + Environment.getExternalStorageDirectory())));
    		justTakenPicture = true;
    	}
    }
}
