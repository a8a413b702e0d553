/*
 * Shows the current interview's tags in a dropdown popup with an add button that opens
 * AddTagFragment. setDetails supplies the anchor icon, position id and interview. The icon is
 * switched to its blue version while the popup is shown and restored on dismiss. In a live
 * activity with no interview set, onClick takes the interview from the activity's live info before
 * opening the fragment.
 */
package com.telvorio.manager.views.popups;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.views.PopupHelper;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.manager.R;
import com.telvorio.manager.fragments.AddTagFragment;

/**
 * Popup that displays the list of current tags and allows the user to add new tags.
 */
public class TagsPopupHelper extends PopupHelper implements View.OnClickListener {
    /**
     * Can be null. In live mode onClick fills it lazily from the activity's live info.
     */
    Interview interview;
    String positionId;
    /**
     * Optional. Every icon swap is guarded by a null check.
     */
    ImageView tagsView;
    boolean isLiveActivity;

    /**
     * The activity's support fragment manager is kept so onClick can show the add-tag dialog.
     */
    public TagsPopupHelper(FragmentActivity activity, boolean isLiveActivity) {
        this.fragmentManager = activity.getSupportFragmentManager();
        this.isLiveActivity = isLiveActivity;
    }

    public void setDetails(ImageView tagsView, String positionId, Interview interview) {
        this.positionId = positionId;
        this.interview = interview;
        this.tagsView = tagsView;
    }

    public void setInterview(Interview interview) {
        this.interview = interview;
    }

    @Override
    protected int getResourceId() {
        return R.layout.view_tags;
    }

    @Override
    protected void setupInnerView(View innerView) {
        innerView.findViewById(R.id.add_tag).setOnClickListener(this);
    }

    @Override
    protected void showAsDropDown(Context context, View anchor, int confWidth, int confHeight) {
        // The background drawable is set before the superclass shows the popup, so it applies to
        // the dropdown being displayed.
        popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.text_edit_suggestions_window));
        super.showAsDropDown(context, anchor, confWidth, confHeight);
    }

    @Override
    public void showPopup(Context context, View anchorView, int xOffsetFromCenter, int confHeight) {
        super.showPopup(context, anchorView, xOffsetFromCenter, confHeight);
        if (tagsView != null) {
            tagsView.setImageResource(R.drawable.ic_action_labels_blue);
        }
    }

    /**
     * Reads popupView, so the popup must already be built. With no interview the tag string is
     * empty. The string is inserted into the R.string.tags_ format and rendered as HTML.
     */
    public void refreshCurrentTags() {
        String tags = "";
        if (interview != null) {
            tags = interview.getTagString();
        }

        View view = popupView;
        TextView currentTagsView = (TextView) view.findViewById(R.id.current_tags);

        Resources r = view.getResources();

        String tagsText = String.format(r.getString(R.string.tags_), tags);
        currentTagsView.setText(Html.fromHtml(tagsText));
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        if (tagsView != null) {
            tagsView.setImageResource(R.drawable.ic_action_labels_lt);
        }
    }

    @Override
    public void onClick(View v) {
        // The lazy lookup runs only in live mode, and only while no interview has been set.
        if (interview == null && isLiveActivity) {
            interview = ((AbstractLiveActivity) v.getContext()).getLiveInfo().interviewForTags;
        }

        // Without an interview, whether it was set or found in live info, the click does nothing.
        if (v.getId() == R.id.add_tag && interview != null) {
            AddTagFragment.getInstance(positionId, interview.id, isLiveActivity).show(fragmentManager, "frag_tags");
        }
    }
}
