/*
 * Builds web-page link previews. generatePreview asks a remote extract endpoint about the URL,
 * copies any fields it returns into the preview, saves an image to the cache directory and marks
 * the preview generated. When the page has no image, savePhoto draws the description as white text
 * into a bitmap, or uses an error drawable when there is no description. getSnippet joins the
 * domain and type, and getDefaultSnippet is used before generation.
 */
package com.gallerex.android.chat.model.previews.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.model.descriptors.PreviewDescriptor;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.JSON.messages.helperClasses.PreviewDescription;
import com.gallerex.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Preview logic for handling web-pages
 *
 */
public class WebPagePreviewLogic extends AbstractPreviewLogic {
	
	/*
	 * Singleton
	 */
	private static WebPagePreviewLogic sInstance = null; 
	
	private static final String TAG = "WebPagePreviewLogic";
	
	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static WebPagePreviewLogic getInstance() {
		if ( sInstance == null ) {
			sInstance = new WebPagePreviewLogic();
		}
		return sInstance;
	}
	

	@Override
	public String getSnippet(PreviewDescriptor preview) {
		
		String results = preview.getString("domain");
		
		String type = preview.getString("type");
		
		if(type != null) {
			// Only the text after the first colon is kept. For example, domain "d.com" with type
			// "x:video" gives "d.com video". With a null type the domain alone is returned.
			int index = type.indexOf(":");
			if(index != -1) {
				type = type.substring(index + 1);
			}
			
			results = results + " " + type;
		}
		return results;
	}


	@Override
	public String getDefaultSnippet(PreviewDescriptor preview) {
		String defaultSnippet;
		try {
			// If building the text with the url throws, the catch falls back to the resource text
			// alone.
			defaultSnippet = InviApplication.getInstance().getResources().getString(R.string.webpage_message) + " - " + preview.getString("url");			
		} catch (Exception e) {
			defaultSnippet = InviApplication.getInstance().getResources().getString(R.string.webpage_message);
		}
		return defaultSnippet;
	}

	@Override
	public void generatePreview(PreviewDescriptor preview) throws Exception {
		
			String url = preview.getString("url"); 			
			Logger.i(TAG, "Requesting web-page preview for url: " + url );

			//todo: make sure this actually works well
			String encodedURI = URLEncoder.encode(url, "UTF-8");
			
			// The url is form-encoded as UTF-8 before it goes into the query string, so its own
			// '&' and '=' characters do not split the parameters.
			ServerRequestFactory.ServerHttpRequest request = InviApplication.getInstance().getServerRequestFactory().newGetRequest(String.format("http://api.embed.ly/1/extract?key=YOUR_EMBEDLY_API_KEY&url=%s", encodedURI), null, true);

			// On failure no fields are written and the generated flag is left unchanged.
			boolean success = request.execute();  
			
			Logger.i(TAG, "Preview request result successful: " + success + ", responseCode=" + request.getResultCode());
			
			if ( success ) {
				
				// Each field is written only if present. An absent field keeps whatever value the
				// preview already held.
				PreviewDescription previewData = PreviewDescription.fromJSON(request.getResponse());
				
				if ( previewData.hasBackgroundImageUrl() ) {
					preview.putString("backgroundImageUrl", previewData.getBackgroundImageUrl());
				} 

				if ( previewData.hasTitle() ) {
					preview.putString("title", previewData.getTitle());
				} 

				if ( previewData.hasDescription() ) {
					preview.putString("description", previewData.getDescription());
				} 

				if ( previewData.hasFaviconUrl() ) {
					preview.putString("faviconUrl", previewData.getFaviconUrl());
				} 

				if ( previewData.hasType() ) {
					preview.putString("type", previewData.getType());
				}	

				if ( previewData.hasDomainName() ) {
					preview.putString("domain", previewData.getDomainName());
				}

				// Save the photo
				String backgroundImageUrl = preview.getString("backgroundImageUrl");
				String description = preview.getString("description");
				// The image and description are read back from the preview, so values stored
				// before this request also count.
				savePhoto(backgroundImageUrl, description, preview);

				// The refresh flag marks the preview's UI state for updating.
				preview.setGenerated(true);
				preview.setFlag(PreviewDescriptor.FLAG_REFRESH_UI_STATE);
			}
	}
		
	/**
	 * Saves the preview image to a cache file and stores its uri in the preview
	 * @param photoURI 
	 * @param description 
	 * @param preview
	 */
	public void savePhoto(String photoURI, String description, PreviewDescriptor preview) {
        Context context = InviApplication.getInstance();

		// The file is named from the current time in milliseconds, so it ends up as
		// "<millis>.dat.jpg" in the cache directory.
		String fileName = System.currentTimeMillis() + ".dat";
		File cacheDir = context.getCacheDir();
        File imageFile = new File(cacheDir + File.separator + fileName + ".jpg");
        
        // A blank image URL selects a generated image: rendered text if there is a description,
        // otherwise the error drawable.
        if (StringUtils.isBlank(photoURI)) {
			try {
				if (!StringUtils.isBlank(description)) {
					imageFile.createNewFile(); //todo: not sure if really necessary
					
					TextView view = new TextView(context);
					view.setTextColor(Color.WHITE);
					view.setTextSize(15);
					view.setShadowLayer(0, 0, 0, 0);
					view.setSingleLine(false);
					view.setMinLines(2);
					view.setMaxEms(10);
					view.setText(description);
					view.setDrawingCacheEnabled(true);
					view.destroyDrawingCache();
					view.buildDrawingCache();
					view.setBackgroundColor(context.getResources().getColor(R.color.no_preview_color));
			                       
		            int height = context.getResources().getDimensionPixelSize(R.dimen.webpage_chat_item_height);
		            // The bitmap is the item's height and the screen width less the horizontal
		            // spacing on both sides.
		            int width = context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDimensionPixelSize(R.dimen.chat_media_horizontal_spacing)*2;
		            
					// Measuring with no limits gives the text's natural height, which the padding
					// below uses. For example, an item height of 200 with a measured height of 60
					// gives a top padding of 70.
					view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					             View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED));
		            // The text's measured height centres it in the item.
		            view.setPadding(10, (height - view.getMeasuredHeight())/2, 10, 0);

					// Assign measured width & height
					view.layout(0, 0, width, height);
					
					// The drawing cache provides the laid-out view as a bitmap.
					Bitmap bitmap = view.getDrawingCache();
					
					saveBitmapToFile(imageFile, bitmap);
					
					view.destroyDrawingCache();
				} else {
					Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.preview_error);
					saveBitmapToFile(imageFile, bitmap);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        } else {
        	try {
				// The remote image is loaded with get() and then written to the file.
				Bitmap bitmap = InviPicasso.load(photoURI).get();
				saveBitmapToFile(imageFile, bitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        // The URI is stored even if writing failed, because I/O errors above are only printed.
        Uri imageUri = Uri.fromFile(imageFile);
        preview.setImageFileName(imageUri.toString());
        
	}

	/**
	 * Writes the bitmap into the given file and always closes the stream. A missing file is
	 * printed rather than thrown.
	 */
	private void saveBitmapToFile(File imageFile, Bitmap bitmap) {
		FileOutputStream out = null;

		try {
		    out = new FileOutputStream(imageFile);
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		    // PNG is a lossless format, the compression factor (100) is ignored
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
		    try {
		        if (out != null) {
		            out.close();
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
	}

}
