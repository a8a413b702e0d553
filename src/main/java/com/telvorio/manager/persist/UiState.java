/*
 * Holds the app's current UI selections and viewing preferences, and persists most of them to the
 * SharedPreferences from appState.getUiPrefs(): save() writes every persisted field and restore()
 * reads them back, starting from the constructor. Navigation methods first update the selected
 * position, interview or evaluation. They then call goToCorrectActivity, which may finish or start
 * an activity, and if the current activity is kept they swap a fragment into R.id.container. A
 * RestorePoint is set before use and consumed once by restoreToRestorePoint. As the full-screen
 * video listener it lays a video fragment over the whole window and puts it on the back stack.
 */
package com.telvorio.manager.persist;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils.SortType;
import com.telvorio.manager.DashboardActivity;
import com.telvorio.manager.EvaluatorActivity;
import com.telvorio.manager.R;
import com.telvorio.manager.fragments.EvaluationListGroupFragment;
import com.telvorio.manager.fragments.EvaluatorGroupFragment;
import com.telvorio.manager.fragments.FullscreenVideoFragment;
import com.telvorio.manager.fragments.PositionsFragment;
import com.telvorio.manager.fragments.ScheduleFragment;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.utils.LocalUtils;
import com.telvorio.manager.video.VideoManager;
import com.telvorio.manager.video.VideoViewWrapper;

/**
 * UiState is a class to hold the state of the UI. So, that it could be used by
 * any of the ActionBar Fragments. It could hold a variety of information regarding the
 * State of the UI. Any persistence storage in shared preferences is also run through this
 * class.
 */
public class UiState implements VideoManager.FullScreenVideoListener {
  public static final String TAG = "UiState";

  /**
   * Supplies the SharedPreferences used by save(), restore() and clear(); it must be assigned
   * before restore() runs.
   */
  private final AppState appState;

  /**
   * One-shot restore action, null when none is pending; cleared only after it reports success.
   */
  private RestorePoint restorePoint;
  private String selectedPosition;
  private String selectedInterview;
  private String selectedEvaluation;
  private String selectedSession;
  /**
   * Question index within the selected session, with -1 meaning none; reset whenever the position
   * changes.
   */
  private int selectedQuestion;
  private boolean sortPositionsByDate;
  /**
   * Only used to derive sortEvaluationsType in restore() when no sort type name is stored; save()
   * still writes it.
   */
  private boolean sortEvaluationsByDate;
  /**
   * Chooses the dashboard content in initDashboardFragment: 0 is positions, 1 is evaluations, any
   * other value is the schedule.
   */
  private int selectedNavDropdown;
  private int selectedEvaluationTab;
  private boolean isShowingEvaluatorCandidate;
  private boolean isAutoPlayEnabled;
  private boolean isAutoPlayQuestion;
  private boolean showOnlySavedInterviews;
  private boolean downloadOnWifiOnly;
  private SortType sortInterviewsType;
  private SortType sortEvaluationsType;
  /**
   * Index of the selected interview in the position's last sorted interview list; held only in
   * memory, since save() writes no key for it.
   */
  private int selectedInterviewIdx;
  private VideoViewWrapper.PlaybackDetails playbackDetails;

  /**
   * Preference keys for the date-sort flags; restore() reads by these exact strings, so renaming
   * one loses the stored value.
   */
  private static final String SORT_POSITIONS_BY_DATE = "sort_pos";
  private static final String SORT_EVALUATIONS_BY_DATE = "sort_evals";

  /**
   * Values for selectedEvaluationTab; restore() falls back to EVAL_TAB_TODO when nothing is
   * stored.
   */
  public static final int EVAL_TAB_TODO = 0;
  public static final int EVAL_TAB_COMPLETED = 1;

