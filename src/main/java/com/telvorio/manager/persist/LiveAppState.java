/*
 * Holds the state of one live-interview session: the interview and participant codes, the
 * downloaded interview, the signed-in user, and the auto-login and error flags. setCode and
 * setInterview change the codes and pass the interview code on to ApiState. save, restore and
 * clear keep both codes in the NetworkCache preferences. Once the login request has loaded the
 * candidate interview and the user, onLiveInterviewDownloadSuccess checks the interview. It then
 * either shows one error screen or starts the welcome activity through getRestoreIntent. The
 * finish and survey callbacks later send the user on to the quality survey or back to login, which
 * clears this state.
 */
package com.telvorio.manager.persist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.telvorio.api.model.Interview;
import com.telvorio.api.model.InterviewCode;
import com.telvorio.api.model.evaluator.User;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.persist.NetworkCache;
import com.telvorio.api.utils.Utils;
import com.telvorio.manager.LiveConnectionTestActivity;
import com.telvorio.manager.LiveVideoQualityActivity;
import com.telvorio.manager.LiveWelcomeActivity;
import com.telvorio.manager.LoginActivity;
import com.telvorio.manager.fragments.errors.BlackberryNotSupportedErrorFragment;
import com.telvorio.manager.fragments.errors.InterviewTakenErrorFragment;
import com.telvorio.manager.fragments.errors.Live3ErrorFragment;
import com.telvorio.manager.fragments.errors.PhoneBridgeErrorFragment;
import com.telvorio.manager.fragments.errors.RedirectToLiveAppFragment;
import com.telvorio.manager.fragments.errors.RedirectToOnDemandAppFragment;
import com.telvorio.manager.services.requests.CandidateInterviewSyncRequest;
import com.telvorio.manager.services.requests.CompoundSyncRequest;
import com.telvorio.manager.services.requests.UserSelfSyncRequest;

public class LiveAppState {

    public static final String TAG = "LiveAppState";

    /**
     * A non-null code is all that isLiveInterviewRunning checks. The interview does not have to be
     * loaded.
     */
    String code = null;
    String participantCode = null;
    Interview interview;
    /**
     * Two slots shared by the Utils background helpers. Those helpers decide which slot serves
     * which orientation.
     */
    private Bitmap[] backgroundImages = new Bitmap[2];
    boolean isAutoLoginDisabled = false;
    /**
     * Set only by setCode when a code changes. getRestoreIntent reads it once and resets it.
     */
    boolean isNewCode = false;
    boolean hasError = false;
    User self;

    public Interview getInterview()
    {
        return interview;
    }

    public void setCode(String code, String participantCode)
    {
        // Either code changing counts as new. For example, code "A" staying "A" while the
        // participant code goes from null to "P" still drops the interview and marks a new code. A
        // change from null to null counts as no change.
        if (!Utils.equalsWithNulls(this.code, code) || !Utils.equalsWithNulls(this.participantCode, participantCode)) {
            interview = null;
            this.code = code;
            this.participantCode = participantCode;
            isNewCode = true;
            // Only the interview code reaches ApiState. The participant code stays local.
            ApiState.getInstance().setCode(code);
        }
    }

    public void setInterview(Interview interview, String code, String participantCode)
    {
        // A null interview is stored but leaves the codes alone. A non-null one overwrites both
        // codes and stamps the code onto the interview. Unlike setCode, it never sets isNewCode.
        this.interview = interview;
        if (interview != null) {
            this.code = code;
            this.participantCode = participantCode;
            interview.code = code;
            ApiState.getInstance().setCode(code);
        }
    }

    public void setSelf(User self)
    {
        this.self = self;
    }

    public void setAutoLoginDisabled(boolean autoLoginDisabled)
    {
        this.isAutoLoginDisabled = autoLoginDisabled;
    }

    public String getCode()
    {
        return code;
    }

    public String getParticipantCode()
    {
        return participantCode;
    }

    public boolean isLiveInterviewRunning()
    {
        return code != null;
    }

    public boolean hasError() { return hasError; }

    public boolean isAutoLoginDisabled() { return isAutoLoginDisabled; }

