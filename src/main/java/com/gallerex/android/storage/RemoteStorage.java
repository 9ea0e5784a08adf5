/*
 * Moves photos and other objects between the device and the server, and tracks which transfers are
 * running. An upload in putObject takes two requests: a signed GET on the server address for the
 * object returns JSON, and its "url" field becomes the target of an upload request. A download
 * either writes to a file (getObject) or decodes the body into a Bitmap (getPhoto). For its
 * duration, each transfer is registered under its URI in a synchronized map of active uploads or
 * downloads, and a finally block removes it; isUploading, isDownloading, cancelUpload and
 * abortDownload read those maps.
 */
package com.gallerex.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Files.FileColumns;
import android.util.Log;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.comm.ServerRequestFactory.NoCredentialsException;
import com.gallerex.android.comm.ServerRequestFactory.ServerGetRequest;
import com.gallerex.android.comm.ServerRequestFactory.ServerHttpRequest;
import com.gallerex.android.model.Const;
import com.gallerex.android.utils.BitmapUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.images.UriHelper;
import com.gallerex.android.utils.io.OnProgressChangedListener;
import com.gallerex.android.utils.io.UploadDownloadProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Specializes at interfacing with the cloud for getting/storing photos and other objects
 */
public class RemoteStorage {
    
    private static final String TAG = "RemoteStorage";
    /**
     * Where the server keeps what an invi:// URI names: invi://attachments/x is
     * https://messages-api.chatapp.example/v3/attachments/x. Other URIs are used as they are.
     */
    private static final String INVI_SERVER_URI = "https://messages-api.chatapp.example/v3/";
    /**
     * Created when the class loads, so the constructor reads InviApplication.getInstance() at that
     * moment; nothing in this class reassigns the context or factory it stores.
     */
    private static RemoteStorage sInstance = new RemoteStorage();
    private Context mContext;
    private ServerRequestFactory mServerRequestFactory = null;
    
    
    /**
     * Keyed by the caller's URI string, not the server address. A second transfer under the same
     * key replaces the first entry, and whichever finishes first removes the key for both. The
     * synchronized wrapper makes each single get, put or remove atomic across threads.
     */
    private Map <String,ServerHttpRequest> mActiveDownloads = 
            Collections.synchronizedMap( new HashMap<String,ServerHttpRequest>() ) ;
    private Map <String,ServerHttpRequest> mActiveUploads = 
            Collections.synchronizedMap( new HashMap<String,ServerHttpRequest>() ) ;
    
    
    public static RemoteStorage getInstance() {
        return sInstance;
    }
    
    private RemoteStorage() {
        mContext = InviApplication.getInstance();
        mServerRequestFactory = InviApplication.getInstance().getServerRequestFactory();
    }
    
    /**
     * Strips the invi prefix from the uri, leaving only the 'remote' part
     */ 
    private String getInviRelativeUri(String uri){
        // Drops the first INVI_PREFIX_LENGTH characters without checking that the prefix is there;
        // a string shorter than that makes substring throw StringIndexOutOfBoundsException.
        return uri.substring(UriHelper.INVI_PREFIX_LENGTH);
    }
    
    
    /**
     * This holds the result from sending a photo 
     */
    public static class StoreObjectResult {
        
        /**
         * One shared instance for every failure; it carries no URI, so getPhotoWebUri() returns
         * null on it.
         */
        public static StoreObjectResult FAILED = new StoreObjectResult(false, null);
        
        public static StoreObjectResult success(String photoWebUri){
            return new StoreObjectResult( true , photoWebUri);
        }
        
        public boolean successful(){
            return mSuccess;
        }
        
        public String getPhotoWebUri(){
            return mPhotoWebUri;
        }
        
        private StoreObjectResult(boolean success, String photoWebUri){
            mSuccess = success;
            mPhotoWebUri = photoWebUri;
        }
        
        private boolean mSuccess;
        private String mPhotoWebUri = null;
    }
    
