package com.sellevex.rippll;

import com.sellevex.rippll.activities.ViewPerson;
import com.sellevex.rippll.activities.ViewPlace;

import java.util.Properties;

/**
 * Holds the activity classes used to open person and place views and lists. The defaults are
 * compiled in, and init may replace any of them by fully qualified class name.
 */
public class IntentResolver {

	private static IntentResolver intentResolver = new IntentResolver();
	
	Class viewPersonClass = ViewPerson.class;
	Class viewPlaceClass = ViewPlace.class;
	Class peopleTableClass = ViewPeopleList.class;
	Class placesTableClass = ViewPlaceList.class;
	
	/**
	 * Singleton 
	 */
	private IntentResolver(){
		
	}
	
	/**
	 * Get instance of IntentResolver
	 * @return the single instance
	 */
	public static IntentResolver getInstance(){
		return intentResolver;
	}
	
	/**
	 * Load activity classes named in properties
	 * @param properties properties
	 */
	public void init(Properties properties){
		// Names are resolved through the loader that loaded this class, so they must name classes
		// packaged with the app.
		ClassLoader classLoader = IntentResolver.class.getClassLoader();

		// Each key is tried on its own. A key that is absent or names a class that cannot be found
		// leaves that default in place and does not stop the others.
		try {
			if (properties.containsKey("viewPersonClass")) 
				viewPersonClass = classLoader.loadClass(properties.getProperty("viewPersonClass"));
		} catch (ClassNotFoundException e) { } 

		try {
			if (properties.containsKey("viewPlaceClass")) 
				viewPlaceClass = classLoader.loadClass(properties.getProperty("viewPlaceClass"));
		} catch (ClassNotFoundException e) { } 
		
		try {
			if (properties.containsKey("peopleTableClass")) 
				peopleTableClass = classLoader.loadClass(properties.getProperty("peopleTableClass"));
		} catch (ClassNotFoundException e) { } 
		
		try {
			if (properties.containsKey("placesTableClass")) 
				placesTableClass = classLoader.loadClass(properties.getProperty("placesTableClass"));
		} catch (ClassNotFoundException e) { } 
	}
	
	
	
	///////////////////////////////////
	//Accessors
	///////////////////////////////////

	/**
	 * Get the class for viewing person details
	 * @return Activity class
	 */
	public Class getViewPersonClass() {
		return viewPersonClass;
	}
	
	/**
	 * Get the class for viewing place details
	 * @return Activity class
	 */
	public Class getViewPlaceClass() {
		return viewPlaceClass;
	}
	
	/**
	 * Get the class for Tabbed list of people
	 * @return Activity class
	 */
	public Class getPeopleTableClass() {
		return peopleTableClass;
	}
	
	/**
	 * Get the class for Tabbed list of places
	 * @return Activity class
	 */
	public Class getPlacesTableClass() {
		return placesTableClass;
	}
}
