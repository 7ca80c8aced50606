/*
 * Downloads images over HTTP and keeps up to 15 decoded Drawables in a static cache. Cache keys
 * are the URL, with "_down" appended when the image is downsampled. fetchDrawable fetches, decodes
 * and caches synchronously. fetchDrawableOnThread shows any cached image at once, then queues
 * fetchDrawable on a five-thread pool and hands the result back through a Handler that sets it on
 * the ImageView. drawableMap and drawableKeys are updated together under the map's lock.
 */
package com.sellevex.rippll.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DrawableManager {
		  private static final Map<String, Drawable> drawableMap = Collections.synchronizedMap(new HashMap<String, Drawable>());  
		  /**
		   * Holds each cached key once, oldest first; it is only changed inside the
		   * synchronized(drawableMap) block.
		   */
		  private static final List<String> drawableKeys = new ArrayList<String>();
		  
		  private static final int MAX_THREADS = 5;  
		  private static final ExecutorService fetchThreads = Executors.newFixedThreadPool(MAX_THREADS);
		  
		  private final static int CACHE_SIZE = 15;

		  public static Drawable fetchDrawable(String urlString, boolean scaleDown) {
			  Drawable drawable = null;
			  // The suffix keeps full-size and downsampled copies apart, e.g. "a.png" and
			  // "a.png_down".
			  String key = urlString + (scaleDown?"_down":"");
			  if(drawableMap.containsKey(key)){
			    drawable = drawableMap.get(key);
			  } else {
			    try {			      			
			      InputStream is = fetch(urlString);
			      // fetch returns null only for a null or empty URL.
			      if (is == null) {
			    	  return null;
			      }		
			      
			      BitmapFactory.Options opts = new BitmapFactory.Options(); 
			      if (scaleDown) {
			    	  // A sample size of 4 decodes at a quarter of the width and height, which is
			    	  // 1/16 of the pixels.
			    	  opts.inSampleSize = 4;
			      }
			      Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
			      
			      drawable = new BitmapDrawable(bitmap);
			      synchronized (drawableMap) {
				      drawableMap.put(key, drawable);
				      // Removing the key before adding it moves a re-stored key to the end, so
				      // each key appears once, ordered by when it was last stored.
				      drawableKeys.remove(key);
				      drawableKeys.add(key);
				      // Evict the oldest entry once the cache is full
				      if (drawableMap.size() > CACHE_SIZE) {
				    	// With CACHE_SIZE 15, storing a 16th key evicts drawableKeys[0], so each
				    	// insert removes at most one entry and the map stays at 15.
				    	String keyToBeRemoved = drawableKeys.get(0);
				   		drawableMap.remove(keyToBeRemoved); 
				   		drawableKeys.remove(keyToBeRemoved);
				      }	
			      }
			    } catch (MalformedURLException e) {
			      return null;
			    } catch (IOException e) {
			      return null;
			    } catch (OutOfMemoryError oom) {
			    	return null;
			    }
			   }			  
			   return drawable;
		  }

		  public static void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
			  // Defaults to the downsampled image.
			  fetchDrawableOnThread(urlString, imageView, true);
		  }
		  
		  public static void fetchDrawableOnThread(final String urlString, final ImageView imageView, final boolean scaleDown) {
			 
			  String key = urlString + (scaleDown?"_down":"");
			  
			  // A cached image is shown at once. The queued fetch below still runs, hits the
			  // cache, and sets the same drawable again.
			  if (drawableMap.containsKey(key)) {
				 imageView.setImageDrawable(drawableMap.get(key)); 
			  }
			
			  // The Handler binds to the calling thread's Looper, so this must be called from such
			  // a thread, normally the UI thread, where handleMessage may touch the view.
			  final Handler handler = new Handler() {
			    @Override 
			    public void handleMessage(Message message) {		    	
			      imageView.setImageDrawable((Drawable) message.obj);			      			      
			    } 
			  };
		 
			  // Only allow a maximum of 5 threads to re-fetch drawables, the others wait their turn
			  fetchThreads.execute(new Runnable() {
				    @Override 
				    public void run() {
					  Drawable drawable = fetchDrawable(urlString,scaleDown);
					  // A failed fetch returns null and leaves the view unchanged.
					  if (drawable != null) {
					  	Message message = handler.obtainMessage(1, drawable);
				        handler.sendMessage(message);	
					  }
				    }
	
				  });
			  
		  }
		  
		  private static InputStream fetch(String urlString) throws MalformedURLException, IOException {
			    if (urlString != null && !"".equals(urlString)) {  
			    	DefaultHttpClient httpClient = new DefaultHttpClient();
			    	try {
				    	HttpGet request = new HttpGet(urlString);     
				    	HttpResponse response = httpClient.execute(request);
				    	// The whole body is read into memory first, so the returned stream stays
				    	// readable after the finally block shuts the connection down.
				    	return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
			    	} finally {
			    		httpClient.getConnectionManager().shutdown();
			    	}
			    }
			    
			    return null;
		  }
	}
