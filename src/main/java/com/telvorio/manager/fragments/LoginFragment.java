package com.telvorio.manager.fragments;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.AutoLoginRequest;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.LiveInterviewLoginRequest;
import com.telvorio.api.network.requests.LoginRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.network.requests.SsoLoginCheckRequest;
import com.telvorio.api.network.requests.SsoLoginRequest;
import com.telvorio.api.network.requests.VersionCheckRequest;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.KnownServers;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.LiveAppState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment handles the login process. A "LoginEvent" will be generated every time we try to
 * authenticate. That can be a user login, SSO authentication or app version verification. The
 * other components of the app (UI) will subscribe to get notified about success or failure of
 * these events.
 *
 * In order to handle screen rotation, removal of the activities, etc this component is a Fragment.
 * Events produced while no listener is attached are queued until one attaches.
 */
public class LoginFragment extends BaseFragment {
    private static final String TAG = "LoginFragment";

    // error codes recevied from the server
    public static final String IN_COOLDOWN_PERIOD = "InCooldownPeriod";
    public static final String PASSWORD_RESET_ERROR = "PasswordResetRequired";
    public static final String BAD_CREDENTIALS = "BadCredentials";
    public static final String UNSUPPORTED_VERSION = "UnsupportedVersion";
    public static final String AUTO_LOGIN_FEATURE_DISABLED = "AutoLoginFeatureDisabled";
    public static final String AUTO_LOGIN_TOO_MANY_TRIES ="AutoLoginTooManyViews";
    public static final String ANDROID_NO_NETWORK = "AndroidNoNetwork";

    // clients of this fragment
    private LoginListener listener;
    private Queue<LoginEvent> pendingEvents = new ArrayDeque<>();

