/*
 * Shows the selected country's flag as a clickable image that opens a dialog list of countries,
 * each row with name, "+"-prefixed dialing code and flag. Attaching to a window starts
 * FlagsLoaderTask, which builds Country objects from three parallel string-array resources plus
 * flag assets, then fills the adapter and the dialing-code map. setCountryCode looks a code up in
 * that map, or parks it in mPendingSelection until loading finishes, while picking a list row sets
 * the country directly. Either path updates the flag image and calls the OnCountryCodeChanged
 * listener, which may receive null when a code has no match.
 */
package com.gallerex.android.view.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.model.Const;
import com.gallerex.android.utils.BitmapUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;

import java.util.HashMap;

public class CountryCodeSpinner extends ImageView implements 
		View.OnClickListener, AdapterView.OnItemClickListener {

	// the dialog spinner list
	private ListView mCountryListView;
	/**
	 * Non-null exactly while a dialog opened by showDialog has not yet been dismissed; onClick
	 * uses it to toggle between opening and closing.
	 */
	private Dialog mDialog;
	// adapter for the list
	private CountryCodeArrayAdapter mAdapter;
	
	/**
	 * Null until the loader finishes; setCountryCode treats null here as the sign to defer, and
	 * list positions index into this array.
	 */
	private Country[] mCountries = null;
	// the key in the map is the dialing prefix
	// a value in the map is the matching country
	private HashMap<String, Country> mCountryCodeToCountryMap =
		new HashMap<String, Country>();
	
	// in case the country is set before the flags are loaded
	// remember the country code desired
	private String mPendingSelection = null;
	/**
	 * Null before any match, or after a code with no matching country was set.
	 */
	private Country mSelectedCountry = null;
	
	private OnCountryCodeChanged mListener = null;
	private boolean mOutOfMemoryErrorsOccured = false;
	
	public CountryCodeSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFocusable(false);
		setOnClickListener(this);
		
		mAdapter = new CountryCodeArrayAdapter(context);
		setImageResource(R.drawable.flag_placeholder);
	}
	
	public void setOnCountryCodeChangeListener(OnCountryCodeChanged listener) {
		mListener = listener;
	}
	
	/**
	 * Accepts the code with or without a leading "+", so "+44" and "44" both look up "44";
	 * countryCode must not be null. The listener fires only when the resolved country differs from
	 * the current one, so setting the same code again is silent.
	 */
	public void setCountryCode(String countryCode) {
		if (countryCode.startsWith("+")) {
			countryCode = countryCode.substring(1);
		}
		
		// in case no flags data is loaded yet
		if (mCountries == null) {
			// Only the latest code set before loading is kept; onPostExecute replays it.
			mPendingSelection = countryCode;
		// check if the country code changed
		} else if (mSelectedCountry == null 
				|| !mSelectedCountry.dialingCode.equals(countryCode)) {
			// change the country code flag image
			
			Country country = mCountryCodeToCountryMap.get(countryCode);
			// the country changed (null when no match was found)
			if (country != mSelectedCountry) {
				// No match gives null, which resets the flag to the placeholder and passes null to
				// the listener; if the selection was already null nothing happens.
				mSelectedCountry = country;
				setFlagToCountry(mSelectedCountry);
				
				notifyCountryChanged(mSelectedCountry);
			}
		}
	}
	
	public Country getSelectedCountry() {
		return mSelectedCountry;
	}

	/**
	 * Falls back to the placeholder both for no country and for a country whose flag asset
	 * produced no bitmap.
	 */
	private void setFlagToCountry(Country country) {
		if (country != null && country.flag != null) {
			setImageBitmap(country.flag);
		} else {
			setImageResource(R.drawable.flag_placeholder);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int eventaction = event.getAction();
		
		// Tints the current drawable while the finger is down and clears the tint on release;
		// returning the superclass result keeps the click that opens the dialog working.
		switch (eventaction) {
		case MotionEvent.ACTION_DOWN:
			// finger is on the screen
			getDrawable().setColorFilter(Const.UI.IMAGE_COLOR_FILTER);
			break;
		case MotionEvent.ACTION_UP:
			// finger is off the screen
			getDrawable().setColorFilter(null);
			break;
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (!isInEditMode()) {
			// Runs on every attach; onPostExecute clears the adapter first, so a re-attach does
			// not duplicate rows.
			new FlagsLoaderTask().execute();
		}
	}

	@Override
	public void onClick(View v) {
		if (mDialog == null) {
			showDialog();
		} else {
			// the dialog is already showing, so close it
			dismissDialog();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position comes from the adapter, which holds mCountries in the same order, so the
		// index lines up with the array.
		mSelectedCountry = mCountries[position];
		
		setFlagToCountry(mSelectedCountry);
		
		dismissDialog();
		
		// Unlike setCountryCode, this notifies even when the same country is picked again.
		notifyCountryChanged(mSelectedCountry);
	}

	private void notifyCountryChanged(Country country) {
		// notify the listener the phone number data has changed
		if (mListener != null) {
			mListener.onCountryCodeSpinnerChanged(country);
		}
	}
	
	private void showDialog() {
		Logger.d("CountryDialogSpinner", "showDialog");
		Context context = getContext();
		
		mCountryListView = new ListView(context);
		mCountryListView.setOnItemClickListener(this);
		// A fresh ListView and dialog are built on every open, while the one adapter is shared
		// across them.
		mDialog = new AlertDialog.Builder(context)
			.setView(mCountryListView)
			.setInverseBackgroundForced(true)
			.setCancelable(true)
			.create();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// set the adapter once the dialog is shown
				mCountryListView.setAdapter(mAdapter);
			}
		});
		// Dismiss and cancel both route through dismissDialog so mDialog returns to null and the
		// next click opens a new dialog instead of trying to close one that is gone.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissDialog();
			}
		});
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismissDialog();
			}
		});
		mDialog.show();
	}
	
	private void dismissDialog() {
		Logger.d("CountryCodeSpinner", "dismissDialog");
		
		if (mDialog != null) {
			mDialog.dismiss();
			// Clearing the field makes the repeat calls from the dismiss and cancel listeners do
			// nothing.
			mDialog = null;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Closes any open dialog so it does not stay on screen after the view leaves its window.
		dismissDialog();
	}
	
	private static class CountryItem extends LinearLayout {
		private TextView mDisplayName;
		private TextView mDialingCode;
		private ImageView mFlag;

		public CountryItem(Context context) {
			super(context);
			
			LayoutInflater.from(context).inflate(R.layout.country_list_item, this, true);
			
			mDisplayName = (TextView) findViewById(R.id.country_display_name);
			mDialingCode = (TextView) findViewById(R.id.country_dialing_code);
			mFlag = (ImageView) findViewById(R.id.country_flag);
		}
		
		/**
		 * Expects a non-null country; the dialing code is stored without "+" and the prefix is
		 * added only for display.
		 */
		public void setCountry(Country country) {
			mDisplayName.setText(country.displayName);
			mDialingCode.setText("+" + country.dialingCode);
			mFlag.setImageBitmap(country.flag);
		}
	}
	
	private static class CountryCodeArrayAdapter extends ArrayAdapter<Country> {
		public CountryCodeArrayAdapter(Context context) {
			// no preloaded layout since getView creates its own items
			super(context, 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are CountryItem instances made below, so the cast holds; a new row is
			// inflated only when none is passed in.
			CountryItem cItem = (CountryItem) convertView;
			if (cItem == null) {
				cItem = new CountryItem(getContext());
			}
			
			cItem.setCountry(getItem(position));
			
			return cItem;
		}
	}
	
	private class FlagsLoaderTask extends AsyncTaskExecutor.InviAsyncTask<Country[]> {
		private final static String TAG = "FlagsLoaderTask";
		
		@Override
		protected Country[] onExecute() {
			Resources resources = getContext().getResources();

			String[] countryNames = resources.getStringArray(R.array.country_names);
			String[] countryCodes = resources.getStringArray(R.array.country_codes);
			String[] countryRegions = resources.getStringArray(R.array.country_regions);

			// The three arrays are read by the same index, so country_codes and country_regions
			// must be at least as long as country_names; entry n of each describes one country.
			int count = countryNames.length;
			Country[] countries = new Country[count];
			
			long timeBefore = System.currentTimeMillis();
			for (int n = 0; n < count; ++n) {
				// Each flag comes from an asset named after the region code, e.g. region "de"
				// loads "flags/de.png".
				Bitmap flag =
					BitmapUtils.createBitmapFromAsset("flags/" + countryRegions[n] + ".png");
				
				countries[n] = new Country(countryRegions[n],
						countryCodes[n], countryNames[n], flag);
			}

			Logger.d(TAG, "It took " + (System.currentTimeMillis() - timeBefore) + 
					" to load " + count + " countries!");
			
			return countries;
		}
		
		@Override
		protected void onPostExecute(Country[] countries) {
			// Must be set before the replay below, or setCountryCode would just park the code
			// again.
			mCountries = countries;
			
			mAdapter.clear();
			for (Country country : countries) {
				mAdapter.add(country);
			}
			
			// Keyed by dialing code, so when two countries share a code the later one in the array
			// owns the map entry and is what setCountryCode selects.
			for (Country country : countries) {
				mCountryCodeToCountryMap.put(country.dialingCode, country);
			}
			
			// handle the case when the country code was set
			// on the spinner before the flags were loaded
			if (mPendingSelection != null) {
				// Map and array are filled by now, so this call resolves the code, updates the
				// flag and notifies the listener.
				setCountryCode(mPendingSelection);
				mPendingSelection = null;
			}
		}
	}
	
	/**
	 * Plain holder built once per resource entry; dialingCode has no leading "+".
	 */
	public static class Country {
		public String regionCode;
		public String dialingCode;
		public String displayName;
		public Bitmap flag;
		
		public Country(String regionCode, String dialingCode, String displayName,
				Bitmap flag) {
			this.regionCode = regionCode;
			this.dialingCode = dialingCode;
			this.displayName = displayName;
			this.flag = flag;
		}
	}
	
	public interface OnCountryCodeChanged {
		public void onCountryCodeSpinnerChanged(Country country);
	}
}