    public User getSelf() { return self; }

    //---------------------------------
    //  Login/clear
    //---------------------------------
    public void clear(NetworkCache cache)
    {
        // isNewCode, self and isAutoLoginDisabled are kept. Only the codes, the interview and the
        // error flag are reset.
        code = null;
        participantCode = null;
        interview = null;
        hasError = false;
        // Each key is removed in its own editor and committed synchronously, so both removals are
        // on disk before clear returns.
        cache.getPrefs().edit().remove(getPrefInterviewCode()).commit();
        cache.getPrefs().edit().remove(getPrefParticipantCode()).commit();
    }

    public void clearAndSendToLogin(Activity activity)
    {
        // The task's activities are finished before the state is cleared. The login screen is then
        // started with CLEAR_TASK, so back navigation cannot return into the ended interview.
        ActivityCompat.finishAffinity(activity);
        clear(AppState.getInstance().getNetworkCache());
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    //---------------------------------
    //  States persist
    //---------------------------------
    public void save(NetworkCache cache)
    {
        // Uses the same keys that restore and clear use. The interview object itself is not
        // persisted.
        cache.putString(getPrefInterviewCode(), code);
        cache.putString(getPrefParticipantCode(), participantCode);
    }

    public void restore(NetworkCache cache)
    {
        // A missing key yields null. After restore with nothing saved, isLiveInterviewRunning is
        // therefore false. The interview, self and the flags are not restored.
        code = cache.getPrefs().getString(getPrefInterviewCode(), null);
        participantCode = cache.getPrefs().getString(getPrefParticipantCode(), null);
    }

    private String getPrefInterviewCode() {
        // The key is built from the runtime class name, so a subclass would read and write
        // different keys.
        return getClass().getSimpleName()+"_interview_code";
    }
    private String getPrefParticipantCode() {
        return getClass().getSimpleName()+"_participant_code";
    }

    public Intent getRestoreIntent(Context context)
    {
        Intent intent = new Intent(context, LiveWelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TOP is added only to the first intent after a code change, then the flag is reset.
        // Later calls just bring the welcome screen up in a new task.
        if (isNewCode) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            isNewCode = false;
        }
        return intent;
    }

    //---------------------------------
    //  Requests
    //---------------------------------
    public CompoundSyncRequest getLiveLoginRequest()
    {
        // Rebuilds the request from the stored codes.
        return getLiveLoginRequest(code, participantCode);
    }

    public CompoundSyncRequest getLiveLoginRequest(String code, String participantCode)
    {
        // The compound request holds the interview sync first and the user-self sync second.
        CompoundSyncRequest r = new CompoundSyncRequest();
        r.addRequest(new CandidateInterviewSyncRequest(code, participantCode));
        r.addRequest(new UserSelfSyncRequest());
        return r;
    }

    //---------------------------------
    //  Scenario flow:
    //---------------------------------
    public void onInterviewFinished(Activity activity, Interview interview, boolean inAppMode)
    {
        // The quality survey opens only when the interview enables it and the app is in in-app
        // mode. Otherwise the session is cleared and login is shown. The current activity is
        // finished in both cases.
        if (interview.isMosSurveyEnabled(false) && inAppMode) {
            activity.startActivity(new Intent(activity, LiveVideoQualityActivity.class));
        }
        else {
            clearAndSendToLogin(activity);
        }
        activity.finish();
    }

    public void onRetryConnectionTest(Activity activity)
    {
        activity.startActivity(new Intent(activity, LiveConnectionTestActivity.class));
        activity.finish();
    }

    public void onVideoQualitySurveyFinished(Activity activity)
    {
        clearAndSendToLogin(activity);
    }

    public boolean onLiveInterviewDownloadSuccess(FragmentActivity activity, boolean inAppMode)
    {
        // Requires setInterview to have been called with a non-null interview.
        Interview interview = getInterview();
        boolean webRTCInterview = interview.isWebRTC();
        boolean live3Interview = interview.isLive3();
        boolean liveInterview = interview.isLiveInterview();
        boolean phoneBridgeInterview = interview.isPhoneBridgeInterview();
        // The order of checks decides which single screen appears. For example, an interview that
        // is both taken and live3 shows only the taken dialog. The method returns true only when
        // the welcome activity is started.
        if (interview.isTaken) {
            showInterviewTakenError(activity, inAppMode);
            hasError = true;
        }
        else if (live3Interview) {
            showLive3Error(activity, inAppMode);
            hasError = true;
        }
        else if (!liveInterview) {
            // This branch and the non-WebRTC branch below also clear the session, because the user
            // is sent to another app.
            showOnDemandAppError(activity);
            hasError = true;
        }
        else if (!webRTCInterview) {
            showNonWebRTCInterviewError(activity);
            hasError = true;
        }
        else if (phoneBridgeInterview) {
            showPhoneBridgeError(activity, inAppMode);
            hasError = true;
        }
        else if (Utils.isBlackberry()) {
            showBlackberryError(activity, inAppMode);
            hasError = true;
        }
        else {
            Intent intent = getRestoreIntent(activity);
            activity.startActivity(intent);
            hasError = false;
        }
        return !hasError;
    }

    //---------------
    // Error dialogs
    //---------------
    private void showInterviewTakenError(FragmentActivity activity, boolean inAppMode)
    {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("frag_error_dialog");
        // All four dialogs share one tag, so an active error dialog of any kind stops a second one
        // from being shown.
        if (fragment == null || !isFragmentActive(fragment)) {
            InterviewTakenErrorFragment frag = InterviewTakenErrorFragment.getInstance(inAppMode);
            frag.show(fm, "frag_error_dialog");
        }
    }

    private void showPhoneBridgeError(FragmentActivity activity, boolean inAppMode)
    {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("frag_error_dialog");
        if (fragment == null || !isFragmentActive(fragment)) {
            PhoneBridgeErrorFragment frag = PhoneBridgeErrorFragment.getInstance(inAppMode);
            frag.show(fm, "frag_error_dialog");
        }
    }

    private void showBlackberryError(FragmentActivity activity, boolean inAppMode)
    {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("frag_error_dialog");
        if (fragment == null || !isFragmentActive(fragment)) {
            BlackberryNotSupportedErrorFragment frag = BlackberryNotSupportedErrorFragment.getInstance(inAppMode);
            frag.show(fm, "frag_error_dialog");
        }
    }

    private void showLive3Error(FragmentActivity activity, boolean inAppMode)
    {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("frag_error_dialog");
        if (fragment == null || !isFragmentActive(fragment)) {
            Live3ErrorFragment frag = Live3ErrorFragment.getInstance(inAppMode);
            frag.show(fm, "frag_error_dialog");
        }
    }

    private void showOnDemandAppError(FragmentActivity activity)
    {
        // getCode is read before clear runs, so the redirect still receives the code.
        RedirectToOnDemandAppFragment.redirectOrShow(activity, getCode());
        clear(AppState.getInstance().getNetworkCache());
    }

    private void showNonWebRTCInterviewError(FragmentActivity activity)
    {
        // Passes both codes, since the other live app needs the participant code as well.
        RedirectToLiveAppFragment.redirectOrShow(activity, getCode(), getParticipantCode());
        clear(AppState.getInstance().getNetworkCache());
    }

    //---------------------------------
    //  UI
    //---------------------------------
    public Bitmap getBackgroundImage(Context context, boolean portrait)
    {
        // The shared array is passed in, so images cached by one call are available to later
        // calls.
        return Utils.getBackgroundImage(context, backgroundImages, portrait);
    }

    public void initWindowBackground(Activity activity)
    {
        Utils.initWindowBackground(activity, backgroundImages);
    }

    public boolean isFragmentActive(Fragment frag)
    {
        // A fragment that is detached or being removed counts as inactive, so a replacement dialog
        // may be shown while the old one is dismissed.
        return frag.isAdded() && !frag.isDetached() && !frag.isRemoving();
    }

    public String getHostFromCode()
    {
        // The host is derived from the current code. That code is null after clear, and
        // InterviewCode decides how it handles a null code.
        return InterviewCode.getHostByInterviewCode(code);
    }
}
