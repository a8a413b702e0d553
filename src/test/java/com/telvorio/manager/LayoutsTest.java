package com.telvorio.manager;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/**
 * Every layout of the app inflates, holding the views the code looks up, of the classes it casts
 * them to. A layout that uses a view class which does not exist yet (not written, or still in the
 * pom's excludes) is not inflated: it is named in the failure message of any failing run and gets
 * checked as soon as its classes exist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    private static final String V = "android.view.View", VG = "android.view.ViewGroup",
            TV = "android.widget.TextView", IV = "android.widget.ImageView", ET = "android.widget.EditText",
            LV = "android.widget.ListView", LL = "android.widget.LinearLayout", FL = "android.widget.FrameLayout",
            BT = "android.widget.Button", RB = "android.widget.RatingBar", PB = "android.widget.ProgressBar",
            DONUT = "com.telvorio.api.views.DonutProgress", PAGER = "android.support.v4.view.ViewPager";

    private static final Object[] VIDEO = {
            R.id.aspect_ratio_layout, "com.telvorio.api.views.AspectRatioLayout", R.id.video_background, V,
            R.id.thumbnail, IV, R.id.answer_video, "android.view.TextureView", R.id.loading, V,
            R.id.play_btn, V, R.id.error_overlay, VG, R.id.error_text, TV,
            R.id.playback_controls, "com.google.android.exoplayer2.ui.PlaybackControlView",
            R.id.hv_exo_fullscreen, IV, R.id.auto_play_overlay, VG, R.id.countdown_number, DONUT,
            R.id.auto_play_buttons, VG, R.id.button_question, "com.telvorio.manager.views.AutoPlayPillView",
            R.id.button_candidate, "com.telvorio.api.views.CheckableFrameLayout", R.id.stop_autoplay, V};
    private static final Object[] NO_CANDIDATE = {R.id.group_no_candidate, V, R.id.arrow_up, V, R.id.nothing_to_review, TV};
    private static final Object[] NOTES_STARS = {R.id.answer_notes, VG, R.id.notes_inner, IV, R.id.notes_count, TV,
            R.id.answer_stars, RB, R.id.bottom_line, V};
    private static final Object[] DETAILS = {R.id.thumbnail, IV, R.id.title, TV, R.id.subTitle, TV,
            R.id.thumbnail_name, TV, R.id.average_score, TV, R.id.average_score_title, TV, R.id.insights_score, TV,
            R.id.insights_score_title, TV, R.id.custom_assessment_title, TV, R.id.custom_assessment, TV,
            R.id.status, TV, R.id.custom_status_icon, TV, R.id.third_party_assessments_layout, VG,
            R.id.recommendation, TV, R.id.answer_stars, RB, R.id.rating_group, V, R.id.decision_group, V,
            R.id.eval_complete_icon, V};
    private static final Object[] LIVE_DATE = {R.id.date_day, TV, R.id.date_month, TV, R.id.time, TV,
            R.id.full_date, TV, R.id.join, V};

    /** layout, then the ids the code looks up in it, each followed by the class it is cast to. */
    private static final Object[][] LAYOUTS = {
            {R.layout.activity_dashboard, R.id.container, FL},
            {R.layout.activity_login, R.id.login_layout, VG, R.id.email_edit, "android.support.design.widget.TextInputEditText",
                    R.id.password_edit, "android.support.design.widget.TextInputEditText", R.id.login_button, BT,
                    R.id.reset_password_button, BT, R.id.login_progress, PB},
            {R.layout.fragment_position, R.id.listView, LV, NO_CANDIDATE},
            {R.layout.fragment_evaluation_list, R.id.todo, V, R.id.completed, V, R.id.evaluationPager, PAGER},
            {R.layout.fragment_evaluation_list_inner, R.id.listView, LV, NO_CANDIDATE},
            {R.layout.fragment_schedule, R.id.listView, LV, R.id.group_no_schedule, V},
            {R.layout.fragment_evaluator_group, R.id.evaluatorPager, PAGER, NO_CANDIDATE},
            {R.layout.fragment_candidate_list, R.id.listView, LV, R.id.left_arrow, V, R.id.left_arrow_group, V},
            {R.layout.fragment_evaluator_details, R.id.listView, "com.telvorio.manager.views.PullOutListView"},
            {R.layout.view_frame, R.id.frame, FL},
            {R.layout.fragment_download_manager, R.id.listView, LV, R.id.download_manager_header, VG,
                    R.id.progress_donut, DONUT, R.id.download_icon, IV, R.id.available_size, TV, R.id.used_size, TV,
                    R.id.download_header_progress, DONUT, R.id.empty_offline_videos, V},
            {R.layout.fragment_codevue, R.id.code_vue_code, TV},
            {R.layout.fragment_fullscreen_video, VIDEO},
            {R.layout.fragment_notes, R.id.notes, ET, R.id.progress, V, R.id.good_button, "com.telvorio.api.views.CheckableImageView",
                    R.id.bad_button, "com.telvorio.api.views.CheckableImageView", R.id.submit, V, VIDEO},
            {R.layout.frag_submit_feedback, R.id.close, V, R.id.feedback_portraits, V, R.id.feedback_from, IV,
                    R.id.feedback_to, IV, R.id.feedback_label, TV, R.id.recipient_name, TV, R.id.position_name, TV,
                    R.id.rating, RB, R.id.rating_spacer, V, R.id.yes, "com.telvorio.api.views.CheckableTextView",
                    R.id.maybe, "com.telvorio.api.views.CheckableTextView", R.id.no, "com.telvorio.api.views.CheckableTextView",
                    R.id.decision_group, V, R.id.decision_spacer, V, R.id.rating_label, TV, R.id.decision_label, TV,
                    R.id.summary_label, TV, R.id.add_comment, BT, R.id.commentSeparator, V, R.id.comment_view, LL,
                    R.id.summary_text, ET, R.id.background, V, R.id.submit_feedback, BT},
            {R.layout.dialog_add_tag, R.id.tags, TV, R.id.add_tag, "android.widget.AutoCompleteTextView"},
            {R.layout.dialog_invite_evaluator, R.id.email_edit, "com.telvorio.manager.views.UserAutoCompleteTextView",
                    R.id.first_edit, ET, R.id.last_edit, ET, R.id.information_text, TV, R.id.progress_bar, V},
            {R.layout.dialog_suggestion, android.R.id.text1, TV, R.id.text2, TV},
            {R.layout.dialog_invite_candidate, R.id.first_edit, ET, R.id.last_edit, ET, R.id.email_edit, ET,
                    R.id.phone_edit, ET, R.id.positions_spinner, "android.widget.Spinner"},
            {R.layout.dialog_download_position, R.id.interview_count, TV, R.id.estimated_size, TV,
                    R.id.available_space, TV, R.id.estimated_progress, V, R.id.line1, TV, R.id.line2, TV},
            {R.layout.view_cache_info_blurb, R.id.info_text, TV, R.id.button_download, TV},
            {R.layout.dialog_download_settings, R.id.download_on_wifi_only, "android.widget.CompoundButton",
                    R.id.download_on_wifi_group, V, R.id.clear_group, V, R.id.used_size, TV},
            {R.layout.dialog_video, R.id.player_frame, FL, R.id.player_view, "com.google.android.exoplayer2.ui.SimpleExoPlayerView",
                    R.id.btnClose, V, R.id.progress_bar, V, R.id.errorText, V, R.id.uploadErrorButtonRetry, V,
                    R.id.hack_overlay, V, R.id.timerLine, V},
            {R.layout.dialog_webview, R.id.webview, "android.webkit.WebView"},
            {R.layout.frag_live_add_note, R.id.note_to_add, TV},
            {R.layout.item_position, R.id.title, TV, R.id.subTitle, TV, R.id.ratedProgressBar, PB, R.id.more, V,
                    R.id.make_available_offline, VG, R.id.progress_donut, DONUT, R.id.download_icon, IV},
            {R.layout.item_cached_position, R.id.title, TV, R.id.subTitle, TV, R.id.discard, V, R.id.download, V},
            {R.layout.item_evaluation_todo, DETAILS},
            {R.layout.item_evaluation_completed, DETAILS},
            {R.layout.item_candidate_tablet, DETAILS},
            {R.layout.item_evaluation_join_live, DETAILS, LIVE_DATE},
            {R.layout.item_candidate_tablet_join_live, DETAILS, LIVE_DATE},
            {R.layout.view_schedule_header, R.id.month, TV},
            {R.layout.view_load_more},
            {R.layout.view_more_on_position},
            {R.layout.view_nav_dropdown_item, android.R.id.text1, TV},
            {R.layout.view_single_custom_status, R.id.dialog_list_item_title, TV, R.id.custom_status_icon, TV},
            {R.layout.view_popup_session, R.id.session, TV},
            {R.layout.item_circle_image},
            {R.layout.item_third_party_assessment, R.id.assessment_title, TV, R.id.assessment_score, TV,
                    R.id.view_results_button, TV},
            {R.layout.item_question_header, R.id.header_small, VG, R.id.answer_stars, RB, R.id.submit_eval_button, BT,
                    R.id.header_large, VG, R.id.header_large_inner, V, R.id.notes, VG, R.id.notes_inner, IV,
                    R.id.notes_count, TV, R.id.assessment, IV, R.id.public_link, IV, R.id.resume, V, R.id.phone, V,
                    R.id.tags, IV, R.id.submit_feedback, V, R.id.add_evaluator, V, R.id.make_available_offline, V,
                    R.id.more, IV, R.id.session_title, V, R.id.session, TV, R.id.progress_donut, DONUT,
                    R.id.download_icon, IV, R.id.extra_info, TV, R.id.thumbnail, IV, R.id.title, TV},
            {R.layout.item_question_header_peek, R.id.inner_layout, V, R.id.header_small, VG, R.id.thumbnail, IV, R.id.title, TV},
            {R.layout.item_question_root, R.id.question_root, VG, R.id.item_title, FL, R.id.item_body, FL},
            {R.layout.item_question_title, R.id.item_title_layout, V, R.id.title, "com.telvorio.api.views.TypefaceTextView",
                    R.id.title_large, TV, R.id.view_more, IV, R.id.question_document, V, R.id.question_video, V},
            {R.layout.item_section_header, R.id.section_name, TV, R.id.section_score, TV, R.id.view_more_text, IV},
            {R.layout.item_question_body_essay, R.id.essay_response, TV, R.id.no_response_text, TV, R.id.view_more_text, IV, NOTES_STARS},
            {R.layout.item_question_body_multiple_choice, R.id.options, LL, R.id.no_response_text, TV,
                    R.id.view_more_text, IV, NOTES_STARS},
            {R.layout.item_question_body_ranking, R.id.ranking_group, LL, R.id.no_response_text, TV,
                    R.id.view_more_text, IV, R.id.score_label, TV, NOTES_STARS},
            {R.layout.item_question_body_codevue, R.id.view_more_text, IV, R.id.score, TV, R.id.language, TV,
                    R.id.difficulty_title, TV, R.id.time_limit, TV, R.id.description, TV, R.id.test_linear_layout, LL,
                    R.id.column1, LL, R.id.column2, LL, R.id.view_candidates_code, V, NOTES_STARS},
            {R.layout.item_question_body_mindx, R.id.games_response_type, TV, NOTES_STARS},
            {R.layout.item_question_body_unknown},
            {R.layout.item_question_body_video, VIDEO, NOTES_STARS},
            {R.layout.item_question_body_live, R.id.warning_text, V, VIDEO},
            {R.layout.item_question_body_live_question, R.id.divider, V, NOTES_STARS},
            {R.layout.view_single_choice, R.id.option_text, TV, R.id.backgrounder, V, R.id.correct_text, TV, R.id.correct_image, V},
            {R.layout.view_ranking_option, R.id.ranking_target, TV, R.id.ranking_option, TV},
            {R.layout.view_codevue_test, R.id.title, TV, R.id.input, TV, R.id.output, TV},
            {R.layout.view_notes, R.id.notes_root, V, R.id.notes, ET, R.id.submit, V, R.id.add_note, V,
                    R.id.notes_group, VG, R.id.progress, V},
            {R.layout.view_single_note, R.id.title, TV, R.id.note, TV, R.id.delete_note, V, R.id.category, IV,
                    R.id.date, TV, R.id.note_divider, V},
            {R.layout.popup_assessments, R.id.shaker_assessment_btn, V, R.id.shaker_assessment_txt, TV},
            {R.layout.popup_public_links, R.id.public_links, LL},
            {R.layout.view_public_link_toggle, R.id.on_off_switch, "android.widget.Switch", R.id.title, TV, R.id.public_link, BT},
            {R.layout.popup_sessions, R.id.listView, LV},
            {R.layout.view_tags, R.id.add_tag, V, R.id.current_tags, TV},
            {R.layout.view_more, R.id.completed, TV, R.id.invited, TV, R.id.website, TV, R.id.status_group, V,
                    R.id.status, TV, R.id.custom_status_icon, TV, R.id.custom_assessment, TV, R.id.documents, LL},
            {R.layout.view_document, R.id.document, TV},
            {R.layout.overlay_loading_first_time},
            {R.layout.overlay_network_status, R.id.close, V, R.id.sub_text, TV},
            {R.layout.popout_video_frame, R.id.close_popup, V, VIDEO},
            {R.layout.view_auto_play_button, R.id.textView, TV},
            {R.layout.frag_live_questions, R.id.close, V, R.id.listView, LV},
            {R.layout.view_live_question_api, R.id.liveQuestionNumber, TV, R.id.liveQuestionText, TV, R.id.rating, RB, R.id.notes, V},
            // the api library's own screens
            {R.layout.api_document_viewer, R.id.filename, TV, R.id.timerLine, V, R.id.timerFrame, V, R.id.btnClose, V,
                    R.id.api_document_web, "android.webkit.WebView", R.id.api_document_progress, PB},
            {R.layout.api_live_activity, R.id.api_live_status, TV, R.id.api_live_self, V, R.id.api_live_audio_only, TV,
                    R.id.api_live_chat, V, R.id.api_live_chat_log, TV, R.id.api_live_chat_input, ET, R.id.api_live_chat_send, V,
                    R.id.live_info_frag, VG},
            {R.layout.api_live_info, R.id.api_live_info_candidate, TV, R.id.api_live_info_position, TV,
                    R.id.api_live_info_tags_text, TV, R.id.api_live_info_tags, V, R.id.api_live_info_notes, V},
            {R.layout.api_live_notes, R.id.api_live_notes_add, V, R.id.api_live_notes_close, V, R.id.api_live_notes_progress, V,
                    R.id.api_live_notes_empty, TV, R.id.api_live_notes_list, LV},
            {R.layout.api_live_test, R.id.api_live_test_status, TV, R.id.api_live_test_camera, TV, R.id.api_live_test_microphone, TV,
                    R.id.api_live_test_network, TV, R.id.api_live_test_retry, V, R.id.api_live_enter_lobby, V},
            {R.layout.api_live_welcome, R.id.api_welcome_title, TV, R.id.api_welcome_interview, TV, R.id.api_welcome_accept, V},
            {R.layout.api_video_quality, R.id.api_quality_video, RB, R.id.api_quality_audio, RB, R.id.api_quality_comment, ET,
                    R.id.api_quality_submit, V},
    };

    @Test
    public void everyLayoutInflatesWithTheViewsTheCodeLooksUp() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_TelvoRio);
        List<String> failures = new ArrayList<>();

        // the table covers every layout file of the app (include_* files are parts of others)
        TreeSet<String> files = new TreeSet<>();
        for (String f : new File("src/main/res/layout").list()) {
            if (!f.startsWith("include_")) files.add(f.replace(".xml", ""));
        }
        for (Object[] row : LAYOUTS) {
            files.remove(context.getResources().getResourceEntryName((Integer) row[0]));
        }
        if (!files.isEmpty()) failures.add("layouts missing from the table: " + files);

        for (Object[] row : LAYOUTS) {
            int layout = (Integer) row[0];
            String name = context.getResources().getResourceEntryName(layout);
            TreeSet<String> missing = new TreeSet<>();
            boolean merge = missingClasses(context, layout, missing);
            if (!missing.isEmpty()) {
                failures.add(name + ": view classes missing " + missing);
                continue;
            }
            View root;
            try {
                FrameLayout parent = new FrameLayout(context);
                View inflated = LayoutInflater.from(context).inflate(layout, parent, merge);
                root = merge ? parent : inflated;
            } catch (Exception e) {
                failures.add(name + ": does not inflate: " + e);
                continue;
            }
            Map<Integer, String> ids = new HashMap<>();
            flatten(row, 1, ids);
            for (Map.Entry<Integer, String> e : ids.entrySet()) {
                View v = root.findViewById(e.getKey());
                String id = context.getResources().getResourceEntryName(e.getKey());
                if (v == null) {
                    failures.add(name + ": no view " + id);
                } else if (!Class.forName(e.getValue()).isInstance(v)) {
                    failures.add(name + ": " + id + " is a " + v.getClass().getName() + ", not a " + e.getValue());
                }
            }
        }
        assertTrue(failures.toString(), failures.isEmpty());
    }

    private static void flatten(Object[] row, int from, Map<Integer, String> ids) {
        for (int i = from; i < row.length; i++) {
            if (row[i] instanceof Object[]) {
                flatten((Object[]) row[i], 0, ids);
            } else {
                ids.put((Integer) row[i], (String) row[++i]);
            }
        }
    }

    /** Adds the view classes of the layout (and of its includes) that can't be loaded; true if its root is a merge. */
    private static boolean missingClasses(Context context, int layout, TreeSet<String> missing) throws Exception {
        XmlResourceParser parser = context.getResources().getLayout(layout);
        boolean merge = false, first = true;
        for (int t = parser.next(); t != XmlPullParser.END_DOCUMENT; t = parser.next()) {
            if (t != XmlPullParser.START_TAG) continue;
            String tag = parser.getName();
            if (first) merge = "merge".equals(tag);
            first = false;
            if ("include".equals(tag)) {
                missingClasses(context, parser.getAttributeResourceValue(null, "layout", 0), missing);
            } else if (tag.contains(".")) {
                try {
                    Class.forName(tag);
                } catch (ClassNotFoundException e) {
                    missing.add(tag);
                }
            }
        }
        parser.close();
        return merge;
    }
}
