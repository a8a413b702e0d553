/*
 * Holds the app-wide login session and shared services in one process-wide object that implements
 * ApiState's adapter and popup-provider interfaces. onApplicationCreate builds it once: Dagger
 * injects the services, the object registers with ApiState, and quickRestore reloads host, user
 * and token from the secured preference store before the instance is published. Login paths
 * (setLoginCredentials, onLoggedIn, setDirectAccessLogin) decide whether the user or host changed
 * and, if so, wipe caches, UI state and the graph through resetState. Setters that change
 * credentials call quickSave to persist them, and restore later reloads the graph off the main
 * thread. logout asks the server to revoke the token when its id is known, then clears the session
 * and reopens LoginActivity.
 */
package com.telvorio.manager.persist;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.logging.Log;
import com.telvorio.api.logging.SegmentIOFramework;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.LoginWatcher;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.api.model.evaluator.sorted.SortMode;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.persist.NetworkCache;
import com.telvorio.api.persist.ThrowAwayNetworkCache;
import com.telvorio.api.utils.KnownServers;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.views.PopupHelper;
import com.telvorio.manager.LoginActivity;
import com.telvorio.manager.fragments.LiveAddNoteFragment;
import com.telvorio.manager.inject.AppStateModule;
import com.telvorio.manager.inject.AppStateUnitTestModule;
import com.telvorio.manager.inject.DaggerAppStateComponent;
import com.telvorio.manager.inject.DaggerAppStateUnitTestComponent;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.services.ServiceSyncRequester;
import com.telvorio.manager.services.requests.LogoutSyncRequest;
import com.telvorio.manager.utils.AppInfoProvider;
import com.telvorio.manager.utils.BitmapLoader;
import com.telvorio.manager.utils.HvPicasso;
import com.telvorio.manager.utils.LocalConstants;
import com.telvorio.manager.video.AutoPlayManager;
import com.telvorio.manager.video.VideoManager;
import com.telvorio.manager.views.popups.TagsPopupHelper;
import com.squareup.picasso.Picasso;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class AppState implements ApiState.AppStateAdapter, ApiState.PopupProvider {
	private static final String TAG = "AppState";

	/**
	 * Volatile so the double-checked publish in onApplicationCreate is seen whole by other
	 * threads; null until one of the two factory methods runs.
	 */
	private static volatile AppState mInstance = null;

	private Context mContext = null;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs this object, so
	 * posted toasts run on that thread.
	 */
	private Handler globalHandler = new Handler();

	/**
	 * Package-private rather than private so AppState_MembersInjector can assign these directly;
	 * null until the constructor's inject call returns.
	 */
	@Inject UiState uiState;
	@Inject SyncRequester syncRequester;
	@Inject NetworkCache networkCache;
	@Inject Picasso picasso;
	@Inject BitmapLoader bitmapLoader;
	@Inject VideoManager videoManager;
	@Inject AutoPlayManager autoPlayManager;
	@Inject DownloadManager downloadManager;
	@Inject JsonGraph graph;

	private String username = null;
    private String authToken = null;
	private String authTokenId = null;
	private boolean isAutoLoginEnabled = false;
	private boolean isKeyboardShown = false;
	private long lastFullSyncBegan = 0;

	final ArrayList<SyncRequest> failedSyncRequests = new ArrayList<>();

	public static AppState getInstance() {
		return mInstance;
	}

    public SyncRequester getSyncRequester() {
        return syncRequester;
    }

	/**
	 * Returns the live list, not a copy, so callers see and make changes in place.
	 */
	public List<SyncRequest> getFailedSyncRequests() {
		return failedSyncRequests;
	}

    private AppState(Context context) {
		if (Log.isD) Log.d(TAG, "AppState booting");
		mContext = context;
		// Offline interview data is kept under the app's private files dir, in an "offline"
		// subfolder.
		com.telvorio.api.model.evaluator.Interview.setCacheDir(new File(context.getFilesDir().getAbsolutePath() + "/offline/"));
		// Injection runs before registering with ApiState, so the adapter already has its services
		// when ApiState first reaches it.
		DaggerAppStateComponent.builder().appStateModule(new AppStateModule(this, context, ServiceSyncRequester.getInstance())).build().inject(this);

		ApiState.getInstance().setAppStateAdapter(this);

	}

    /**
     * Leaves the context null, so members that read preferences, the cache dir or show toasts need
     * the context-taking constructor.
     */
    private AppState() {
        if (Log.isD) Log.d(TAG, "AppState booting");
        mContext = null;
        DaggerAppStateUnitTestComponent.builder().appStateUnitTestModule(new AppStateUnitTestModule(this, syncRequester)).build().inject(this);

        ApiState.getInstance().setAppStateAdapter(this);

    }

	/**
	 * Singleton Instance. Static functions can be called at anytime in order to load an instance
	 * @param context The application context
	 * @return A global AppState object
	 */
	public static AppState onApplicationCreate(Context context) {
		// Double-checked locking: the unsynchronized check skips the lock once built, and the
		// second check inside the lock stops two threads from each building an instance.
		if (mInstance == null) {
			synchronized (AppState.class) {
				if (mInstance == null) {
					AppState instance = new AppState(context);
					// The restore runs before assigning mInstance, so no caller can get an
					// instance whose credentials are not loaded yet.
					instance.quickRestore();
					mInstance = instance;
				}
			}
		}

		return mInstance;
	}

    public static AppState onCreateTestInstance() {
        if (mInstance == null) {
            mInstance = new AppState();

        }

        return mInstance;
    }

	public static AppState getInstanceIfExists() {
		return mInstance;
	}

	public Context getApplicationContext() {
		return mContext;
	}

	public HttpConnectionNetworkContext getNetworkContext() {
		return AppInfoProvider.getNetworkContext();
	}

    /**
     * Shows a toast on the UI thread.
     * @param msg The message resource
     * @param length The duration length to show
     */
    public void showGlobalToast(final int msg, final int length) {
        // Toast must be shown from a looper thread; posting lets this be called from background
        // threads.
        globalHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, msg, length).show();
            }
        });
    }

	private String host = null;
	public String getHost() {
		return host;
	}

	/**
	 * Reads an environment tag after "##" in a login name: "bob##dev" gives the dev host,
	 * "bob##staging" the staging host. "bob##" splits to one part and gives null, as do an unknown
	 * tag or no "##"; only the second part is checked, so "a##b##dev" also gives null.
	 */
	static public String getHostFromPostfix(String username) {
		if (username.contains("##")) {
			String[] options = username.split("##");
			if (options.length < 2)
				return null;
			else if ("dev".equals(options[1]))
				return "https://app-dev.example";
			else if ("development".equals(options[1]))
				return "https://app-dev.example";
			else if ("stg".equals(options[1]))
				return "https://app-staging.example";
			else if ("staging".equals(options[1]))
				return "https://app-staging.example";
		}

		return null;
	}

	public void setHost(String host) {
		// A null host is always passed on to ApiState; a non-null one only when it differs from
		// the current host.
		if (host == null || !host.equals(this.host)) {
			this.host = host;
			ApiState.getInstance().setHost(host);
		}
	}

	/**
	 * UNKNOWN is the start and post-logout state; quickRestore picks SSO_DISABLED or SSO_ENABLED
	 * from whether a token was saved, and setSSOLoginCheckResult can set SSO_LOGGED_IN.
	 */
	static public enum SSOState {
		UNKNOWN,
		SSO_DISABLED, // Auth token exists
		SSO_ENABLED,
		SSO_LOGGED_IN
	}

	private SSOState ssoState = SSOState.UNKNOWN;

	/**
	 * Gets the state of SSO
	 */
	public SSOState getSSOState() {
		return ssoState;
	}

	private String ssoHost = null;
    private String ssoSecret = null;

    public String getSsoSecret() {
        return ssoSecret;
    }

    public void setSsoSecret(String ssoSecret) {
        this.ssoSecret = ssoSecret;
    }

	public String getSsoHost() {
		return ssoHost;
	}

	public void setSsoHost(String host) {
		ssoHost = host;
	}

    /**
     * Non-null only during a direct-access-link session; it then swaps the network cache and
     * satisfies the user and auth checks in isAutoLogin.
     */
    private DirectAccessInformation directAccessInformation = null;

	public boolean isDirectAccessLinkOnly() {
		return directAccessInformation != null;
	}

	// region Network Connection State
    // -----------------------------------------------------------------------------------
    boolean isRotating = false;
    boolean isOfflineMode = false;
    boolean isWifiConnected = false;

    public boolean isOfflineMode() {
        return isOfflineMode;
    }

    public void setOfflineMode(boolean isOfflineMode) {
        this.isOfflineMode = isOfflineMode;
    }

    public boolean isWifiConnected() {
        return isWifiConnected;
    }

    public void setWifiConnected(boolean isConnected) {
        isWifiConnected = isConnected;
    }

	public SortMode getSortMode() {
		return getSortMode(false);
	}

	/**
	 * Offline wins over refresh: offline mode gives OFFLINE whatever isRefresh is.
	 */
	public SortMode getSortMode(boolean isRefresh) {
        return isOfflineMode ? SortMode.OFFLINE : (isRefresh ? SortMode.ONLINE_WITH_REFRESH : SortMode.ONLINE);
    }

    public DirectAccessInformation getDirectAccessInformation() {
        return directAccessInformation;
    }

    /**
     * Reads the field without a null check, so callers must first confirm isDirectAccessLinkOnly.
     */
    public String getDirectAccessLinkCode() {
        return directAccessInformation.code;
    }

	public String getUserAgent() { return RestClient.getUserAgent(mContext); }
    // -----------------------------------------------------------------------------------
    //endregion Network Connection State


    public void setIsRotating(boolean isRotating)
    {
        // Forwarded so video playback knows about a rotation in progress.
        this.isRotating = isRotating;
        getVideoManager().setIsScreenRotating(isRotating);
    }

    public boolean isRotating()
    {
        return isRotating;
    }

	@Override
	public boolean isDebug() {
		return LocalConstants.DEBUG_BUILD;
	}

	//region Live Stuff
	final LiveAppState liveAppState = new LiveAppState();

	public LiveAppState getLiveState() {
		return liveAppState;
	}

	@Override
	public boolean isLiveInterviewActive() {
		return liveAppState.isLiveInterviewRunning();
	}

	@Override
	public com.telvorio.api.model.Interview getLiveInterview() {
		return liveAppState.getInterview();
	}

	@Override
	public com.telvorio.api.model.Interview getInterview() {
		return getLiveInterview();
	}

	@Override
	public PopupHelper getTagsPopup(FragmentActivity activity, String tagsJson, Interview interview) {
		TagsPopupHelper helper = new TagsPopupHelper(activity, true);
		helper.setDetails(null, tagsJson, interview);
		return helper;
	}

	@Override
	public void refreshTagsPopup(PopupHelper helper, Interview interview) {
		((TagsPopupHelper)helper).setInterview(interview);
		((TagsPopupHelper)helper).refreshCurrentTags();
	}

	@Override
	public DialogFragment getLiveAddNote(String question, String id, String question_content_id) {
		return LiveAddNoteFragment.getInstance(question, id, question_content_id);
	}

	//endregion

	public VideoManager getVideoManager() {
		return videoManager;
	}

	public DownloadManager getDownloadManager() {
		return downloadManager;
	}

	public AutoPlayManager getAutoPlayManager() {
		return autoPlayManager;
	}

	public void setSoftKeyboardShown(boolean isKeyboardShown) {
		this.isKeyboardShown = isKeyboardShown;
	}

	public boolean isSoftKeyboardShown() {
		return isKeyboardShown;
	}

	public BitmapLoader getBitmapLoader() {
		return bitmapLoader;
	}

	public Picasso getPicasso() {
		return picasso;
	}

	public File getVideoCacheDir() {
		return getApplicationContext().getCacheDir();
	}

	public NetworkCache getNetworkCache() {
		// A direct-access session gets its own cache, built with its DirectAccessInformation, so
		// its data stays apart from the injected cache.
		return directAccessInformation != null ? directAccessInformation.networkCache : networkCache;
	}

	public JsonGraph getGraph() {
		return graph;
	}

	/**
	 * Gets the time we last started a full sync
	 * @return time(millis)
	 */
	public long getLastFullSyncBegan() {
		return lastFullSyncBegan;
	}

	public void setLastFullSyncBegan(long ms) {
		lastFullSyncBegan = ms;
	}

    /**
     * Gets the persistent UI state, utility method
     * @return SharedPreferences from the context
     */
    public SharedPreferences getUiPrefs() {
        return mContext.getSharedPreferences("ui", Context.MODE_PRIVATE);
    }

    public SharedPreferences getQuickPrefs() {
        return mContext.getSharedPreferences("quick", Context.MODE_PRIVATE);
    }

    /**
     * Secured store holds credentials; a failure to open it is rethrown unchecked.
     */
    public SharedPreferences getPrefs() {
		try {
			return SecuredPreferenceStore.getSharedInstance(mContext);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Saves the quick references
	 */
	public synchronized void quickSave() {
		SecuredPreferenceStore store;
		try {
			store = SecuredPreferenceStore.getSharedInstance(mContext);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// apply writes asynchronously; keys match those read back in quickRestore.
		store.edit()
				.putString("host", getHost())
				.putString("username", getUsername())
				.putString("auth_token", getAuthToken())
				.putString("auth_token_id", getAuthTokenId())
				.putBoolean("banner_shown", isBannerShown())
				.putBoolean("auto_login", isAutoLoginEnabled)
				.apply();
		// Live-interview state is saved into whichever cache getNetworkCache selects at this
		// moment.
		liveAppState.save(getNetworkCache());
	}

	/**
	 * Restores the quick references
	 */
	public synchronized void quickRestore() {
		liveAppState.restore(getNetworkCache());

		// Credentials are read only from the secured store, so a plain "quick" file still holding
		// an auth token is wiped entirely.
		if (getQuickPrefs().contains("auth_token"))
			getQuickPrefs().edit().clear().apply();

		SharedPreferences prefs = null;
		try {
			prefs = SecuredPreferenceStore.getSharedInstance(mContext);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Each default is the current field value, so a missing key keeps what is already in
		// memory.
		host = prefs.getString("host", getHost());
		username = prefs.getString("username", getUsername());
		authToken = prefs.getString("auth_token", getAuthToken());
		authTokenId = prefs.getString("auth_token_id", getAuthTokenId());
		bannerShown = prefs.getBoolean("banner_shown", isBannerShown());

		// Pushes the restored token to the network layer so requests carry it before any new
		// login.
		getNetworkContext().setAuthToken(authToken);

		isAutoLoginEnabled = prefs.getBoolean("auto_login", isAutoLoginEnabled);

		// The else pairs with the inner if: with auto-login on, a non-empty token means
		// SSO_DISABLED and a null or empty one SSO_ENABLED; with auto-login off, ssoState is left
		// as it was.
		if (isAutoLoginEnabled)
            if (authToken != null && !authToken.isEmpty())
                ssoState = SSOState.SSO_DISABLED;
			else
				ssoState = SSOState.SSO_ENABLED;

		if (Log.isD) Log.d(TAG, "Restored host: " + host);
		// A saved host that KnownServers does not recognise drops the whole session, and quickSave
		// then persists the cleared values.
		if (host != null && !KnownServers.isKnownHost(Uri.parse(host))) {
			if (Log.isD) Log.d(TAG, "Clearing state (not a valid host): " + host);
			setHost(null);
			ssoState = SSOState.UNKNOWN;
			resetState();
            getNetworkContext().reset();
			quickSave();
		}
	}

	/**
	 * Restores the AppState from saved state
	 */
	public synchronized void restore(JSONifiable.OnLinkLoaded onLoaded) {
        if (Log.isD) Log.d(TAG, "Restoring the appstate.");
        // Rejected on the main thread because restoring the graph goes through the network cache.
        if (Utils.isOnMainThread())
			throw new NetworkOnMainThreadException();

		if (mContext == null)
			throw new RuntimeException("Context is null");

        // Order matters: the graph is loaded first, then sorted lists take the UI state, then
        // onGraphReady recomputes the interview index from the loaded graph.
        getGraph().restoreAll(getNetworkCache(), true, onLoaded);

        getGraph().getSortedLists().onUiStateLoaded(uiState);

		onGraphReady();
	}

	public void setAuthToken(String token) {
		authToken = token;
		getNetworkContext().setAuthToken(authToken);
		// Example: an empty token with SSO UNKNOWN and no live interview sets auto-login false;
		// any SSO state other than UNKNOWN or SSO_DISABLED, or a running live interview, keeps it
		// true.
		isAutoLoginEnabled = (authToken != null && !authToken.isEmpty()) || isSSOEnabledOrIn() || getLiveState().isLiveInterviewRunning();
		quickSave();
	}
	public String getAuthToken() {
		return authToken;
	}

	public void setAuthTokenId(String val) {
		authTokenId = val;
		quickSave();
	}

	private boolean bannerShown = false;
	public boolean isBannerShown() {
		return bannerShown;
	}

	public void setBannerShown(boolean val) {
		bannerShown = val;
		quickSave();
	}
	public  String getAuthTokenId() {
		return authTokenId;
	}

	/**
	 * Lets the AppState know that the graph is ready.  From here things can start.
	 */
	private void onGraphReady() {
		getUiState().refreshInterviewIdx(getGraph());
	}

	/**
	 * Sets the username associated with the application and clears the state if the user or host changed
	 * @param username
	 */
	public void setLoginCredentials(@Nullable String username) {
		// Hostname Postfix
		String newHost = null;
        // Example: "alice##stg" gives newHost as the staging host and username "alice"; the cut
        // uses the last "##", so "a##b##dev" keeps username "a##b".
        if (username != null)
            if (username.contains("##")) {
				newHost = getHostFromPostfix(username);
				username = username.substring(0, username.lastIndexOf("##"));
            }

		// A null username always counts as a new user, since it never equals the stored one.
		boolean isNewUser = username == null || !username.equals(this.username);
		// The same name on a different host counts as a new user too, e.g. "alice" after
		// "alice##dev" yields hosts null and dev, which differ.
		if (!isNewUser && !Utils.equalsWithNulls(newHost, host))
			isNewUser = true;

		this.username = username;

		isAutoLoginEnabled = (authToken != null && !authToken.isEmpty()) || isSSOEnabledOrIn() || getLiveState().isLiveInterviewRunning();

		// resetState nulls the host field directly, so the setHost below always forwards the new
		// host to ApiState.
		if (isNewUser) {
			newUserLogin();
            getNetworkContext().reset();
        }

		// Runs on every call, so a name without a "##" tag clears any earlier host to null.
		setHost(newHost);


		quickSave();
	}

	public void setAutoLoginEnabled(boolean val) {
		isAutoLoginEnabled = val;
	}

	private void resetState() {
		if (Log.isI) Log.i(TAG, "Clearing state");
        // Log out state
        host = null;
        authToken = null;
		ssoSecret = null;
        networkCache.clear();
        getUiState().clear();
        getGraph().clearAll();

        getGraph().getSortedLists().onUiStateLoaded(uiState);
        HvPicasso.evictAll();

        if (getSyncRequester() instanceof LoginWatcher)
            ((LoginWatcher)getSyncRequester()).onResetState();
		lastFullSyncBegan = 0;
	}

	private void newUserLogin() {
		if (Log.isI) Log.i(TAG, "New user - Clearing cache");
		resetState();
	}

	/**
	 * Only SSO_LOGGED_IN turns auto-login on and persists; other states just replace the stored
	 * state.
	 */
	public void setSSOLoginCheckResult(SSOState state) {
		ssoState = state;
		if (ssoState == SSOState.SSO_LOGGED_IN) {
			isAutoLoginEnabled = true;
			quickSave();
		}
    }

    public void preventNextAutoLogin() {
        isAutoLoginEnabled = false;
    }

    /**
     * The live state's disable flag overrides everything else; otherwise the enabled flag plus a
     * user and some form of auth are needed.
     */
    public boolean isAutoLogin() {
        if (getLiveState().isAutoLoginDisabled())
            return false;

		boolean isLive = getLiveState().isLiveInterviewRunning();
        // A running live interview or a direct-access session counts as a user, e.g. an empty
        // username with direct access set still passes.
        boolean hasUser = ((username != null && !username.isEmpty())) || (isLive) || directAccessInformation != null;
        // Unlike setAuthToken, an empty non-null token counts as auth here.
        boolean hasAuth = ((authToken != null || isLive || directAccessInformation != null) || isSSOEnabledOrIn());

        return isAutoLoginEnabled && hasUser && hasAuth;
    }

	public boolean isSSOEnabledOrIn() {
		return ssoState == SSOState.SSO_ENABLED || ssoState == SSOState.SSO_LOGGED_IN;
	}

	public static class DirectAccessInformation {
		public final NetworkCache networkCache;
		public final String code;
		public final String position;
		public final String interview;

		public DirectAccessInformation(Context context, String code, String position, String interview) {
			// Each direct-access session gets a fresh cache tied to this object and dropped with
			// it in clearDirectAccessLogin.
			this.networkCache = new ThrowAwayNetworkCache(context);
			this.code = code;
			this.position = position;
			this.interview = interview;
		}
	}

	/**
	 * Sets only host and the auto-login flag; no state is cleared, so a previous session's caches
	 * stay until clearDirectAccessLogin.
	 */
	public void setDirectAccessLogin(String host, String code, String position, String interview) {
		setHost(host);
        directAccessInformation = new DirectAccessInformation(mContext, code, position, interview);
		isAutoLoginEnabled = true;
	}

	/**
	 * Clears state only when a direct-access session exists, so calling it otherwise does nothing.
	 */
	public void clearDirectAccessLogin() {
		if (directAccessInformation != null) {
			directAccessInformation = null;
			resetState();
			getNetworkContext().reset();
		}
	}

    public void onLoggedIn(String newHost) {
        if (Log.isD) Log.d(TAG, "onLoggedIn: " + getHost());

				// Makes sure a restore point exists before any sync starts reading UI state.
				if (!getUiState().hasRestorePoint())
					getUiState().setDefaultRestorePoint();

        // Only a change from a known previous host wipes state; a first login with host null keeps
        // cached data.
        boolean isNewUser = getHost() != null && !Utils.equalsWithNulls(getHost(), newHost);
        if (isNewUser)
            newUserLogin();
        setHost(newHost);

        // Any successful login returns to online mode; onLoggedInOffline sets offline afterwards.
        isOfflineMode = false;

        quickSave();

		// lastFullSyncBegan is 0 after resetState or at start, so analytics is set up once per
		// session rather than on every re-login.
		if (getLastFullSyncBegan() == 0) {
			Log.i(TAG, "Setting up Analytics");
			Analytics.reset();
			// Sessions whose host contains the production domain report to the production
			// analytics target.
			boolean isProduction = getHost().contains("vendor.example");
			Analytics.with(SegmentIOFramework.getInstance(getApplicationContext(), isProduction));
			Analytics.getInstance().logEvent(new AnalyticsEvent("Log In").addProperty("success", true));
		}

		if (getSyncRequester() instanceof LoginWatcher)
			((LoginWatcher)getSyncRequester()).onLogin();
    }

    public void onLoggedInOffline() {
        onLoggedIn(getHost());
        // Must come after onLoggedIn, which resets offline mode to false; the quickSave inside it
        // has already run.
        isOfflineMode = true;
    }

	public void logout(final Context context) {
		// Without both token and token id there is nothing to revoke, so the logout is only local.
		if (authToken == null || authTokenId == null) {
			completeLogout(context);
		} else {
			// Both outcomes finish the logout, so a server failure never leaves the user logged in
			// locally.
			getSyncRequester().addSyncRequest(new LogoutSyncRequest(authTokenId), false, new SyncResponse() {
				@Override
				public void onSuccess(SyncRequest request, TelvoRioApi.Response apiResponse) {
					completeLogout(context);
				}

				@Override
				public void onError(SyncRequest request, int errorType, String details, String extra) {
					completeLogout(context);
				}
			});
		}
	}

	private void completeLogout(final Context context) {
		isAutoLoginEnabled = false;
		// Runs before the token is nulled; for a direct-access session this wipes caches, UI state
		// and the graph.
		clearDirectAccessLogin();

		Analytics.reset();
		authToken = null;
		bannerShown = false;
		quickSave();

		Intent intent = new Intent(context, LoginActivity.class);

		// After an SSO login the login screen is told to show SSO and the network context is kept;
		// otherwise it is reset.
		if (ssoState == SSOState.SSO_LOGGED_IN) {
			intent.putExtra("LoginFragment_showSSO", true);
		} else
			getNetworkContext().reset();

		ssoState = SSOState.UNKNOWN;

		// An Activity closes its task stack first; a Service has no task, so Android requires
		// NEW_TASK to start an activity from it.
		if (context instanceof Activity)
			ActivityCompat.finishAffinity((Activity)context);
		else if (context instanceof Service)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}

    /**
     * Example: serverLog("Foo", "x") sends "Foo(participant) + x", while liveServerLog sends "Foo
     * (participant) x".
     */
    public void serverLog(String className, String msg) {
		ApiState.getInstance().serverLog(mContext, className + "(participant) + " + msg);
    }

	public void liveServerLog(String className, String msg) {
		ApiState.getInstance().serverLog(mContext, className + " (participant) " + msg);
	}

	public String getUsername() {
        return username;
    }

	public UiState getUiState() {
		return uiState;
	}

}
