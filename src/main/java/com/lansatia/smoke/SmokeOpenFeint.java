/*
 * Submits and fetches online high scores through an AWS token-vending client and keeps the latest
 * fetched scores in fields that callers poll. initialize, also reached through
 * initOnlineHighscores, opens the shared preferences that hold the credentials, validates them or
 * registers again, and sets mInitialized. The status queries, submission and fetching all check
 * that flag. Submissions run as an AsyncTask launched on the UI thread and can only raise the
 * cached scores, while a fetch runs on the caller's thread and overwrites them. A fetch requested
 * before initialization is stored in scheduledScenarioNum and scheduledLeaderboardId and run by
 * the next getCurrentGlobalHighscoreFetchResult call.
 */
package com.lansatia.smoke;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.services.simpledb.util.SimpleDBUtils;
import com.amazonaws.tvmclient.AmazonSharedPreferencesWrapper;
import com.amazonaws.tvmclient.AmazonTVMClient;
import com.amazonaws.tvmclient.GetTopScoreResponse;
import com.amazonaws.tvmclient.Response;

public class SmokeOpenFeint {
	
	private final String LOG_TAG = "SX";
	
	boolean mInitialized;
	/**
	 * Both are 0 before any fetch. A fetch sets them to -1 first, so they stay -1 when it finds
	 * nothing.
	 */
	private long globalHighscoreResult = 0;
	private long playerScoreResult = 0;
	
	/**
	 * Records which scenario and leaderboard the cached scores belong to; both are 0 after a
	 * failed fetch. Submissions update the cache only when their leaderboard matches this one.
	 */
	private long globalHighscoreFetchScenarioNum = 0;
	private long globalHighscoreFetchLeaderboardId = 0;
	
	/**
	 * -1 in both means no fetch is waiting for initialization.
	 */
	long scheduledScenarioNum = -1;
	long scheduledLeaderboardId = -1;
	
	Activity mContext;
	SharedPreferences mSharedPreferences;
	AmazonTVMClient mTVMClient;
	
	SmokeOpenFeint(Activity activity) {
		mInitialized = false;					
		mContext = activity;					
	}
	
	/* Token Vending Machine credential management. */
	
	private void initClients() {
    }
	
    /**
     * Clears the credentials details from the handset's
     * SharedPreferences.
     */
    public void clearCredentials() {
        // Locking on this keeps a wipe from interleaving with validateCredentials while it
        // generates new credentials.
        synchronized (this)
        {
            AmazonSharedPreferencesWrapper.wipe(mSharedPreferences);
        }
    }
	
    /**
     * Builds a new client on every call, each given mSharedPreferences, so initialize must have
     * set that field before this is used.
     */
    AmazonTVMClient getTVMClient() {
    	  	
    	// Points the TVM client at the leaderboard endpoint
        return new AmazonTVMClient(mSharedPreferences,
                                   "leaderboards.studio.example",
                                   true);
    }
    
    
    /**
     * Initializes fields for interacting with TVM service.
     */
    public Response validateCredentials()
    {
        // SUCCESSFUL is returned when the stored credentials are still valid or another thread
        // renewed them inside the lock.
        Response ableToGetToken = Response.SUCCESSFUL;
        if(AmazonSharedPreferencesWrapper.areCredentialsExpired(mSharedPreferences))
        {
            // Synchronized on this so that not more than 1 thread can generate
            // credentials at a given time.
            synchronized (this)
            {
                // Need to re-check that another thread hasn't already
                // generated the session credentials.
                if (AmazonSharedPreferencesWrapper.areCredentialsExpired(mSharedPreferences))
                {
                    Log.i(LOG_TAG, "Credentials were expired.");
                    AmazonTVMClient tvm = getTVMClient();
                    // getToken is tried only if registration succeeded, so the result reflects
                    // whichever step ran last.
                    ableToGetToken = tvm.anonymousRegister();
                    if (ableToGetToken.requestWasSuccessful())
                    {
                        ableToGetToken = tvm.getToken();
                        if (ableToGetToken.requestWasSuccessful())
                        {
                        	Log.i(LOG_TAG, "Creating New Credentials.");                            
                            initClients();                            
                        }
                    }
                }
            }
        }
        else
        {
            synchronized (this)
            {
                initClients();
                
            }
        }
        return ableToGetToken;
    }
    

	
	void initialize(String gameName, String gameId, String gameKey, String gameSecret) {
		
		// The preferences must be opened before validateCredentials, which reads the stored
		// credentials from them.
		mSharedPreferences = mContext.getSharedPreferences("com.lansatia.sdt", Context.MODE_PRIVATE);
		
		// Validate the stored credentials.
        if (!validateCredentials().requestWasSuccessful()) {
            // Wipe the stored credentials
        	clearCredentials();
            // Make another runthrough the process.
            getTVMClient().anonymousRegister();
        }
        
        mInitialized = true;
	}
	
	boolean isOFApproved() {
		return mInitialized;
	}
	
	void hideOnlineHighscoreDashboard() {
		
	}

	void initOnlineHighscores(String gameName, String gameId, String gameKey, String gameSecret) {
		initialize(gameName, gameId, gameKey, gameSecret);
	}
	
	
	/**
	 * Its parameters are, in order: leaderboard id, ad id, player name and the zero-padded score.
	 */
	class SubmitOnlineHighscoreTask extends AsyncTask<String, Void, Response> {
		
		long mScore;
		long mLeaderboardId;
		
