/*
 * Welcome step of the live interview flow. It first checks that live state holds both an interview
 * and a current user, then drives the welcome adapter and the custom theme. Once the adapter
 * reports a transition, it asks for camera and microphone permission and moves on to the
 * connection test when these are granted. The live state is cleared if validation fails, or if the
 * user backs out before any transition.
 */
package com.telvorio.manager;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telvorio.api.adapters.AdapterListener;
import com.telvorio.api.adapters.WelcomeActivityAdapter;
import com.telvorio.api.model.Interview;
import com.telvorio.api.utils.CustomThemeWithPicasso;
import com.telvorio.api.utils.Utils;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.LiveAppState;

public class LiveWelcomeActivity extends FragmentActivity implements AdapterListener, Utils.PermissionsChecker {

    WelcomeActivityAdapter welcomeActivityAdapter = new WelcomeActivityAdapter(this, this);

    public AppState getAppState() {
        return AppState.getInstance();
    }
    public LiveAppState getLiveAppState() {
        return getAppState().getLiveState();
    }
    public Interview getInterview() {
        return getLiveAppState().getInterview();
    }

    /**
     * Both values are needed because init() dereferences the current user's full name.
     */
    public boolean onValidateActivity() {
        return (getInterview() != null) && (getLiveAppState().getSelf() != null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getAppState().getLiveState().initWindowBackground(this); // TODO refactor to automatically init background based on activity type...
        super.onCreate(savedInstanceState);
        if (!onValidateActivity()) {
            getAppState().getLiveState().clear(getAppState().getNetworkCache());
            startActivity(new Intent(this, LoginActivity.class));
            // Finishing removes this screen, so Back from login does not return to it.
            finish();
            return;
        }
        init(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the user has moved past the welcome step, each resume re-runs the permission
        // check, so the flow can continue once permissions are granted.
        if (isTransitioned) {
            Utils.checkAndroidPermissions(this, this);
        }
    }

    /**
     * A new intent re-runs init with an empty Bundle, so the adapter starts over without any saved
     * state.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // TODO put a bundle in the onNewIntent call (to mimic onCreate),
        // also start using onSaveInstanceState on the other activities
        init(new Bundle());
    }

    private void init(Bundle savedInstanceState) {
        welcomeActivityAdapter.onCreate(savedInstanceState, getInterview(), false, getLiveAppState().getSelf().fullName);
        CustomThemeWithPicasso.applyCustomTheme(this, getInterview(), false);
    }

    boolean isTransitioned = false;
    @Override
    public void transitionToNextState(String nextState) {
        // Set for any state name, which stops onBackPressed from clearing live state; nextState
        // must not be null, and only "accept_terms" starts the permission check.
        isTransitioned = true;
        if (nextState.equals("accept_terms")) {
            Utils.checkAndroidPermissions(this, this);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Clears only when Back actually finishes the screen and the user never moved past the
        // welcome step.
        if(!isTransitioned && isFinishing()) {
            getLiveAppState().clear(getAppState().getNetworkCache());
        }
    }

    @Override
    public String[] getRequiredPermissions() {
        return new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };
    }

    @Override
    public void onPermissionsGranted() {
        // Finishing here takes the welcome screen off the back stack once the connection test
        // starts.
        startActivity(new Intent(this, LiveConnectionTestActivity.class));
        finish();
    }

    @Override
    public int getReasonStringId() {
        return R.string.permissions_reason_msg_live;
    }

    @Override
    public int getRequestCode() {
        return 0;
    }

}
