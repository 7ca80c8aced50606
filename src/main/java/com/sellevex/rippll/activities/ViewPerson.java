/*
 * Shows a person's profile from the "person" intent extra, with buttons to view them on the map,
 * message them, send a friend request and wink, plus a context menu of in-app web pages. onCreate
 * wires the widgets once; onStart fills them from the extra, resets button states, then starts a
 * thread that fetches the person from the web service and swaps the result into the volatile
 * person field when the id matches. The context menu counts and later actions read whichever
 * person object is current at that moment. Friend requests and winks check login, then call the
 * web service on new threads while the button shows the sent state at once.
 */
package com.sellevex.rippll.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellevex.rippll.MainWindow;
import com.sellevex.rippll.R;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.utils.DrawableManager;
import com.sellevex.rippll.utils.UserInterfaceUtils;
import com.sellevex.rippll.webservice.WebService;

public class ViewPerson extends StandardMenuActivity
{
	private TextView name;
	private TextView location;
	private TextView lastCheckIn; 
	private TextView motto;
	private TextView about;
	private TextView homeTown;
	private TextView age;
	private TextView lastCheckInText;
	private ImageView image;
	
	private Button winkAtButton;
	private Button messageButton;
	private Button friendButton;
	/**
	 * Written by the background load thread and read on the UI thread; volatile makes the
	 * swapped-in object visible across the two threads without locking.
	 */
	private volatile Person person;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_view);
		
		// Registering the main view lets the More info button open the context menu on it through
		// openContextMenu.
		registerForContextMenu(findViewById(R.id.ViewPersonMainView));
		
		name = (TextView) findViewById(R.id.PersonName);
		location = (TextView) findViewById(R.id.ViewPersonLocation);
		lastCheckIn = (TextView) findViewById(R.id.ViewPersonLastCheckedIn);
		motto = (TextView) findViewById(R.id.ViewPersonMotto);
		about = (TextView) findViewById(R.id.ViewPersonAbout);
		homeTown = (TextView) findViewById(R.id.ViewPersonTown);
		age = (TextView) findViewById(R.id.ViewPersonAge);
		lastCheckInText = (TextView) findViewById(R.id.ViewPersonLastCheckInText);
		
		image = (ImageView) findViewById(R.id.ImageView01);
		
		friendButton = (Button) findViewById(R.id.ViewPersonFriendButton);
		winkAtButton = (Button) findViewById(R.id.ViewPersonWinkButton);
		messageButton = (Button) findViewById(R.id.ViewPersonMessageButton);
		
		Button mapButton = (Button) findViewById(R.id.ViewPersonMapButton);
		mapButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				viewMap();
			}
		});
		
		messageButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				messagePerson();
			}
		});
		
		friendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				befriendPerson();
			}
		});
		
		winkAtButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				winkAtPerson();
			}
		});
		
		image.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showFullImage();
			}
		});
		
		Button moreInfo = (Button) findViewById(R.id.ViewPersonMoreInfo);
		moreInfo.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				openContextMenu(findViewById(R.id.ViewPersonMainView));
			}
		});
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		Intent intent = getIntent();
		Bundle details = intent.getExtras();
		
		// Requires a Person under the "person" extra, as ViewMap's View action supplies.
		Person person = (Person) details.get("person");
		this.person = person; 

		this.name.setText(person.getFirstName() + " " + person.getLastName());
		this.location.setText(person.getLastCheckInLocation());
		this.lastCheckIn.setText(UserInterfaceUtils.timeAgoString(person.getLastCheckInDate()));

		this.motto.setText(person.getMotto());
		this.about.setText(person.getAboutMe());
		this.homeTown.setText(person.getHomeTown());
		// Ages of zero or below show as "?": 27 displays "27", 0 displays "?".
		this.age.setText(person.getAge() > 0 ? "" + person.getAge() : "?"); 
		this.lastCheckInText.setText(person.getLastCheckInText());
		
		DrawableManager.fetchDrawableOnThread(person.getThumbnailUrl(), this.image);
	
		// Texts and enabled states are reset on every start, so "Requested" and "winked!" from an
		// earlier visit do not persist.
		this.winkAtButton.setText("wink at ;)");
		this.friendButton.setText("+ friend");
		// A friend cannot be requested again, and messaging needs either friendship or the
		// person's public mode.
		this.friendButton.setEnabled(!person.isFriend());
		this.winkAtButton.setEnabled(true);
		this.messageButton.setEnabled(person.isFriend() || person.isPublicMode());
		
		// The web service call runs off the UI thread; it only replaces the person field, so the
		// visible text keeps the values taken from the extra.
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				loadFullPersonInBackground();
			}
		}).start();		
	}
	
	/**
	 * A null result or one for a different id keeps the extra's object; otherwise the fetched
	 * object feeds the context menu counts and the ids used by later actions.
	 */
	public void loadFullPersonInBackground()
	{
		Person fullPerson = WebService.getInstance().getPerson(this.person.getId(), this);
		if (fullPerson != null && fullPerson.getId().equals(this.person.getId())) {
			this.person = fullPerson;
		}
	}
	
	/**
	 * Item ids 10 to 14 map to the branches in onContextItemSelected; the counts come from the
	 * current person object, so they reflect the background fetch once it has finished.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		menu.add(0, 10, 0, "News feed");
		menu.add(0, 11, 0, "Friends (" + person.getFriendsCount() + ")");
		menu.add(0, 12, 0, "Photos (" + person.getPhotosCount() + ")");
		menu.add(0, 13, 0, "Events (" + person.getEventsCount() + ")");
		menu.add(0, 14, 0, "Places (" + person.getPlacesCount() + ")");
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
        // Each item opens an in-app web view built from the person's id and MainWindow's partner
        // id; other ids are passed to the superclass handler and its result returned.
        if (item.getItemId() == 10) {
        	UserInterfaceUtils.showWebviewInApp(this, "http://www.social-checkin.example/mobile/profile/profilenewsfeed.aspx?userid=" + this.person.getId() + "&partnerID=" + MainWindow.getPartnerId());
        } else if (item.getItemId() == 11) {
        	UserInterfaceUtils.showWebviewInApp(this, "http://www.social-checkin.example/mobile/profile/FriendList.aspx?ID=" + this.person.getId() + "&partnerID=" + MainWindow.getPartnerId());
        } else if (item.getItemId() == 12) {
    		UserInterfaceUtils.showWebviewInApp(this, "http://www.social-checkin.example/mobile/gallery/gallery.aspx?userid=" + this.person.getId() + "&partnerID=" + MainWindow.getPartnerId());
        } else if (item.getItemId() == 13) {
    		UserInterfaceUtils.showWebviewInApp(this, "http://www.social-checkin.example/mobile/gallery/friendseventsgallery.aspx?userid=" + this.person.getId() + "&partnerID=" + MainWindow.getPartnerId());
        } else if (item.getItemId() == 14) {
    		UserInterfaceUtils.showWebviewInApp(this, "http://www.social-checkin.example/cityking/highstreet/friendvisited.aspx?friendsvisited=true&friendid=" + this.person.getId() + "&partnerID=" + MainWindow.getPartnerId());
        } else {
    		return super.onOptionsItemSelected(item);
        }
		return true;
	}
	
	private void showFullImage()
	{
		// Does nothing without a thumbnail URL; the full-size URL is derived from the thumbnail
		// URL by UserInterfaceUtils.
		if (this.person.getThumbnailUrl() != null) {
			UserInterfaceUtils.showFullImage(this, findViewById(R.id.ViewPersonMainView), UserInterfaceUtils.getFullImageUrl(this.person.getThumbnailUrl()));
		}
	}
	
	private void messagePerson()
	{
		Intent intent = new Intent(this, ViewConversation.class); 
		// The conversation screen receives the person's id as the intent action rather than as an
		// extra.
		intent.setAction(this.person.getId());
		startActivity(intent);
	}
	
	/**
	 * A true result from showLoginIfNotLoggedIn stops here; otherwise the request runs on a new
	 * thread and the button switches to "Requested" and is disabled at once, without waiting for
	 * the web service.
	 */
	private void befriendPerson()
	{
		if (UserInterfaceUtils.showLoginIfNotLoggedIn(this)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				befriendInBackground();			
			}
		}).start();
		this.friendButton.setText("Requested");
		this.friendButton.setEnabled(false);
	}
	
	private void befriendInBackground()
	{
		// The login check is repeated on the background thread before the request is sent.
		if (!UserInterfaceUtils.showLoginIfNotLoggedIn(this)) {
			WebService.getInstance().sendFriendRequest(this.person.getId(), this);
		}
	}
	
	/**
	 * Same flow as befriendPerson: after a false login check a thread sends the wink, and the
	 * button shows "winked!" disabled until the next onStart.
	 */
	private void winkAtPerson()
	{
		if (UserInterfaceUtils.showLoginIfNotLoggedIn(this)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				winkInBackground();
			}
		}).start();
		this.winkAtButton.setText("winked!");
		this.winkAtButton.setEnabled(false);
	}
	
	private void winkInBackground()
	{
		if (!UserInterfaceUtils.showLoginIfNotLoggedIn(this)) {
			WebService.getInstance().wink(this.person.getId(), this);
		}
	}

	/**
	 * Passes the person as "details"; the map then marks them and allows clicking only if they are
	 * a friend.
	 */
	public void viewMap()
	{
		Intent intent = new Intent(this, ViewMap.class); 
		intent.putExtra("details", this.person);
		startActivity(intent);
	}
}
