/*
 * Builds and runs HTTP requests against a server base URI with AndroidHttpClient, storing each
 * outcome on the request object. The factory creates inner GET, POST, PUT, DELETE, HEAD and upload
 * requests that read its base URI. Each subclass supplies three hooks: initConnection builds the
 * body, performRequest builds and sends the method object, and getContentMD5 feeds signing.
 * ServerHttpRequest.execute calls initConnection, then performRequest, which signs through
 * sign(HttpRequestBase) and sends through executeClient, then records the status, reason and body
 * as text, bytes or a file. An Authorization header is added only after sign() or signWith has
 * stored credentials, and a static obsolete flag can stop every request before it touches the
 * network.
 */
package com.gallerex.android.comm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.util.Log;

import com.gallerex.android.InviApplication;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.utils.EncryptionUtils;
import com.gallerex.android.utils.JSON.messages.AbstractMessageLite;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.NetworkUtils;
import com.gallerex.android.utils.io.EntityUtils;
import com.gallerex.android.utils.io.OnProgressChangedListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequestFactory {
    private static final String TAG = "ServerRequestFactory";
    private static final int SOCKET_CONNECTION_TIMEOUT = 5000;
    private static final int LONG_READ_TIMEOUT = 40000;
    private static final int SHORT_READ_TIMEOUT = 10000;
    private static final String ENCODING = "UTF-8";
    /**
     * Prefix joined to relative request URIs by the inner request constructors; execute also
     * passes it to NetworkUtils.ensureRouteToHost when automatic 3G switching is on.
     */
    private String mServerBaseUri;
    /**
     * Static, so one setObsolete call affects requests from every factory instance; execute checks
     * it before doing any work.
     */
    private static boolean sObsolete = false;

    /**
     * When true, each later execute returns false without a network call, leaving response code
     * 410 (Gone) and the text "Client is obsolete"; passing false lets requests run normally
     * again.
     */
    public static void setObsolete(boolean obsolete) {
        sObsolete = obsolete;
        if (obsolete) {
            Logger.w(TAG, "Nullyfuling all future reqeusts!!!");
        }
        else {
            Logger.i(TAG, "Enabling ServerRequestFactory!");
        }
    }

    /**
     * With an empty base, relative URIs stay exactly as passed, because they are prefixed with the
     * empty string.
     */
    public ServerRequestFactory() {
        this("");
    }

    /**
     * The base is concatenated straight in front of relative URIs with no separator added, so a
     * base "/api" and a URI "users" give "/apiusers".
     */
    public ServerRequestFactory(String serverBaseUri) {
        mServerBaseUri = serverBaseUri;
    }


    /**
     * Each factory method returns an inner request bound to this factory, which is how the request
     * reaches mServerBaseUri.
     */
    public ServerHeadRequest newHeadRequest(String uri) {
        return new ServerHeadRequest(uri);
    }

    public ServerPostRequest newPostRequest(String uri) {
        return new ServerPostRequest(uri);
    }

    /**
     * The pairs are turned into a JSON object body when the request executes, and the URI is
     * always treated as relative to the base.
     */
    public ServerPostRequest newPostRequest(String uri, ArrayList<BasicNameValuePair> params) {
        return new ServerPostRequest(uri, params);
    }

    public ServerDeleteRequest newDeleteRequest(String uri) {
        return new ServerDeleteRequest(uri);
    }

    /**
     * The string becomes the UTF-8 JSON body of the PUT and is also the data hashed for
     * Content-MD5 when the request is signed.
     */
    public ServerPutRequest newPutRequest(String uri, String object) {
        return new ServerPutRequest(uri, object);
    }

    /**
     * jsonType is the raw JSON text sent as the POST body and hashed for Content-MD5 during
     * signing.
     */
    public ServerPostRequest newPostRequest(String uri, String jsonType) {
        return new ServerPostRequest(uri, jsonType);
    }

    public ServerGetRequest newGetRequest(String uri) {
        return new ServerGetRequest(uri);
    }

    /**
     * With absoluteUri true the URI is used verbatim; otherwise the base is prefixed. The pairs
     * are kept in mParamPairs.
     */
    public ServerGetRequest newGetRequest(String uri, ArrayList<BasicNameValuePair> params, boolean absoluteUri) {
        return new ServerGetRequest(uri, params, absoluteUri);
    }

    /**
     * The file must exist at construction, or IllegalArgumentException is thrown; it is read into
     * memory and sent as a PUT body when the request executes.
     */
    public ServerUploadRequest newUploadRequest(String uri, String contentType, File file, String progressId) {
        return new ServerUploadRequest(uri, contentType, file, progressId);
    }

    public ServerUploadRequest newUploadRequest(String uri, String contentType, InputStream inputStream, int contentLength) {
        return new ServerUploadRequest(uri, contentType, inputStream, contentLength);
    }

    /**
     * Records the verb a request is set up for; it is NO_CONNECTION from construction until
     * initConnection assigns the real verb.
     */
    public enum connectionType {
        NO_CONNECTION, POST, GET, DELETE, PUT, HEAD
    }

    /**
     * Thrown by sign() when the application's stored username or auth token is null or empty.
     */
    public class NoCredentialsException extends Exception {
        public NoCredentialsException() {
            super("No credentials");
        }
    }

    public class ServerGetRequest extends ServerHttpRequest {
        /**
         * URL-encoded Base64 MD5 of a file, set by signWithMD5FromFile.
         */
        String mContentMD5 = null;

        public ServerGetRequest(String uri) {
            super(uri);
        }

        public ServerGetRequest(String uri, ArrayList<BasicNameValuePair> pairs, boolean absoluteUri) {
            super(uri, pairs, absoluteUri);
        }

        /**
         * Hashes the whole file in memory and treats mUri as a format pattern, so a %s in the URI
         * receives the encoded digest; any other % sequence is read as a format specifier as well.
         * It then sets uploadToAmazon so that sign changes how it builds the path and content
         * type. If reading or hashing fails, the stack trace is printed and both the URI and the
         * flag stay unchanged.
         */
        @Override
        public void signWithMD5FromFile(File file) {
            try {
                byte[] data = FileUtils.readFileToByteArray(file);
                mContentMD5 = URLEncoder.encode(EncryptionUtils.calculateBase64MD5(data),ENCODING);
                mUri = String.format(mUri,mContentMD5);
                uploadToAmazon = true;

            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

        }

        /**
         * A GET carries no body, so the null entity passed on to performRequest is simply never
         * used.
         */
        @Override
        protected HttpEntity initConnection(AndroidHttpClient client) throws Exception {
            mType = connectionType.GET;
            return null;
        }

        /**
         * Signing runs before the headers are logged, so the log shows Authorization and
         * Content-Type when credentials are set. Date and Connection are added later in
         * executeClient, so they do not appear in the log.
         */
        @Override
        protected HttpResponse performRequest(AndroidHttpClient client, HttpEntity entity) throws Exception {
            HttpGet req = new HttpGet(mUri);
            HttpGet httpGet = (HttpGet) sign(req);

            //execute GET
            Log.d("JSON", "HTTP Headers = ");
            for (int i = 0; i < httpGet.getAllHeaders().length; i++) {
                Log.d("JSON", httpGet.getAllHeaders()[i].getName() + " " + httpGet.getAllHeaders()[i].getValue());
            }
            Log.d("JSON", "HTTP = " + httpGet.toString());
            return executeClient(client, httpGet);
        }

        /**
         * Null keeps the MD5 out of both the string to sign and the headers; for upload-style GETs
         * the digest travels in the URI instead.
         */
        @Override
        protected String getContentMD5() throws Exception {
            return null;
        }
    }

    /**
     * Sends a file as the raw body of a PUT with Content-Type and Content-MD5 headers; its own
     * sign override replaces the HMAC signing, so no Authorization header is added.
     */
    public class ServerUploadRequest extends ServerHttpRequest {
        private static final String TAG = "ServerUploadRequest";

        private File mFile = null;
        private InputStream mInputStream;
        private String mProgressId;
        private int mContentLength;

        /**
         * The existence check runs only here; if the file disappears before execute, the later
         * read throws instead.
         */
        public ServerUploadRequest(String uri, String contentType, File file, String progressId) {
            super(uri);

            if (file == null || !file.exists()) {
                throw new IllegalArgumentException("Empty file or file doesn't exist");
            }

            mFile = file;
            mProgressId = progressId;
            setContentType(contentType);
        }

        public ServerUploadRequest(String uri, String contentType, InputStream inputStream, int contentLength) {
            super(uri);

            if (inputStream == null) {
                throw new IllegalArgumentException("inputStream is null");
            }

            mContentLength = contentLength;
            setContentType(contentType);
        }

        private Bitmap decodeFile(File f){
            Bitmap b = null;

            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            try {
                FileInputStream fis = new FileInputStream(f);
                BitmapFactory.decodeStream(fis, null, o);

                int scale = 1;
                while (o.outWidth / scale / 2 >= 60 && o.outHeight / scale / 2 >= 60) {
                    scale *= 2;
                }

                //Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                fis = new FileInputStream(f);
                b = BitmapFactory.decodeStream(fis, null, o2);
            } catch (FileNotFoundException e) {
            }
            return b;
        }


        @Override
        public void signWithMD5FromFile(File file){
        }

        /**
         * The whole file is loaded into memory, twice. An IOException from the first read escapes
         * to execute's outer catch and ends the run with no retry. One from the second read
         * returns a null entity, so the PUT goes out without a body.
         */
        @Override
        protected HttpEntity initConnection(AndroidHttpClient client) throws Exception {
            if (mFile != null){
                byte[] data = FileUtils.readFileToByteArray(mFile);
                mContentLength = data.length;
            }
            mType = connectionType.PUT;

            try {
                byte[] data = FileUtils.readFileToByteArray(mFile);
                HttpEntity entity = new ByteArrayEntity(data);
                return entity;
            } catch (IOException e) {
                return null;
            }

        }

        /**
         * The file is read and hashed a third time here. If reading or hashing fails, the digest
         * stays null and the Content-MD5 header is left out while Content-Type is still set.
         */
        @Override
        protected HttpRequestBase sign(HttpRequestBase req) throws Exception {
            String contentMD5 = null;
            try {
                byte[] data = FileUtils.readFileToByteArray(mFile);
                contentMD5 = EncryptionUtils.calculateBase64MD5(data);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            if (mContentType != null && mContentType.length() > 0) {
                req.setHeader("Content-Type", mContentType);
            }

            if (contentMD5 != null && contentMD5.length() > 0) {
                req.setHeader("Content-MD5", contentMD5);
            }

            return req;
        }

        /**
         * sign sets the headers before the entity is attached, and executeClient adds Date and
         * Connection just before sending.
         */
        @Override
        protected HttpResponse performRequest(AndroidHttpClient client, HttpEntity entity) throws Exception {
            HttpPut httpPut = new HttpPut(mUri);

            HttpPut httpPost = (HttpPut) sign(httpPut);

            if (entity != null) {
                httpPost.setEntity(entity);
            }

            Log.d("JSON", "HTTP Headers = ");
            for (int i = 0; i < httpPost.getAllHeaders().length; i++) {
                Log.d("JSON", httpPost.getAllHeaders()[i].getName() + " " + httpPost.getAllHeaders()[i].getValue());
            }
            Log.d("JSON", "HTTP = " + httpPost.toString());

            //and then send...
            return executeClient(client, httpPost);
        }

        /**
         * Not reached for uploads, because the overridden sign computes its digest from the file
         * directly.
         */
        @Override
        protected String getContentMD5() throws Exception {
            return null;
        }
    }


    /**
     * Shared sender for every subclass: each call stamps an RFC 1123 Date header with the current
     * time, asks for a kept-alive connection and runs the request on the client created for this
     * execute.
     */
    private HttpResponse executeClient(AndroidHttpClient client, HttpUriRequest httpRequest) throws IOException {
        httpRequest.setHeader("Date", DateUtils.formatDate(new Date(System.currentTimeMillis()),
                DateUtils.PATTERN_RFC1123));
        httpRequest.setHeader("Connection", "Keep-Alive");
        return client.execute(httpRequest);
    }


    /**
     * Base of all request types. Callers configure a request through chained setters (sign or
     * signWith, setContentType, saveToFile or withBinaryResponse), then call execute or run, then
     * read getResultCode, getResponse, getBinaryResponse or getHttpResponse.
     */
    public abstract class ServerHttpRequest  implements Runnable {
        private static final String TAG = "ServerHttpRequest";
        /**
         * Set by setBaseUri, or copied from the factory in the single-URI constructor; sign
         * removes it from mUri to get the signed path when uploadToAmazon is set.
         */
        protected String mBaseUri = null;
        protected String mUri;
        /**
         * Part of the string to sign, and sent as Content-Type when it is not empty; the
         * initConnection of several subclasses overwrites it.
         */
        protected String mContentType = "application/octet-stream";
        protected boolean mExecuted = false;
        /**
         * Text of the last response read as text, null in file mode, or the obsolete message.
         */
        protected String mResponse = null;
        protected String mReason = null;
        protected byte[] mBinaryResponse = null;
        private String mSecretKey = null;
        protected connectionType mType;
        private String mUsername = null;
        /**
         * Starts at 0, is -1 inside execute until a status line is read, and afterwards holds the
         * HTTP status of the last response.
         */
        private int mResponseCode = 0;
        private boolean mTreatResponseAsBinary = false;
        private boolean mTreatResponseAsFile = false;
        private boolean mDeleteAccountIfUnauthorized = false;
        private OnProgressChangedListener mProgressListener = null;
        private ArrayList<Header> mHeaders = null;
        protected ArrayList<BasicNameValuePair> mParamPairs = null;
        protected String mJSONParam = null;
        private File mOutputFile = null;
        /**
         * Set only by a GET's signWithMD5FromFile; it makes sign take the path from mUri and clear
         * the content type.
         */
        protected Boolean uploadToAmazon = false;

        public void setBaseUri(String mBaseUri) {
            this.mBaseUri = mBaseUri;
        }

        /**
         * Builds the method object, signs it and sends it with executeClient; it receives the
         * entity that initConnection just returned.
         */
        protected abstract HttpResponse performRequest(AndroidHttpClient client, HttpEntity entity) throws Exception;

        /**
         * Sets mType and, in most subclasses, the content type, and returns the body entity or
         * null; execute calls it at the start of every attempt.
         */
        protected abstract HttpEntity initConnection(AndroidHttpClient client) throws Exception;


        /**
         * Base64 MD5 of the body for the base sign, or null to keep the digest out of the
         * signature and headers.
         */
        protected abstract String getContentMD5() throws Exception;
        /**
         * Hook for binding a file's digest into the request; the GET subclass acts on it, and the
         * others leave it empty.
         */
        public abstract void signWithMD5FromFile(File file);

        public ServerHttpRequest(String uri) {
            if (mBaseUri == null)
                mBaseUri = mServerBaseUri;

            mType = connectionType.NO_CONNECTION;
            if(uri.contains("http://") || uri.contains("https://"))
                mUri = uri;
            else
                mUri = mServerBaseUri + uri;
            mJSONParam = null;
            mParamPairs = null;
            Logger.d(getClass().getSimpleName(), "New request: " + mUri);
        }

        /**
         * The caller chooses whether the base is prefixed, and mBaseUri stays null unless
         * setBaseUri is called later.
         */
        public ServerHttpRequest(String uri, String JSONInfo, boolean absoluteUri){
            mType = connectionType.NO_CONNECTION;

            if (absoluteUri){
                mUri = uri;
            }
            else{
                mUri = mServerBaseUri + uri;
            }
            mParamPairs = null;
            mJSONParam = JSONInfo;

            if (JSONInfo != null)
                Logger.d(getClass().getSimpleName(), "New request: " + mUri + "JSON: " + JSONInfo);
        }

        /**
         * A null list leaves mParamPairs null, which the POST and PUT subclasses read as "no
         * body".
         */
        public ServerHttpRequest(String uri, ArrayList<BasicNameValuePair> pairs, boolean absoluteUri) {
            mType = connectionType.NO_CONNECTION;
            if (absoluteUri){
                mUri = uri;
            }
            else{
                mUri = mServerBaseUri + uri;
            }
            mParamPairs = null;
            mJSONParam = null;

            if (pairs != null) {
                mParamPairs = pairs;
                Logger.d(getClass().getSimpleName(), "New request: " + mUri + "Pairs: " + pairs.toString());
            }
        }

        /**
         * Only stores the key and user for later; sign(HttpRequestBase) uses them when the request
         * is sent. Empty or null values are rejected at once, and the request is returned for
         * chaining.
         */
        public ServerHttpRequest signWith(String secretKey, String username) {
            if (secretKey == null || secretKey.length() == 0) {
                throw new IllegalArgumentException("bad secretKey");
            }

            if (username == null || username.length() == 0) {
                throw new IllegalArgumentException("bad username");
            }

            mSecretKey = secretKey;
            mUsername = username;
            return this;
        }



        /**
         * Uses the application's stored auth token as the HMAC key and the stored username as the
         * user named in Authorization.
         */
        public ServerHttpRequest sign() throws NoCredentialsException {

            if (AppModel.username == null || AppModel.username.length() == 0 || AppModel.authToken == null ||
                    AppModel.authToken.length() == 0) {
                throw new NoCredentialsException();
            }

            return signWith(AppModel.authToken, AppModel.username);
        }


        /**
         * Without stored credentials, the request is returned unchanged, with no Authorization,
         * Content-Type or Content-MD5 header added here.
         */
        protected HttpRequestBase sign(HttpRequestBase req) throws Exception {
            if (mSecretKey == null || mUsername == null)
                return req;
            String verb = req.getMethod();
            String contentMD5 = getContentMD5();
            String path = req.getURI().getPath();
            // Upload-style GETs sign the URI as written, with the query, by stripping the base
            // from mUri, and sign an empty content type.
            if (uploadToAmazon){
                path = mUri.replace(mBaseUri, "");
                mContentType = "";
            }
            // String to sign: verb, newline, content type, newline, path, then the MD5 if there is
            // one. For example, a GET of "/a" with the default type and no MD5 gives
            // "GET\napplication/octet-stream\n/a".
            StringBuilder data = new StringBuilder(verb);
            data.append("\n");

            // The MD5 is appended directly after the path with no separator, so the server must
            // rebuild the string the same way.
            if (contentMD5 != null) {
                data.append(mContentType);
                data.append("\n");
                data.append(path);
                data.append(contentMD5);
                req.setHeader("Content-MD5",contentMD5);

            } else {
                data.append(mContentType);
                data.append("\n");
                data.append(path);
            }

            // The Base64 HMAC of that string, keyed with the stored secret, goes into
            // Authorization as "username:signature".
            String signature = EncryptionUtils.calculateBase64HMAC(mSecretKey, data.toString());
            req.setHeader("Authorization", mUsername + ":" + signature);

            // An empty content type, or one cleared for an upload-style GET, is signed but not
            // sent as a header.
            if (mContentType != null && mContentType.length() > 0 && !uploadToAmazon) {
                req.setHeader("Content-Type", mContentType);
            }

            if (contentMD5 != null && contentMD5.length() > 0) {
                req.setHeader("Content-MD5", contentMD5);
            }

            return req;
        }

        public ServerHttpRequest deleteAccountIfUnauthorized() {
            mDeleteAccountIfUnauthorized = true;
            return this;
        }


        /**
         * Lets a request run on a thread or executor; execute's boolean result is dropped, so
         * callers read getResultCode and getResponse afterwards.
         */
        @Override
        public void run() {
            Logger.d(TAG, "Request: " + mUri + " is executing asyncronously");
            this.execute();
        }

        public void abort() {
            Logger.d(TAG, "abort");
        }

        private void decorateConnection(HttpURLConnection connection) {
            connection.setUseCaches(false);
            connection.setConnectTimeout(SOCKET_CONNECTION_TIMEOUT);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", mContentType);
        }

        protected HttpResponse httpResponse;
        /**
         * Response of the most recent attempt that got one, or null if execute stopped earlier;
         * execute may already have read its entity.
         */
        public HttpResponse getHttpResponse(){
            return httpResponse;
        }

        /**
         * Returns true only when a response with a status line was received; on false,
         * getResultCode tells whether any status was read.
         */
        public boolean execute() {
            long start = System.currentTimeMillis();
            boolean result = false;
            // Marked executed even when the obsolete check below returns straight away.
            mExecuted = true;
            if (sObsolete) {
                mResponse = "Client is obsolete";
                mResponseCode = HttpStatus.SC_GONE;
                return result;
            }
            httpResponse=null;
            // The version code goes into the User-Agent; it stays 0 if the package lookup fails.
            int versionCode = 0;
            Context context = InviApplication.getInstance().getApplicationContext();
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Create one client for the session
            AndroidHttpClient client = AndroidHttpClient.newInstance("invi-android/"+versionCode);
            // A fresh client with User-Agent "invi-android/<versionCode>" is created for each
            // execute and closed in finally, so connections are not reused across calls.
            try {
                // The do-while tests tries-- after each pass, so 3 allows at most four attempts:
                // the checks see 3, 2, 1 and then 0, which ends the loop.
                int tries = 3;
                mResponseCode = -1;
                do {
                    try {
                        // When automatic 3G switching is on, a route to the server base is ensured
                        // before each attempt.
                        if (AppModel.autoSwitchTo3G) {
                            NetworkUtils.ensureRouteToHost(mServerBaseUri);
                        }
                        HttpParams params = client.getParams();
                        // Sets a 30-second socket read timeout on the client's parameters before
                        // each attempt.
                        HttpConnectionParams.setSoTimeout(params, 30000);

                        // The body is rebuilt on every attempt, so a retry never resends an entity
                        // that was already consumed.
                        HttpEntity entity = initConnection(client);
                        Log.d("JSON", "mURI = " + mUri);
                        long prep = System.currentTimeMillis();
                        long preparationMillis = prep - start;
                        Log.d("JSON", "Preparation took: " + preparationMillis + " millis");
                        long requestStart = System.currentTimeMillis();

                        //perform request
                        HttpResponse httpResponse = performRequest(client, entity);
                        // The local response shadows the field, so it is copied here for
                        // getHttpResponse.
                        this.httpResponse = httpResponse;
                        long requestEnd = System.currentTimeMillis();
                        long requestMillis = requestEnd - requestStart;
                        Log.d("JSON", "Only request took: " + requestMillis + " millis");

                        // get query result content
                        String strResult = null;
                        HttpEntity httpEntity = httpResponse.getEntity();
                        if (httpEntity != null) {

                            Header ct = httpEntity.getContentType();

                            // File mode writes the body to the output file. Otherwise an entity
                            // without a Content-Type header leaves both the text and the bytes
                            // null, and JPEG bodies are read as bytes only when the server sent a
                            // positive Content-Length.
                            if (mTreatResponseAsFile) {
                                EntityUtils.saveToFile(httpEntity, mOutputFile, mProgressListener, 0);
                            } else if (ct != null) {
                                if (!ct.toString().contains("image/jpeg")) {
                                    InputStream is = httpEntity.getContent();
                                    strResult = convertStreamToString(is);
                                } else {
                                    long length = httpEntity.getContentLength();
                                    if (length > 0) {
                                        mBinaryResponse = EntityUtils.toByteArray(httpEntity, mProgressListener,
                                                (int)length);
                                    } else {
                                        mBinaryResponse = null;
                                    }
                                }
                            }
                        }

                        // log query result
                        if (httpResponse.getStatusLine() != null) {
                            Log.d("JSON", "statusCode = " + httpResponse.getStatusLine().getStatusCode());
                            Log.d("JSON", "Reason = " + httpResponse.getStatusLine().getReasonPhrase());
                        } else {
                            Log.d("JSON", "statusCode = -1");
                        }
                        if (strResult != null)
                            Log.d("JSON", "Response = " + strResult);
                        else
                            Log.d("JSON", "Response = EMPTY OR NOT STRING");

                        // Only exceptions raised inside this inner block can lead to another
                        // attempt; any exception from initConnection, performRequest or body
                        // reading reaches the outer catch and ends the loop.
                        try {
                            if (httpResponse.getStatusLine() != null) {
                                mResponseCode = httpResponse.getStatusLine().getStatusCode();
                                mReason = httpResponse.getStatusLine().getReasonPhrase();
                            }

                            // A response with no status line leaves the code at -1, and the
                            // IOException thrown here is caught below and ends the loop with
                            // result false.
                            if (mResponseCode == -1) {
                                throw new IOException("Could not retrieve" + " response code from HttpUrlConnection.");
                            }

                            // Binary mode leaves mResponse as it was, because the body is
                            // available through getBinaryResponse instead.
                            if (mTreatResponseAsFile) {
                                mResponse = null;
                            } else if (!mTreatResponseAsBinary){
                                if (strResult != null){
                                   mResponse = strResult;
                                }
                                else{
                                    mResponse = null;
                                }
                            }

                            Logger.d(TAG, "Request execution completed successfully! " + mUri + ", result=" +
                                    mResponseCode);
                            result = true;
                            break;
                        } catch (SocketTimeoutException e) {
                            Logger.e(TAG, e.toString());
                        } catch (ConnectTimeoutException e) {
                            Logger.e(TAG, e.toString());
                        } catch (SocketException e) {
                            Logger.e(TAG, e.toString());
                        } catch (IOException e) {
                            Logger.e(TAG, "Error when executing: " + mUri + "(" + e.toString() + ")");
                            // A missing status code will not improve on retry, so the loop stops;
                            // other IOExceptions fall through to another attempt.
                            if (mResponseCode == -1) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure, including those raised while preparing, sending or
                        // reading, is logged and ends execution with result false.
                        Logger.e(TAG, e);
                        break;
                    }
                } while (tries-- > 0);
            } finally {
                // Runs on every exit path, including the early breaks, so the client is always
                // closed and the total time is logged.
                client.close();
                long end = System.currentTimeMillis();
                long diff = end - start;
                Log.d("JSON", "Request took: " + diff + " millis");
            }
            return result;
        }

        /**
         * Every pair is stored as a string value. A later duplicate name replaces the earlier
         * value, and an empty list gives "{}".
         */
        protected JSONObject createJSON(ArrayList<BasicNameValuePair> params) {
            JSONObject json = new JSONObject();
            try {
                for (BasicNameValuePair pair : params) {
                    String pairValue = pair.getValue();
                    String pairName = pair.getName();
                    json.put(pairName, pairValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        private int getContentLength(HttpURLConnection con) {
            return con.getContentLength();

        }

        public int getResultCode() {
            return mResponseCode;
        }

        public ServerHttpRequest addHeader(final String key, final String value) {
            if (mHeaders == null) {
                mHeaders = new ArrayList<Header>();
            }

            mHeaders.add(new BasicHeader(key, value));
            return this;
        }

        /**
         * Each line is followed by "\n", so "\r\n" endings become "\n" and the result ends with a
         * newline even if the body did not. The reader uses the platform default charset, and the
         * stream is closed whatever happens.
         */
        private String convertStreamToString(InputStream is) {
            /*
             * To convert the InputStream to String we use the
             * BufferedReader.readLine() method. We iterate until the BufferedReader
             * return null which means there's no more data to read. Each line will
             * appended to a StringBuilder and returned as String.
             */
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return sb.toString();
        }

        /**
         * Binary mode must be read through getBinaryResponse; here it throws instead of returning
         * null.
         */
        public String getResponse() {
            if (mTreatResponseAsBinary) {
                throw new IllegalStateException("Response is binary");
            }
            return mResponse;
        }

        public byte[] getBinaryResponse() {
            return mBinaryResponse;
        }

        /**
         * Binary mode without progress reports.
         */
        public ServerHttpRequest withBinaryResponse() {
            return withBinaryResponse(null);
        }

        /**
         * Makes execute write the body to the file, reporting progress to the listener, and leave
         * mResponse null; it cannot be combined with binary mode.
         */
        public ServerHttpRequest saveToFile(File file, OnProgressChangedListener progressListener) {
            if (file == null) {
                throw new IllegalArgumentException("null file");
            }

            if (mTreatResponseAsBinary) {
                throw new IllegalStateException("saveToFile and withBinaryResponse are mutually exclusive");
            }

            mTreatResponseAsFile = true;
            mOutputFile = file;
            mProgressListener = progressListener;

            return this;
        }

        /**
         * Makes execute read JPEG bodies into bytes, reporting progress to the listener; it cannot
         * be combined with file mode.
         */
        public ServerHttpRequest withBinaryResponse(OnProgressChangedListener progressListener) {

            if (mTreatResponseAsFile) {
                throw new IllegalStateException("saveToFile and withBinaryResponse are mutually exclusive");
            }

            mTreatResponseAsBinary = true;
            mProgressListener = progressListener;
            return this;
        }

        /**
         * POST, DELETE, HEAD and body-less PUTs overwrite this in initConnection, so a value set
         * here lasts into signing only for GETs, uploads and file-backed PUTs.
         */
        public ServerHttpRequest setContentType(String contentType) {
            mContentType = contentType;

            return this;
        }
    }


    /**
     * DELETE with no body; it signs the fixed octet-stream content type and no MD5.
     */
    public class ServerDeleteRequest extends ServerHttpRequest {

        protected ArrayList<BasicNameValuePair> mParams = new ArrayList<BasicNameValuePair>();
        private String mRequestData = null;


        public ServerDeleteRequest(String uri) {
            super(uri);
        }

        public ServerDeleteRequest(String uri, String object){
            super(uri, object, false);
        }

        public ServerDeleteRequest(String uri, ArrayList<BasicNameValuePair> pairs){
            super(uri, pairs, false);
        }

        @Override
        public void signWithMD5FromFile(File file){
        }

        /**
         * Forces the content type on every attempt, so any setContentType call has no effect on
         * what gets signed.
         */
        @Override
        protected HttpEntity initConnection(AndroidHttpClient client) throws Exception {
            mType = connectionType.DELETE;
            mContentType = "application/octet-stream";
            return null;
        }

        /**
         * The DELETE is signed, then sent by executeClient.
         */
        @Override
        protected HttpResponse performRequest(AndroidHttpClient client, HttpEntity entity) throws Exception {

            HttpDelete httpDeleteRequest = new HttpDelete(mUri);

            HttpDelete httpPost = (HttpDelete) sign(httpDeleteRequest);

            //and then send...
            return executeClient(client, httpPost);
        }


        /**
         * Null keeps Content-MD5 out of both the signature and the headers.
         */
        @Override
        protected String getContentMD5() throws Exception {
            String contentMD5=null;
            return contentMD5;
        }

    }

    /**
     * PUT that sends a JSON body built from a raw string or from name/value pairs; the digest of
     * that body is signed.
     */
    public class ServerPutRequest extends ServerHttpRequest {
        private static final String TAG = "ServerUploadRequest";

        private File mFile = null;
        private InputStream mInputStream;
        private String mProgressId;
        private int mContentLength;
        private String mRequestData = null;

        /**
         * The string is the JSON body, and the base is always prefixed to the URI.
         */
        public ServerPutRequest(String uri, String object){
            super(uri, object, false);
        }

        public ServerPutRequest(String uri, String contentType, File file, String progressId) {
            super(uri);

            if (file == null || !file.exists()) {
                throw new IllegalArgumentException("Empty file or file doesn't exist");
            }

            try {
                File compressedCopy = new File(Environment.getExternalStorageDirectory()+File.separator+ "test.jpg");
                compressedCopy.createNewFile();
                Bitmap bitmap = decodeFile(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 0, bos);
                byte[] bitmapdata = bos.toByteArray();


                FileOutputStream fos = new FileOutputStream(compressedCopy);

                fos.write(bitmapdata);
            }

            catch(IOException ioe) {

                ioe.printStackTrace();
            }
            mFile = file;
            mProgressId = progressId;
            setContentType(contentType);
        }

        public ServerPutRequest(String uri, String contentType, InputStream inputStream, int contentLength) {
            super(uri);

            if (inputStream == null) {
                throw new IllegalArgumentException("inputStream is null");
            }

            mContentLength = contentLength;
            setContentType(contentType);
        }

        /**
         * Picks a power-of-two sample size by halving the dimensions while both halves stay at
         * least 60 pixels. For example, 1000x800 gives 500x400, then 250x200, then 125x100, and
         * stops at 62x50, so the scale is 8 and the bitmap decodes to about 125x100. It returns
         * null when the file is missing.
         */
        private Bitmap decodeFile(File f){
            Bitmap b = null;

            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This pass reads only the image dimensions into o, without allocating pixels.
            o.inJustDecodeBounds = true;

            try {
                FileInputStream fis = new FileInputStream(f);
                BitmapFactory.decodeStream(fis, null, o);

                int scale = 1;
                while (o.outWidth / scale / 2 >= 60 && o.outHeight / scale / 2 >= 60) {
                    scale *= 2;
                }

                //Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                // A new stream is needed, because the bounds pass has already consumed the first
                // one.
                fis = new FileInputStream(f);
                b = BitmapFactory.decodeStream(fis, null, o2);
            } catch (FileNotFoundException e) {
            }
            return b;
        }

        @Override
        public void signWithMD5FromFile(File file){
        }


        /**
         * Without a file, the raw JSON string wins over the pairs; with neither, no body is built
         * and the content type is cleared so no Content-Type header is signed or sent.
         */
        @Override
        protected HttpEntity initConnection(AndroidHttpClient client) throws Exception {

            mType = connectionType.PUT;
            StringEntity httpEntity=null;
            if (mFile == null) {
                if (mJSONParam == null)
                {
                    if (mParamPairs != null) {
                        mContentType = "application/json";
                        JSONObject jobject = createJSON(mParamPairs);
                        httpEntity = new StringEntity(jobject.toString(),ENCODING);
                        httpEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, mContentType));

                    } else {
                        httpEntity = null;
                        mContentType = "";
                    }
                }
                else {
                    mContentType = "application/json";
                    httpEntity = new StringEntity(mJSONParam, ENCODING);
                    httpEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                }
            }
            return httpEntity;
        }

        /**
         * Reads a whole file into one array through RandomAccessFile and closes it even if reading
         * fails.
         */
        public byte[] readFile(File file) throws IOException {
            // Open file
            RandomAccessFile f = new RandomAccessFile(file, "r");
            try {
                // Get and check length
                long longlength = f.length();
                int length = (int) longlength;
                // The int cast loses the value for files of 2 GB or more (for example, 3 GB does
                // not equal its int cast), and those files are rejected.
                if (length != longlength)
                    throw new IOException("File size >= 2 GB");
                // Read file and return data
                byte[] data = new byte[length];
                f.readFully(data);
                return data;
            } finally {
                f.close();
            }
        }


        /**
         * sign runs first, and this Content-type header then replaces its Content-Type, because
         * HttpClient matches header names without regard to case.
         */
        @Override
        protected HttpResponse performRequest(AndroidHttpClient client, HttpEntity entity) throws Exception {
            HttpPut httpPut = new HttpPut(mUri);

            HttpPut httpPost = (HttpPut) sign(httpPut);

            if (entity != null) {
                httpPost.setHeader("Content-type", "application/json; charset=utf-8");
            }

            if (entity != null) {
                httpPost.setEntity(entity);
            }

            //and then send...
            return executeClient(client, httpPost);
        }

        /**
         * Hashes the cached body string. With no pairs and no JSON, that string is empty, so the
         * MD5 of the empty string is still signed and sent.
         */
        @Override
        protected String getContentMD5() throws Exception {
            prepareRequestData();
            String contentMD5 = EncryptionUtils.calculateBase64MD5(mRequestData.getBytes());

            return contentMD5;
        }

        /**
         * The body string is built once and cached, so later attempts hash the same text; pairs
         * take priority over the raw JSON here, which is the reverse of initConnection.
         */
        private void prepareRequestData() {
            if (mRequestData == null) {
                if (mParamPairs != null) {
                    JSONObject jobject = createJSON(mParamPairs);
                    mRequestData = jobject.toString();
                }else if (mJSONParam != null){
                    mRequestData = mJSONParam;
                } else {
                    mRequestData = "";
                }
            }
        }
    }


    /**
     * POST that sends a JSON body built from a raw string or from name/value pairs, signed with
     * the body's MD5.
     */
    public class ServerPostRequest extends ServerHttpRequest {

        /**
         * Filled by the addParam methods.
         */
        protected ArrayList<BasicNameValuePair> mParams = new ArrayList<BasicNameValuePair>();
        private String mRequestData = null;


        public ServerPostRequest(String uri) {
            super(uri);
        }

        public ServerPostRequest(String uri, String object){
            super(uri, object, false);
        }

        public ServerPostRequest(String uri, ArrayList<BasicNameValuePair> pairs){
            super(uri, pairs, false);
        }

        @Override
        public void signWithMD5FromFile(File file){
        }

        /**
         * Raw JSON takes priority over pairs. Without either, no entity is built and the content
         * type is cleared, so signing includes an empty type and sends no Content-Type.
         */
        @Override
        protected HttpEntity initConnection(AndroidHttpClient client) throws Exception {

            mType = connectionType.POST;
            StringEntity httpEntity=null;
            if (mJSONParam == null)
            {
                if (mParamPairs != null) {
                    mContentType = "application/json";
                    JSONObject jobject = createJSON(mParamPairs);
                    httpEntity = new StringEntity(jobject.toString(),ENCODING);

                } else {
                    httpEntity = null;
                    mContentType = "";
                }
            }
            else{
                mContentType = "application/json";
                Log.d("JSON", "body params="+mJSONParam);
                httpEntity = new StringEntity(mJSONParam,
                        ENCODING);
            }

            return httpEntity;
        }

        /**
         * The charset-bearing header is set before sign, so for signed requests sign's
         * Content-Type of "application/json" replaces it, because header names are matched without
         * regard to case.
         */
        @Override
        protected HttpResponse performRequest(AndroidHttpClient client, HttpEntity entity) throws Exception {

            HttpPost httpPostRequest = new HttpPost(mUri);

            if (entity != null) {
                httpPostRequest.setEntity(entity);
                httpPostRequest.setHeader("Content-type", "application/json; charset=utf-8");
            }

            HttpPost httpPost = (HttpPost) sign(httpPostRequest);

            //and then send...
            return executeClient(client, httpPost);
        }

        /**
         * Stores the value as given, without encoding.
         */
        public ServerPostRequest addParamClean(String key, String value){
            mParams.add(new BasicNameValuePair(key,value));
            return this;
        }

        /**
         * Stores the value Base64-encoded.
         */
        public ServerPostRequest addParam(String key, String value) {
            mParams.add(new BasicNameValuePair(key, EncryptionUtils.encodeBase64(value)));
            return this;
        }

        /**
         * The message is first built as JSON text, and that text's bytes are then Base64-encoded.
         */
        public ServerPostRequest addParam(String key, AbstractMessageLite value){
            mParams.add(new BasicNameValuePair(key, EncryptionUtils.encodeBase64(value.buildJSONobject(AbstractMessageLite.class).getBytes())));
            return this;
        }

        /**
         * The value's server parcel is Base64-encoded; exceptions from producing it reach the
         * caller.
         */
        public ServerPostRequest addParam(String key, IServerParcelable value) throws Exception {
            mParams.add(new BasicNameValuePair(key, EncryptionUtils.encodeBase64(value.toServerParcel())));
            return this;
        }



        /**
         * Always returns a digest, even for an empty body, so Content-MD5 is always signed for
         * POST.
         */
        @Override
        protected String getContentMD5() throws Exception {
            prepareRequestData();
            String contentMD5 = EncryptionUtils.calculateBase64MD5(mRequestData.getBytes());

            return contentMD5;
        }

        /**
         * Same caching as the PUT version: built once on the first signing and reused on retries.
         */
        private void prepareRequestData() {
            if (mRequestData == null) {
                if (mParamPairs != null) {
                    JSONObject jobject = createJSON(mParamPairs);
                    mRequestData = jobject.toString();
                }else if (mJSONParam != null){
                    mRequestData = mJSONParam;
                } else {
                    mRequestData = "";
                }
            }
        }
    }

    /**
     * HEAD request signed like the others, with no body and no MD5.
     */
    public class ServerHeadRequest extends ServerHttpRequest {

        public ServerHeadRequest(String uri) {
            super(uri);
        }
        @Override
        public void signWithMD5FromFile(File file){
        }

        /**
         * Resets the content type to application/json on every attempt; that value is both signed
         * and sent.
         */
        @Override
        protected HttpEntity initConnection(AndroidHttpClient client) throws Exception {
            mType = connectionType.HEAD;
            mContentType = "application/json";
            return null;
        }

        /**
         * The request is signed, then sent by executeClient; the response usually carries no
         * entity, so nothing may be stored as text.
         */
        @Override
        protected HttpResponse performRequest(AndroidHttpClient client, HttpEntity entity) throws Exception {
            HttpHead httpRequest = (HttpHead) sign(new HttpHead(mUri));

            //and then send...
            return executeClient(client, httpRequest);
        }

        /**
         * Null leaves the MD5 out of the signature and headers.
         */
        @Override
        protected String getContentMD5() throws Exception {
            return null;
        }
    }
}
