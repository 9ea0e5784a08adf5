/*
 * Manages one shared Camera for the app. openCamera opens a camera by id and sets its display
 * rotation from the screen rotation. For the back camera, when auto flash is supported, it also
 * sets auto focus and restores the flash mode saved in Settings. The opened camera is kept in
 * mCamera for changeFlashType, toggleOrientation and releaseCamera, so those depend on an earlier
 * successful openCamera. releaseCamera clears that state.
 */
package com.gallerex.android.utils.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.util.Log;
import android.view.Surface;

import com.gallerex.android.model.Settings;

import java.util.List;

public class CameraUtils {
    
    /**
     * Created on the first getInstance call and reused after that, so every caller shares the same
     * mCamera.
     */
    private static CameraUtils mInstance = null;
    
    private static final String TAG = "CameraUtils";
    
    private Camera mCamera = null;
    
    /**
     * False only between a successful openCamera and the next releaseCamera, which stops a second
     * release of the same camera.
     */
    private boolean mIsReleased = true;
    
    public static final int FLIPPED_PORTRAIT = 0;
    public static final int FLIPPED_LANDSCAPE = 1;
    
    public static CameraUtils getInstance()
    {
        if(mInstance == null) {
            mInstance = new CameraUtils();
        }
        
        return mInstance;
    }
    
    // Check Camera existence
    public boolean checkCameraHardware(Context context)
    {
        return(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
    }
    
    public Camera openCamera(int rotation, int cameraId)
    {
        Log.d(TAG, "Creating new camera object");
        
        Camera c = null;
        
        try {
            c = Camera.open(cameraId);
        } catch (Exception e) {
            Log.d(TAG, "Could not open camera " + e.getMessage());
            // If Camera.open throws anything, null is returned and the previous mCamera and
            // mIsReleased stay unchanged.
            return null;
        }
        
        int degrees = getDegreesByOrientation(rotation);
        
        c.setDisplayOrientation(degrees);
        
        // Load Camera parameters (for Auto Flash)
        Parameters params = c.getParameters();
        List<String> supportedFlashModes = params.getSupportedFlashModes();
        
        // Focus and flash change only for the back camera when auto flash is listed; otherwise the
        // parameters are written back as read.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK &&
        		supportedFlashModes != null && supportedFlashModes.contains(Parameters.FLASH_MODE_AUTO)) {
        	 params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
        	 //restore last used flash mode
        	 params.setFlashMode(Settings.getFlashModeState());
		}
        
        c.setParameters(params);        
        
        mIsReleased = false;
        mCamera = c;
        return c;
    }
    
    /**
     * Changes Flash Type of Camera
     * @return : String
     */
    public String changeFlashType()
    {
        // Requires an opened camera, because mCamera is used without a null check.
        Parameters params = mCamera.getParameters();
        
        String flashType = getNextFlashType(params);
       
        params.setFlashMode(flashType);
        
        //save the new flash mode to app preferences
        Settings.setFlashModeState(flashType);
        
        mCamera.setParameters(params);
        
        return flashType;
    }

    /**
     * Gets degrees by current device orientation
     * @param curOrientation
     * @return : int
     */
	public int getDegreesByOrientation(int curOrientation) {
		int nDegrees = 0;
        
		// Turns a Surface rotation constant into preview degrees, for example ROTATION_0 gives 90
		// and ROTATION_270 gives 180. Any value not listed falls through to 0.
		switch (curOrientation) {
    	case Surface.ROTATION_0:
    		nDegrees = 90;
    		break;
    	case Surface.ROTATION_90:
    		nDegrees = 0;
    		break;
    	case Surface.ROTATION_180:
    		nDegrees = 270;
    		break;
    	case Surface.ROTATION_270:
    		nDegrees = 180;
    		break;
		default:
			break;        		
    	}
		
		
        
        Log.d(TAG, "rotating by " + nDegrees + " degrees");
        
		return nDegrees;
	}
    
    /**
     * Toggles view orientation according to device state
     * @param curOrientation
     */
    public void toggleOrientation(int curOrientation)
    {        
        int nDegrees = getDegreesByOrientation(curOrientation);

        Log.d(TAG, "Setting orientation by " + nDegrees + " degrees");
        if (mCamera != null)
        {
            mCamera.setDisplayOrientation(nDegrees);            
        }
    }  
        
    private String getNextFlashType(Parameters params)
    {
        String flashType = Parameters.FLASH_MODE_OFF;
        String currentFlash = params.getFlashMode();
        
        List<String> supportedFlashModes = params.getSupportedFlashModes();
        
        // Steps cyclically through the supported modes, for example with [off, auto, on] and
        // current on: i=2, (2+1)%3=0, so the result is off. If the current mode is not in the
        // list, the result stays off.
        for (int i = 0; i < supportedFlashModes.size(); ++i) {
            String str = supportedFlashModes.get(i);
            
            if (currentFlash.equalsIgnoreCase(str)) {
               flashType = supportedFlashModes.get((i + 1) % supportedFlashModes.size()); 
            }
        }
        
        return flashType;
    }
    
    public void releaseCamera()
    {        
        // stopPreview runs before release, and the camera is released at most once until it is
        // opened again.
        if (mCamera != null && !mIsReleased) {
        	Log.d(TAG, "Releasing camera object");
        	mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mIsReleased = true;
        }
    }
    
    public boolean isReleased()
    {
        return mIsReleased;
    }
}