    public StoreObjectResult putPhoto(String photoRemoteUri, File file, String photoBaseUri, String progressId){
        // Appends a query in printf form: %s is a placeholder and %% an escaped percent sign, so
        // after String.format the type reads image%2Fjpeg, the URL-encoded image/jpeg. The string
        // is passed on as written, so the active-upload key includes this query text.
        return putObject(photoRemoteUri + "?type=image%%2Fjpeg&md5=%s", "image/jpeg", file, photoBaseUri, progressId);
    }
    
    /**
     * used to upload an object
     * @param objectRemoteUri remote location of the object to save
     * @param file local file to upload
     */
    public StoreObjectResult putObject(String objectRemoteUri, String mimeType, File file, String photoBaseUri, String progressId){
        Log.d(TAG, "putObject: objectUri=" + objectRemoteUri + " file=" + file.getAbsolutePath() );
        
        // Any exception, including a JSONException from a body that is not JSON, ends in FAILED;
        // the finally removes the active-upload entry on every path, returns included.
        try{
            // Phase 1 - send a get request for a solid upload address 
            ServerHttpRequest getRequest = mServerRequestFactory.newGetRequest(getServerUri(objectRemoteUri));

            getRequest.signWithMD5FromFile(file);
            getRequest.setBaseUri(photoBaseUri);
            getRequest.sign();

            // Registered before execute, so isUploading reports true and cancelUpload can reach
            // this request while the address lookup runs; the later upload request is not put in
            // the map.
            addActiveUpload(objectRemoteUri, getRequest);

            boolean success = getRequest.execute();

            if( success ){
                int resultCode = getRequest.getResultCode();
                // Only codes 200 to 399 count: for example, 302 passes, while 404 sets success to
                // false even though execute() returned true.
                if( resultCode >= HttpURLConnection.HTTP_OK && resultCode < HttpURLConnection.HTTP_BAD_REQUEST ){
                    JSONObject jsonResponse = new JSONObject(getRequest.getResponse());

                    //Making sure that there is a url we can use.
                    if( jsonResponse != null && !jsonResponse.optString("url", "").isEmpty() ){

                        // The upload goes to the url from the response, and its outcome replaces
                        // success, so a failed upload gives FAILED even when the address request
                        // worked.
                        ServerHttpRequest putRequest = mServerRequestFactory.newUploadRequest(jsonResponse.getString("url"), mimeType, file, progressId);

                        success = putRequest.execute();
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            }

            // On success the result carries getRequest.getResponse(), the JSON text of the address
            // request, not anything from putRequest.
            return success ? StoreObjectResult.success(getRequest.getResponse()) : StoreObjectResult.FAILED;
        } catch( NoCredentialsException x ) {
            Logger.e(TAG, "No credentials.");
        } catch (Exception x) {
            Logger.e(TAG, x);
        } finally{
            clearActiveUpload(objectRemoteUri);
        }
        
        return StoreObjectResult.FAILED;
    }
    
    public static class RemoteStorageException extends Exception {

        private static final long serialVersionUID = 1L;

        public RemoteStorageException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
    
    /**
     * Gets the byte count of stream, falling back to the size the content provider records for
     * object when available() gives 0. The object string is parsed as a URI and queried for the
     * MediaStore size column, and the long is cast to int. An IOException from available() is
     * logged and treated as 0, so it also leads to the query.
     */
    public int getInputStreamContentSize(InputStream stream, String object) throws RemoteStorageException
    {
        int contentSize = 0;
        try {
            contentSize = stream.available(); 
        } catch (IOException io) {
            Logger.e(TAG, "Couldn't determine available bytes from inputstream.");
        }
        
        // Sometimes (usually when reading directly from content provider) available() returns 0
        // If that happens we can use the query api
        if (contentSize == 0) {
            Cursor queryResult = null;
            
            try {
                queryResult = mContext.getContentResolver().query(Uri.parse(object), 
                        new String[] { FileColumns.SIZE }, null, null, null);
                
                // A null cursor or an empty result leaves contentSize at 0, which the check below
                // turns into an exception.
                if (queryResult != null && queryResult.moveToFirst()) {
                    contentSize = (int) queryResult.getLong(0);
                }
                
                // In case query returns 0/null result as well, throw an exception.
                if (contentSize == 0) {
                    // Thrown inside the try, so the finally still closes the cursor.
                    throw new RemoteStorageException("Uri "+ object +" returned a 0 bytes InputStream", null);
                }
                
            } finally {
                if (queryResult != null) {
                    queryResult.close();
                }
            }
        }
        
        return contentSize;
    }
    
    private String getServerUri(String photoUri){
        // Replaces every occurrence of the prefix, not just a leading one; a URI without the
        // prefix comes back unchanged, so full server URLs pass straight through.
        return photoUri.replace(UriHelper.INVI_PREFIX, INVI_SERVER_URI);
    }
    
    /**
     * Returns false on missing credentials or any exception. Progress is reported only when
     * progressId is non-null. The map key is the full objectUri, while the request goes to the
     * server's address for it.
     */
    public boolean getObject(String objectUri, String progressId, File outputFile){
        
        boolean success = false;
        
        OnProgressChangedListener listener = null;
        
        if( progressId != null ){
            listener = new UploadDownloadProgressListener( progressId );
        }
        
        try{
            // Phase 1 - retrieve the connection from the server
            ServerHttpRequest request = mServerRequestFactory.newGetRequest(getServerUri(objectUri));
            
            // Registering dispatches a UI refresh, and so does the removal in finally, so the UI
            // is told when the download starts and when it ends.
            addActiveDownload(objectUri, request);
            
            // Sets the output target, signs, then executes; execute's boolean is the whole result,
            // with no result-code check like the one in putObject.
            success = request.saveToFile( outputFile, listener ).sign().execute();
            
        } catch( NoCredentialsException x ) {
            Logger.e(TAG, "No credentials.");
        } catch (Exception x) {
            Logger.e(TAG, x);
        } finally{
            clearActiveDownload(objectUri);
        }
        
        return success;
    }
    
    /**
     * Both download helpers dispatch a UI refresh after changing the map so views can re-read
     * isDownloading; the upload helpers do not.
     */
    private void addActiveDownload(String photoUri, ServerHttpRequest request){
        mActiveDownloads.put(photoUri, request);
        UIEvents.dispatchRefresh();
    }
    
    private void clearActiveDownload(String photoUri){
        mActiveDownloads.remove(photoUri);
        UIEvents.dispatchRefresh();
    }
    
    public boolean isUploading( String photoUri )
    {
        // True only while an entry exists; the entry goes when putObject returns or when
        // cancelUpload runs.
        return mActiveUploads.get(photoUri) != null; 
    }
    
    private void addActiveUpload(String photoUri, ServerHttpRequest request){
        mActiveUploads.put(photoUri, request);
    }
    
    private void clearActiveUpload(String photoUri){
        mActiveUploads.remove(photoUri);
    }
    
    public void cancelUpload( String photoUri )
    {
        // Removes the entry before abort(), so isUploading turns false at once; putObject's
        // finally later removes the same key again, and removing an absent key does nothing.
        ServerHttpRequest serverHttpRequest = mActiveUploads.get(photoUri);
        if( serverHttpRequest != null ){
            clearActiveUpload(photoUri);
            serverHttpRequest.abort();    
        }
    }
    
    /**
     * Holds the caller's listener weakly, so a running download does not keep it reachable. Once
     * the listener has been collected, the next progress event aborts the request instead of
     * reporting progress.
     */
    private class WeakReferenceDownloadProgressListener implements OnProgressChangedListener
    {
        private WeakReference <OnProgressChangedListener> mListenerReference;
        private ServerGetRequest mRequest;
        private static final String TAG = "WeakReferenceDownloadProgressListener";
        
        public WeakReferenceDownloadProgressListener( OnProgressChangedListener listener, ServerGetRequest request ){
            mListenerReference = new WeakReference<OnProgressChangedListener>( listener );
            mRequest = request;
        }
        
        @Override
        public void onProgressChanged(int oldValue, int newValue) {
            OnProgressChangedListener listener = mListenerReference.get();
            if(listener != null){
                listener.onProgressChanged(oldValue, newValue);
            }
            else{
                Logger.w(TAG, "onProgressChanged, referenced listener was garbage collected. aborting request");
                mRequest.abort();
            }
        }
    }
    
    /**
     * Downloads photoUri as given, with no prefix translation, and decodes it. Returns null on
     * failure, on 304 or any code outside 200 to 399, on a null body and on any exception. The
     * RemoteStorageException built when the fallback decode fails is caught by the catch
     * (Exception) below and logged, so the caller also gets null then.
     */
    public Bitmap getPhoto(String photoUri, String progressId, 
            BitmapFactory.Options outOptions, 
            OnProgressChangedListener listener,
            long ifModifiedSince) throws RemoteStorageException {
        
        
        
        Logger.d(TAG, "getPhoto: defaultContactPhotoUri=" + photoUri );
        
        Bitmap result = null;
        
        try{
            // Phase 1 - retrieve the connection from the server
            ServerGetRequest request = mServerRequestFactory.newGetRequest(photoUri);
            
            // Put into the map directly rather than through addActiveDownload, so no UI refresh is
            // dispatched for photo downloads; isDownloading and abortDownload still see the entry.
            mActiveDownloads.put(photoUri, request);

            OnProgressChangedListener progressChangedListener = null;

            // A caller listener takes priority over progressId; with neither, no progress is
            // reported.
            if( listener != null ){
                progressChangedListener = new WeakReferenceDownloadProgressListener( listener, request );
            }else if(progressId != null){
                progressChangedListener = new UploadDownloadProgressListener(progressId);
            }

            if( ifModifiedSince != 0 ){
                Date date = new Date(ifModifiedSince);
                // The header value is the millisecond count as decimal text; for example,
                // ifModifiedSince 5000 sends "5000". Zero means no header is added.
                request.addHeader("If-Modified-Since", String.valueOf( date.getTime() ) );
            }
            
            request.withBinaryResponse(progressChangedListener).deleteAccountIfUnauthorized().sign();
            
            boolean success =  request.execute();
            
            // 304 is excluded by name because it lies inside 200 to 399; it means the caller's
            // copy is current, so result stays null.
            if(success 
                    && request.getResultCode() >= HttpURLConnection.HTTP_OK
                    && request.getResultCode() < HttpURLConnection.HTTP_BAD_REQUEST
                    && request.getResultCode() != HttpURLConnection.HTTP_NOT_MODIFIED){
                
                byte[] response = request.getBinaryResponse();
                
                if(response == null){
                    // Returns before decoding; the finally still clears the download entry.
                    return null;
                }
                
                try{
                    // Decodes with the caller's options or the default from Const.UI, then passes
                    // the bitmap to BitmapUtils.createConstrainedBitmap with limits 800 and 800.
                    result = BitmapUtils.createConstrainedBitmap(
                            BitmapFactory.decodeByteArray(response, 0 , response.length, 
                                    outOptions != null ? outOptions : Const.UI.DEFAULT_BITMAP_CONFIG), 
                                    800, 800);
                }catch (OutOfMemoryError x){
                    
                    BitmapFactory.Options alternativeOptions = new BitmapFactory.Options();
                    // Retry after OutOfMemoryError: inSampleSize 2 makes BitmapFactory decode at
                    // half width and half height, a quarter of the pixels, so 1600x1200 becomes
                    // 800x600. The caller's options are dropped, and this bitmap is not passed
                    // through createConstrainedBitmap.
                    alternativeOptions.inSampleSize = 2;
                    try{
                        result = BitmapFactory.decodeByteArray(response, 0 , response.length, alternativeOptions);
                    }catch(Throwable t){
                        Logger.e(TAG, t);
                        throw new RemoteStorageException("Not enough memory for bitmap", t);
                    }
                }
            }
        }catch( NoCredentialsException x ) {
            Logger.e(TAG, "No credentials.");
        } catch (Exception x) {
            Logger.e(TAG, x);
        } finally{
            mActiveDownloads.remove(photoUri);
        }
        
        return result;
    }
    
    public void abortDownload(String photoUri){
        // Only aborts; the download method that owns the entry removes it in its finally once
        // execute returns.
        ServerHttpRequest request = mActiveDownloads.get(photoUri);
        if( request != null ){
            request.abort();
        }
    }
    
    public boolean isDownloading(String photoUri){
        // True from registration until that download's finally removes the key.
        return mActiveDownloads.containsKey(photoUri);
    }
}
