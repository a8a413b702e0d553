/*
 * Shows the add-tag layout as a frameless dialog with a transparent background, fixed near the
 * top-left of the screen. newInstance attaches an empty argument bundle.
 */
package com.telvorio.manager.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class TagsFragment extends BaseDialogFragment {


    public static TagsFragment newInstance() {
        TagsFragment frag = new TagsFragment();
        Bundle arg = new Bundle();
        frag.setArguments(arg);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the default theme while removing the dialog frame.
        setStyle(STYLE_NO_FRAME, 0);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_tag, container, false);
        ButterKnife.bind(this, view);

        // Requires the fragment to be shown as a dialog, since the window comes from getDialog().
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        // With LEFT|TOP gravity these are pixel offsets from the top-left corner, so the dialog
        // sits 300 px right and 100 px down.
        params.x = 300;
        params.y = 100;
        window.setAttributes(params);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        return view;
    }


}
