/*
 * Hosts the game's single activity and connects the SmokeLib side to Android services: asset
 * registration, orientation choice, lifecycle, in-app billing, Applifier, AdMob and Flurry views,
 * high scores, dialogs, photo picking and sharing, and the screen wake lock. onCreate picks and
 * locks the orientation, hands the APK path and this activity to SmokeLib, then builds an
 * AbsoluteLayout holding the SmokeView. Most other methods post their view work through
 * runOnUiThread. Results go back through SmokeLib report and callback functions, and key and
 * dialog results are queued on the view's event queue. Billing keeps shared state in
 * mBillingActivity, mInPurchaseFlow and mIabSetup so that only one billing operation runs at a
 * time, and purchases or restores do nothing until IABv3_initializeBilling has finished setup
 * successfully.
 */
package com.lansatia.smoke;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.applifier.android.discovery.ApplifierView;
import com.applifier.android.discovery.ApplifierViewListener;
import com.flurry.android.AppCircle;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.lansatia.smoke.util.IabHelper;
import com.lansatia.smoke.util.IabResult;
import com.lansatia.smoke.util.Inventory;
import com.lansatia.smoke.util.Purchase;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ApplifierViewListener so the interstitial and featured-games ready callbacks reach
 * this activity, which forwards them to SmokeLib.
 */
public class SmokeActivity extends Activity implements ApplifierViewListener {
    public final String TAG = "SX";
    
    SmokeView mView;
    SmokeAudio mAudio;
    AbsoluteLayout mViewGroup;
    /**
     * Request code passed by requestImagePicker and matched in onActivityResult to tell picker
     * results apart from purchase results.
     */
    static public final int IMAGE_PICKER = 42;
	
    /**
     * Static, so it is shared across instances and outlives a recreated activity in the same
     * process; null is what applifier_isInitialized treats as not initialized.
     */
    public static ApplifierView mApplifierView = null;
    public AdView mAdMobView;
    String mFlurryAppKey;
    boolean mFlurryStarted;
    boolean mAppCircleEnabled;
    /**
     * Created together with mAdMobView and then changed in place on every admob_show_banner call.
     */
    public AbsoluteLayout.LayoutParams mAdMobViewLayoutParams;
    public View mPromoView;
    /**
     * Written on the calling thread before the posted add or remove has run on the UI thread.
     */
    public boolean mAdMobVisible;
    private PowerManager.WakeLock mWakeLock;
	/**
	 * Remembers whether the game asked to keep the screen on, so that onPause can release the lock
	 * and onResume can acquire it again.
	 */
	private boolean mWakeLockActive;
    
    private IabHelper mIABHelper;
    /**
     * Volatile so that a state written by a billing listener is seen by IABv3_isAvailable and the
     * request methods when they run on another thread; the value starts as UNDEFINED and becomes
     * NONE at the end of onCreate.
     */
    private volatile int mBillingActivity = BILLING_ACTIVITY_UNDEFINED;
    private static final int BILLING_ACTIVITY_UNDEFINED = -1;
    private static final int BILLING_ACTIVITY_NONE = 0;
    private static final int BILLING_ACTIVITY_RESTORE_PURCHASES = 1;
    private static final int BILLING_ACTIVITY_PURCHASE = 2;  
    private static final int BILLING_ACTIVITY_INIT = 3;
    private final IabSetupFinishedListener mIabSetupFinishedListener = new IabSetupFinishedListener();
    private final IabPurchaseFinishedListener mIabPurchaseFinishedListener = new IabPurchaseFinishedListener();
    private final IabQueryInventoryFinishedListener mIabQueryInventoryFinishedListener = new IabQueryInventoryFinishedListener();
    /**
     * Set when a purchase flow is launched and cleared only when onActivityResult sees the
     * purchase request code, independent of mBillingActivity.
     */
    private boolean mInPurchaseFlow = false;
    private boolean mIabSetup = false;
    /**
     * Product of the last purchase request, kept so that cancelled, failed and already-owned
     * outcomes can be reported even when the listener receives no Purchase.
     */
    private String mProductId = "";
    private Handler mHandler;
    private SmokeOpenFeint mOF;
	/**
	 * Replaced in onCreate by the value from getRotation before SmokeView is constructed with it.
	 */
	private int startupOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;  
	
    @Override
    public void startActivity(Intent intent){
    	if(intent!=null){
    		Uri data =  intent.getData();
    		String action = intent.getAction();
    		// Intents with ACTION_SEND are never started. The chooser built in sendImage has a
    		// different action and no data, so it passes. A URL from openBrowser is started only
    		// if its path is empty, for example scheme and host alone.
    		if(action==null || false==action.equals(Intent.ACTION_SEND)){ 
	    	// only intents without a path and without a market scheme are started
	    	if(data==null || (TextUtils.isEmpty(data.getPath())
	    			&& (TextUtils.isEmpty(data.getScheme()) || !data.getScheme().contains("market")))){
	        	Log.e("WWW", "intent:" + intent );
	    		 super.startActivity(intent);		
	    	}
    		}    
    	}
     }
    
