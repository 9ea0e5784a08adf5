package com.gallerex.android.utils.collections.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gallerex.android.InviApplication;

/**
 * Utilizes {@link SharedPreferences} to persist and share hash-map
 * like behavior. Retrieving cached paths will be easier with this.
 * **/
public class SharedPreferencesHashMap
{
	private static final String TAG = "SharedPreferencesHashMap";
	
	/** The preferences map */
	private SharedPreferences preferences;
	
	/**
	 * Preferences file name shared by all keys. Each KEY_ template below carries one %s
	 * placeholder.
	 */
	private static final String mName = "ContactCoverPhotoUriHashMap";
	
	public static final String KEY_CONTACT_PHOTO = "C_%s_PHOTO";
	
	public static final String KEY_USER_CHAT_PHOTO = "UC_%s_PHOTO";
	
	public static final String KEY_USER_PHOTO = "U_%s_PHOTO";
	
	public static final String KEY_GROUP_PHOTO = "G_%s_PHOTO";
	
    /** 
     * Singleton
     * **/
    public static final SharedPreferencesHashMap instance = new SharedPreferencesHashMap();
    
    /**
     * Initialize the shared hash map
     * @param context
     * **/
    public void init(Context context)
    {
    	// Must run before put, remove, get or contains. Until then they return false or null and
    	// touch no storage. getPreferences calls it on demand.
    	preferences = context.getSharedPreferences(mName, Context.MODE_PRIVATE);
    }
    
    /**
     * Clear the map
     * **/
    public void clear()
    {
    	SharedPreferences.Editor editor = preferences.edit();
    	// commit writes synchronously on the calling thread.
    	editor.clear().commit();
    }
    
    /**
     * Adding a new Entry to the hash map
     * Overwrites the existing key -- value occurrence if it is found
     * @param key
     * @param value
     * **/
    public boolean put(String key, String value)
    {
    	// Returns false without storing anything when init has not run.
    	if(!isMapExists()) return false;
    	
    	Log.d(TAG,"Putting URI for phone "+key+" with value "+value);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString(key, value);
    	// Synchronous write; the caller blocks until it completes.
    	editor.commit();
    	return true;
    }
    
    /**
     * Removes an entry from the map, if exists
     * @param key
     * @return <b>true</b> on success<br/>
     * <b>false</b> on failure
     * **/
    public boolean remove(String key)
    {
    	if(!isMapExists()) return false;
    	
    	preferences.edit().remove(key).commit();
    	// True means only that the map was initialized. It is returned even when the key was
    	// absent.
    	return true;
    	
    }
    
    /**
     * Retrieves the cached value for the key.
     * <b>Returns null on failure</b>
     * @param key
     * @return value on success<br/>
     * <b>null on failure<br/>
     * **/
    @SuppressWarnings("static-access")
	public String get(String key)
    {
    	// Null covers both an uninitialized map and a missing key.
    	if(!isMapExists()) return null;
    	
    	return preferences.getString(key, null);
    	
    }

    /**
     * Retrieves the existence of a key
     * @param key
     * @return <b>true</b> on success<br/>
     * <b>false</b> on failure<br/>
     * **/
    public boolean contains(String key)
    {
    	if(!isMapExists()) return false;
    	
    	return preferences.contains(key);
    }
    
    /**
     * Checks if the map was initialized
     * @return <b>true></b> if initialized else <b>false</b>
     * **/
    private boolean isMapExists()
    {
    	return (preferences != null);  
    }
    
    /**
     * Unlike the other accessors, this initializes the map with the application context when
     * needed.
     */
    public SharedPreferences getPreferences()
    {
    	if(preferences == null)
    	{
    		init(InviApplication.getInstance());
    	}
    	
    	return preferences;
    }
}