  /**
   * Defaults set here hold only for fields restore() does not read; for example, with empty prefs
   * selectedNavDropdown ends as 0, since restore() applies its own default.
   */
  public UiState(AppState appState) {
    selectedNavDropdown = 1;
    selectedQuestion = -1;
    sortInterviewsType = SortType.RANDOM;
    isAutoPlayEnabled = true;
    isAutoPlayQuestion = true;
    showOnlySavedInterviews = false;
    downloadOnWifiOnly = true;
    selectedInterviewIdx = -1;
    this.appState = appState;
    isAutoPlayEnabled = true;
    // Must run after appState is assigned, because it reads appState.getUiPrefs().
    restore();
  }

  public boolean hasRestorePoint() {
    return restorePoint != null;
  }

  public VideoViewWrapper.PlaybackDetails getPlaybackDetails() {
    return playbackDetails;
  }

  public void setPlaybackDetails(VideoViewWrapper.PlaybackDetails playbackDetails) {
    this.playbackDetails = playbackDetails;
  }

  /**
   * Lets the next restoreToRestorePoint call rebuild the UI from the persisted selection.
   */
  public void setDefaultRestorePoint() {
    restorePoint = new AppLoadRestorePoint();
  }

  public void setRestorePoint(RestorePoint restorePoint) {
    this.restorePoint = restorePoint;
  }

  public boolean getShowOnlySavedInterviews() {
    return showOnlySavedInterviews;
  }

  public void setShowOnlySavedInterviews(boolean showOnlySavedInterviews, FragmentManager fm) {
    this.showOnlySavedInterviews = showOnlySavedInterviews;
    // Saving before the refresh means fragments that read the setting see the new value.
    save();

    // check if the evaluator group fragments are available
    Fragment groupFragment = fm.findFragmentByTag("frag_group_evaluator");
    // The tags are the ones used when goToSinglePositionPage and initDashboardFragment add these
    // fragments; a fragment not currently attached is skipped.
    if (groupFragment != null && groupFragment instanceof EvaluatorGroupFragment) {
      ((EvaluatorGroupFragment) groupFragment).refreshAll();
    }

    // also check if the positions group fragments are available
    Fragment positions = fm.findFragmentByTag("frag_positions");
    if (positions != null && positions instanceof PositionsFragment) {
      ((PositionsFragment) positions).onOfflineModeRefreshed();
    }
  }

  public void setDownloadOnWifiOnly(boolean downloadOnWifiOnly) {
    this.downloadOnWifiOnly = downloadOnWifiOnly;
    save();
  }

  public boolean getDownloadOnWifiOnly() {
    return this.downloadOnWifiOnly;
  }

  public boolean getAutoPlayEnabled() {
    return isAutoPlayEnabled;
  }

  public void setAutoPlayEnabled(boolean isAutoPlayEnabled) {
    this.isAutoPlayEnabled = isAutoPlayEnabled;
    save();
  }

  public boolean getAutoPlayByQuestion() {
    return isAutoPlayQuestion;
  }

  /**
   * The argument sets isAutoPlayQuestion only.
   */
  public void setAutoPlayByQuestion(boolean isAutoPlayEnabled) {
    this.isAutoPlayQuestion = isAutoPlayEnabled;
    save();
  }

  public boolean getShowingEvaluatorCandidate() {
    return isShowingEvaluatorCandidate;
  }

  public void setShowingEvaluatorCandidate(boolean isShowingEvaluatorCandidate) {
    this.isShowingEvaluatorCandidate = isShowingEvaluatorCandidate;
    save();
  }

  public SortType getEvaluationsSorting() {
    return sortEvaluationsType;
  }

  public void setEvaluationsSorting(SortType sortEvaluationsByDate) {
    this.sortEvaluationsType = sortEvaluationsByDate;
    save();
  }

  public boolean getSortPositionsByDate() {
    return sortPositionsByDate;
  }

  public void setSortPositionsByDate(boolean sortPositionsByDate) {
    this.sortPositionsByDate = sortPositionsByDate;
    save();
  }

  public SortType getInterviewSorting() {
    return sortInterviewsType;
  }

  public void setInterviewSorting(SortType sortInterviewsByDate) {
    // Does not call save(), so the new type is written only when a later change triggers save().
    this.sortInterviewsType = sortInterviewsByDate;
  }

