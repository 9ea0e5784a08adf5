/*
 * Replaces smiley text in a Spannable with image spans. One lazily built instance reads two
 * parallel resource arrays of texts and drawable ids and builds a single case-insensitive
 * alternation pattern from them. For each two-character text it also adds a form with a dash in
 * the middle. addSpans decodes each matched image once, caches it by the exact matched text and
 * spans the match; while disabled it returns the input unchanged.
 */
package com.gallerex.textstyle;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.model.Settings;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {
    private static SmileyParser sInstance = null;
	private Context mContext;
    private Pattern mPattern;
    private HashMap<String, Integer> mSmileyTextToResourceId = new HashMap<String, Integer>();
    private HashMap<String, Bitmap> mSmileyTextToBitmap = new HashMap<String, Bitmap>();
    private boolean mEnabled = true;

	private SmileyParser(Context cxt) {
		mContext = cxt;
		
		Resources res = mContext.getResources();
		TypedArray ids = res.obtainTypedArray(R.array.smiley_resource_ids);
		String [] texts = res.getStringArray(R.array.smiley_texts);
		 
		// Texts and ids are read at the same index, so both arrays must keep the same order.
		final int N = texts.length;

		StringBuilder patternString = new StringBuilder(200);
		patternString.append('(');

		for (int i = 0; i < N; i++) {
			String text = texts[i];
			int resid = ids.getResourceId(i, 0);
			
			patternString.append(Pattern.quote(text));
			patternString.append('|');
			
			mSmileyTextToResourceId.put(text, resid);
			mSmileyTextToResourceId.put(text.toLowerCase(), resid);
			
			// For example ":)" also registers ":-)" under the same resource id.
			if (text.length() == 2) {
				text = text.charAt(0)+"-"+text.charAt(1);
				patternString.append(Pattern.quote(text));
				patternString.append('|');
				
				mSmileyTextToResourceId.put(text, resid);
				mSmileyTextToResourceId.put(text.toLowerCase(), resid);
			}
		}
		
		// Swaps the trailing '|' for the closing parenthesis.
		patternString.replace(patternString.length() - 1, patternString.length(), ")");

		mPattern = Pattern.compile(patternString.toString(), Pattern.CASE_INSENSITIVE);
		mEnabled = Settings.getShowEmoticons();
	}

	public void setEnabled(boolean isEnabled) {
		this.mEnabled = isEnabled;
	}
    
	public Spannable addSpans(Spannable spannable) {
		if(mEnabled){
			Matcher matcher = mPattern.matcher(spannable);
			
			Resources res = mContext.getResources();
			while (matcher.find()) {
				String group = matcher.group(0);
				Bitmap bitmap = mSmileyTextToBitmap.get(group);
				if(bitmap==null){
					Integer resId = mSmileyTextToResourceId.get(group);
					// the pattern matches case-insensitively, so fall back to the lower-case key
					if(resId==null)
						resId = mSmileyTextToResourceId.get(group.toLowerCase());
					// A match with no id under either its exact or its lower-case key gets no
					// span.
					if(resId==null)
						continue;
					bitmap = BitmapFactory.decodeResource(res, resId);
					// The cache is keyed by the exact matched text, so ":P" and ":p" are each
					// decoded once.
					mSmileyTextToBitmap.put(group, bitmap);
				}
				
				EmojiSpan imageSpan = new EmojiSpan(bitmap);
				// The input Spannable itself is changed, and the same object is returned.
				spannable.setSpan(imageSpan, matcher.start(0), matcher.end(0), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		return spannable;
	}
    
	public static SmileyParser getInstance() {
	    // The first call builds the instance with the application context.
	    if(sInstance==null)
	    	sInstance = new SmileyParser(InviApplication.getInstance());
		return sInstance;
	}
}
