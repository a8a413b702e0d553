/*
 * Runs the login screen. The user first enters an email for an SSO check, and the password field
 * appears only when a result reports that it is needed. Each network step goes to a headless
 * LoginFragment, whose outcome returns through onLoginResult. Before that, incoming intents and
 * deep links are parsed into the AppState singleton as live-interview codes, direct-access tokens
 * or a restore point, and handleIntent's return value decides whether autoLogin runs. After a
 * successful login the dashboard starts, and a restore point set here later chains sync requests
 * that select a position or interview, or falls back to the default restore point on failure.
 */
package com.telvorio.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.KnownServers;
import com.telvorio.api.utils.Utils;
import com.telvorio.manager.fragments.LoginFragment;
import com.telvorio.manager.fragments.SLOWebViewFragment;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.UiState;
import com.telvorio.manager.services.requests.FeaturesSyncRequest;
import com.telvorio.manager.services.requests.InterviewSyncRequest;
import com.telvorio.manager.services.requests.InterviewV1SyncRequest;
import com.telvorio.manager.services.requests.SinglePositionSyncRequest;
import com.telvorio.manager.utils.LocalUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

public class LoginActivity extends FragmentActivity implements LoginFragment.LoginListener {

    private static final String TAG = "LoginActivity";

    private static final String LOGIN_FRAGMENT_TAG = "LoginFragment";
    /**
     * Boolean intent extra; when it is true, handleIntent opens the SLO dialog and returns false,
     * so no auto login follows.
     */
    public static final String SHOW_SLO = LOGIN_FRAGMENT_TAG + "_showSSO";

    @Bind(R.id.login_layout)
    View loginLayout;
    @Bind(R.id.email_edit)
    TextInputEditText emailEdit;
    @Bind(R.id.password_edit)
    TextInputEditText passwordEdit;
    @Bind(R.id.login_button)
    Button loginButton;
    @Bind(R.id.reset_password_button)
    Button resetPasswordButton;
    @Bind(R.id.login_progress)
    ProgressBar loginProgress;

    /**
     * Headless fragment that performs the login requests; it is looked up by tag so a recreated
     * activity reuses the instance it already has.
     */
    private LoginFragment loginFragment;

    /**
     * The client arrives asynchronously through this callback; onServiceDisconnected does nothing,
     * so customTabsClient keeps its last value.
     */
    CustomTabsServiceConnection chromeTabConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            customTabsClient = client;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    CustomTabsClient customTabsClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window contents, including the typed credentials, out of
        // screenshots and non-secure displays; it is set before the content view.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_login);

        // Must run before any bound view field is touched below.
        ButterKnife.bind(this);

        loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_FRAGMENT_TAG);
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
            // commitNow attaches the fragment synchronously, because handleIntent, called next,
            // may already call loginFragment.startSsoLogin.
            getSupportFragmentManager().beginTransaction().add(loginFragment, LOGIN_FRAGMENT_TAG).commitNow();
        }

        // The return value is ignored here; whether auto login runs is decided by isAutoLogin at
        // the end of onCreate.
        handleIntent(getIntent());

        // warmup only happens if the connection callback has already set customTabsClient by this
        // point; otherwise the connection is still bound but not warmed.
        if (CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", chromeTabConnection) && customTabsClient != null) {
            customTabsClient.warmup(0);
        }

        // Prefills the stored username and appends a suffix when the stored host matches one of
        // two fixed hosts, for example "a@b" with the first host becomes "a@b##dev".
        String email = getState().getUsername();
        if (email != null) {
            if (getState().getHost() != null) {
                if (getState().getHost().equals("https://dev.example")) {
                    email += "##dev";
                }
                else if (getState().getHost().equals("https://staging.example")) {
                    email += "##stg";
                }
            }
            emailEdit.setText(email);
        }

        // The watcher is added after setText, so prefilling the field does not reset the SSO
        // state.
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit that makes the text differ from the stored username resets the SSO
                // result to UNKNOWN and hides the password, which forces a new SSO check before a
                // password login.
                if (!Utils.equalsWithNulls(getState().getUsername(), s.toString())) {
                    getState().setSSOLoginCheckResult(AppState.SSOState.UNKNOWN);
                    showPassword(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // GO from the keyboard on the email field runs the SSO check; returning true
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    checkSSO();
                    return true;
                }
                return false;
            }
        });

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // GO on the password field submits the full email-and-password login.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    userLogin();
                    return true;
                }
                return false;
            }
        });

        // Starts with the password hidden and the form shown; autoLogin may switch straight to the
        // progress view.
        showPassword(false);
        showProgress(false);
        if (getState().isAutoLogin()) {
            autoLogin();
        }
    }

    @OnClick(R.id.login_button)
    public void onLoginButtonClicked() {
        // A hidden password field means the SSO check has not yet answered NO_SSO or asked for
        // credentials, so the button runs that check instead of logging in.
        if (passwordEdit.getVisibility() == View.GONE) {
            checkSSO();
        }
        else {
            userLogin();
        }
    }

    @OnClick(R.id.reset_password_button)
    public void onResetPasswordButtonClicked() {
        // Without a stored host the reset page is built from a fixed portal host.
        String host = getState().getHost();
        if (host == null) {
            host = "https://portal.example";
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Endpoints.resetPasswordUrl(host)));
        startActivity(i);
    }

    //
    // STATE/UI
    //

    private void showPassword(boolean show) {
        // Also hides the reset-password button, since a password reset only applies once a
        // password is asked for.
        passwordEdit.setVisibility(show ? View.VISIBLE : View.GONE);
        passwordEdit.requestFocus();
        resetPasswordButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Swaps the progress bar and the form so only one of them is visible while a request is
     * running.
     */
    private void showProgress(boolean show) {
        if (show) {
            loginProgress.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            resetPasswordButton.setVisibility(View.GONE);
        }
        else {
            loginProgress.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
            resetPasswordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every state read and write in this activity goes through the AppState singleton, which other
     * screens share.
     */
    protected AppState getState() {
        return AppState.getInstance();
    }

    //
    // LIFECYCLE
    //

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the Custom Tabs service connection made in onCreate.
        unbindService(chromeTabConnection);
    }

    private void launchChromeTab(String url) {
        // A null session is passed when the service is not connected, and the builder still
        // produces a usable intent.
        CustomTabsSession session = null;
        if (customTabsClient != null) {
            session = customTabsClient.newSession(null);
        }
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(session);
        intentBuilder.setToolbarColor(Color.argb(255, 0xa3, 0x00, 0x00));
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    private void launchDashboard() {
        Intent i = new Intent(this, DashboardActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this login screen from the back stack, so Back
        // from the dashboard does not return here; finish also ends this instance.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(i);
        finish();
    }

    private void launchSLOPage() {
        // Shown as a dialog fragment tagged "SLO".
        SLOWebViewFragment sloFragment = new SLOWebViewFragment();
        sloFragment.show(getSupportFragmentManager(), "SLO");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // handleIntent returns false when the intent must not trigger auto login
        if (handleIntent(intent) && getState().isAutoLogin()) {
            autoLogin();
        }
    }

    private boolean handleIntent(Intent intent) {
        // A leftover direct-access-only login is cleared before each intent is parsed, so it
        // cannot carry over into the new one.
        AppState state = AppState.getInstance();
        if (state.isDirectAccessLinkOnly()) {
            state.clearDirectAccessLogin();
        }

        // A true return means auto login may continue; it is false after the SLO dialog opens and
        // when handleDataUri returns false, and true when there is no intent or nothing to handle.
        if (intent != null) {
            if (intent.hasExtra("interviewCode")) {
                loadLiveInterviewFromIntent(intent);
                // Each handled intent is swapped for a plain one, so a recreated activity does not
                // process the same extras or link again.
                clearIntent();
                return true;
            }
            else if (intent.getBooleanExtra(SHOW_SLO, false)) {
                launchSLOPage();
                clearIntent();
                return false;
            }

            Uri data = intent.getData();
            if (data != null) {
                boolean result = handleDataUri(data);
                clearIntent();
                return result;
            }
        }
        return true;
    }

    /**
     * The three extras are passed through as they are; username may be null, and gotoLiveInterview
     * then keeps the stored credentials.
     */
    private void loadLiveInterviewFromIntent(Intent intent) {
        String interviewCode = intent.getStringExtra("interviewCode");
        String participantCode = intent.getStringExtra("participantCode");
        String username = intent.getStringExtra("username");
        gotoLiveInterview(username, interviewCode,participantCode);
    }

    private boolean handleDataUri(Uri data) {
        Log.d(TAG, "Handling link: " + data.getHost());
        // The SSO return link starts the fragment's SSO login directly and returns false, because
        // that login is already running and an auto login would start a second one.
        if ("complete".equals(data.getQueryParameter("sso-login"))) {
            showProgress(true);

            Log.d(TAG, "SSO login");
            loginFragment.startSsoLogin();
            return false;
        }

        // Query parameters give the defaults; the path patterns below can override the codes, the
        // direct-access token and the interview id.
        String username = data.getQueryParameter("email");
        String interviewCode = data.getQueryParameter("code");
        String participantCode = data.getQueryParameter("participantCode");

        // Live interview link with the codes in the path
        if (new PatternMatcher("/interviews/.......-....../manager/.*", PatternMatcher.PATTERN_SIMPLE_GLOB)
                .match(data.getPath())) {
            // In simple glob syntax each '.' matches one character, so segment 1 is a 7-dash-6
            // code; for example "/interviews/abcdefg-hijklm/manager/p1" gives the interview code
            // "abcdefg-hijklm" and the participant code "p1".
            interviewCode = data.getPathSegments().get(1);
            participantCode = data.getPathSegments().get(3);
        }

        // A live interview needs both codes; with only one of them the link falls through to the
        // other formats.
        if (interviewCode != null && participantCode != null) {
            Log.d(TAG, "Live interview");
            gotoLiveInterview(username, interviewCode, participantCode);
            return true;
        }

        AppState appState = AppState.getInstance();
        // Any live interview from an earlier link is cleared before the direct-access, interview
        // and position cases are tried.
        appState.getLiveState().clear(appState.getNetworkCache());

        String directAccesToken = data.getQueryParameter("autologin");
        String interviewId = data.getQueryParameter("interviewId");
        String positionId = data.getQueryParameter("positionId");
        String host = null;

        // Handle DAL urls
        if (new PatternMatcher("/evaluate/.*", PatternMatcher.PATTERN_SIMPLE_GLOB).match(data.getPath()) &&
            data.getPathSegments().size() == 3) {

            // Exactly three segments, such as "/evaluate/auto/T", are required; "auto" makes T the
            // token and builds the host from the link itself, otherwise the last segment is an
            // interview id.
            if (data.getPathSegments().get(1).equals("auto")) {
                directAccesToken = data.getPathSegments().get(2);
                // The port is appended only when the link names one explicitly, because getPort
                // returns -1 otherwise.
                host = data.getScheme() + "://" + data.getHost() + (data.getPort() != -1 ? ":" + data.getPort() : "");
            }
            else {
                interviewId = data.getPathSegments().get(2);
            }
        }

        // A link without an email keeps the stored username, which is written back as the login
        // credentials.
        if (username == null || username.isEmpty()) {
            username = AppState.getInstance().getUsername();
        }
        AppState.getInstance().setLoginCredentials(username);

        // host is set only by the "/evaluate/auto/" branch, so a token taken from the "autologin"
        // query parameter alone can never lead to a direct-access login.
        boolean knownHost = host != null && KnownServers.isKnownHost(Uri.parse(host));

        // The token, host and ids are stored for autoLogin, which starts the direct-access
        // download once it sees a direct-access-only login.
        if (directAccesToken != null && !directAccesToken.isEmpty() && knownHost) {
            Log.d(TAG, "DAL login");
            appState.setDirectAccessLogin(host, directAccesToken, positionId, interviewId);
            return true;
        }

        // An interview id takes priority over a position id; both register a restore point that
        // runs after login.
        if (interviewId != null) {
            Log.d(TAG, "Restore interview");
            restoreToInterview(positionId, interviewId);
            return true;
        }
        else if (positionId != null) {
            Log.d(TAG, "Restore position");
            restorePosition(positionId);
            return true;
        }

        if (Log.isI) Log.i(TAG, "Unsupported link format: " + data.getHost());
        // An unrecognized link blocks the next auto login and returns false, so the user stays on
        // the form.
        AppState.getInstance().preventNextAutoLogin();
        Toast.makeText(this, R.string.unrecognized_url, Toast.LENGTH_LONG).show();
        return false;
    }

    private void autoLogin() {
        Log.d(TAG, "autoLogin() called");

        boolean hasDalVideos = getState().isDirectAccessLinkOnly();
        boolean hasLiveInterview = getState().getLiveState().isLiveInterviewRunning();

        // Auto login needs a prefilled email, a running live interview or a direct-access login;
        // with none of these the form is left as it is.
        boolean autoLoginAllowed = !emailEdit.getText().toString().isEmpty() ||
                hasLiveInterview || hasDalVideos;
        if (autoLoginAllowed) {
            showProgress(true);
            boolean hasParticipantCode = getState().getLiveState().getParticipantCode() != null;
            String authToken = getState().getAuthToken();

            // The checks run in priority order: a stored token goes straight to the version check,
            // then a live login (which also needs a participant code), then a direct-access
            // download, then an SSO username check.
            if (authToken != null && !authToken.isEmpty()) {
                new ApiProvider().getInstance().flagLoggedInWithToken();
                loginFragment.startVersionCheck();
            }
            else if (hasLiveInterview && hasParticipantCode) {
                loginFragment.startLiveLogin();
            }
            else if (hasDalVideos) {
                loginFragment.startDAInterviewDownload();
            }
            else if (getState().isSSOEnabledOrIn()) {
                loginFragment.startSsoUsernameCheck();
            }
            else {
                // No login path applies, so the progress view started above is undone.
                showProgress(false);
            }
        }
    }

    private void checkSSO() {
        String username = emailEdit.getText().toString();
        // Only the presence of "@" is checked, so "a@" passes while "ab" fails; the field text,
        // including any suffix added in onCreate, is stored as the username.
        if (username.isEmpty() || !username.contains("@")) {
            emailEdit.setError(getString(R.string.invalid_email));
        }
        else {
            showProgress(true);
            getState().setLoginCredentials(username);
            loginFragment.startSsoUsernameCheck();
        }
    }

    private void userLogin() {
        String username = emailEdit.getText().toString();
        // The same email check as checkSSO runs first, and then the password must be non-empty
        // before any request is made.
        if (username.isEmpty() || !username.contains("@")) {
            emailEdit.setError(getString(R.string.invalid_email));
            return;
        }

        String password = passwordEdit.getText().toString();
        if (password.isEmpty()) {
            passwordEdit.setError(getString(R.string.invalid_password));
            return;
        }

        showProgress(true);
        getState().setLoginCredentials(username);
        // Credentials are stored before the fragment starts, and the password is handed to the
        // fragment directly.
        loginFragment.startUserLogin(password);
    }

    //
    // LOGIN CALLBACKS
    //

    @Override
    public void onLoginResult(LoginFragment.LoginEvent result) {
        Log.i(TAG, "Login result: " + result.result);
        // The progress view is cleared first for every result; success then leaves the screen, and
        // the other cases update the form or show a dialog.
        showProgress(false);
        switch (result.result) {
            case SUCCESS:
                // A restore point is registered before launchDashboard for live and direct-access
                // logins, so the dashboard can pick it up.
                getState().onLoggedIn(result.host);
                if (result.type == LoginFragment.LoginType.LIVE_LOGIN) {
                    restoreToLiveInterview();
                }
                else if (result.type == LoginFragment.LoginType.DAL_LOGIN) {
                    AppState.DirectAccessInformation dal = getState().getDirectAccessInformation();
                    // Uses the position and interview ids saved by setDirectAccessLogin in
                    // handleDataUri.
                    restoreToInterview(dal.position, dal.interview);
                }
                else if (result.type == LoginFragment.LoginType.SSO_LOGIN) {
                    getState().setSSOLoginCheckResult(AppState.SSOState.SSO_LOGGED_IN);
                }
                launchDashboard();
                break;
            case SSO_URL:
                // The SSO check returned a sign-in page, which opens in a Custom Tab; its return
                // link later arrives through handleDataUri with sso-login=complete.
                launchChromeTab(result.ssoUrl);
                break;
            case NO_SSO:
                // The SSO_DISABLED result is stored, and the password field appears so the next
                // button press runs userLogin.
                getState().setSSOLoginCheckResult(AppState.SSOState.SSO_DISABLED);
                showPassword(true);
                break;
            case BAD_CREDENTIALS:
                showPassword(true);
                passwordEdit.setError(getString(R.string.invalid_credentials));
                passwordEdit.requestFocus();
                break;
            case TOKEN_EXPIRED:
                showPassword(true);
                break;
            case PASSWORD_RESET:
                // The dialog's reset button opens the answering host's page; no host is stored
                // before a login succeeds.
                getState().setHost(result.host);
                ErrorDialogFragment.getInstance(result.result).show(getSupportFragmentManager(), "Error");
                break;
            case OFFLINE:
                // Offline login is possible only when both a username and a host are stored from
                // an earlier session.
                if (getState().getUsername() != null && getState().getHost() != null) {
                    getState().onLoggedInOffline();
                    launchDashboard();
                }
                // falls through to the error dialog below
            default:
                ErrorDialogFragment.getInstance(result.result).show(getSupportFragmentManager(), "Error");
                break;
        }
    }

    public static class ErrorDialogFragment extends DialogFragment {

        /**
         * Values travel in the fragment arguments, so they survive when the dialog is recreated.
         */
        public static final String ARG_LOGIN_RESULT = "result";
        public static final String ARG_LOGIN_ERROR_MSG = "error_msg";

        /**
         * Without an error message, results that have no dedicated text show the generic login
         * error.
         */
        public static ErrorDialogFragment getInstance(LoginFragment.LoginResult result) {
            ErrorDialogFragment fragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putSerializable(ARG_LOGIN_RESULT, result);
            fragment.setArguments(args);
            return fragment;
        }

        public static ErrorDialogFragment getInstance(LoginFragment.LoginResult result,
                String errorMsg) {
            ErrorDialogFragment fragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putSerializable(ARG_LOGIN_RESULT, result);
            args.putString(ARG_LOGIN_ERROR_MSG, errorMsg);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            LoginFragment.LoginResult result = (LoginFragment.LoginResult) getArguments().getSerializable(ARG_LOGIN_RESULT);
            String errorMsg = getArguments().getString(ARG_LOGIN_ERROR_MSG);

            int messageId;
            // A missing result is treated as UNKNOWN_ERROR, so the switch always receives a value.
            if (result == null) {
                result = LoginFragment.LoginResult.UNKNOWN_ERROR;
            }
            switch (result) {
                case COOLDOWN_PERIOD:
                    messageId = R.string.login_incorrect_cooldown;
                    break;

                case UNSUPPORTED_VERSION:
                    messageId = R.string.error_pro_out_of_date;
                    break;

                case PASSWORD_RESET:
                    messageId = R.string.password_reset_error;
                    break;

                case AUTO_LOGIN_EXPIRED:
                    messageId = R.string.auto_login_too_many_views;
                    break;

                default:
                    if (errorMsg != null) {
                        // -1 means no resource message applies, so the dialog text is built from
                        // the generic error plus errorMsg.
                        messageId = -1;
                    }
                    else {
                        messageId = R.string.login_incorrect_no_data;
                    }
            }

            // The logged text matches the dialog text, taken from the resource or from the raw
            // error message.
            if (Log.isE) Log.e(TAG, "Error logging in (" + (messageId != -1 ? getString(messageId) : errorMsg) + ") reason = " + result);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.login_error_title)
                    .setPositiveButton(android.R.string.ok, null);

            if (messageId != -1) {
                builder.setMessage(messageId);
            }
            else {
                String msg = getString(R.string.login_incorrect_no_data) +
                        "\n\nError Info:\n\n" + errorMsg;
                builder.setMessage(msg);
            }

            if (result == LoginFragment.LoginResult.UNSUPPORTED_VERSION) {
                // The listener holds the activity only weakly, so an open dialog does not keep the
                // activity alive; the update starts only while the activity still exists.
                final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
                builder.setPositiveButton(R.string.errorDownloadUpdate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        FragmentActivity activity = weakActivity.get();
                        if (activity != null) {
                            Utils.startUpdateAppActivity(activity);
                        }
                    }
                });
            }
            else if (messageId == R.string.password_reset_error) {
                // The button opens a page on the stored host, which onLoginResult sets from the
                // result just before it shows this dialog.
                builder.setPositiveButton(R.string.reset_password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppState.getInstance().getHost() + "/accounts/login/"));
                        startActivity(i);
                    }
                });
            }

            return builder.create();
        }
    }

    private void clearIntent() {
        // Replaces the intent with an explicit, extra-free one pointing at this activity.
        setIntent(new Intent(this, LoginActivity.class));
    }

    //
    // RESTORE LOGIC
    //

    private void restorePosition(final String positionId) {
        final AppState state = AppState.getInstance();
        final UiState uiState = state.getUiState();
        // The restore point only records what to do; it runs later, when something calls
        // restoreToRestorePoint with an activity and a SyncRequester.
        uiState.setRestorePoint(new UiState.RestorePoint() {
            @Override
            public boolean restoreUi(FragmentActivity activity, SyncRequester syncService) {
                downloadAndGoToPosition(activity, syncService, positionId);
                return true;
            }
        });
    }

    public void restoreToInterview(final String positionId, final String interviewId) {
        final AppState state = AppState.getInstance();
        final UiState uiState = state.getUiState();
        uiState.setRestorePoint(new UiState.RestorePoint() {
            @Override
            public boolean restoreUi(FragmentActivity activity, SyncRequester syncService) {
                // Without a position id the interview is fetched first and its position comes from
                // the response; otherwise the position is fetched first and the interview second.
                if (positionId == null) {
                    downloadInterviewAndPosition(activity, syncService, interviewId);
                }
                else {
                    downloadPositionAndThenDownloadInterview(activity, syncService, positionId, interviewId);
                }
                return true;
            }
        });
    }

    private void restoreToLiveInterview() {
        AppState state = AppState.getInstance();
        UiState uiState = state.getUiState();
        uiState.setRestorePoint(new UiState.RestorePoint() {
            @Override
            public boolean restoreUi(FragmentActivity activity, SyncRequester syncService) {
                downloadLiveInterview(activity, syncService);
                return true;
            }
        });
    }

    private void gotoLiveInterview(String username, String interviewId, String participantId) {
        //save the state
        AppState appState = AppState.getInstance();
        // setCode must run before getHostFromCode, because the host is read back from the live
        // state.
        appState.getLiveState().setCode(interviewId, participantId);
        // The live state is saved before the host and auto-login flag are set, so the codes are
        // stored together with the network cache.
        appState.getLiveState().save(appState.getNetworkCache());

        if (username != null) {
            appState.setLoginCredentials(username);
        }
        String hostFromCode = appState.getLiveState().getHostFromCode();
        appState.setHost(hostFromCode);
        // Turning auto login on lets autoLogin start the live login once onCreate or onNewIntent
        // checks isAutoLogin.
        appState.setAutoLoginEnabled(true);
    }

    private void showToast(final int messageId) {
        // Sync callbacks may arrive off the main thread, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, getString(messageId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void downloadPositionAndThenDownloadInterview(final FragmentActivity activity, final SyncRequester syncService, final String positionId, final String interviewId) {
        if (Log.isD) Log.d(TAG, "downloadPositionAndThenDownloadInterview: " + positionId);

        syncService.addSyncRequest(new SinglePositionSyncRequest(positionId), true, new SyncResponse() {
            @Override
            public void onError(SyncRequest syncRequest, int errorCode, String msg, String reason) {
                if (Log.isE) Log.e(TAG, "Download failure: msg=" + msg + " reason=" + reason);
                // A 403 shows the no-permission message, and every other error code shows the
                // generic download failure.
                int showMsg = errorCode == HttpURLConnection.HTTP_FORBIDDEN ?
                        R.string.login_no_permission_interview :
                        R.string.login_could_not_download_interview;
                UiState uiState = AppState.getInstance().getUiState();
                showToast(showMsg);
                // Each failure resets the restore point to the default one and runs it, so the UI
                // still lands on a normal screen.
                uiState.setDefaultRestorePoint();
                uiState.restoreToRestorePoint(activity, syncService);
            }

            @Override
            public void onSuccess(SyncRequest syncRequest, TelvoRioApi.Response response) {
                if (Log.isD) Log.d(TAG, "downloadAndGoToInterview.onSuccess");

                AppState state = AppState.getInstance();
                Position position = state.getGraph().getPosition(positionId);

                // The features request is queued before the null check, so it is also queued when
                // the position is missing.
                syncService.addSyncRequest(new FeaturesSyncRequest(position));

                if (position != null) {
                    downloadAndGoToInterviewByPositionAndInterview(activity, syncService, position, interviewId);
                }
                else {
                    // A successful download without the position in the graph is reported as a
                    // 403, which gives the no-permission message.
                    onError(syncRequest, HttpURLConnection.HTTP_FORBIDDEN, "NO_PERMISSION", "Download success, no position found");
                }
            }
        });
    }

    private void downloadInterviewAndPosition(final FragmentActivity activity, final SyncRequester syncService, final String interviewId) {
        if (Log.isD) Log.d(TAG, "downloadInterviewAndPosition: " + interviewId);

        JSONifiableMap<Interview> interviewList = AppState.getInstance().getGraph().getInterviews();
        Interview interviewTempRef;
        // Under the map's lock, a placeholder interview holding only the id is created when none
        // exists, so the sync request has an object to fill.
        synchronized (interviewList.getLock()) {
            interviewTempRef = interviewList.get(interviewId);
            if (interviewTempRef == null) {
                Interview interview = new Interview(null);
                interview.id = interviewId;
                interviewList.get().put(interviewId, interview);
                interviewTempRef = interview;
            }
        }

        syncService.addSyncRequest(new InterviewSyncRequest(interviewTempRef), false, new SyncResponse() {
            @Override
            public void onError(SyncRequest syncRequest, int errorCode, String msg, String reason) {
                if (Log.isE) Log.e(TAG, "Download failure: msg=" + msg + " reason=" + reason);
                int showMsg = errorCode == HttpURLConnection.HTTP_FORBIDDEN ?
                        R.string.login_no_permission_interview :
                        R.string.login_could_not_download_interview;
                UiState uiState = AppState.getInstance().getUiState();
                showToast(showMsg);
                uiState.setDefaultRestorePoint();
                uiState.restoreToRestorePoint(activity, syncService);
            }

            @Override
            public void onSuccess(SyncRequest syncRequest, TelvoRioApi.Response response) {
                if (Log.isD) Log.d(TAG, "downloadInterviewAndPosition.onSuccess");

                InterviewSyncRequest interviewSyncRequest = (InterviewSyncRequest) syncRequest;

                Interview interview = interviewSyncRequest.getInterview();
                Position position = interviewSyncRequest.getPosition();

                if (position == null) {
                    // A response without a position is reported as a 400, which shows the generic
                    // download failure rather than the no-permission one.
                    onError(syncRequest, HttpURLConnection.HTTP_BAD_REQUEST, "NO_INTERVIEW_FOUND", "Download success, no interview found");
                    return;
                }

                AppState state = AppState.getInstance();
                UiState uiState = state.getUiState();

                // The index is the interview's place in the position's interviews, sorted by the
                // current sort mode, and it is passed along with the selection.
                int index = LocalUtils.getIndexOf(state.getGraph().getSortedLists().getSortedInterviews(position, state.getSortMode(true)), interview.id);
                uiState.setSelectedPosition(position.id);
                uiState.setSelectedInterview(interview.id, true, index);
                uiState.setDefaultRestorePoint();
                uiState.restoreToRestorePoint(activity, syncService);
            }
        });
    }

    private void downloadAndGoToInterviewByPositionAndInterview(final FragmentActivity activity, final SyncRequester syncService, Position position, final String interviewId) {
        if (Log.isD) Log.d(TAG, "downloadAndGoToInterviewByPositionAndInterview: " + position.id + ", " + interviewId);

        JSONifiableMap<Interview> interviewList = AppState.getInstance().getGraph().getInterviews();
        Interview interview;
        synchronized (interviewList.getLock()) {
            interview = interviewList.get(interviewId);
            if (interview == null) {
                // Unlike the interview-first path, this placeholder is created already linked to
                // the downloaded position.
                Interview newInterview = new Interview(position, null);
                newInterview.id = interviewId;
                interviewList.get().put(interviewId, newInterview);
                interview = newInterview;
            }
        }

        syncService.addSyncRequest(new InterviewV1SyncRequest(interview), true, new SyncResponse() {
            @Override
            public void onError(SyncRequest syncRequest, int errorCode, String msg, String reason) {
                if (Log.isE) Log.e(TAG, "Download failure: msg=" + msg + " reason=" + reason);
                int showMsg = errorCode == HttpURLConnection.HTTP_FORBIDDEN ?
                        R.string.login_no_permission_interview :
                        R.string.login_could_not_download_interview;
                UiState uiState = AppState.getInstance().getUiState();
                showToast(showMsg);
                uiState.setDefaultRestorePoint();
                uiState.restoreToRestorePoint(activity, syncService);
            }

            @Override
            public void onSuccess(SyncRequest syncRequest, TelvoRioApi.Response response) {
                if (Log.isD) Log.d(TAG, "downloadAndGoToInterview.onSuccess");

                InterviewV1SyncRequest interviewSyncRequest = (InterviewV1SyncRequest) syncRequest;
                Position position = interviewSyncRequest.getPosition();
                Interview interview = interviewSyncRequest.getInterview();

                // A missing position or interview after a successful request is treated as a 403
                // no-permission failure.
                if (position == null || interview == null) {
                    onError(syncRequest, HttpURLConnection.HTTP_FORBIDDEN, "NO_PERMISSION", "Download success, no position found");
                    return;
                }

                AppState state = AppState.getInstance();
                UiState uiState = state.getUiState();

                int index = LocalUtils.getIndexOf(state.getGraph().getSortedLists().getSortedInterviews(position, state.getSortMode(true)), interview.id);
                uiState.setSelectedPosition(position.id);
                uiState.setSelectedInterview(interview.id, true, index);
                uiState.setDefaultRestorePoint();
                uiState.restoreToRestorePoint(activity, syncService);
            }
        });
    }

    private void downloadAndGoToPosition(final FragmentActivity activity, final SyncRequester syncService, String positionId) {
        if (Log.isD) Log.d(TAG, "downloadAndGoToPosition: " + positionId);

        final AppState state = AppState.getInstance();
        syncService.addSyncRequest(new SinglePositionSyncRequest(positionId), true, new SyncResponse() {
            @Override
            public void onError(SyncRequest syncRequest, int errorCode, String msg, String reason) {
                if (Log.isE) Log.e(TAG, "Download failure: msg=" + msg + " reason=" + reason);
                // Here a 403 shows the position-specific no-permission message.
                int showMsg = errorCode == HttpURLConnection.HTTP_FORBIDDEN ?
                        R.string.login_no_permission_position :
                        R.string.login_could_not_download_interview;
                UiState uiState = AppState.getInstance().getUiState();
                showToast(showMsg);
                uiState.setDefaultRestorePoint();
                uiState.restoreToRestorePoint(activity, syncService);
            }

            @Override
            public void onSuccess(SyncRequest syncRequest, TelvoRioApi.Response response) {
                if (Log.isD) Log.d(TAG, "downloadAndGoToPosition.onSuccess");

                SinglePositionSyncRequest positionRequest = (SinglePositionSyncRequest) syncRequest;
                // The position is looked up by the id carried in the request, not by the method
                // argument.
                Position position = state.getGraph().getPosition(positionRequest.getPositionId());
                if (position == null) {
                    onError(syncRequest, HttpURLConnection.HTTP_FORBIDDEN, "NO_PERMISSION", "Download success, no position found");
                    return;
                }

                UiState uiState = state.getUiState();
                uiState.setSelectedPosition(position.id);
                uiState.setDefaultRestorePoint();
                uiState.restoreToRestorePoint(activity, syncService);
            }
        });
    }

    private void downloadLiveInterview(final FragmentActivity activity, final SyncRequester syncService) {
        // The request comes from the live state filled in by gotoLiveInterview.
        syncService.addSyncRequest(getState().getLiveState().getLiveLoginRequest(), false, new SyncResponse() {
            @Override
            public void onError(SyncRequest syncRequest, int errorCode, String msg, String reason) {
                if (Log.isE) Log.e(TAG, "Download live interview failure: msg=" + msg + " reason=" + reason);
                UiState uiState = AppState.getInstance().getUiState();
                showToast(R.string.login_could_not_download_interview);
                uiState.setDefaultRestorePoint();
                uiState.restoreToRestorePoint(activity, syncService);
            }

            @Override
            public void onSuccess(SyncRequest syncRequest, TelvoRioApi.Response response) {
                // When the live-state handler reports failure for the downloaded interview, the
                // session is logged out instead of restoring a screen.
                if (!getState().getLiveState().onLiveInterviewDownloadSuccess(activity, true)) {
                    getState().logout(activity);
                }
            }
        });
    }
}