  public int getSelectedNavDropdown() {
    return selectedNavDropdown;
  }

  public void setSelectedNavDropdown(int selectedNavDropdown) {
    this.selectedNavDropdown = selectedNavDropdown;
    save();
  }

  public int getSelectedEvaluationTab() {
    return selectedEvaluationTab;
  }

  public void setSelectedEvaluationTab(int selectedEvaluationTab) {
    this.selectedEvaluationTab = selectedEvaluationTab;
    save();
  }

  public String getSelectedPosition() {
    return selectedPosition;
  }

  /**
   * Interview, session and question belong to the old position and are cleared; the evaluation and
   * selectedInterviewIdx are left as they are.
   */
  public void setSelectedPosition(String selectedPosition) {
    this.selectedPosition = selectedPosition;
    this.selectedInterview = null;
    this.selectedSession = null;
    this.selectedQuestion = -1;
    save();
  }

  public String getSelectedEvaluation() {
    return selectedEvaluation;
  }

  public void setSelectedEvaluation(String selectedEvaluation) {
    this.selectedEvaluation = selectedEvaluation;
    save();
  }

  public String getSelectedInterview() {
    return selectedInterview;
  }

  /**
   * Sets all three fields before a single save().
   */
  public void setSelectedInterview(String selectedInterview, boolean isShowingEvaluatorCandidate,
      int selectedInterviewIdx) {
    this.selectedInterview = selectedInterview;
    this.selectedInterviewIdx = selectedInterviewIdx;
    this.isShowingEvaluatorCandidate = isShowingEvaluatorCandidate;
    save();
  }

  public String getSelectedSession() {
    return selectedSession;
  }

  public void setSelectedSession(String selectedSession) {
    this.selectedSession = selectedSession;
    save();
  }

  public int getSelectedQuestion() {
    return selectedQuestion;
  }

  public void setSelectedQuestion(int selectedQuestion) {
    this.selectedQuestion = selectedQuestion;
    save();
  }

  public int getSelectedInterviewIdx() {
    return selectedInterviewIdx;
  }

  public void setSelectedInterviewIdx(int selectedInterviewIdx) {
    // In memory only: this setter does not call save().
    this.selectedInterviewIdx = selectedInterviewIdx;
  }

  public void clear() {
    // commit() writes synchronously, so the following restore() reads empty prefs and every
    // persisted field returns to restore()'s defaults; restorePoint, selectedSession,
    // selectedInterviewIdx and playbackDetails are not touched.
    appState.getUiPrefs().edit().clear().commit();
    restore();
  }

  // ************************************************************************ \\
  // *** restoring UI *** \\

  public boolean restoreToRestorePoint(FragmentActivity activity, SyncRequester syncToCheckDeeplink) {
    // Callers should check hasRestorePoint() first, because a missing point throws.
    if (restorePoint == null) throw new RuntimeException("No restore point to restore to.");

    // A point that reports unfinished restoration is kept, so a later call can try it again.
    if (restorePoint.restoreUi(activity, syncToCheckDeeplink)) {
      restorePoint = null;
      return true;
    }
    return false;
  }

  public boolean restoreUI(Activity activity, FragmentManager fm) {
    // With no position selected the dashboard is shown; otherwise the evaluator page opens without
    // slide animations, since switchActivity is false.
    if (selectedPosition == null) return goToDashboard(activity, fm);
    else return goToSinglePositionPage(activity, fm, false);
  }

  /**
   * @return true if dashboard has been created
   */
  public boolean goToDashboard(Activity activity, FragmentManager fm) {
    if (Log.isD) Log.d(TAG, "goToDashboard");
    // Returns false when the activity was finished to reveal the dashboard; a fragment transaction
    // here would then be pointless.
    boolean redirected = goToCorrectActivity(activity, DashboardActivity.class);
    if (redirected) return false;

    // prepare the dashboard content
    initDashboardFragment(fm);
    return true;
  }

