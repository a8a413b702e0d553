/*
 * Hosts the shared navigation screen. It lays out the dashboard container, shows a full-screen
 * loading overlay keyed by a tag, watches for the soft keyboard and shows or hides the action bar
 * as the back stack changes. On resume it either applies a saved restore point or rebuilds the UI.
 * After an account sync it may first show a banner dialog that decides whether the restore point
 * is applied, and a banner-shown flag in the shared state makes later syncs skip straight to the
 * restore. A nested receiver, registered from onStart to onStop, copies connectivity and
 * airplane-mode changes into the shared offline and Wi‑Fi flags, retries failed sync requests when
 * the network returns and shows an error overlay with the failed count when it drops.
 */
package com.telvorio.manager;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.utils.Utils;
import com.telvorio.manager.fragments.BaseDialogFragment;
import com.telvorio.manager.fragments.BaseFragment;
import com.telvorio.manager.services.ServiceSyncRequester;
import com.telvorio.manager.views.NetworkStatus;

public class AbstractNavigationActivity
        extends SyncActivity
        implements FragmentManager.OnBackStackChangedListener, Utils.PermissionsCheckerProvider {
    private static final String TAG = "AbstractNavigationActivity";

    /**
     * The only message code the handler acts on; onBackStackChanged sends it with a delay and
     * removes it when the bar must hide instead.
     */
    private static final int MSG_SHOW_ACTION_BAR = 0;

    // Receiver, that monitors Network Status changes
    private final NetworkErrorBroadcastReceiver networkStateReceiver = new NetworkErrorBroadcastReceiver();
    /**
     * The overlay view now added over the content, or null when none is shown; showProgressBar
     * clears any earlier one before adding a new one.
     */
    View loadingOverlay;
    /**
     * Tag given by the caller that showed the current overlay; hideProgressBar removes the overlay
     * only when called with a tag that Utils.equalsWithNulls matches against this one, so one
     * caller cannot close another caller's overlay.
     */
    String loadingTag;
    /**
     * Handler created with the activity; it shows the action bar when the delayed show message
     * arrives and ignores every other message code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SHOW_ACTION_BAR)
                getActionBar().show();
        }
    };

    /*
     * used from in-house overlay progress view
     */
    public void showProgressBar(String loadingTag) {
        if (loadingOverlay != null) {
            // An overlay still showing is removed first by passing its own stored tag, so two
            // overlays never stack on the screen.
            hideProgressBar(this.loadingTag);
        }
        this.loadingTag = loadingTag;
        // The overlay is inflated without a parent and added on top of the existing content at
        // full width and height, so it covers the whole screen until it is removed.
        loadingOverlay = View.inflate(this, R.layout.overlay_loading_first_time, null);
        addContentView(loadingOverlay, new RelativeLayout.LayoutParams(
                 ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hideProgressBar(String loadingTag) {
        // Does nothing when no overlay is shown or the tag does not match; otherwise it detaches
        // the overlay from the parent that addContentView gave it and clears the field, so a
        // second call does nothing.
        if (loadingOverlay != null && Utils.equalsWithNulls(loadingTag, this.loadingTag)) {
            ((ViewGroup)loadingOverlay.getParent()).removeView(loadingOverlay);
            loadingOverlay = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is laid over the content instead of pushing it down; window features must
        // be requested before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.activity_dashboard);

        // A fresh creation marks rotation as over; onRetainCustomNonConfigurationInstance sets the
        // flag to true just before a configuration change tears the activity down.
        getState().setIsRotating(false);

        // We need this early, because #onResume may want to use it
        getState().getDownloadManager().downloadCheck(this, getState().getGraph());

        final View container = findViewById(R.id.container);
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                container.getWindowVisibleDisplayFrame(r);
                int screenHeight = container.getRootView().getHeight();

                // Whatever part of the root view lies outside the visible window frame is taken as
                // keyboard height. Example: root height 1920 and a visible frame from 0 to 1100
                // give 820, above the threshold, so the keyboard counts as shown.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // A difference of more than 100 pixels is taken as the soft keyboard being shown
                getState().setSoftKeyboardShown(keypadHeight > 100);
            }
        });

        // Registers for back-stack callbacks; onResume also calls onBackStackChanged directly to
        // sync the action bar with the current stack.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // The first action bar setup treats the screen as the root one only while the back stack
        // is empty.
        getUiState().refreshActionBar(getActionBar(), getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean hasRestorePoint = getState().getUiState().hasRestorePoint();
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);

        if (Log.isD) Log.d(TAG, "onResume: " + hasRestorePoint + " from=" + this);

        // The download manager's permission check runs on every resume, not only at creation.
        getState().getDownloadManager().permissionsCheck(this);

        boolean directAccessOrLive = getState().isDirectAccessLinkOnly() || getState().isLiveInterviewActive();

        // A restore point is applied at once only when the banner has already been handled or the
        // session is a direct-access link or a live interview; otherwise it waits for
        // onSyncComplete or the banner dialog. With no restore point, the UI is rebuilt only when
        // the container is empty, and the action bar is then synced to the back stack.
        if (hasRestorePoint && (getState().isBannerShown() || directAccessOrLive)) {
            getUiState().restoreToRestorePoint(this, getSyncService());
        } else if (!hasRestorePoint) {
            if (frag == null) {
                getState().getUiState().restoreUI(this, getSupportFragmentManager());
            }
            onBackStackChanged();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The same receiver is registered for both connectivity and airplane-mode broadcasts; the
        // single unregisterReceiver call in onStop removes both registrations.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(networkStateReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        // Applies the current connection state right away instead of waiting for the first
        // broadcast.
        networkStateReceiver.refresh(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(networkStateReceiver);
        // Closes any network error overlay the receiver had shown.
        networkStateReceiver.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that a configuration change is under way before the activity is torn down;
        // onCreate of the new instance resets it to false.
        getState().setIsRotating(true);
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        // An account synced before this activity's handler was registered (a login that opened it)
        // never reaches onSyncComplete, so it is handed on here.
        if (getUiState().hasRestorePoint() && !getState().isBannerShown() && getState().getGraph().getAccount().id != null)
            onSyncComplete(new SyncComplete(getState().getGraph().getAccount()));
    }

    /**
     * Only account updates matter here. Until the banner has been handled, non-empty banner text
     * opens the non-cancelable banner dialog, while empty text applies the restore point at once;
     * either way the banner is then marked shown. After that, each account sync just applies any
     * restore point. When the dialog is shown, its buttons decide between restoring and logging
     * out.
     */
    @Override public void onSyncComplete(SyncComplete complete) {
        super.onSyncComplete(complete);
        if (complete.getModifiedObject() instanceof Account) {
            Account account = (Account) complete.getModifiedObject();
            if (!getState().isBannerShown()) {
                if (account.notificationBanner != null && account.notificationBanner.length() > 0) {
                    // Skips adding a second dialog when one tagged BannerFragment is already
                    // attached.
                    if (getSupportFragmentManager().findFragmentByTag("BannerFragment") == null) {
                        BannerDialogFragment frag = new BannerDialogFragment();
                        frag.setFragmentActivity(this);
                        frag.setCancelable(false);
                        getSupportFragmentManager().beginTransaction().add(frag, "BannerFragment").commit();
                    }
                } else if (getUiState().hasRestorePoint()) {
                    getUiState().restoreToRestorePoint(this, getSyncService());
                }
                getState().setBannerShown(true);
            } else if (getUiState().hasRestorePoint()) {
                getUiState().restoreToRestorePoint(this, getSyncService());
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        // The UI state decides the bar's visibility. Null leaves it unchanged, true shows it after
        // half the horizontal scroll duration, and false hides it at once. Example: a 400 ms
        // scroll duration shows the bar 200 ms after the change.
        Boolean showActionBar = getUiState().onBackStackChanged(this);

        // Show the action bar after half of the scroll animation, or hide it right away
        if (showActionBar != null) {
            if (showActionBar) {
                final long duration = getResources().getInteger(R.integer.horizontal_scroll_duration);
                handler.sendEmptyMessageDelayed(MSG_SHOW_ACTION_BAR, duration / 2);
            } else {
                // Removing the pending message stops a show queued by an earlier change from
                // undoing this hide.
                handler.removeMessages(MSG_SHOW_ACTION_BAR);
                getActionBar().hide();
            }
        }
    }

    @Override public void onBackPressed() {
        Fragment oCurFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        boolean oIsBackStealer = (oCurFragment instanceof BaseFragment.BackStealer);
        // A container fragment that implements BackStealer handles back first; default back
        // handling runs only when the fragment is not one or its onBackPressed returns false.
        if (!oIsBackStealer || !((BaseFragment.BackStealer) oCurFragment).onBackPressed())
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard, menu);
        // The impersonate entry from the shared menu resource is hidden on this screen.
        menu.findItem(R.id.action_impersonate).setVisible(false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_auto_play);
        // Each title names the action the item will take, so it flips with the current setting
        // each time the menu is prepared.
        if (item != null) item.setTitle(getString(getUiState().getAutoPlayEnabled() ? R.string.turn_autoplay_off : R.string.turn_autoplay_on));

        item = menu.findItem(R.id.action_show_offline_only);
        if (item != null) item.setTitle(getString(getUiState().getShowOnlySavedInterviews() ? R.string.show_all_interviews : R.string.show_saved_interviews));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings and impersonate are consumed with no action, logout ends the session, and the
        // two toggles flip their setting and then pass the item on to the superclass.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_logout) {
            getState().logout(this);
            return true;
        } else if (id == R.id.action_impersonate) {
            return true;
        } else if (id == R.id.action_auto_play) {
            getUiState().setAutoPlayEnabled(!getUiState().getAutoPlayEnabled());
        } else if (id == R.id.action_show_offline_only) {
            getUiState().setShowOnlySavedInterviews(!getUiState().getShowOnlySavedInterviews(), getSupportFragmentManager());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startActivity(Intent intent) {
        // Every activity started through this method calls pruneSyncRequests first.
        pruneSyncRequests();
        super.startActivity(intent);
    }

    @Override public Utils.PermissionsChecker getPermissionsChecker() {
        // Permission checks go to the checker held by the shared download manager.
        return getState().getDownloadManager().getPermissionsChecker();
    }

    /**
     * Dialog that shows the account's banner HTML in a WebView. Agreeing dismisses it and applies
     * any restore point, and logout ends the session. The banner text is read from the graph when
     * the dialog is built, so it shows whatever the account holds at that moment.
     */
    public static class BannerDialogFragment extends BaseDialogFragment {
        private FragmentActivity activity;

        public void setFragmentActivity(FragmentActivity activity) {
            this.activity = activity;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle(R.string.banner_title);
            builder.setPositiveButton(R.string.iagree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismiss();
                    if (getUiState().hasRestorePoint())
                        getUiState().restoreToRestorePoint(getActivity(), getSyncService());
                }
            });
            builder.setNegativeButton(R.string.logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getState().logout(getContext());
                    dismiss();
                }
            });
            // The built dialog is also non-cancelable, so back presses and taps outside it do not
            // close it; the activity also sets the fragment itself as non-cancelable.
            builder.setCancelable(false);
            String bannerHtml = getGraph().getAccount().notificationBanner;
            WebView webView = new WebView(getContext());
            // The banner text is loaded as HTML, encoded as UTF-8, into a WebView that becomes the
            // dialog body.
            webView.loadData(bannerHtml, "text/html", "utf-8");
            builder.setView(webView);
            return builder.create();
        }
    }

    /**
     * Check network connection property changes and notify user about not available connection.
     */
    private class NetworkErrorBroadcastReceiver extends BroadcastReceiver {

        /**
         * Controls the on-screen network error indicator; refreshNetworkOverlay uses this field
         * directly to update the failed-request count.
         */
        NetworkStatus networkStatus = new NetworkStatus();

        public void refresh(Context context) {
            onNetworkStatusChanged(context, NetworkStatus.isNetworkConnected(context));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                // Airplane-mode broadcasts carry the new mode in the state extra; airplane mode on
                // is treated as disconnected without querying the connection.
                onNetworkStatusChanged(context, !intent.getExtras().getBoolean("state"));
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                onNetworkStatusChanged(context, NetworkStatus.isNetworkConnected(context));
            }
        }

        @SuppressWarnings("deprecation")
        private void onNetworkStatusChanged(Context context, boolean isNetworkConnected) {

            if (Log.isD) Log.d(TAG, "Network status changed: " + isNetworkConnected);

            // Wi‑Fi is checked only when connected, and is false whenever the network is down.
            boolean isOnWifiNetwork = isNetworkConnected ? Utils.isWifi(context) : false;

            // The shared flags are written before the overlay, retry and download calls that
            // follow.
            getState().setOfflineMode(!isNetworkConnected);
            getState().setWifiConnected(isOnWifiNetwork);

            if(isNetworkConnected) {
                networkStatus.closeNetworkStatusError(AbstractNavigationActivity.this);
                // On reconnect, failed sync requests are retried and the download manager is told
                // whether the link is Wi‑Fi.
                ServiceSyncRequester.getInstance().retryFailedSyncRequests();
                getState().getDownloadManager().onNetworkAvailable(isOnWifiNetwork);
            } else {
                // While offline, the overlay shows how many sync requests have failed so far.
                int  failedRequestsSize = getState().getFailedSyncRequests().size();
                networkStatus.showNetworkStatusError(AbstractNavigationActivity.this, failedRequestsSize);
            }
        }

        public void onDestroy() {
            networkStatus.closeNetworkStatusError(AbstractNavigationActivity.this);
        }
    }

    /**
     * Lets other code update the error overlay with the current failed-request count when no
     * connectivity change has happened.
     */
    public void refreshNetworkOverlay() {
        networkStateReceiver.networkStatus.refresh(this, getState().getFailedSyncRequests()
                .size());
    }

}