		@Override
	    protected Response doInBackground(String... params) {
			
			
			try {
	    		
	    		AmazonTVMClient tvm = getTVMClient();
	    		
	    		// parseInt reads the padded text, so "0000001234" becomes 1234; a value above
	    		// Integer.MAX_VALUE throws, and the task returns null.
	    		mScore = Integer.parseInt(params[3]);
	    		mLeaderboardId = Integer.parseInt(params[0]);
	    		
	    		// postScore runs at most 3 times and stops at the first successful response.
	    		int retries = 3;
	    		Response response;
	    		
	    		do
	    		{
	    			response = tvm.postScore(params[0], //leaderboardId
							                 params[1], //adid
							                 params[2], //playername 
							                 params[3]); //score
	    			retries--;
	    		} while ((response == null || !response.requestWasSuccessful()) && retries > 0); 
						                 
	    		return response;
	    		
	    	} catch (Exception e) {
	    		// Any exception is logged and yields null, which onPostExecute treats as a failed
	    		// submission.
	    		Log.w(LOG_TAG, e);
	    	}
	    				
	    	return null;	    	
	    }
		
		@Override
    	protected void onPostExecute(Response response) {
			
			if (response == null || !response.requestWasSuccessful()) {					
				// Submission failed, nothing to update.
			} else {	
				
				// The cache is raised only for the leaderboard of the last successful fetch, and
				// only upward: a cached 500 and a submitted 800 give 800.
				if (mLeaderboardId == globalHighscoreFetchLeaderboardId) {
					if (mScore > globalHighscoreResult) {
						globalHighscoreResult = mScore;
					}
					
					if (mScore > playerScoreResult) {
						playerScoreResult = mScore;
					}
				}
			}
		}
	}
	
	void submitOnlineHighscore(long scoreboardId, long score) {
		
		if (mInitialized) {			
			
			// Pads the score to 10 digits, for example 1234 becomes "0000001234".
			final String sscore = SimpleDBUtils.encodeZeroPadding(score, 10);
			final String id = "" + scoreboardId;			
			Runnable runnable = new Runnable() {
			            @Override
			            public void run() {
			                
			            	SubmitOnlineHighscoreTask task = new SubmitOnlineHighscoreTask();
			                
			                task.execute(new String[] {
			                		id,
			                		"adr:0001",
			                		"adr:Anonymous",
			                		sscore
			                });
			            }
			};
			// The task is created and executed on the UI thread, as AsyncTask.execute requires.
			mContext.runOnUiThread(runnable);
			
    		
		}
	}	

	void showOnlineHighscoreDashboard() {
	}

	void setOFOrientation() {
		
	}

	boolean isOFLoggedIn() {
		return mInitialized;
	}

	boolean isOFServerReachable() {
		return mInitialized;
	}

	void setOnlineHighscoreDashboardOrientation() {
		
	}
	
	/**
	 * Network calls here run on the caller's thread. Before initialization the request is only
	 * stored.
	 */
	void scheduleGlobalHighscoreFetchForScenario(long scenarioNum, long leaderboardId) {
		
		if (!mInitialized) {
			scheduledScenarioNum = scenarioNum;
			scheduledLeaderboardId = leaderboardId;
			return;
		}
		
		// The pending request is cleared before fetching, so it is not run a second time later.
		scheduledScenarioNum = -1;
		scheduledLeaderboardId = -1;
		

		AmazonTVMClient tvm = getTVMClient();
		
		// The cache is reset first, so any failed path below leaves scores of -1 and scenario 0.
		globalHighscoreResult = -1;
		playerScoreResult = -1;
		globalHighscoreFetchScenarioNum = 0;
		globalHighscoreFetchLeaderboardId = 0;
		
		String leaderboard = "" + leaderboardId;
		GetTopScoreResponse response = (GetTopScoreResponse)tvm.getTopScore(leaderboard, "adr:0001");		
		
		if (response != null) {
			// A reply is accepted only when it names the same leaderboard; compareTo returns 0 for
			// equal strings.
			if (response.requestWasSuccessful() && response.getLeaderboard() != null && response.getLeaderboard().compareTo(leaderboard) == 0) {								
				globalHighscoreResult = Integer.parseInt(response.getScore()); 
				playerScoreResult = Integer.parseInt(response.getPlayerScore());
				globalHighscoreFetchScenarioNum = scenarioNum;
				globalHighscoreFetchLeaderboardId = leaderboardId;
			} else if (!response.requestWasSuccessful()){
				// Reset the credentials and retry once
				clearCredentials();
				// An unsuccessful reply wipes the credentials, registers again, takes a new token
				// and asks once more. A reply that succeeded but named another leaderboard is not
				// retried.
				tvm.anonymousRegister();
				tvm.getToken();
				GetTopScoreResponse response2 = (GetTopScoreResponse)tvm.getTopScore(leaderboard, "adr:0001");
				
				if (response2 != null && response2.requestWasSuccessful() && response2.getLeaderboard() != null && response2.getLeaderboard().compareTo(leaderboard) == 0) {								
					globalHighscoreResult = Integer.parseInt(response2.getScore()); 
					playerScoreResult = Integer.parseInt(response2.getPlayerScore());
					globalHighscoreFetchScenarioNum = scenarioNum;
					globalHighscoreFetchLeaderboardId = leaderboardId;
				}			
			}
		}
		
	}

	/**
	 * If a fetch was stored before initialization, it runs here synchronously before the cached
	 * score is returned.
	 */
	long getCurrentGlobalHighscoreFetchResult() {
		
		if (mInitialized) {
			if (scheduledScenarioNum != -1) {
				scheduleGlobalHighscoreFetchForScenario(scheduledScenarioNum, scheduledLeaderboardId);
				scheduledScenarioNum = -1;
				scheduledLeaderboardId = -1;
			}
		}
		
		return globalHighscoreResult;
	}

	long getCurrentGlobalHighscoreFetchScenarioNum() {		
		return globalHighscoreFetchScenarioNum;
	}

	long getCurrentPlayerScoreFetchResult() {
		return playerScoreResult;
	}
}