  /**
   * Reuses a fragment already registered under the tag, which keeps its state, and only creates
   * one when none is found; for example, selectedNavDropdown 2 selects the schedule fragment.
   */
  private void initDashboardFragment(FragmentManager fm) {
    Fragment content = null;
    String tag = null;
    if (selectedNavDropdown == 1) {
      content = fm.findFragmentByTag("frag_evaluations");
      if (content == null) content = new EvaluationListGroupFragment();
      tag = "frag_evaluations";
    } else if (selectedNavDropdown == 0) {
      content = fm.findFragmentByTag("frag_positions");
      if (content == null) content = new PositionsFragment();
      tag = "frag_positions";
    } else {
      content = fm.findFragmentByTag("frag_schedule");
      if (content == null) content = new ScheduleFragment();
      tag = "frag_schedule";
    }

    FragmentTransaction ft = fm.beginTransaction()
        .replace(R.id.container, content, tag);
    // Allowing state loss lets this run after the activity has saved its instance state, at the
    // cost that this change may not survive a state restore.
    ft.commitAllowingStateLoss();
  }

  public void goToPosition(Activity activity, FragmentManager fm, JsonGraph graph, Interview interview,
      boolean switchActivity) {
    if (Log.isD) Log.d(TAG, "goToPosition");
    // The interview's getPrefParent() supplies the position id.
    selectedPosition = interview.getPrefParent().getId();
    selectedInterview = interview.getId();
    save();
    // Runs after the selection fields are set, because it reads them through the getters.
    refreshInterviewIdx(graph);

    goToSinglePositionPage(activity, fm, switchActivity);
  }

  public void goToPosition(Activity activity, FragmentManager fm, JsonGraph graph, Evaluation eval,
      boolean switchActivity) {
    if (Log.isD) Log.d(TAG, "goToPosition");
    selectedEvaluation = eval.getId();
    selectedPosition = eval.positionId;
    selectedInterview = eval.interviewId;
    // This setter saves on its own; the following save() writes the evaluation, position and
    // interview too.
    setShowingEvaluatorCandidate(true);
    save();
    refreshInterviewIdx(graph);

    goToSinglePositionPage(activity, fm, switchActivity);
  }

  public void goToSinglePosition(Activity activity, FragmentManager fm, JsonGraph graph, String positionId,
      boolean switchActivity) {
    if (Log.isD) Log.d(TAG, "goToSinglePosition");
    selectedEvaluation = null;
    selectedPosition = positionId;
    // With the interview cleared, refreshInterviewIdx returns early and leaves
    // selectedInterviewIdx unchanged.
    selectedInterview = null;
    save();
    refreshInterviewIdx(graph);

    goToSinglePositionPage(activity, fm, switchActivity);
  }

  /**
   * Finds the selected interview's index in
   * graph.getSortedLists().getLastSortedInterviews(position) by matching interview.id. Nothing
   * changes when no position or interview is selected, or when the graph has no such interview.
   * The result is stored with setSelectedInterviewIdx, which does not save.
   */
  public void refreshInterviewIdx(JsonGraph graph) {
    String selectedPosition = getSelectedPosition();
    if (selectedPosition == null) return;
    String selectedInterview = getSelectedInterview();
    if (selectedInterview == null) return;

    Position position = graph.getPosition(selectedPosition);
    Interview interview = graph.getInterview(selectedInterview);
    if (interview != null) {
      int selectedInterviewIdx = LocalUtils.getIndexOf(graph.getSortedLists().getLastSortedInterviews(position),
          interview.id);
      setSelectedInterviewIdx(selectedInterviewIdx);
    }
  }

