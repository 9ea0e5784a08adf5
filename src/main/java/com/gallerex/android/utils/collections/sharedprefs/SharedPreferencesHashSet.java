package com.gallerex.android.utils.collections.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallerex.android.utils.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A functional HashSet that uses SharedPreferences as a backend data store.<br/>
 * Multiple HashSets can be created independently with different names, and 
 * store different items. But should not have equal names for different sets.<br/>
 * <p>
 *  This class assumes that both <code>load</code> and <code>save</code> methods
 *  will not be called concurrently during runtime. Blocking is assumed externally. 
 * </p>
 * <p>
 *  The data assumed to be persisted initially and should be set only it its entirety.<br/>
 *  Individual items can be added and removed later and persisted using <code>save</code> method.<br/>
 *  It's not recommended to use <code>addAll/removeAll</code> methods, as they will throw exceptions<br/>
 * </p>
 * <p>
 *  Loading can be deferred by passing <code>loadImmediately = false</code> and calling
 *  <code>load</code> later.
 * </p>
 */
public class SharedPreferencesHashSet extends HashSet<String> 
{
	private static final String TAG = "SharedPreferencesHashSet";
	
	private static final String KEY_ITEMS = "items";
	
	private Context mContext;
	private String mSharedPreferencesName;
	private String mItemsKey;
	private boolean mDirty = false;
	
	public SharedPreferencesHashSet(Context context, String sharedPreferencesName, String itemsKey, boolean loadImmediately) 
	{
		mContext = context;
		mSharedPreferencesName = sharedPreferencesName;
		mItemsKey = itemsKey;
		if(loadImmediately) load();
	}
	/**
	 * Creates a new instance of Shared-Preferences based hash set.
	 * @param context
	 * @param sharedPreferencesName
	 * @param loadImmediately
	 * @see #SharedPreferencesHashSet(Context, String, String, boolean)
	 */
	public SharedPreferencesHashSet(Context context, String sharedPreferencesName, boolean loadImmediately) 
	{
		this(context, sharedPreferencesName, KEY_ITEMS, loadImmediately);
	}
	
	/** Loads the data from disk to memory.*/
	public void load()
	{
		// clear() marks the set dirty. If loading then throws, the set stays dirty and holds only
		// the items read so far.
		clear();
		
		try
		{
			SharedPreferences preferences = mContext.getSharedPreferences(mSharedPreferencesName, Context.MODE_PRIVATE);
			String itemsStr = preferences.getString(mItemsKey, null);
			
			if (itemsStr != null) 
			{
				// Items are comma-separated, so an item containing a comma reloads as several
				// items. Trailing empty strings are dropped by split, and other empty pieces are
				// rejected by add. For example, "a,b," loads as {a, b}.
				String[] items = itemsStr.split(",");
				for (String item : items) 
				{
					add(item);
				}
				
				Logger.i(TAG, "Loaded " + size() + " elements from " + mSharedPreferencesName);
			}
	
			mDirty = false;
		} 
		catch (Exception e)
		{
			Logger.e(TAG, e);
		}
	}

	@Override
	public boolean add(String object)
	{
		// Null and empty strings are rejected and do not mark the set dirty.
		if(object == null || object.length() <= 0) return false;
		// Marked dirty even when the item is already present, so the next save still writes.
		mDirty = true;
		return super.add(object);
	}
	
	public boolean addAndSave(String object)
	{
		boolean retVal = add(object);
		// Saves even when add rejected the item; save itself skips the write if nothing changed.
		save();
		
		return retVal;
	}
	
	@Override
	public void clear()
	{
		mDirty = true;
		super.clear();
	}
	
	@Override
	public boolean addAll(Collection<? extends String> collection) 
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean remove(Object object) 
	{
		// Marked dirty even when the object was not present.
		mDirty = true;
		return super.remove(object);
	}


	@Override
	public boolean removeAll(Collection<?> collection) 
	{
		throw new UnsupportedOperationException();
	}
	
	/** Saves the data from memory to the disk */
	public void save()
	{
		try
		{
			// Skips the write when nothing changed since the last load or save.
			if (!mDirty) 
			{
				Logger.d(TAG,"save called, but set is not modified. Disregarding.");
				return;
			}
	
			Logger.i(TAG, "Saving " + size() + " elements to " + mSharedPreferencesName);
	
			SharedPreferences preferences = mContext.getSharedPreferences(mSharedPreferencesName, Context.MODE_PRIVATE);
	
			StringBuilder builder = new StringBuilder();
			Iterator<String> iter = iterator();
			while (iter.hasNext()) 
			{
				builder.append(iter.next());
				// Every item is followed by a comma, so {a, b} is stored as "a,b," in HashSet
				// iteration order. An empty set is stored as "", which loads back as empty.
				builder.append(',');
			}
	
			SharedPreferences.Editor editor = preferences.edit();
	
			editor.putString(mItemsKey, builder.toString());
			
			editor.commit();
	
			// Cleared only after commit returns, so if the save throws, the set stays dirty and
			// the next save writes again.
			mDirty = false;
		} catch (Exception e) 
		{
			Logger.e(TAG, e);
		}
	}    
}
