/*
 * Holds the fields of a link preview (title, description, favicon, type, domain, background image)
 * and builds one from a JSON response with org.json rather than Gson. fromJSON maps response keys
 * to fields, treating absent or JSON-null keys as null, and the has* methods report which fields
 * were set.
 */
package com.gallerex.android.utils.JSON.messages.helperClasses;

import com.gallerex.android.utils.JSON.JSONconverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class describe link preview display
 *
 */
public class PreviewDescription extends JSONconverter {
	/**
	 * preview background image url
	 */
    String backgroundImageUrl;
    
    /**
     * preview title
     */
    String title;
    
    /**
     * preview description
     */
    String description;
    
    /**
     * domain name
     */
    String domainName;
    
    /**
     * favicon icon url
     */
    String faviconUrl;
	
	/**
     * preview type
     */
    String type;
    
    /**
    * create builder
     * @return
     */
    public static PreviewDescription newBuilder(){
    	return new PreviewDescription();
    }
    
	public boolean hasBackgroundImageUrl() {
		return backgroundImageUrl != null;
	}

	public boolean hasTitle() {
		return title != null;
	}

	public boolean hasDescription() {
		return description != null;
	}

	public boolean hasFaviconUrl() {
		return faviconUrl != null;
	}

	public boolean hasType() {
		return type != null;
	}

	public boolean hasDomainName() {
		return domainName != null;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFaviconUrl() {
		return faviconUrl;
	}

	public void setFaviconUrl(String faviConUrl) {
		this.faviconUrl = faviConUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}

	public void setBackgroundImageUrl(String backgroundImageUrl) {
		this.backgroundImageUrl = backgroundImageUrl;
	}

	/**
	 * create full PreviewDescription object from json string
	 * 
	 * @param json
	 * @return
	 */
	public static PreviewDescription fromJSON(String json) {
		if (json == null) {
			return null;
		}

		PreviewDescription pd = null;

		try {
			JSONObject jobj = new JSONObject(json);
			pd = new PreviewDescription();
			pd.title = getOptString(jobj, "title");
			pd.description = getOptString(jobj, "description");
			pd.faviconUrl = getOptString(jobj, "favicon_url");
			pd.type = getOptString(jobj, "type");
            // The domain name is read from the provider_display key, not from a key of its own
            // name.
            pd.domainName = getOptString(jobj, "provider_display");

			JSONArray jArray = jobj.optJSONArray("images");

			String imageURL = null;
			if(jArray != null && jArray.length() > 0) {
				// Only the first images entry is used; it is turned into a string and parsed
				// again, and its url key becomes the background image.
				imageURL = getOptString(new JSONObject(String.valueOf(jArray.get(0))), "url");
			}
			
			// An empty url is treated like a missing one, so hasBackgroundImageUrl stays false for
			// it.
			if (imageURL != null && imageURL.isEmpty()) {
				imageURL = null;
			}

			pd.backgroundImageUrl = imageURL;

		} catch (JSONException e) {
			e.printStackTrace();
			// Any parse failure, including a malformed first image entry, discards the partly
			// filled object and returns null.
			pd = null;
		}

		return pd;
	}

	private static String getOptString(JSONObject json, String key) {
		// isNull is true for a missing key or a JSON null, so both give null rather than the
		// default optString would return.
		return json.isNull(key) ? null : json.optString(key);
	}

}