  private boolean goToSinglePositionPage(Activity activity, FragmentManager fm, boolean switchActivity) {
    // A true result means EvaluatorActivity was just started from the dashboard, so no fragment is
    // placed in this activity.
    boolean redirected = goToCorrectActivity(activity, EvaluatorActivity.class);
    if (redirected) return false;

    // prepare the evaluator view to be slid in
    if (Log.isD) Log.d(TAG, "goToSinglePositionPage");

    // Enter and exit slide only when switchActivity is true; 0 means no animation. Pop animations
    // are always set.
    int enter = switchActivity ? R.anim.frag_in_x : 0;
    int exit = switchActivity ? R.anim.frag_out_x : 0;
    int popEnter = R.anim.frag_pop_in_x;
    int popExit = R.anim.frag_pop_out_x;

    FragmentTransaction ft = fm.beginTransaction().setCustomAnimations(enter, exit, popEnter, popExit);
    // Always a new EvaluatorGroupFragment, unlike the dashboard path, which reuses an existing
    // fragment by tag.
    ft.replace(R.id.container, new EvaluatorGroupFragment(), "frag_group_evaluator");
    ft.commitAllowingStateLoss();
    return true;
  }

  /**
   * Returns true only when it finished or started an activity. Such a redirect happens when an
   * EvaluatorActivity is asked for the dashboard (it finishes), or when a DashboardActivity is
   * asked for the evaluator (it starts EvaluatorActivity). Every other pairing returns false, and
   * the caller builds its fragments in the current activity.
   */
  private boolean goToCorrectActivity(Activity activity, Class desired) {
    if (desired.isInstance(activity)) {
      if (Log.isD) Log.d(TAG, "goToCorrectActivity already correct (" + desired + ")");
      return false;
    } else if (activity instanceof EvaluatorActivity && desired == DashboardActivity.class) {
      // about to close so all handled
      if (Log.isD) Log.d(TAG, "goToCorrectActivity: " + desired);
      activity.finish();
      return true;
    } else if (activity instanceof DashboardActivity && desired == EvaluatorActivity.class) {
      // about to open so prepare mainPane
      if (Log.isD) Log.d(TAG, "goToCorrectActivity: " + desired);
      DashboardActivity dashboard = (DashboardActivity) activity;
      // If the dashboard container is still empty it is filled before leaving, so the dashboard
      // has content when the user comes back to it.
      Fragment content = dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
      if (content == null) {
        initDashboardFragment(dashboard.getSupportFragmentManager());
      }
      Intent intent = new Intent(activity, desired);
      activity.startActivity(intent);
      return true;
    } else {
      return false;
    }
  }

  /**
   * @return null if unknown, true if it is conceptually a back to landing action
   */
  public Boolean onBackStackChanged(FragmentActivity activity) {
    // Reports whether the screen now counts as the landing state, and updates the selection and
    // action bar to match.
    FragmentManager fm = activity.getSupportFragmentManager();
    int totalLevel = fm.getBackStackEntryCount();
    Fragment content = fm.findFragmentById(R.id.container);
    if (Log.isD) Log.d(TAG, "onBackStackChanged: " + " frag=" + content + "    level=" + totalLevel);
    ActionBar actionBar = activity.getActionBar();

    Boolean goingHome = true;
    boolean isDashboard = activity instanceof DashboardActivity;
    if (isDashboard) {
      // Each setter calls save(), so returning to the dashboard writes prefs three times.
      setSelectedPosition(null);
      setSelectedEvaluation(null);
      setShowingEvaluatorCandidate(false);
    } else if (content instanceof EvaluatorGroupFragment) {
      EvaluatorGroupFragment evaluatorGroupFragment = (EvaluatorGroupFragment) content;
      boolean isDualPane = evaluatorGroupFragment.isDualPane();
      if (isDualPane) {
        // check if the fullscreen video is showing
        Fragment f = fm.findFragmentByTag("frag_full_screen_video");
        // In dual pane, a visible full-screen video fragment means the user is still inside the
        // position view, so this is not a return home.
        boolean isFullScreen = f != null && f.isVisible();
        goingHome = !isFullScreen;
      }
      if (!isDualPane) {
        // In single pane, an open candidate is not the landing state; for example,
        // isShowingEvaluatorCandidate true gives false.
        goingHome = !isShowingEvaluatorCandidate;
      }
    } else {
      // Unknown content yields null rather than a guess.
      goingHome = null;
    }

    // Only the dashboard gets the list-navigation dropdown.
    refreshActionBar(actionBar, isDashboard);
    return goingHome;
  }

