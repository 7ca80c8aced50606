/*
 * Runs a started service that checks in with the web service every 45 minutes on a background
 * timer and posts a status-bar notification when the reply reports something nearby. onStart
 * creates the single shared Timer and schedules UpdateTask on it, and onDestroy cancels it. Each
 * run reads the check-in reply map and looks up the reported user if there is one. The
 * notification opens that person's view, or the main window when no person is found.
 */
package com.sellevex.rippll.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sellevex.rippll.IntentResolver;
import com.sellevex.rippll.MainWindow;
import com.sellevex.rippll.R;
import com.sellevex.rippll.model.Person;
import com.sellevex.rippll.webservice.WebService;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundNotifierService extends Service {

	/**
	 * 2,700,000 ms is 45 × 60 × 1000. It is used as both the initial delay and the period, so the
	 * first check-in happens 45 minutes after start, not at once.
	 */
	private static final int FORTY_FIVE_MINUTES = 2700000;
	
	private Timer updateTimer;
		
	/**
	 * Returning null means the service cannot be bound and runs only through start requests.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// onStart runs for every start request, so the null check keeps one timer and stops
		// repeated starts from stacking periodic tasks.
		if (updateTimer == null) {
			updateTimer = new Timer();
			updateTimer.schedule(new UpdateTask(), FORTY_FIVE_MINUTES, FORTY_FIVE_MINUTES);
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancelling the timer stops the task from checking in after the service is gone.
		updateTimer.cancel();
	}
	
	public void onStop() {}
	
	/* Periodically checks in and notifies the user if something was found nearby */
	private class UpdateTask extends TimerTask {

		@Override
		public void run() {
			// This runs on the Timer's own thread, so the blocking network calls stay off the main
			// thread.
			Map<String,String> checkInResult = WebService.getInstance().checkIn("-1", "", true, null);
			// Calling equalsIgnoreCase on the constant makes a missing status compare as false, so
			// nothing is posted.
			if ("Success".equalsIgnoreCase(checkInResult.get("status"))) {
				   if ("1".equals(checkInResult.get("foundSomethingNearby"))) {
		        	   String nearByMsg = checkInResult.get("somethingNearbyMessage");
		        	   String ns = Context.NOTIFICATION_SERVICE;		     
		        	   NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);		        	
		        	   int icon = R.drawable.email_open;
		        	   CharSequence tickerText = "Purpll";
		        	   long when = System.currentTimeMillis();		     
				       Context context = getApplicationContext();
				       CharSequence contentTitle = "Message from Purpll";				       
				       CharSequence contentText = nearByMsg;				     
				     
				       Person userNearby = null;
				       String userId = checkInResult.get("userIDFound");
				       // A missing or empty user id skips the lookup and leaves userNearby null.
				       if (userId != null && ! userId.equals("")) {
				       	  userNearby = WebService.getInstance().getPerson(userId,null);
				       }      	
				       Intent notificationIntent;
				       if (userNearby != null) {
				      		notificationIntent = new Intent(getApplicationContext(), IntentResolver.getInstance().getViewPersonClass());
				      		notificationIntent.putExtra("person", userNearby);		            
				       }
				       else {
				      		notificationIntent = new Intent(getApplicationContext(), MainWindow.class);	
				       }
			      		
		     
				       // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
				       // replaces its extras, so a tap always reflects the latest check-in.
				       PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);		     
				       Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();				 
				       notification.defaults |= Notification.DEFAULT_VIBRATE;
				       final int HELLO_ID = 1;		     
				       // The fixed id means each new notification replaces the previous one rather
				       // than stacking.
				       mNotificationManager.notify(HELLO_ID, notification);
		        }
			}
		}		
	}
}