    /**
     * Registers one asset with SmokeLib by name, offset and length; the offsets refer to the
     * package file whose path onCreate passes to SmokeLib.setPaths.
     */
    public void requestAsset(String fn) {
    	AssetManager am = getApplication().getAssets();
		try {
			AssetFileDescriptor afd = am.openFd(fn);
			long offset = afd.getStartOffset();
			long length = afd.getLength();
			afd.close();
			// Only the offset and length inside the APK are passed on. An asset that cannot be
			// opened is silently not registered.
			SmokeLib.assetFile(fn, offset, length);
		} catch (IOException err) {			
		}
    }

    /**
     * Walks the asset tree depth first from path, where an empty string means the root. Each entry
     * is both registered and listed. Folders fail to register and are skipped by requestAsset's
     * catch, while files list as empty, which ends the recursion; for example "" leads to "data",
     * and "data" leads to "data/a.png".
     */
    public void recurseAssets(String path) throws IOException {
		AssetManager am = getApplication().getAssets();   	
    	String assets[] = am.list(path);    	
    	for (int i=0;i<assets.length;i++) {
    		String fn;
    		if (path.length()>0) {
    			fn = path + "/" + assets[i];
    		} else {
    			fn = assets[i];
    		}
    		requestAsset(fn);
            
    		// descend in case the entry is a folder
    		recurseAssets(fn);
    	}
    }
    