  /**
   * Dashboard mode hides the title and Up button and uses list navigation for the nav dropdown;
   * any other mode shows the title with Up and uses standard navigation.
   */
  public void refreshActionBar(ActionBar actionBar, boolean showDropdown) {
    if (showDropdown) {
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
      actionBar.setIcon(R.drawable.hv_logo_small_white);
    } else {
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
      actionBar.setIcon(R.drawable.logo_small_padded);
    }
  }

  // ************************************************************************ \\
  // *** save and restore persistence *** \\

  private static final String CURRENT_POSITION = "position";
  /**
   * Preference keys read by restore(); SHOW_ONLY_OFFLINE_INTERVIEWS stores
   * showOnlySavedInterviews, and changing any string abandons the value already stored under it.
   */
  private static final String CURRENT_INTERVIEW = "interview";
  private static final String CURRENT_EVALUATION = "eval";
  private static final String CURRENT_QUESTION = "question";
  private static final String CURRENT_NAV_DROPDOWN = "nav";
  private static final String CURRENT_EVALUATION_TAB = "eval_tab";
  private static final String DOWNLOAD_ON_WIFI_ONLY = "download_on_wifi_only";
  private static final String SORT_INTERVIEWS_TYPE = "sort_int";
  private static final String SORT_EVALUATIONS_TYPE = "sort_evals_type";
  private static final String CURRENT_INTERVIEW_IS_SHOWING = "interview_is_showing";
  private static final String AUTO_PLAY_ENABLED = "auto_play_enabled";
  private static final String AUTO_PLAY_QUESTION = "auto_play_question";
  private static final String SHOW_ONLY_OFFLINE_INTERVIEWS = "show_only_offline_interviews";

  /**
   * Writes every persisted field in one editor. apply() updates the in-memory prefs at once and
   * writes to disk in the background. Both sort types must be non-null here, since name() is
   * called on each.
   */
  private void save() {
    if (Log.isD) Log.d(TAG, "Saving UI - ");
    appState.getUiPrefs().edit()
        .putString(CURRENT_POSITION, selectedPosition)
        .putString(CURRENT_INTERVIEW, selectedInterview)
        .putString(CURRENT_EVALUATION, selectedEvaluation)
        .putString(SORT_INTERVIEWS_TYPE, sortInterviewsType.name())
        .putString(SORT_EVALUATIONS_TYPE, sortEvaluationsType.name())
        .putInt(CURRENT_QUESTION, selectedQuestion)
        .putInt(CURRENT_NAV_DROPDOWN, selectedNavDropdown)
        .putInt(CURRENT_EVALUATION_TAB, selectedEvaluationTab)
        .putBoolean(SORT_EVALUATIONS_BY_DATE, sortEvaluationsByDate)
        .putBoolean(SORT_POSITIONS_BY_DATE, sortPositionsByDate)
        .putBoolean(CURRENT_INTERVIEW_IS_SHOWING, isShowingEvaluatorCandidate)
        .putBoolean(AUTO_PLAY_ENABLED, isAutoPlayEnabled)
        .putBoolean(AUTO_PLAY_QUESTION, isAutoPlayQuestion)
        .putBoolean(SHOW_ONLY_OFFLINE_INTERVIEWS, showOnlySavedInterviews)
        .putBoolean(DOWNLOAD_ON_WIFI_ONLY, downloadOnWifiOnly)
        .apply();
  }

