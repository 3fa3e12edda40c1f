package com.ixnevel.uswish;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * Hosts the You.i Engine. All rendering is done through
 * its SurfaceView, which it creates on resume.
 */
public class CYIActivity extends Activity
implements SurfaceHolder.Callback2
{
	private final static long NAV_BAR_LEGACY_AUTO_HIDE_MS = 3000;
	private final static String LOG_TAG = "CYIActivity";

    private final String KEY_NATIVE_SAVED_STATE = "com.ixnevel:native_state";
    private boolean mNativeSurfaceCreated = false;
    
    /**
     * Static, so the flag lives for the whole process and survives activity recreation. Only the
     * static copyAssets overloads set it.
     */
    private static boolean mAssetsCopied = false;
    
    // the one surfaceview responsible for all of our stuff
    private CYISurfaceView mYouiEngineSurface;
    private FrameLayout mMainLayout;
    private ActionMode mActionMode = null;
    
    private CYISurfaceView.CYISurfaceThread mYouiEngineSurfaceThread;

    // Holds soft keyboard information
    private boolean mKeyboardShown = false;
    private InputMethodManager mImManager;
    private KeyboardResultReceiver mKBResultReceiver;
    
    // constants for the main update timer (tries to run at this frame rate)
    private final static long MAX_FRAME_RATE = 60;
    /**
     * The result is 16 ms, not 16.67, so the cap is about 62 frames per second.
     */
    private final static long MIN_FRAME_TIME = 1000 / MAX_FRAME_RATE;
    
    private boolean mStatusBarVisible;
    public static final String META_DATA_LIB_NAME = "com.ixnevel.lib_name";

    /**
     * Keeps track of the orientation on the current device and whether the surface is on top
     */
    class CYIConfiguration {
        boolean mIsPortrait;
        boolean mIsOnTop = true;
    }
    
    // The network states broadcast receiver
	private BroadcastReceiver networkStateListener = null;
	private IntentFilter networkStatusIntent = null;
    
    final private CYIConfiguration mConfiguration = new CYIConfiguration();
	/**
	 * As a HashSet, adding the same listener twice has no effect and callback order is
	 * unspecified. Adding or removing a listener from inside a callback throws
	 * ConcurrentModificationException.
	 */
	private Set<LifecycleListener> mLifecycleListeners = new HashSet<LifecycleListener>();
	
	// life cycle listener to inform other components that the activity
	// has been paused/resumed
	public interface LifecycleListener {
		public void onActivityPaused();
		public void onActivityResumed();
	}
	
	public void addLifecycleListener(LifecycleListener l) {
		mLifecycleListeners.add(l);
	}
	
	public void removeLifecycleListener(LifecycleListener l) {
		mLifecycleListeners.remove(l);
	}
    
    /**
     * Called when the activity is first created. This will load
     * the You.i Engine library, configure the activity window,
     * and create the native side of the engine.
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	Log.i(LOG_TAG, "You.i Engine's activity created");

    	// Load the shared library
        String libname = "";
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                String ln = ai.metaData.getString(META_DATA_LIB_NAME);
                if (ln != null)
                    libname = ln;
            }

            {
                final int config = ai.configChanges;
                // Without both bits in android:configChanges, rotation recreates the activity
                // instead of calling onConfigurationChanged, and the native engine is created
                // again. These checks only log.
                if ((config & ActivityInfo.CONFIG_ORIENTATION) != ActivityInfo.CONFIG_ORIENTATION)
                    Log.w(LOG_TAG, "Activity not configured to handle orientation changes, please check the manifest file");
                if ((config & ActivityInfo.CONFIG_SCREEN_SIZE) != ActivityInfo.CONFIG_SCREEN_SIZE)
                    Log.w(LOG_TAG, "Activity not configured to handle screen size changes, please check the manifest file");
            }

            /* Check us for required WRITE permissions */
            int hasWrite = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A denied permission is only logged, and startup continues.
            if (hasWrite == PackageManager.PERMISSION_DENIED)
                Log.e(LOG_TAG, "Missing WRITE_EXTERNAL_STORAGE permission, please check the manifest file.");
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Error getting activity information for the You.i Engine application", e);
        }

		// Load the library named in the manifest meta-data
		if(libname.length() != 0){
			// This must run before any native method, nativeOnCreate included. With no library
			// name, every later native call throws UnsatisfiedLinkError.
			System.loadLibrary(libname);
		}else {
			Log.e(LOG_TAG, "Library " + libname + " not found; check the manifest file");
		}

        // allow action modes to overlay the content
		getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN); 
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        
        mMainLayout = new FrameLayout(this);
        // requestFeature above must come before this. Requesting a window feature after content is
        // set throws.
        setContentView(mMainLayout);

        // Supply the saved state to the library, if there is one
        byte[] nativeSavedState = null;
        // There is no bundle on a first launch. The bytes are those stored by onSaveInstanceState.
        if (savedInstanceState != null)
        	nativeSavedState = savedInstanceState.getByteArray(KEY_NATIVE_SAVED_STATE);
        
        boolean nativeOnCreateSuccess = nativeOnCreate(
        		getFilesDir().toString(),
        		Environment.getExternalStorageDirectory().toString(),
        		Build.VERSION.SDK_INT,
        		getAppVersion(),
        		getAssets(),
        		nativeSavedState);
        
        // If the native code errored inform the user and close down
		if( !nativeOnCreateSuccess ){
			// The dialog cannot be cancelled, and its OK button finishes the activity. onCreate
			// itself continues past this point.
			displayErrorAlertDialog(
	    			"Error loading",
	    			"You.i Engine failed to load. Check device logs for details.");
		}       
        
        // Get soft keyboard manager
        mKBResultReceiver = new KeyboardResultReceiver(null);
        mImManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        
        // Store the initial state of the screen, for later reference
        mConfiguration.mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        /* Copy assets once, posted to the handler */
        mUpdateTimer = new Handler();
        if (!mAssetsCopied)
        {
        	// Posting defers the copy until after onCreate returns, on the UI thread's looper.
        	mUpdateTimer.post(new Runnable() {
				
				public void run() {
					copyAssets(getFilesDir().toString(), Environment.getExternalStorageDirectory().toString(), getAssets());
				}
			});
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Copy assets to the given data paths.
     */
    public static void copyAssets(String internalDataPath, String externalDataPath, AssetManager assetMgr, String versionName, String[] userFiles)
    {
    	// The flag is set before copying, so it stays true even if nativeCopyAssets throws.
    	mAssetsCopied = true;
    	nativeCopyAssets(internalDataPath, externalDataPath, assetMgr, versionName, userFiles);
    }
    
    /**
     * Copy assets to the given data paths.
     */
    public static void copyAssets(String internalDataPath, String externalDataPath, AssetManager assetMgr, String versionName)
    {
    	// Passes a user file list holding a single empty string.
    	copyAssets(internalDataPath, externalDataPath, assetMgr, versionName, new String[]{""});
    }

    /**
     * Copy assets using this activity's data paths, asset manager and version;
     * the arguments are ignored.
     */
    protected void copyAssets(String internalDataPath, String externalDataPath, AssetManager assetMgr) {
    	CYIActivity.nativeCopyAssets(getFilesDir().toString(), Environment.getExternalStorageDirectory().toString(), getAssets(), getAppVersion(), new String[]{""});
	}

    /**
     * Get the versionName set in the APK manifest file.
     */
	private String getAppVersion(){
		String versionName;
		// Returned when the package lookup fails.
		versionName = "0";

		try{
			PackageInfo packageInfo =
					getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		}catch (PackageManager.NameNotFoundException e){
			Log.e(LOG_TAG, "You.i Engine package not found");
		}

		return versionName;
	}

	/**
     * Called when the activity has reached the Started state. This calls the 
     * native Start handler and starts the update timer.
     * */
    @Override
    protected void onStart() 
    {
		Log.i(LOG_TAG, "You.i Engine's activity started");

		nativeOnStart();
    	super.onStart();
    	
    	// call a timer that makes the engine update about 60 times/second
    	createUpdateTimer();
    }
    
	/**
     * Called when the activity has reached the Resumed state. This creates
     * and starts the engine's Surface View, registers the network listener
     * and calls the native Resume handler.
     * */
	@Override
    protected void onResume() 
    {
        Log.i(LOG_TAG, "You.i Engine's activity resumed");

        // Reapplies the last requested visibility. The field starts false, so the window starts
        // fullscreen.
        setStatusBarVisibility(mStatusBarVisible);

        // create the surfaceview if it doesn't exist
        if(mYouiEngineSurface == null){
        	mYouiEngineSurface = new CYISurfaceView(this);
        }

        // Start thread
        if(mYouiEngineSurfaceThread == null){
        	mYouiEngineSurfaceThread = mYouiEngineSurface.new CYISurfaceThread();
        	mYouiEngineSurfaceThread.setRunning(true);
        	mYouiEngineSurfaceThread.start();
        }
        mYouiEngineSurface.setThread(mYouiEngineSurfaceThread);

        // Register as surface holder callback
        SurfaceHolder youiEngineHolder = mYouiEngineSurface.getHolder();
        youiEngineHolder.addCallback(this);
        
		// The transparent format and media-overlay Z order must be set before the view is first
		// attached below. Call setSurfaceOnTop before the first onResume for it to take effect.
		if (mConfiguration.mIsOnTop) {
			youiEngineHolder.setFormat(android.graphics.PixelFormat.TRANSPARENT);
			mYouiEngineSurface.setZOrderMediaOverlay(true);
		}

        CYISurfaceView.resume();


		for (LifecycleListener l : mLifecycleListeners) {
            l.onActivityResumed();
        }

        // The surface view is reused across pause/resume. Adding it again while it still has this
        // parent would throw.
        if (mMainLayout.indexOfChild(mYouiEngineSurface) < 0)
        	mMainLayout.addView(mYouiEngineSurface);

		/*
		 * Start Listening to NetworkStatus
		 * The CYINetworkInformationBridge is in the uswish.network package
		 * and is loaded through reflection.
		 */
		try {
			String className = "com.ixnevel.uswish.network.CYINetworkInformationBridge";

			Class<?> typeOfClass;
			typeOfClass = Class.forName(className);
			// The bridge is loaded by name and needs a public no-arg constructor. On any failure
			// the stack trace is printed, the listener stays null and registration is skipped.
			networkStateListener = (BroadcastReceiver) typeOfClass.newInstance();
			networkStatusIntent =  new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		if (networkStateListener != null && networkStatusIntent != null)
			getApplicationContext().registerReceiver(networkStateListener, networkStatusIntent);

        nativeOnResume();
        
        super.onResume();
    }

    /**
     * Called when the activity has reached the Paused state. This calls the 
     * native Pause handler. Calling pause on the surface view is not necessary;
     * Android calls one of the surfaceDestroyed callbacks on the surface holder,
     * which will ultimately pause the view.
     * */
    @Override
    protected void onPause() 
    {
        Log.i(LOG_TAG, "You.i Engine's activity paused");

		// Stop Listening to NetworkStatus
        if (networkStateListener != null)
        {
            // This unregisters the instance registered in the latest onResume on the application
            // context. Every resume creates and registers a new one, so each pause must remove it.
            getApplicationContext().unregisterReceiver(networkStateListener);
        }
        
		for (LifecycleListener l : mLifecycleListeners) {
            l.onActivityPaused();
        }
		CYISurfaceView.processEngineQueue(new Runnable() {
			public void run() {
				CYIActivity.this.nativeOnPause();
			}	
		});

    	super.onPause();
    } 
    
    /** Called when the activity has reached the Stopped state. This stops the
     * update timer and calls the native Stop handler. **/
    @Override
    protected void onStop() 
    {
        Log.i(LOG_TAG, "You.i Engine's activity stopped");
        resetUpdateTimer();
        CYISurfaceView.processEngineQueue(new Runnable() {
			public void run() {
				CYIActivity.this.nativeOnStop();
			}	
		});
    	super.onStop();
    }
    
    /** Called at the end of the activity's lifecycle. Cleans up the native
     * surface and engine and stops the surface view thread. **/
    @Override
    protected void onDestroy() 
    {
    	Log.i(LOG_TAG, "You.i Engine's activity destroyed");

        SurfaceHolder youiEngineHolder = mYouiEngineSurface.getHolder();
        youiEngineHolder.removeCallback(this);
        
        // queue runnables to the surfaceview to call cleanup and exit
        CYISurfaceView.processEngineQueue(new Runnable(){
			// The native surface is torn down before the engine itself.
			public void run() {
				// call surface cleanup
				CYIActivity.this.nativeSurfaceDestroyed();
				
				// call cleanup and exit
				CYIActivity.this.nativeOnDestroy();
			}		
        });
        
        // stop the surfaceview thread
        mYouiEngineSurfaceThread.setRunning(false);

        super.onDestroy();
    }
    
    /** Lets the engine free memory when the system runs low. **/
    @Override
    public void onLowMemory()
    {
        Log.w(LOG_TAG, "You.i Engine's activity low memory warning");

		// onLowMemory is reported through the same native call as onTrimMemory.
		CYISurfaceView.processEngineQueue(new Runnable() {  	        
	        public void run() {
	    		CYIActivity.this.nativeOnLowMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
	        }
		});
    }
    
	@Override
    public void onTrimMemory(final int level)
    {
        Log.w(LOG_TAG, "You.i Engine's activity trim memory warning: " + level);
		CYISurfaceView.processEngineQueue(new Runnable() {
	        public void run() {
	    		CYIActivity.this.nativeOnLowMemory(level);
	        }
		});
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.i(LOG_TAG, "You.i Engine's activity requested to save state");
		// The framework state is saved first, then the native bytes are added under
		// KEY_NATIVE_SAVED_STATE.
		super.onSaveInstanceState(outState);

		/* Save native state */
		byte[] nativeSavedState = nativeOnSaveInstanceState();
		// A null result stores nothing, and the next onCreate then passes null to nativeOnCreate.
		if (nativeSavedState != null)
			outState.putByteArray(KEY_NATIVE_SAVED_STATE, nativeSavedState);
    }
    
    /**
     * The system calls this method when the user changes the device configuration while your 
     * activity is running.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(LOG_TAG, "You.i Engine's activity configuration changed");

		// Detect a change in orientation, then inform the engine.
		// Viewport resizing is done via SurfaceView events.
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Only a portrait/landscape flip reaches the engine. This reads the resources'
		// configuration rather than newConfig.
		if (isPortrait != mConfiguration.mIsPortrait) {
			nativeOnOrientationChanged(isPortrait);
			mConfiguration.mIsPortrait = isPortrait;
		}
		
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Subclass hook, run on the engine queue after every valid surfaceCreated and surfaceChanged,
     * so it can run many times.
     */
    protected void _onBootCompleted() {
    	// Do nothing here
    }
    
    /**
     * This method is called while changing the surface view
     * size (e.g. enter/leave full screen etc.). 
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
    	Log.i(LOG_TAG, "You.i Engine's surface changed. width: " + width + " height: " + height);

    	// Get surface
    	final Surface surface = holder.getSurface();

    	// Get the display metrics for the native side. They are captured on the UI thread for use on
    	// the engine queue thread.
    	final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		CYISurfaceView.postToEngineQueue(new Runnable() {
			public void run() {
				// The surface may have been released by the time the engine queue runs this, so
				// invalid surfaces are skipped.
				if (surface.isValid())
				{
					// call surface changed handler in C++
					CYIActivity.this.nativeSurfaceChanged(surface, format, width, height, metrics.xdpi, metrics.ydpi);
					_onBootCompleted();
				}
			}	
		});
    }
    
    /**
     * This method is called while creating the surface view.
     */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(LOG_TAG, "You.i Engine's surface created");

        // Enable rendering in native
        mYouiEngineSurfaceThread.setSurfaceReady(true);

		// Get the display metrics for the native side
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final Surface surface = holder.getSurface();
		
		CYISurfaceView.postToEngineQueue(new Runnable() {

			public void run() {

				if (surface.isValid())
				{
					// call native surface created handler
					mNativeSurfaceCreated = CYIActivity.this.nativeSurfaceCreated(surface, metrics.xdpi, metrics.ydpi);
					// The hook runs whether or not the native surface was created.
					trySetBootCompleted();
					
					// This runs on the engine queue thread, so the dialog has to be shown through
					// runOnUiThread.
					if (!mNativeSurfaceCreated)
					{
						// If the native code errored inform the user
						runOnUiThread(new Runnable() {
							public void run() {
								displayErrorAlertDialog(
						    			"Error loading",
						    			"You.i Engine surface could not be created. Check device logs for details.");
							}		
						});
					}

					// prime the engine - calling this 2x will make sure it's rendered at least once
					CYIActivity.this.nativeUpdate(false);
					CYIActivity.this.nativeUpdate(false);
					_onBootCompleted();
				}
			}	
		});
        
		// create the timer that updates and renders the engine
		createUpdateTimer();
	}

	/**
	 * This method is called while destroying the surface view.
	 */
    public void surfaceDestroyed(final SurfaceHolder holder) {
    	Log.i(LOG_TAG, "You.i Engine's surface destroyed");

		// make sure that the update timer isn't doing anything
		resetUpdateTimer();

		// Unregister callback before destroying surface
		holder.removeCallback(this);

        // mNativeSurfaceCreated is written only from engine queue runnables, here and in
        // surfaceCreated.
        CYISurfaceView.processEngineQueue(new Runnable() {  	        
        	public void run() {
        		// call surface clean-up
        		mNativeSurfaceCreated = false;
        		CYIActivity.this.nativeSurfaceDestroyed();
        	}
        });
        
        CYISurfaceView.pause();
    }
    
    protected boolean isNativeSurfaceCreated() {
    	return mNativeSurfaceCreated;
    }

    /**
     * This method is called while redrawing the surface view
     */
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }
    
    /**
     * One tick of the render loop. It runs on the Handler's looper, hands the frame to the engine
     * queue, and that runnable posts the next tick back to the Handler.
     */
    class UpdateTimerTask implements Runnable
	{
		@Override
		public void run() {
			// do the render
			CYISurfaceView.postToEngineQueue(new Runnable() {
				public void run() {
					// post to ourselves again as long as the timer
					// hasn't been reset
					synchronized (mUpdateTimerLock)
					{
						// A null timer means resetUpdateTimer has run. Returning without reposting
						// is what ends the self-repeating update loop, even for a task that was
						// already queued.
						if (mUpdateTimer == null)
							return;
						
						if ( mYouiEngineSurface != null ){
							long start = System.currentTimeMillis();
							CYIActivity.this.nativeUpdate(true);
							long end = System.currentTimeMillis();
							long timePerFrame = end - start;
							// MIN_FRAME_TIME is 1000 / 60 = 16 in integer math. A frame whose
							// nativeUpdate takes 10 ms sleeps 6 ms before reposting. One that
							// takes 16 ms or more reposts at once, so the loop never waits longer
							// than 16 ms.
							long timeLeft = MIN_FRAME_TIME - timePerFrame;
							if( timeLeft <= 0){
								// We've overshot our frame lifetime, draw immediately, might indicate a performance issue
								mUpdateTimer.post(mUpdateTask);
							}else {
								try {
									// Sleep the remaining frame time, then post the next update
									Thread.sleep(timeLeft);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								mUpdateTimer.post(mUpdateTask);								
							}
						}
						else
							mUpdateTimer.post(mUpdateTask);
					}
				}
			});
		}
	}
	
	/**
	 * Both places that create this Handler (onCreate and createUpdateTimer) run on the UI thread,
	 * so ticks are dispatched on the main looper.
	 */
	Handler mUpdateTimer;
	UpdateTimerTask mUpdateTask;
	Object mUpdateTimerLock = new Object();
	
	/**
     * Sets up the handler timer to make the main update() method
     * get called consistently.
     */
	public void createUpdateTimer()
	{
		// create the update task if it doesn't exist already
		if (mUpdateTask == null)
			mUpdateTask = new UpdateTimerTask();
		
		// create the timer if it doesn't exist already
		synchronized (mUpdateTimerLock)
		{
			// Each call posts one more tick. Both onStart and surfaceCreated call this method.
			if (mUpdateTimer == null)
				mUpdateTimer = new Handler();
			
			mUpdateTimer.post(mUpdateTask);
		}
	}
	
	/**
     * Removes the pending update task from the update timer,
     * and destroys the handler.
     */
	public void resetUpdateTimer()
	{
		synchronized (mUpdateTimerLock)
		{
			// Timer and task are cleared under the same lock the engine-side loop checks, so after
			// this returns no new tick is posted from the loop.
			if (mUpdateTimer != null)
				mUpdateTimer.removeCallbacks(mUpdateTask); 
			mUpdateTimer = null;
		}	
		mUpdateTask = null;
	}
	
	/**
     * Returns the main layout of the program.
     */
	public ViewGroup getMainLayout() {
		return mMainLayout;
	}
	
	/**
	 * Returns main surface view for the program
	 */
	public CYISurfaceView getSurfaceView() {
		return mYouiEngineSurface;
	}
	
	/**
	 * Specifies if the surface view should be displayed over other application views (e.g. for video playback)
	 */
	public void setSurfaceOnTop(boolean onTop) {
		mConfiguration.mIsOnTop = onTop;
	}

    /* Dispose resources in the native layer */
    private native void nativeOnDestroy();

	public void pasteText(String text) {
        Log.i(LOG_TAG, "You.i Engine's activity requested to paste text");
		mYouiEngineSurface.pasteText(text);
	}
	
	/**
	 * Notifies view that menu is no longer displayed
	 */
	public void clearActionMode() {
		// The caller must make sure an action mode is active.
		mActionMode.finish();
		mActionMode = null;
	}

	private void setSoftKeyboardShown(boolean isShown) {
		mKeyboardShown = isShown;
	}

	public boolean isSoftKeyboardShown() {
		return mKeyboardShown;
	}
	
    void displayErrorAlertDialog(String title, String msg) {
    	AlertDialog.Builder error = new AlertDialog.Builder(this);
    	error.setTitle(title);
    	error.setMessage(msg);
    	error.setCancelable(false);
    	error.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			CYIActivity.this.finish();
    		}
    	});
    	error.show();
    }
    
	/**
	 * With a null Handler, results arrive on whatever thread the input method manager reports
	 * from. The show/hide helpers then post to the UI thread.
	 */
	private class KeyboardResultReceiver extends ResultReceiver {
		public KeyboardResultReceiver(Handler handler) {
			super(handler);
		}
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Keeps mKeyboardShown in line with what the input method actually did.
			if (resultCode == InputMethodManager.RESULT_HIDDEN
					|| resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
				// Hide the keyboard if it exists
				if (isSoftKeyboardShown()) {
					setSoftKeyboardShown(false);
					_hideKeyboard();
				}
			} else if (resultCode == InputMethodManager.RESULT_SHOWN
					|| resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
				// Show the keyboard if it doesn't exists
				if (!isSoftKeyboardShown()) {
					setSoftKeyboardShown(true);
					_showKeyboard();
				}
			}
		}
	}
	
	void _showKeyboard() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The flag guards against repeated show requests while the keyboard is already up.
				if (mImManager != null && !mKeyboardShown) {
					mKeyboardShown = true;
					// The surface must hold focus for the soft input to attach to it.
					mYouiEngineSurface.setFocusableInTouchMode(true);
					mYouiEngineSurface.requestFocus();
					mImManager.showSoftInput(mYouiEngineSurface, InputMethodManager.SHOW_FORCED, mKBResultReceiver);
				}
			}
		});
	}

	void _hideKeyboard() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mImManager != null && mKeyboardShown) {
					mKeyboardShown = false;
					mImManager.hideSoftInputFromWindow(mYouiEngineSurface.getWindowToken(), 0, mKBResultReceiver);
				}
			}
		});
	}
	
	void _resetKeyboard() {
		runOnUiThread(new Runnable() {
			public void run() {
				mImManager.restartInput(mYouiEngineSurface);
			}
		});
	}
	
	boolean _isHardwareKeyboardAvailable() {
		Configuration config = getResources().getConfiguration();
		// True only when a hardware keyboard is currently exposed.
		return (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
	}

	/**
	 * Returns true at once, before the UI-thread update has run, so the result does not report
	 * whether the selection was applied.
	 */
	boolean _setSelection(final int start, final int end) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mImManager != null && mImManager.isActive(mYouiEngineSurface)) {
					mImManager.updateSelection(mYouiEngineSurface, start, end, 0, 0);
				}
			}
		});
		return true;
	}
	
	void _showSelectionMenu(boolean textSelected) {
		final CYIActivity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				// Only one action mode exists at a time. A new one starts only after
				// clearActionMode has nulled the field.
				if (mActionMode == null) {
					mActionMode = startActionMode(new CYITextMenuCallback(activity));
				}
			}
		});
	}

	void _hideSelectionMenu() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mActionMode != null)
					clearActionMode();
			}
		});
	}
	
	/**
	 * Subclass hook, run on the engine queue right after the native surface is created.
	 */
	protected void trySetBootCompleted()
	{
		
	}
	
	@Override
	public void onBackPressed ()
	{
		Log.i(LOG_TAG, "You.i Engine received a back button pressed event");
		CYISurfaceView.processEngineQueue(new Runnable()
		{
			public void run ()
			{
				// Native code decides first. The default back handling, which finishes the
				// activity, runs only when the engine reports the event unhandled. It is posted
				// back to the UI thread.
				boolean handled = CYIActivity.this.nativeOnBackPressed();
				if (handled == false)
				{
					CYIActivity.this.runOnUiThread(new Runnable() {
			            @Override
			            public void run()
						{
							Log.i(LOG_TAG, "Application did not handle the back button pressed event");
			                CYIActivity.super.onBackPressed();
			            }
			        });
				}
				else
				{
					Log.i(LOG_TAG, "Application handled the back button pressed event");
				}
			}
		});
	}

	public void setStatusBarVisibility (final boolean visible)
	{
		Log.i(LOG_TAG, "Application requested to change the status bar visibility: " + visible);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run ()
			{
				// May be requested from any thread; the field and window flags are only changed on
				// the UI thread.
				mStatusBarVisible = visible;
				Window window = getWindow();
				if (window != null)
				{
					if (mStatusBarVisible)
					{
		    			// FULLSCREEN and FORCE_NOT_FULLSCREEN are always switched as a pair, so
		    			// the flag left over from the other state cannot win.
		    			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    			window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					}
					else
					{
		    			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    			window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					}
				}
			}
		});
	}
	
	/**
	 * Main update and render loop for the You.i Engine.
	 */
    protected native void nativeUpdate(boolean updateOnly);
    
    
    /**
     * Called when the activity is paused.
     */
    private native void nativeOnPause();

    
    /**
     * Called when the activity is resumed.
     */
    private native void nativeOnResume();

    
    /**
     * Called when the activity is stopped.
     */
    private native void nativeOnStop();

    
    /**
     * Called when the activity is started.
     */
    private native void nativeOnStart();
    private native boolean nativeOnBackPressed();

    
    /**
     * Creates the native side of the engine. Returns false upon error.
     */
    private native boolean nativeOnCreate(String internalDataPath, String externalDataPath, int sdkVersion, String versionString, AssetManager assetManager, byte[] savedState);

    
    /**
     * Helper to copy assets from the APK to usable locations.
     */
    private static native void nativeCopyAssets(String internalDataPath, String externalDataPath, AssetManager assetManager, String versionString, Object[] userFiles);

    
    /**
     * Called when the window focus changes.
     */
    private native void nativeOnWindowFocusChanged(boolean visible);

    
    /**
     * Called when the app changes orientation (portrait vs landscape).
     */
    private native void nativeOnOrientationChanged(boolean portrait);

    private native void nativeSurfaceChanged(Surface surface, int format, int width, int height, float xdpi, float ydpi);
    private native void nativeSurfaceDestroyed();
    private native void nativeSurfaceRedrawNeeded(Surface surface);
    private native byte[] nativeOnSaveInstanceState();
    private native void nativeOnLowMemory(int level);
    
    /**
     * Called when the surface is created.
     * Should return true if created, and false upon error.
     */
    private native boolean nativeSurfaceCreated(Surface surface, float xdpi, float ydpi);
    
}