    /* This function determines the device specific 
     * orientation for the game. Startup orientations 
     * are different depending on the dpi and the 
     * screenResolution 
     * 
     * Phablets get a landscape orientation, other 
     * devices a portrait one */
    private int getRotation() {
    	//Obtain the height, width and scale of the display
    	Display display = getWindowManager().getDefaultDisplay();
		final int rotation = display.getRotation();
	 	final DisplayMetrics displayMetrics = new DisplayMetrics();
	 	display.getMetrics(displayMetrics);
	 	final float vDPI = displayMetrics.ydpi;
	 	// True from API 15 on; phablet detection is disabled below that level.
	 	boolean android403 = false;
	 	Point resolution = new Point();
	 	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
	 		android403 = true;
	 	}
	 	// getSize exists from API 13; older systems use the deprecated getWidth and getHeight.
	 	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){
	 		display.getSize(resolution);
	 	}else{
	 		resolution.x = display.getWidth();
	 		resolution.y = display.getHeight();
	 	}
	 	
	 	// Every branch below assigns this, so the initial 0 never reaches the return.
	 	int selectedOrientation = 0;
	 	//Phablet devices must set orientation. Or specify in AndroidManifest.
	 	// check if the device is a sufficiently large enought to be considered a phablet
	 	boolean isPhablet = (resolution.x > resolution.y) 
	 			&& resolution.y>=656
	 			&& (resolution.y/vDPI > 2.4f) && android403;
	 	// isPhablet needs width greater than height in the current rotation, a height of at least
	 	// 656 px, more than 2.4 inches of height and API 15 or later; for example 1280x800 at a
	 	// ydpi of 213 gives 3.76 inches and counts as a phablet, while a phone in portrait fails
	 	// the first test.
	 	if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
	 		if (isPhablet) {
	 			if (rotation == Surface.ROTATION_0)
	 				selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	 			else
	 				selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	 		} else { //device must be phone or tablet
	 			if (rotation == Surface.ROTATION_0)
	 				selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	 			else
	 				selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	 		}
	 	}else{
	 		// At 90 or 270 degrees a phablet gets landscape or reverse landscape to match the
	 		// rotation, but any other device is forced to plain portrait, so reverse portrait is
	 		// chosen only at 180 degrees.
	 		if (isPhablet) {
	 			if (rotation == Surface.ROTATION_90)
	 				selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	 			else
	 				selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	 		} else { //for phones and tablets with standard screensize force portrait
	 			selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	 		}
	 	}
	 	
	 	// The switches below only log the rotation and the choice; they do not change the returned
	 	// value.
	 	switch(rotation) {
	 		case Surface.ROTATION_0:
	 				Log.d(TAG, "Rotation: ROTATION_0"); break;
	 		case Surface.ROTATION_90: 
    				Log.d(TAG, "Rotation: ROTATION_90");break;	
	 		case Surface.ROTATION_180: 
	 				Log.d(TAG, "Rotation: ROTATION_180");break;
	 		case Surface.ROTATION_270:
	 				Log.d(TAG, "Rotation: ROTATION_270");break;
	 		default: 
	 				Log.d(TAG, "Rotation: "+rotation);break;
	 	}
	 	Log.d(TAG, "width: "+resolution.x);
		Log.d(TAG, "Height: "+resolution.y);
		Log.d(TAG, "VDPI: "+vDPI);
		switch(selectedOrientation) {
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: 
				Log.d(TAG, "Selected orientation: SCREEN_ORIENTATION_PORTRAIT");break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: 
				Log.d(TAG, "Selected orientation: SCREEN_ORIENTATION_REVERSE_PORTRAIT");break;
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: 
				Log.d(TAG, "Selected orientation: SCREEN_ORIENTATION_LANDSCAPE");break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: 
				Log.d(TAG, "Selected orientation: SCREEN_ORIENTATION_REVERSE_LANDSCAPE");break;
		}
	 	return selectedOrientation;	 
    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before any view exists, and the same value is passed to
        // SmokeView below, so the view starts with the orientation the activity locked.
        super.onCreate(savedInstanceState);            
        //Get the orientation of the device.
        startupOrientation = getRotation();
        //Set orientation to the value chosen in the rotation function
        setRequestedOrientation(startupOrientation);
        mAudio = new SmokeAudio(getApplication());
        String sourceDir = getApplication().getApplicationInfo().sourceDir;
        // SmokeLib receives the APK path and this activity before SmokeView is created and before
        // any assets are registered against that path.
        SmokeLib.setPaths(sourceDir);
        SmokeLib.setActivity(this);
		mViewGroup = new AbsoluteLayout(this);       
        mView = new SmokeView(this, this.startupOrientation);        
        mViewGroup.addView(mView);
        setContentView(mViewGroup);
        // Only the helper is constructed here; setup and the automatic restore start when
        // IABv3_initializeBilling is called.
        mIABHelper = new IabHelper(
        		this, 
        		"YOUR_PLAY_LICENSE_PUBLIC_KEY"
        		);
        mIABHelper.enableDebugLogging(false);
    	// Leaving UNDEFINED is not enough for IABv3_isAvailable, which also needs mIabSetup to be
    	// true after a successful setup.
    	mBillingActivity = BILLING_ACTIVITY_NONE;
    	mOF = new SmokeOpenFeint(this);
		// The lock is created but not held; only disableScreensaver and onResume, when
		// mWakeLockActive is set, acquire it.
		mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock
				(PowerManager.FULL_WAKE_LOCK | 
					PowerManager.ON_AFTER_RELEASE, "SX WakeLock");
		mWakeLockActive = false;
    }
    
    public SmokeAudio getAudio() {
    	return mAudio;
    }
    
    // geometric mean of the horizontal and vertical dpi
    float SmokeActivity_getDPI() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();    	
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // For example an xdpi of 320 and a ydpi of 180 give sqrt(57600) = 240.
        float diag_dpi = (float) Math.sqrt(displayMetrics.xdpi*displayMetrics.ydpi);
        return diag_dpi;
    }
    
    /**
     * A successful setup goes straight into a purchase restore, so the state stays
     * RESTORE_PURCHASES until the inventory listener sets it back to NONE. A failed setup shows a
     * dialog and leaves mIabSetup false, so later purchase and restore requests return early.
     */
    private class IabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
		@Override
		public void onIabSetupFinished(IabResult result) {
			boolean setupDone = result.isSuccess(); 
			if (setupDone) {
		        mBillingActivity = BILLING_ACTIVITY_RESTORE_PURCHASES;
		        mIABHelper.queryInventoryAsync(false, null, mIabQueryInventoryFinishedListener);
			} else {
				mBillingActivity = BILLING_ACTIVITY_NONE;
				showInfoAlertDialog(
						"Stair Dismount",
						result.getMessage() + "\n\nPlease make sure you have logged into Google Play and that your device is online when launching the game for the first time.",
						"Sure"
						);
			}						
			// Assigned after the restore query has been started; IABv3_isAvailable still stays
			// false during the restore because mBillingActivity is not NONE.
			mIabSetup = setupDone;
		}
    }
    
    /**
     * Maps the purchase result to one report: success with a Purchase, already owned, cancelled
     * (helper or billing response), or failed with the response code. Each path ends with the
     * state back at NONE.
     */
    private class IabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isSuccess() && info != null) {
				Log.i(TAG, "Purchase was successfully sent to server");
				SmokeLib.reportPurchaseComplete(info.getSku());
			} else if (result.getResponse() == 7) { // item already owned
				Log.i(TAG, "Purchase was already owned");
				// There is no Purchase for an owned item, so the product remembered by
				// IABv3_requestPurchase is reported.
				SmokeLib.reportPurchaseComplete(mProductId);
			} else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED ||
					result.getResponse() == 1) { // user cancelled (billing response)
				Log.i(TAG, "User canceled purchase");
				SmokeLib.reportPurchaseCancelled(mProductId);
			} else {
				Log.i(TAG, "Purchase failed: " + result.getResponse());
        		SmokeLib.reportPurchaseFailed(mProductId, result.getResponse());
			}
			// mInPurchaseFlow is not touched here; it is cleared in onActivityResult, so both must
			// be reset before IABv3_isAvailable returns true again.
			mBillingActivity = BILLING_ACTIVITY_NONE;
		}
    }
    
    /**
     * On success reports each owned SKU, then the end of the restore; on failure only the failure
     * is reported and inv is not read.
     */
    private class IabQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
    	@Override
    	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isSuccess()) {
				List<String> productIds = inv.getAllOwnedSkus();
				for (String productId : productIds) {
		            SmokeLib.reportRestoreTransaction(productId);
				}
				SmokeLib.reportRestoreTransactionsComplete();
			} else {
	            SmokeLib.reportRestoreTransactionsFailed();
			}
			mBillingActivity = BILLING_ACTIVITY_NONE;
    	}
    }
    
    /**
     * Returns true as soon as setup has been started; the real outcome arrives later in
     * IabSetupFinishedListener.
     */
    boolean IABv3_initializeBilling() {
		Log.i(TAG, "initializeBilling()");
		mIABHelper.startSetup(mIabSetupFinishedListener);
    	return true;
    }

    /**
     * All three must hold: setup succeeded, no purchase or restore is running, and no purchase
     * activity is still awaiting its result.
     */
    boolean IABv3_isAvailable() {
		return mIabSetup && mBillingActivity == BILLING_ACTIVITY_NONE && !mInPurchaseFlow;
    }

    /**
     * Before setup has succeeded the request is dropped with no report at all; while another
     * billing operation is running it is reported as failed with -1.
     */
    void IABv3_requestPurchase(String productId) {
		Log.i(TAG, "requestPurchase(" + productId + ")");
		if (!mIabSetup) {
    		return;
    	}
		if (mBillingActivity == BILLING_ACTIVITY_NONE && !mInPurchaseFlow) {
    		mBillingActivity = BILLING_ACTIVITY_PURCHASE;
    		mProductId = productId;
			mInPurchaseFlow = true;
			// 233495534 is the purchase request code, checked again in onActivityResult
			mIABHelper.launchPurchaseFlow(this, productId, 233495534, mIabPurchaseFinishedListener);
    	} else {
	        SmokeLib.reportPurchaseFailed(productId, -1);
    	}
    }
    
    /**
     * Follows the same rules as IABv3_requestPurchase, but the inventory query is posted to the UI
     * thread, and the result is reported by IabQueryInventoryFinishedListener.
     */
    void IABv3_restoreTransactions() {
		Log.i(TAG, "restoreTransactions()");
		if (!mIabSetup) {
    		return;
    	}
		if (mBillingActivity == BILLING_ACTIVITY_NONE && !mInPurchaseFlow) {
    		mBillingActivity = BILLING_ACTIVITY_RESTORE_PURCHASES;
    		runOnUiThread(new Runnable() {
    			public void run() {
    				mIABHelper.queryInventoryAsync(false, null, mIabQueryInventoryFinishedListener);
    			}
    		});
    	} else {
	        SmokeLib.reportRestoreTransactionsFailed();
    	}
    }

    /**
     * Clearing mIabSetup first makes further calls do nothing and blocks purchases and restores
     * afterwards.
     */
    void IABv3_dispose() {
		if (mIabSetup) {
			mIabSetup = false;
			mIABHelper.dispose();			
		}
    }

    //Open Feint functions are handled in SmokeOpenFeint
	boolean isOFApproved() {
		return mOF.isOFApproved();
	}
    
	void hideOnlineHighscoreDashboard() {
		mOF.hideOnlineHighscoreDashboard();
	}
    
    void initOnlineHighscores(String gameName, String gameId, String gameKey, String gameSecret) {
		mOF.initOnlineHighscores(gameName, gameId, gameKey, gameSecret);
	}
    
    void setOFOrientation() {
		mOF.setOFOrientation();
	}
	  
    boolean isOFLoggedIn() {
		return mOF.isOFLoggedIn();
    }

    boolean isOFServerReachable() {
		return mOF.isOFServerReachable();
    }
    
    void setOnlineHighscoreDashboardOrientation() {
		mOF.setOnlineHighscoreDashboardOrientation();
    }
    
    void showOnlineHighscoreDashboard() {
		mOF.showOnlineHighscoreDashboard();
    }
    
    void submitOnlineHighscore(long scoreboardId, long score) {
		mOF.submitOnlineHighscore(scoreboardId, score);
    }

    void scheduleGlobalHighscoreFetchForScenario(long scenarioNum, long leaderboardId) {
    	mOF.scheduleGlobalHighscoreFetchForScenario(scenarioNum, leaderboardId);
	}
    
    long getCurrentGlobalHighscoreFetchResult() {
    	return mOF.getCurrentGlobalHighscoreFetchResult();
	}

    long getCurrentGlobalHighscoreFetchScenarioNum() {
    	return mOF.getCurrentGlobalHighscoreFetchScenarioNum();
	}
    
    long getCurrentPlayerScoreFetchResult() {
    	return mOF.getCurrentPlayerScoreFetchResult();
    }
    
    /**
     * The lock is released while paused, but mWakeLockActive stays true, so onResume acquires it
     * again.
     */
    @Override
    protected void onPause() {
       super.onPause();
       mView.onPause();
  	 	if(mWakeLockActive==true){
  	 		mWakeLock.release();
  	 	}
    }
    

    /**
     * Restarts the analytics session that onStop ended, but only once flurry_init has supplied a
     * key.
     */
    @Override
    protected void onStart() {
      super.onStart();
      if(mFlurryAppKey != null && !mFlurryStarted) {
    	startFlurry(mAppCircleEnabled);
      }
    }
    
    /**
     * Builds and shows the dialog on the UI thread, so it can be called from any thread; the
     * dialog cannot be cancelled, and its single button only closes it.
     */
    void showInfoAlertDialog(String title, String message, String buttonText) {
    	final SmokeActivity activity = this;
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	    	builder.setTitle(title).setMessage(message).setCancelable(false).setNeutralButton(buttonText, new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface dialog, int id) {
				     }
    	    		});
				    AlertDialog alert = builder.create();
				    alert.setOwnerActivity(activity);
				    alert.show();
    			}
    		}
    		);
    }

    /**
     * The first button is the negative one and reports 0; the second is the positive one and
     * reports 1. Both callbacks are queued on the view's event queue rather than run on the UI
     * thread.
     */
    void showInfoAlertDialog2ButtonsCallback(String title, String message, String button1Text, String button2Text) {
    	final SmokeActivity activity = this;
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	    	builder.setTitle(title).setMessage(message).setCancelable(false).setNegativeButton(button1Text, new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface dialog, int id) {
				         mView.queueEvent(new Runnable(){
				        	 public void run() {
				        		 SmokeLib.alertviewCallback(0);
				        	 }
				         });
				     }
    	    		}
    	    		).setPositiveButton(button2Text, new DialogInterface.OnClickListener() {
    	    			public void onClick(DialogInterface dialog, int id) {
        					 mView.queueEvent(new Runnable(){
        						 public void run() {
        							 SmokeLib.alertviewCallback(1);
        						}
        					});
        				}
        	    		}
        	    		);
				    AlertDialog alert = builder.create();
				    alert.setOwnerActivity(activity);
				    alert.show();
    			}
    			});
    }

    public boolean applifier_isInitialized() {
    	return mApplifierView != null;
    }

    /**
     * Replaces any existing Applifier view with a new one on the UI thread and blocks the caller
     * until the new view has been added to the layout.
     */
    public void applifier_init(final String applifierID) {
    	final SmokeActivity activity = this;
    	Runnable runnable = new Runnable(){
    		public void run() {
    			if(mApplifierView != null) {
					mViewGroup.removeView(mApplifierView);
				}

    			mApplifierView = new ApplifierView(activity, applifierID);
				mApplifierView.setApplifierListener(activity);
				mViewGroup.addView(mApplifierView);
				
				// Here this is the Runnable itself, the same object the caller waits on below.
				synchronized (this) {
					this.notify();
				}
    		}
    	};

		// block the calling thread until the view has been created on the UI thread
		synchronized(runnable) {
			runOnUiThread(runnable);
			try {
				runnable.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }

    public void applifier_hide() {
    	if(mApplifierView != null) {
    		final ApplifierView av = mApplifierView;
    		runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
   					av.hide();
        		}
        	});
    	}
    }

    public void applifier_show_banner(int boxX, int boxY) {
    }

    /**
     * Nothing is shown here; readiness comes back through onInterstialReady, after which
     * applifier_show_interstitial can be called.
     */
    public void applifier_prepare_interstitial() {
    	if(mApplifierView != null) {
    		final ApplifierView av = mApplifierView;
    		runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			av.prepareInterstitial();
        		}
        	});
    	}
    }

    @Override
	public void onInterstialReady() {
    	System.out.println("SmokeActivity onInterstialReady()");
		SmokeLib.applifierOnInterstitialReady();
	}

    /**
     * Captures the current view at call time; it expects applifier_init to have set one.
     */
    public void applifier_show_interstitial() {
    	final ApplifierView av = mApplifierView;
		runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
				av.showInterstitial();
    		}
    	});
    }
    
    /**
     * Readiness is reported later through onFeaturedGamesReady; the printed lines only trace the
     * call.
     */
    public void applifier_prepare_featured_games() {
    	System.out.println("TEST1");
    	if(mApplifierView != null) {
    		System.out.println("TEST2");
    		final ApplifierView av = mApplifierView;
    		runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			System.out.println("TEST3");
        			av.prepareFeaturedGames();
        		}
        	});
    	}
    }
    
    @Override
	public void onFeaturedGamesReady() {
    	System.out.println("SmokeActivity onFeaturedGamesReady()");
		SmokeLib.applifierOnFeaturedGamesReady();
	}

    public void applifier_show_featured_games() {
    	final ApplifierView av = mApplifierView;
		runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
				av.showFeaturedGames();
    		}
    	});
    }

    /**
     * freeMemory runs on the reference captured in applifier_release_resources, so clearing the
     * field right afterwards does not stop it.
     */
    public void applifier_deinit() {
    	applifier_release_resources();
    	mApplifierView = null;
    }
    
    public void applifier_release_resources() {
    	if(mApplifierView != null) {
    		final ApplifierView av = mApplifierView;
    		runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			av.freeMemory();
        		}
        	});
    	}
    }

    /**
     * Does nothing if no banner was ever created. The removal is posted, but the flag is cleared
     * at once on the calling thread.
     */
    void admob_hide() {
    	if(mViewGroup != null && mAdMobView != null) {
    		final ViewGroup vg = mViewGroup;
    		final AdView av = mAdMobView;
    		runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			vg.removeView(av);
        		}
        	});
    		mAdMobVisible = false;
    		return;
    	}
    }

    /**
     * The AdView is created only on the first call, so iabBanner and key matter only then; later
     * calls reuse that view and only move or resize it.
     */
    void admob_show_banner(boolean iabBanner, String key, int x, int y, int width, int height) {
    	final SmokeActivity activity = this;
		runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			if(activity.mAdMobView == null) {
    	    		AdSize as = AdSize.BANNER;
    	    		if(iabBanner) {
    	    			as = AdSize.IAB_BANNER;
    	    		}

    				activity.mAdMobView = new AdView(activity, as, key);

    				activity.mAdMobView.loadAd(new AdRequest());
    				activity.mAdMobViewLayoutParams = new AbsoluteLayout.LayoutParams(width, height, x, y);
    			}
    	    	
	    	activity.mAdMobViewLayoutParams.width = width;
	    	activity.mAdMobViewLayoutParams.height = height;
	    	activity.mAdMobViewLayoutParams.x = x;
	    	activity.mAdMobViewLayoutParams.y = y;
    	    	
	    	// Removing before adding applies the new layout params and keeps the view in the
	    	// layout only once; removing a view that is not a child has no effect.
	    	activity.mViewGroup.removeView(activity.mAdMobView);
	    	activity.mViewGroup.addView(activity.mAdMobView, activity.mAdMobViewLayoutParams);
    		}
    	});
    	// Set before the posted runnable has added the banner.
    	mAdMobVisible = true;
    }

    /**
     * The view reference is captured before the field is cleared, so the posted removal still has
     * its target.
     */
    void flurry_hide_appCircle() {
    	final ViewGroup vg = mViewGroup;
    	final View promoView = mPromoView;
    	if(promoView != null) {
    		runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			vg.removeView(promoView);
        		}
        	});
    		mPromoView = null;
    	}
    }
 
    /**
     * The promo view is fetched and added on the UI thread, and mPromoView is set there even when
     * getHook returns null, in which case nothing is added.
     */
    void flurry_show_appCircle(String hook, int x, int y, int width, int height) {
    	final ViewGroup vg = mViewGroup;
		final SmokeActivity activity = this;
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			AppCircle appCircle = FlurryAgent.getAppCircle();
    			View promoView = appCircle.getHook(activity, hook, 1);
    			activity.mPromoView = promoView;
   			if(promoView != null) {
   				ViewGroup.LayoutParams params = new AbsoluteLayout.LayoutParams(width, height, x, y);
   				vg.addView(promoView, params);
   			}
    		}
    	});
    }

    /**
     * mAppCircleEnabled is only ever turned on, so onStart restarts with App Circle whenever it
     * was enabled once. mFlurryStarted is set before the session really starts so that onStart and
     * flurry_init do not start it twice.
     */
    void startFlurry(boolean appCircle) {
    	if(appCircle) {
    		mAppCircleEnabled = true;
    	}
    	mFlurryStarted = true;
		final String appKey = mFlurryAppKey;
		final SmokeActivity activity = this;
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			if(appCircle) {
    				FlurryAgent.enableAppCircle();
    			}
    			FlurryAgent.onStartSession(activity, appKey);
    		}
    	});
    }
    
    /**
     * Ending the session and clearing the flag lets onStart open a new session with the stored
     * key.
     */
    @Override
    protected void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(this);
      mFlurryStarted = false;
    } 
    
    /**
     * The key must be stored first because startFlurry reads mFlurryAppKey, not a parameter.
     */
    void flurry_init(String flurryAppKey, boolean appCircle) {
    	mFlurryAppKey = flurryAppKey;
    	if(!mFlurryStarted) {
    		startFlurry(appCircle);
    	}
    }
    
    void flurry_log_error(String errorName) {
    }

    void flurry_log_event(String eventName, boolean timed) {
    	FlurryAgent.logEvent(eventName, timed);
    }

    /**
     * Sends a single name-value pair as the event's parameter map.
     */
    void flurry_log_event_param1(String eventName, boolean timed, String param1Name, String param1Value) {
    	HashMap<String, String> params = new HashMap<String, String>();
		params.put(param1Name, param1Value);
		FlurryAgent.logEvent(eventName, params, timed);
    }

    void flurry_end_timed_event_param1(String eventName, String param1Name, String param1Value) {
    	FlurryAgent.endTimedEvent(eventName);
    }
    
    //In android 19+ there is support for immersive mode where software buttons are hidden, 
    //so we request to set the UI flags
    @TargetApi(Build.VERSION_CODES.KITKAT)
	private void setImmersiveMode(){
		// Sticky immersive mode hides the status and navigation bars, which come back only briefly
		// after a swipe from the edge.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
    }
    
    /**
     * mView is checked because onResume can run on an activity whose setup did not finish; the
     * wake lock and the immersive flags are restored every time.
     */
    @Override
    protected void onResume() {
       super.onResume();
       if(mView != null)
    	   mView.onResume();

       if(mWakeLockActive==true){
    	   mWakeLock.acquire();
	   }
      setImmersiveMode(); 
	   }
    
    @Override
    protected void onDestroy() {
        // System.exit ends the whole process, so the ad view and the billing helper are disposed
        // of first, and nothing after this call would run.
        super.onDestroy();        
    	if (mAdMobView != null) {
    		mAdMobView.destroy();
    	}
        IABv3_dispose();
       
        System.exit(0);
    }     
    
    //This is a fallback for calling setImmersive mode. 
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs or the purchase screen close, so the immersive flags are
        // applied again.
        if (hasFocus) {
            setImmersiveMode();
        }
    }
    
    @Override
	public boolean onKeyUp(final int keyCode, KeyEvent keyEvent) {
		// Menu and back are forwarded as "menu" and "back" on the view's queue and reported as
		// handled; every other key returns false.
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mView.queueEvent(new Runnable() {
				public void run() {
					SmokeLib.special("menu");
				}
			});
			ret = true;
	      } else if (keyCode == KeyEvent.KEYCODE_BACK) {
		    mView.queueEvent(new Runnable() {
				public void run() {
					SmokeLib.special("back");
				}
			});
			ret = true;
		  }
		  return ret;
	}
    
    /**
     * Moves the task to the back without finishing it, so onDestroy and its System.exit are not
     * reached.
     */
    public void moveToBackground() {
    	moveTaskToBack(true);
    }
    
	/**
	 * Decodes the image at full size. The result can be null if the stream cannot be decoded, and
	 * the caller's getWidth then throws into its catch.
	 */
	private Bitmap getBitmapFromUri(Uri uri) throws IOException {
		ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
		FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
		parcelFileDescriptor.close();
		return image;
	}	
	
	/**
	 * Reads the rotation in degrees from the media store's ORIENTATION column and returns 0 when
	 * the query gives no cursor or no row.
	 */
	private int getOrientation(Uri photoUri) {
	    Cursor cursor = getContentResolver().query(photoUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

	    if (cursor == null || !cursor.moveToFirst()) {
	        if (cursor != null) {
	            cursor.close();
	        }
	        return 0;
	    }
	    
	    int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
	    int ret = cursor.getInt(columnIndex);
	    cursor.close();
	    Log.i(TAG, "Orientation " + ret);
	    return ret;
	}
	/**
	 * Reads image with uri and rotates correct orientation after that crops to square from center of the image with given size
	 * @param uri
	 * @param size
	 * @return Bitmap cropped image
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Bitmap getScaledBitmapFromUri(Uri uri, int size) {
    	Bitmap ret = null;
    	try {
			Bitmap image = getBitmapFromUri(uri);
			
			int orientation = getOrientation(uri);
			
			int orgW = image.getWidth();
			int orgH = image.getHeight();
			
			int minSide;
			int maxSide;

			if (orgW<orgH) {
				minSide = orgW;
			} else {
				minSide = orgH;
			}
			
			if (orgW>orgH) {
				maxSide = orgW;
			} else {
				maxSide = orgH;
			}

			// Scales the shorter side to size; for example 1024x768 with size 256 gives minSide
			// 768 and a factor of 0.333 on both axes.
			float scaleWidth = ((float) size) / minSide;
			float scaleHeight = ((float) size) / minSide;
			
		    // createa matrix for the manipulation
		    Matrix matrix = new Matrix();
		    // rotate, then resize the bit map
		    matrix.postRotate(orientation);		        	        		    

		    matrix.postScale(scaleWidth, scaleHeight);
		    
		    // Centres the square on the longer axis: for 1024x768, cropX = (1024-768)/2 = 128 and
		    // cropY = 0, so the middle 768x768 square is kept.
		    int cropX = (maxSide-orgH)/2;
		    int cropY = (maxSide-orgW)/2;
		    
		    // The crop is taken in source coordinates, and the matrix then rotates and scales that
		    // square, so the result stays square, 256x256 in the example.
		    ret = Bitmap.createBitmap(image, cropX, cropY, minSide, minSide, matrix, true);
	    	  			
		} catch (Exception err) {
	    	// Any failure, including a null decode or a missing URI, ends here and returns null,
	    	// which onActivityResult skips.
	    	Log.i(TAG, err.toString());
	    	return ret;
	    }
	    
		return ret;
	}
	
    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == IMAGE_PICKER) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImageUri = data.getData();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// Keeps only the read grant bit; a persistable grant leaves the chosen URI
					// readable after a restart. Providers that do not offer one throw
					// SecurityException, which is ignored.
					final int takeFlags = data.getFlags()
				            & Intent.FLAG_GRANT_READ_URI_PERMISSION;
					try {
						getContentResolver().takePersistableUriPermission(selectedImageUri, takeFlags);
					} catch (SecurityException w) {
					}						
				}

				Bitmap photo = getScaledBitmapFromUri(selectedImageUri, 256);
				
			    if (photo != null) {
			    	int w = photo.getWidth();
			    	int h = photo.getHeight();
			    	// Row-major ARGB ints with a stride of w; a 256x256 photo gives 65536 values.
			    	int[] px = new int[w*h];
			    	photo.getPixels(px, 0, w, 0, 0, w, h);
			    	SmokeLib.imagePickerResult(w, h, px);
			    }			    
			}		
		} else if (requestCode == 233495534) { // purchase request code
			if (mIABHelper != null) {
				mIABHelper.handleActivityResult(requestCode, resultCode, data);	
			}
			mInPurchaseFlow = false;
		} 
	}
	
	/**
	 * Below KitKat a plain content request is used; from KitKat on a document is opened, which is
	 * what allows the persistable grant in onActivityResult.
	 */
	public void requestImagePicker() {
		Intent intent;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		}
	    intent.setType("image/*");
	    startActivityForResult(intent, IMAGE_PICKER);
	}
	
	/**
	 * data must hold w*h ARGB pixels. insertImage returns null when the media store cannot save
	 * the image, and the method then returns false without sharing.
	 */
	public boolean sendImage(int w, int h, int[] data) {
		Bitmap b = Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888);
		String url = MediaStore.Images.Media.insertImage(getContentResolver(), b, "sx title", "sx description");
				
		if (url==null) {
			Log.i(TAG, "sendImage image cannot be stored");				
			return false;
		} else {		    	
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
			sendIntent.setType("image/jpeg");
			// Goes through the filtering startActivity; the chooser's action is not ACTION_SEND,
			// so it is started.
			startActivity(Intent.createChooser(sendIntent, "Share image via"));
			return true;
		}
	}
	
	/**
	 * getDir creates the private directory if it is missing and returns its absolute path.
	 */
	public String requestUserDataDir(String s) {
		File f = getDir(s, MODE_PRIVATE);		
		return f.getAbsolutePath();
	}

	/**
	 * Passes through the filtering startActivity, so a URL with a path or a market scheme is
	 * dropped without any error.
	 */
	public void openBrowser(String url) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(myIntent);
	}
	
	public String getUDID() {
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null, so a fixed string is returned instead and the result is never
		// null.
		if (androidId==null) {
			androidId = "foobar";
		}
		return androidId;
	}
	
	//Allows screen to fall asleep
	public void enableScreensaver(){
		
		// The flag is cleared first so onResume does not acquire the lock again; checking isHeld
		// avoids releasing a lock that is not held, which throws.
		mWakeLockActive=false;
		if(mWakeLock.isHeld())
			mWakeLock.release();

	}
	
	//prevents screen to fall asleep
	public void disableScreensaver(){
		// Setting the flag makes the choice last through pause and resume; the isHeld check keeps
		// the lock from being acquired a second time.
		mWakeLockActive=true;
		if(!mWakeLock.isHeld())
			mWakeLock.acquire();
	
	}
}