  private void restore() {
    SharedPreferences prefs = appState.getUiPrefs();
    if (Log.isD) Log.d(TAG, "Restore UI - ");

    selectedPosition = prefs.getString(CURRENT_POSITION, null);
    selectedInterview = prefs.getString(CURRENT_INTERVIEW, null);
    selectedEvaluation = prefs.getString(CURRENT_EVALUATION, null);
    try {
      // A stored name that no longer matches a SortType constant falls back to RANDOM instead of
      // throwing.
      sortInterviewsType = SortType.valueOf(prefs.getString(SORT_INTERVIEWS_TYPE, SortType.RANDOM.name()));
    } catch (IllegalArgumentException ex) {
      sortInterviewsType = SortType.RANDOM;
    }
    // The type starts from the older boolean key and is then replaced by a stored name if present.
    // For example, with no name stored and sort_evals false the result is NAME, while a stored
    // "DATE" gives DATE whatever the flag says.
    String evalsSortType = prefs.getString(SORT_EVALUATIONS_TYPE, null);
    sortEvaluationsByDate = prefs.getBoolean(SORT_EVALUATIONS_BY_DATE, true);
    sortEvaluationsType = sortEvaluationsByDate ? SortType.DATE : SortType.NAME;
    if (evalsSortType != null) {
      try {
        sortEvaluationsType = SortType.valueOf(evalsSortType);
      } catch (IllegalArgumentException ex) {
        // An unknown stored name keeps the type derived from the older flag.
      }
    }
    selectedQuestion = prefs.getInt(CURRENT_QUESTION, -1);
    // The default here is 0, so with empty prefs the constructor's value of 1 is replaced.
    selectedNavDropdown = prefs.getInt(CURRENT_NAV_DROPDOWN, 0);
    selectedEvaluationTab = prefs.getInt(CURRENT_EVALUATION_TAB, EVAL_TAB_TODO);
    sortPositionsByDate = prefs.getBoolean(SORT_POSITIONS_BY_DATE, true);
    isShowingEvaluatorCandidate = prefs.getBoolean(CURRENT_INTERVIEW_IS_SHOWING, false);
    isAutoPlayEnabled = prefs.getBoolean(AUTO_PLAY_ENABLED, true);
    isAutoPlayQuestion = prefs.getBoolean(AUTO_PLAY_QUESTION, true);
    showOnlySavedInterviews = prefs.getBoolean(SHOW_ONLY_OFFLINE_INTERVIEWS, false);
    downloadOnWifiOnly = prefs.getBoolean(DOWNLOAD_ON_WIFI_ONLY, true);
  }

  // ************************************************************************ \\
  // *** FullScreenVideoListener *** \\

  @Override
  public void onShowFullScreenVideo(FragmentActivity activity, VideoViewWrapper wrapper) {
    // Popup and inline players are handled apart both in releasing the texture and in choosing the
    // full-screen fragment.
    boolean isPopup = wrapper.isPopupWrapper();

    // release the active video texture
    AppState appState = AppState.getInstance();
    VideoManager videoManager = appState.getVideoManager();
    // The active texture is released before the full-screen fragment is created.
    videoManager.abandonActiveTexture(isPopup, false);
    // Copies the wrapper's playback details into the UiState held by AppState before the
    // fullscreen fragment is created.
    appState.getUiState().setPlaybackDetails(wrapper.getPlaybackDetails());

    // add new
    Fragment fragment = FullscreenVideoFragment.getInstance(isPopup);
    FragmentManager fm = activity.getSupportFragmentManager();

    // add() on android.R.id.content lays the fragment over the whole window while the
    // R.id.container content stays in place. addToBackStack lets Back remove it.
    // onBackStackChanged looks it up by this tag.
    FragmentTransaction ft = fm.beginTransaction()
        .setCustomAnimations(0, 0)
        .add(android.R.id.content, fragment, "frag_full_screen_video")
        .addToBackStack(null);
    ft.commitAllowingStateLoss();
  }

  // ************************************************************************ \\
  // *** RestorePoint *** \\

  public interface RestorePoint {
    /**
     * @return true if restoration is complete
     */
    boolean restoreUi(FragmentActivity activity, SyncRequester syncToCheckDeeplink);
  }

  /**
   * Inner class bound to its UiState: it rebuilds the UI from the persisted selection and ignores
   * the sync argument. It returns false when restoreUI redirected to another activity, so
   * restoreToRestorePoint keeps the point for the next activity.
   */
  public class AppLoadRestorePoint implements RestorePoint {
    @Override
    public boolean restoreUi(FragmentActivity activity, SyncRequester syncToCheckDeeplinkSyncSuccess) {
      return UiState.this.restoreUI(activity, activity.getSupportFragmentManager());
    }
  }
}