    public LoginFragment() {
        // Retained across configuration changes, so tasks already running keep reporting to this
        // same instance while activities detach and reattach.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof LoginListener) {
            addLoginListener((LoginListener) getActivity());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof LoginListener) {
            removeLoginListener((LoginListener) getActivity());
        }
    }

    synchronized public void addLoginListener(LoginListener listener) {
        if (listener == null) {
            return;
        }
        this.listener = listener;
        LoginEvent event;
        // Replays queued events to the new listener in the order they were produced, leaving the
        // queue empty.
        while ((event = pendingEvents.poll()) != null) {
            listener.onLoginResult(event);
        }
    }

    synchronized public void removeLoginListener(LoginListener listener) {
        // Clears only when the same listener detaches, so a late detach from an old activity
        // cannot drop a newer listener that is already attached.
        if (listener == this.listener) {
            this.listener = null;
        }
    }

    /**
     * Synchronized with add and remove, so each event is either delivered to the current listener
     * or queued, never dropped in between.
     */
    synchronized private void notifyListener(LoginEvent event) {
        if (listener != null) {
            listener.onLoginResult(event);
        } else {
            // Held in arrival order until the next addLoginListener drains the queue.
            pendingEvents.add(event);
        }
    }

    /**
     * Login is more complex than it initially seems. We have users with accounts to one or more HV
     * servers. We don't always know the right server. Therefore, we must try to login to the
     * servers one after another until one of them gives a final answer.
     */
    public void startUserLogin(String password) {
        // A new manager is built per login, so the host index and the results never carry over
        // between attempts.
        new UserLoginManager(getState().getUsername(), password).attempt();
    }

    /**
     * Some users have the SSO configuration which takes them to their login portal instead of
     * our portal. The username is checked against every known server in parallel, because the
     * same username can exist in more than one environment.
     */
    public void startSsoUsernameCheck() {
        new SSOCheckManager(getState().getUsername()).attempt();
    }

    /**
     * Logs the user in for a Live interview using the codes stored in the live state.
     */
    public void startLiveLogin() {
        new LoginManager<LiveLoginTask>() {
            @Override
            LiveLoginTask newInstance() {
                return new LiveLoginTask(this);
            }
        }.attempt();
    }

    /**
     * Logs in through SSO against the host and with the secret saved by the SSO check.
     */
    public void startSsoLogin() {
        new LoginManager<SSOLoginTask>() {
            @Override
            SSOLoginTask newInstance() {
                return new SSOLoginTask(this);
            }

            @Override
            String getHost() {
                return getState().getSsoHost();
            }
        }.attempt();
    }

    /**
     * We can reach the server with a Direct Access Link login, which takes directly to the
     * interview, instead of the login screen.
     */
    public void startDAInterviewDownload() {
        new LoginManager<DirectAccessLinkDownloadTask>() {
            @Override
            DirectAccessLinkDownloadTask newInstance() {
                return new DirectAccessLinkDownloadTask(this);
            }
        }.attempt();
    }

    /**
     * Checks whether this app version is still supported by the server.
     */
    public void startVersionCheck() {
        new LoginManager<VersionCheckTask>() {
            @Override
            VersionCheckTask newInstance() {
                return new VersionCheckTask(this);
            }
        }.attempt();
    }

    private class VersionCheckTask extends AbstractLoginTask {
        private VersionCheckTask(LoginTaskListener listener) {
            super(listener);
        }

        @Override
        Request getRequest() {
            return new VersionCheckRequest(host, getContext());
        }

        @Override
        LoginType getType() {
            return LoginType.VERSION_CHECK;
        }

        @Override
        public void onLogout() {
            // A logout during the version check clears any stored token and reports TOKEN_EXPIRED.
            if (AppState.getInstance().getAuthToken() != null) {
                AppState.getInstance().setAuthToken(null);
            }
            loginEvent = new LoginEvent(LoginResult.TOKEN_EXPIRED);
        }
    }

    private class DirectAccessLinkDownloadTask extends AbstractLoginTask {
        private DirectAccessLinkDownloadTask(LoginTaskListener listener) {
            super(listener);
        }

        @Override
        Request getRequest() {
            return new AutoLoginRequest(host, appState.getDirectAccessLinkCode(),getContext());
        }

        @Override
        LoginType getType() {
            return LoginType.DAL_LOGIN;
        }

        @Override
        public void onSuccess(TelvoRioApi.Response response) {
            String interviewId = null;
            // Each header contributes its first value. A missing header leaves the value null, and
            // the null is stored as is.
            List<String> interviewHeader = response.getResponse().getHeaderFields().get("X-HvApi-InterviewId");
            if (interviewHeader != null && interviewHeader.size() > 0) {
                interviewId = interviewHeader.get(0);
            }

            String positionId = null;
            List<String> positionHeader = response.getResponse().getHeaderFields().get("X-HvApi-PositionId");
            if (positionHeader != null && positionHeader.size() > 0) {
                positionId = positionHeader.get(0);
            }

            String email = null;
            List<String> emailHeader = response.getResponse().getHeaderFields().get("X-HvApi-Email");
            if (emailHeader != null && emailHeader.size() > 0) {
                email = emailHeader.get(0);
            }

            // State is saved before super.onSuccess sets SUCCESS, so listeners see the stored link
            // data.
            appState.setDirectAccessLogin(host,appState.getDirectAccessLinkCode(),positionId,interviewId);
            appState.setLoginCredentials(email);
            super.onSuccess(response);
        }
    }

    /**
     * The live event.
     *
     * For error cases we need to mark whether auto-login is disabled (after a 400)
     */
    private class LiveLoginTask extends AbstractLoginTask {
        private LiveLoginTask(LoginTaskListener listener) {
            super(listener);
        }

        @Override
        Request getRequest() {
            LiveAppState liveState = appState.getLiveState();
            String code = liveState.getCode();
            String participantCode = liveState.getParticipantCode();
            return new LiveInterviewLoginRequest(host, code, participantCode,getContext());
        }

        @Override
        LoginType getType() {
            return LoginType.LIVE_LOGIN;
        }

        @Override
        public void onError(int errorCode, String message, String hvError) {
            // disable "auto login" if 400
            if (errorCode == 400) {
                // Any 400 overwrites the flag: it becomes true only for AutoLoginFeatureDisabled
                // and false for any other 400. Other codes leave the stored value as it was.
                appState.getLiveState().setAutoLoginDisabled(AUTO_LOGIN_FEATURE_DISABLED.equals(hvError));
            }

            // While the flag is set, every error is reported as FEATURE_DISABLED, whatever the
            // code.
            if (appState.getLiveState().isAutoLoginDisabled()) {
                loginEvent = new LoginEvent(LoginResult.FEATURE_DISABLED);
            } else {
                super.onError(errorCode, message, hvError);
            }
        }
        
    }

    private class SSOLoginTask extends AbstractLoginTask {
        private SSOLoginTask(LoginTaskListener listener) {
            super(listener);
        }

        @Override
        Request getRequest() {
            return new SsoLoginRequest(getContext(), host, appState.getSsoSecret(), TelvoRioApi.getAppInfo());
        }

        @Override
        LoginType getType() {
            return LoginType.SSO_LOGIN;
        }
    }

    private class SSOUsernameCheckTask extends AbstractLoginTask {
        private SSOUsernameCheckTask(LoginTaskListener listener) {
            super(listener);
        }

        @Override
        Request getRequest() {
            return new GetRequest(Endpoints.ssoCheckUrl(host,username), false);
        }

        @Override
        LoginType getType() {
            return LoginType.SSO_CHECK;
        }

        @Override
        public void onSuccess(TelvoRioApi.Response response) {
            SSOCheckData checkData = new Gson().fromJson(response.text, SSOCheckData.class);
            // A body without ssoEnabled parses as false and is reported as NO_SSO.
            if (checkData.ssoEnabled) {
                appState.setSSOLoginCheckResult(AppState.SSOState.SSO_ENABLED);
                getSSOUrl(checkData.subdomain);
            } else {
                loginEvent = new LoginEvent(LoginResult.NO_SSO);
            }
        }

        private void getSSOUrl(String subdomain) {
            String url;
            if (subdomain != null) {
                // replace the first label of the host with the customer's subdomain
                url = "https://" + subdomain + host.substring(host.indexOf('.'));
            } else {
                url = host;
            }

            if (Log.isD) {
                Log.d(TAG, "Getting SSO URL: " + url);
            }

            SsoLoginCheckRequest req = new SsoLoginCheckRequest(url, TelvoRioApi.getAppInfo());
            // Runs synchronously on this task's background thread. The outcome is read from the
            // return value, not from the callback.
            TelvoRioApi.Response response = apiProvider.getInstance().executeRequest(LoginFragment.this.getContext(), req, new TelvoRioApi.IgnoreCallback());
            // Only a 201 whose body has both secret and url counts. Every other outcome becomes
            // UNKNOWN_ERROR.
            if (response != null && response.code == 201) {
                SSOUrlData urlData = new Gson().fromJson(response.text, SSOUrlData.class);
                if (urlData.secret != null && urlData.url != null) {
                    // Saves the host that answered, not the subdomain URL. startSsoLogin later
                    // reads it back through getHost.
                    appState.setSsoHost(host);
                    appState.setSsoSecret(urlData.secret);
                    loginEvent = new LoginEvent(LoginResult.SSO_URL);
                    loginEvent.ssoUrl = urlData.url;
                    return;
                }
            }
            loginEvent = new LoginEvent(LoginResult.UNKNOWN_ERROR);
        }

        private class SSOCheckData {
            boolean ssoEnabled;
            String subdomain;
        }

        private class SSOUrlData {
            String secret;
            String url;
        }
    }

    /**
     * This task runs the actual login against one host. On success it continues with a version
     * check before reporting to the listener.
     */
    private class UserLoginTask extends AbstractLoginTask {
        /**
         * Written on the background thread in onSuccess and read in onPostExecute after the task
         * finishes.
         */
        boolean runVersionCheck = false;

        private UserLoginTask(LoginTaskListener listener) {
            super(listener);
        }

        @Override
        Request getRequest() {
            return new LoginRequest(host, username, password);
        }

        @Override
        LoginType getType() {
            return LoginType.USER_LOGIN;
        }

        @Override
        public void onSuccess(TelvoRioApi.Response response) {
            try {
                JSONObject data = new JSONObject(response.text);
                if (data.has("access_token")) {
                    appState.setAuthToken(data.getString("access_token"));
                    // The token id comes from the first value of the header and is left unchanged
                    // when the header is absent.
                    List<String> header = response.getResponse().getHeaderFields().get("X-HvApi-Id");
                    if (header != null && header.size() > 0) {
                        appState.setAuthTokenId(header.get(0));
                    }
                    runVersionCheck = true;
                }
            } catch (JSONException e) {
                loginEvent = new LoginEvent(LoginResult.UNKNOWN_ERROR);
            }
        }

        @Override
        protected void onPostExecute(LoginEvent event) {
            // runVersionCheck is set only when the login returned an access token. The version
            // check's event, typed VERSION_CHECK, then goes to the same listener in place of this
            // login's result.
            if (runVersionCheck) {
                // UserLoginManager treats that event like any other. If the version check ends in
                // UNKNOWN_ERROR, the next host is tried.
                new VersionCheckTask(listener).execute(host);
            } else {
                super.onPostExecute(event);
            }
        }
    }

    /**
     * This is the AsynkTask that takes care of the network communications. It must be able to
     * send the message and figure out what to do from the possible response codes. It is also
     * responsible for converting error conditions into LoginEvents and notifying any listeners.
     *
     * This class is abstract, but it encapsulates the common parts used by all specializations.
     * The subclasses must define only the LoginTYpe which is a debugging "nice to have" for integration
     * testing (and manual) and provide a Request implementation.
     */
    private abstract class AbstractLoginTask extends AsyncTask<String, Void, LoginEvent>
                                        implements TelvoRioApi.Callback {
        /**
         * Each task gets its own provider and reads the shared AppState singleton.
         */
        final ApiProvider apiProvider = new ApiProvider();
        final AppState appState = AppState.getInstance();

        String host;
        String username;
        String password;

        LoginTaskListener listener;
        LoginEvent loginEvent;

        AbstractLoginTask(LoginTaskListener listener) {
            this.listener = listener;
        }

        @Override
        protected LoginEvent doInBackground(String... params) {
            // Parameters are positional: host, username, password. Missing trailing ones stay
            // null, for example when a version check is started with only the host.
            if (params.length > 0) {
                host = params[0];
            }
            if (params.length > 1) {
                username = params[1];
            }
            if (params.length > 2) {
                password = params[2];
            }
            // doInBackground returns loginEvent right after this call, so the callbacks must set
            // it before executeRequest returns.
            attemptRequest();
            return loginEvent;
        }

        @Override
        protected void onPostExecute(LoginEvent result) {
            // Host and type are stamped here on every task event. The type given to a LoginEvent
            // constructor is replaced for task events and kept only for events built by the
            // managers.
            result.host = host;
            result.type = getType();
            if (listener != null) {
                listener.onLoginEvent(result);
            }
        }

        private void attemptRequest() {
            if (Log.isD) {
                Log.d(TAG, getClass().getSimpleName() + ": " + host);
            }

            Request request = getRequest();
            apiProvider.getInstance().executeRequest(appState.getApplicationContext(), request, this);
        }

        @Override
        public void onBegin(int method, int id) { }

        @Override
        public void onWaitingForNetwork() { }

        @Override
        public void onRetry(long millis) { }

        @Override
        public void onSuccess(TelvoRioApi.Response response) {
            loginEvent = new LoginEvent(LoginResult.SUCCESS);
        }

        @Override
        public void onError(int code, String reason, String moreInfo) {
            Log.d(TAG,"Error on login task: "+code+" "+moreInfo);
            // ANDROID_NO_NETWORK arrives in the same field as the server error codes. The first
            // three server codes match ignoring case; the others must match exactly.
            if (ANDROID_NO_NETWORK.equals(moreInfo)) {
                loginEvent = new LoginEvent(LoginResult.OFFLINE);
            } else if (IN_COOLDOWN_PERIOD.equalsIgnoreCase(moreInfo)) {
                loginEvent = new LoginEvent(LoginResult.COOLDOWN_PERIOD);
            } else if (PASSWORD_RESET_ERROR.equalsIgnoreCase(moreInfo)) {
                loginEvent = new LoginEvent(LoginResult.PASSWORD_RESET);
            } else if (BAD_CREDENTIALS.equalsIgnoreCase(moreInfo)) {
                loginEvent = new LoginEvent(LoginResult.BAD_CREDENTIALS);
            } else if (UNSUPPORTED_VERSION.equals(moreInfo)) {
                loginEvent = new LoginEvent(LoginResult.UNSUPPORTED_VERSION);
            } else if (AUTO_LOGIN_TOO_MANY_TRIES.equals(moreInfo)) {
                loginEvent = new LoginEvent(LoginResult.AUTO_LOGIN_EXPIRED);
            } else {
                // For example, code 500, reason "Internal" and moreInfo null give "Error code: 500
                // Internal HVError: null\n".
                String userMessage = "Error code: " + code + " " + reason + " HVError: " + moreInfo + "\n";
                loginEvent = new LoginEvent(LoginResult.UNKNOWN_ERROR, userMessage);
            }
        }

        @Override
        public void onLogout() { }

        abstract Request getRequest();
        abstract LoginType getType();
    }

    /*
     * Checks the username against all hosts in parallel. The first SSO_URL result wins; if all
     * hosts answer without one, the first result that is not NO_SSO (or else the first one) is
     * reported.
     */
    private class SSOCheckManager implements LoginTaskListener {
        private String username;
        private ArrayList<LoginEvent> results = new ArrayList<>(3);
        private boolean success = false;
        private String[] hosts = KnownServers.domains;

        private SSOCheckManager(String username) {
            this.username = username;
            if (getState().getHost() != null) {
                // A dev or staging host narrows the search to that single server. Any other stored
                // host keeps the full known list.
                if (getState().getHost().equals("https://dev.example")) {
                    hosts = new String[]{"https://dev.example"};
                } else if (getState().getHost().equals("https://staging.example")) {
                    hosts = new String[]{"https://staging.example"};
                }
            }
        }

        private void attempt() {
            for (String host : hosts) {
                // Runs on the thread pool so all hosts are checked in parallel. Plain execute()
                // would run them one after another on the serial executor.
                new SSOUsernameCheckTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, host, username);
            }
        }

        @Override
        public void onLoginEvent(LoginEvent event) {
            // STOP, we have a success already
            if (success) {
                return;
            }
            if (event.result == LoginResult.SSO_URL) {
                success = true;
                LoginFragment.this.notifyListener(event);
            } else {
                results.add(event);

                // OK, no success yet: have we tested all accounts?
                if (results.size() == hosts.length) {
                    fail();
                }
            }
        }

        private void fail() {
            if (results.size() > 0) {
                for (LoginEvent event : results) {
                    // Prefers a real error over NO_SSO. For example, results [NO_SSO, OFFLINE]
                    // report OFFLINE, and [NO_SSO, NO_SSO] report the first one.
                    if (event.result != LoginFragment.LoginResult.NO_SSO) {
                        LoginFragment.this.notifyListener(event);
                        return;
                    }
                }
                // we could add better prioritization for errors that makes more sense to the user, but I rather have
                // something that makes sense to the implementation (devel)
                LoginFragment.this.notifyListener(results.get(0));
            } else {
                LoginFragment.this.notifyListener(new LoginEvent(LoginType.SSO_CHECK, LoginResult.UNKNOWN_ERROR));
            }
        }
    }

    /**
     * This class drives the user login. It is not an AsyncTask, but branches into several
     * requests.
     *
     * We attempt a login into each server in turn with the entered credentials. We move on to the
     * next server on bad credentials, cooldown or unknown errors, and stop on any other result.
     */
    private class UserLoginManager implements LoginTaskListener {
        private String username;
        private String password;

        private String[] hosts = KnownServers.domains;
        private int hostIndex = 0;
        private ArrayList<LoginEvent> results = new ArrayList<>(3);

        private UserLoginManager(String username, String password) {
            this.username = username;
            this.password = password;
            if (getState().getHost() != null) {
                if (getState().getHost().equals("https://dev.example")) {
                    hosts = new String[]{"https://dev.example"};
                } else if (getState().getHost().equals("https://staging.example")) {
                    hosts = new String[]{"https://staging.example"};
                }
            }
        }

        private void attempt() {
            // finished?
            if (hostIndex < hosts.length) {
                String host = hosts[hostIndex];
                new UserLoginTask(this).execute(host, username, password);
            } else {
                fail();
            }
            hostIndex++;
        }

        @Override
        public void onLoginEvent(LoginEvent event) {
            // is it an "authentication success or other LoginManager failure"? return immediately
            switch (event.result) {
                // BAD CREDENTIALS are often misleading- moving on
                case BAD_CREDENTIALS:
                case COOLDOWN_PERIOD:
                case UNKNOWN_ERROR:
                    results.add(event);
                    attempt();
                    break;
                default:
                    LoginFragment.this.notifyListener(event);
                    break;
            }
        }

        private void fail() {
            if (results.size() > 0) {
                for (LoginEvent event : results) {
                    // results holds only BAD_CREDENTIALS, COOLDOWN_PERIOD and UNKNOWN_ERROR. The
                    // first of the latter two is reported; otherwise the first BAD_CREDENTIALS.
                    if (event.result != LoginFragment.LoginResult.BAD_CREDENTIALS) {
                        LoginFragment.this.notifyListener(event);
                        return;
                    }
                }
                // we could add better prioritization for errors that makes more sense to the user, but I rather have
                // something that makes sense to the implementation (devel)
                LoginFragment.this.notifyListener(results.get(0));
            } else {
                // Reached only when there are no hosts at all, so no attempt produced a result.
                LoginFragment.this.notifyListener(new LoginEvent(LoginType.USER_LOGIN, LoginResult.UNKNOWN_ERROR));
            }
        }
    }

    private abstract class LoginManager<T extends AbstractLoginTask> implements LoginTaskListener {
        private T task;

        void attempt() {
            task = newInstance();
            // Passes the stored host and username. Subclasses may override getHost, as the SSO
            // login does.
            task.execute(getHost(), getState().getUsername());
        }

        String getHost() {
            return getState().getHost();
        }

        @Override
        public void onLoginEvent(LoginEvent event) {
            // Single-request flows pass the task's event straight through, with no retry.
            LoginFragment.this.notifyListener(event);
        }
        
        // generics can't instantiate
        abstract T newInstance();
    }


    private interface LoginTaskListener {
        void onLoginEvent(LoginEvent event);
    }

    public interface LoginListener {
        void onLoginResult(LoginEvent event);
    }

    /**
     * These are all possible responses and states that can happen after we attempt to login.
     */
    public enum LoginResult {
        SUCCESS, BAD_CREDENTIALS, COOLDOWN_PERIOD, PASSWORD_RESET, UNSUPPORTED_VERSION,
        FEATURE_DISABLED, AUTO_LOGIN_EXPIRED, UNKNOWN_ERROR, TOKEN_EXPIRED, OFFLINE,
        SSO_URL, NO_SSO,
    }

    public enum LoginType {
        USER_LOGIN, SSO_CHECK, SSO_LOGIN, LIVE_LOGIN, DAL_LOGIN, VERSION_CHECK
    }

    /**
     * This class provides with the data we need to proceed with. For unknown errors the
     * "errorMessage" field holds the details received from the server.
     */
    static public class LoginEvent {

        public LoginType type;
        public LoginResult result;
        public String errorMessage;
        public String host;
        public String ssoUrl;

        public LoginEvent(LoginType type, LoginResult result) {
            this.type = type;
            this.result = result;
        }

        public LoginEvent(LoginResult result) {
            this.result = result;
        }

        public LoginEvent(LoginResult result, String errorMessage) {
           this.result = result;
           this.errorMessage = errorMessage;
       }
    }
}
