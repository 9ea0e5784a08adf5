/*
 * Holds a preview attached to a chat message: a picture, web page or YouTube video. It stores a
 * type, a lookup key, a generated marker, an image file name, bit flags and a map of string
 * properties keyed by the WebPage and YouTube constants. The property map is serialized by
 * writeExternal and readExternal as a count followed by UTF key/value pairs. toByteArray and
 * fromByteArray carry only that map, while the Parcelable path writes the scalar fields first and
 * then embeds the same bytes with their length. The parcel constructor must read fields in exactly
 * the order writeToParcel writes them.
 */
package com.gallerex.android.model.descriptors;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallerex.android.chat.model.AbsChatItemModel;
import com.gallerex.android.utils.DateUtils;
import com.gallerex.android.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class PreviewDescriptor extends AbsChatItemModel implements Externalizable, Parcelable {
	private static final String TAG = PreviewDescriptor.class.getSimpleName();
	
	/**
	 * Flags combine with bitwise OR, so any further flag needs its own distinct power of two.
	 */
	public static final int FLAG_REFRESH_UI_STATE = 1; 

	public enum PreviewType {
		PICTURE,
		WEB_PAGE,
		YOUTUBE_VIDEO;

		/**
		 * Returns a content label rather than the constant name; for example, PICTURE gives
		 * image/jpeg. For this reason the parcel code uses name() and valueOf, which work on the
		 * constant name.
		 */
		public String toString() {
			String str;
			switch (this) {
				case PICTURE:
					str = "image/jpeg";
					break;
				case WEB_PAGE:
					str = "url";
					break;
				case YOUTUBE_VIDEO:
					str = "youtube";
					break;
				default:
					throw new IllegalArgumentException();
			}
			
			return str;
		}
	}
	
	public class WebPage {
		public static final String URL = "url";
		public static final String FAVICON_URL = "faviconUrl";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String DOMAIN = "domain";
		public static final String TYPE = "type";
		public static final String BACKGROUND_IMAGE_URL = "backgroundImageUrl";
		public static final String LOCAL_PHOTO_URI = "localPhotoURI";
	}
	
	public class YouTube {
		public static final String VIDEO_ID = "videoId";
		public static final String VIDEO_THUMBNAIL = "videoThumbnail";
		public static final String VIDEO_DESCRIPTION = "videoDescription";
		public static final String VIDEO_TITLE = "videoTitle";
	}
	
	private long mId;
	private long mMessageId;
	
	/**
	 * Not written to the parcel, so a preview rebuilt from one has no parent until setMessage is
	 * called.
	 */
	private MessageDescriptor mParentMessage;
	
	private PreviewType mType;
	private String mLookupKey;
	
	private boolean mIsGenerated;
	private HashMap<String, String> mStringProperties;

	private String imageFileName;

	private volatile int mFlags;

	public PreviewDescriptor(Parcel in) {
		mFlags = 0;
		mId = -1;
		imageFileName = null;
		mIsGenerated = false;
		mStringProperties = null;

        // Read order mirrors writeToParcel exactly: id, message id, generated as 1 or 0, type
        // name, lookup key, file name, then the length-prefixed property bytes. Any mismatch
        // shifts every later read.
        mId = in.readLong();
		mMessageId = in.readLong();
		mIsGenerated = (in.readInt() == 1);
		mType = PreviewType.valueOf(in.readString());
		mLookupKey = in.readString();
        imageFileName = in.readString();

		try
		{
			// The length is read first so the array matches the size writeToParcel recorded before
			// readByteArray fills it.
			int size = in.readInt();
			final byte [] data = new byte[size];
			in.readByteArray(data);


			ByteArrayInputStream previewDataByteIn = new ByteArrayInputStream(data);
			ObjectInputStream previewData = new ObjectInputStream(previewDataByteIn);
			readExternal(previewData);
			previewDataByteIn.close();
			previewData.close();
		}
		catch (Exception e)
		{
			// Any failure is logged and rethrown unchecked, so a corrupt parcel aborts unparceling
			// instead of yielding a partly filled preview.
			Logger.e(TAG, e);
			throw new RuntimeException();
		}
	}

	public PreviewDescriptor(MessageDescriptor parent, PreviewType type) {
		mId = -1; 
		imageFileName = null;
		mIsGenerated = false;
		mParentMessage = parent;
		// The key concatenates the parent's uuid, the current millis and a random int with no
		// separator; for example, uuid abc, 1000 and 42 give abc100042. A null parent throws here.
		mLookupKey = parent.getMessageUuid() + System.currentTimeMillis() + DateUtils.getRandom();
		mFlags = 0;
		mStringProperties = null;
		mType = type;
	}

    public String getImageFileName()
    {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName)
    {
        this.imageFileName = imageFileName;
    }

	/**
	 * Both factories create an unsaved preview with id -1 that holds only its identifying
	 * property. A null videoId or url throws from putString.
	 */
	public static PreviewDescriptor createYouTubePreview(MessageDescriptor parent, String videoId) {
		return new PreviewDescriptor(parent, PreviewType.YOUTUBE_VIDEO)
				.putString(YouTube.VIDEO_ID, videoId);
	}
	
	public static PreviewDescriptor createWebPagePreview(MessageDescriptor parent, String url) {
		return new PreviewDescriptor(parent, PreviewType.WEB_PAGE)
					   .putString(WebPage.URL, url);
	}
	
	public void setFlag(int flag) {
		mFlags |= flag;
	}

	public void clearFlag(int flag) {
		mFlags &= ~(flag);
	}

	/**
	 * True only when every bit in flag is set; a flag of 0 always returns true.
	 */
	public boolean isFlagSet(int flag) {
		return (mFlags & flag) == flag;
	}
	
	public MessageDescriptor getMessage() {
		return mParentMessage;
	}
	
	public void setId(long id) {
		mId = id;
	}
	
	public long getId() {
		return mId;
	}
	
	public void setMessageId(long messageId) {
		// Negative message ids are rejected, while 0 is accepted.
		if (messageId < 0) {
			throw new IllegalArgumentException("Invalid messageId");
		}
		mMessageId = messageId;
	}
	
	public long getMessageId() {
		return mMessageId;
	}
	
	public PreviewType getType() {
		return mType;
	}
	
	public PreviewDescriptor setGenerated(boolean generated) {
		mIsGenerated = generated;
		return this;
	}
	
	public boolean isGenerated() {
		return mIsGenerated;
	}
	
	/**
	 * Sets a preview property.
	 * @param key
	 * @param value
	 */
	public PreviewDescriptor putString(String key, String value) {
		// Empty keys and null values are rejected, so the map never holds a null and writeExternal
		// never passes null to writeUTF. The map itself is created lazily on the first put.
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException("empty key");
		}
		
		if (value == null) {
			throw new IllegalArgumentException("null value for key: " + key);
		}
		
		if (mStringProperties == null) {
			mStringProperties = new HashMap<String, String>();
		}
		
		mStringProperties.put(key, value);
		return this;
	}
	
	/**
	 * Gets a preview property.
	 * @param key
	 * @return
	 */
	public String getString(String key) {
		return mStringProperties != null ? mStringProperties.get(key) : null;
	}
	
	/**
	 * Returns the parsed value when the property exists and is a decimal int; for example, 42
	 * gives 42. A missing or unparsable value such as abc gives defaultValue.
	 */
	public int getStringAsInt(String key, int defaultValue) {
		final String value = getString(key);
		if (value != null) {
			try {
				defaultValue = Integer.parseInt(value);
			}
			catch(NumberFormatException e) {}
		} 
		
		return defaultValue;
	}
	
	/**
	 * Externalization support
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Entries go through putString, so a stream containing an empty key fails with
		// IllegalArgumentException. Entries are added to whatever map already exists rather than
		// replacing it.
		int numStringProperties = input.readInt();
		for (int n = 0; n < numStringProperties; ++n) {
			String key = input.readUTF();
			String value = input.readUTF();
			putString(key, value);
		}
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// The count is written even when it is zero, so readExternal always has an int to read.
		// Pair order follows HashMap iteration, which readExternal does not depend on. writeUTF
		// limits each key and each value to 65535 encoded bytes.
		int numStringProperties = mStringProperties == null ? 0 : mStringProperties.size();
		output.writeInt(numStringProperties);
		if (numStringProperties > 0) {
			Iterator<String> keyIter = mStringProperties.keySet().iterator();
			while(keyIter.hasNext()) {
				String key = keyIter.next();
				String value = mStringProperties.get(key);
				
				output.writeUTF(key);
				output.writeUTF(value);
			}
		}
	}

    /**
     * Used from parcelable interface to instantiate the parcelable object
     */
    public static final Parcelable.Creator<PreviewDescriptor> CREATOR =
    		new Parcelable.Creator<PreviewDescriptor>() {

        public PreviewDescriptor createFromParcel(Parcel in) {
            return new PreviewDescriptor(in);
        }

        public PreviewDescriptor[] newArray(int size) {
            return new PreviewDescriptor[size];
        }
    };

	/**
	 * Parcelable support
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeLong(mMessageId);
		dest.writeInt(mIsGenerated ? 1 : 0);
		// Uses name() rather than toString() so that valueOf in the parcel constructor can restore
		// the type.
		dest.writeString(mType.name());
		dest.writeString(mLookupKey);
        dest.writeString(imageFileName);

		ByteArrayOutputStream byteArrayOut  = new ByteArrayOutputStream();
		try {
			ObjectOutputStream dataOut = new ObjectOutputStream(byteArrayOut);
			writeExternal(dataOut);
			dataOut.close();
			final byte [] data = byteArrayOut.toByteArray();
			// The length comes before the bytes so the reader can allocate a matching array.
			dest.writeInt(data.length);
			dest.writeByteArray(data);
		} catch (IOException e) {
			throw new RuntimeException();
		}
		
	}

	/**
	 * Convert this object to byte array (includes string properties)
	 * @return
	 * @throws IOException 
	 */
	public byte[] toByteArray() throws IOException {
		// Holds only the property map, not the id, type or lookup key, so fromByteArray needs the
		// parent and type supplied.
		ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
		ObjectOutputStream dataOut = new ObjectOutputStream(byteArrayOut);
		writeExternal(dataOut);
		dataOut.close();
		return byteArrayOut.toByteArray();
	}
	
	/**
	 * Rebuilds the properties onto a new preview for the given parent and type. The lookup key is
	 * newly generated rather than restored.
	 */
	public static PreviewDescriptor fromByteArray(MessageDescriptor parent, PreviewType type, byte[] data) throws IOException, ClassNotFoundException {
		PreviewDescriptor preview = new PreviewDescriptor(parent, type);
		ByteArrayInputStream previewDataByteIn = new ByteArrayInputStream(data);
		ObjectInputStream previewData = new ObjectInputStream(previewDataByteIn);
		preview.readExternal(previewData);
		previewDataByteIn.close();
		previewData.close();
		return preview;
	}

	@Override
	public String getLookupKey() {
		return mLookupKey;
	}

	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append("type=");
		strBuilder.append(mType);
		
		strBuilder.append(", generated=");
		strBuilder.append(mIsGenerated);
		
		strBuilder.append(", lookupKey=");
		strBuilder.append(mLookupKey);
		
		if (mStringProperties != null) {
			Iterator<String> keyIter = mStringProperties.keySet().iterator();
			while(keyIter.hasNext()) {
				String key = keyIter.next();
				String value = mStringProperties.get(key);
				
				// Values longer than 20 characters are cut to their first 19 plus an ellipsis; for
				// example, a 25-character URL prints as 22 characters.
				if (value.length() > 20) {
					value = value.substring(0, 19) + "...";
				}
				
				strBuilder.append(", ");
				strBuilder.append(key);
				strBuilder.append('=');
				strBuilder.append(value);
			}
		}
		
		return strBuilder.toString();
	}
	
	public void setMessage(MessageDescriptor message) {
		mParentMessage = message;
	}
}
