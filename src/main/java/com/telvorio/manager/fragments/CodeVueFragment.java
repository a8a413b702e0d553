/*
 * Dialog fragment that shows a code answer as text. Its arguments carry the answer, the language
 * and a score string, either built by getBundleFromParts or passed in whole. onCreateView inflates
 * the layout, binds codeVueCode and writes only the answer into it.
 */
package com.telvorio.manager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.manager.R;

public class CodeVueFragment extends BaseDialogFragment {

    public static final String ARG_ANSWER = "answer";
    public static final String ARG_LANGUAGE = "language";
    public static final String ARG_SCORE = "score";

	@Bind(R.id.code_vue_code)
	TextView codeVueCode;

	/**
	 * Empty public constructor that the system uses to re-create the fragment; its state comes
	 * back through the arguments bundle.
	 */
	public CodeVueFragment() {
	}

	/**
	 * The bundle must hold ARG_ANSWER for onCreateView to show any text; if the key is missing,
	 * the view is left empty.
	 */
	public static CodeVueFragment newInstance(Bundle args) {
		CodeVueFragment fragment = new CodeVueFragment();
		fragment.setArguments(args);
		return fragment;
	}

    public static CodeVueFragment newInstance(String answer, String language, int score) {
        CodeVueFragment fragment = new CodeVueFragment();
        fragment.setArguments(getBundleFromParts(answer, language, score));
        return fragment;
    }

    /**
     * Stores the score as text with a percent sign, so 85 becomes "85%"; readers must use
     * getString for ARG_SCORE, not getInt.
     */
    public static Bundle getBundleFromParts(String answer, String language, int score) {
        Bundle stuff = new Bundle();
        stuff.putString(ARG_ANSWER, answer);
        stuff.putString(ARG_LANGUAGE, language);
        stuff.putString(ARG_SCORE, score + "%");
        return stuff;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_codevue, container, false);
		ButterKnife.bind(this, view);
		
		Bundle stuff = getArguments();
		codeVueCode.setText(stuff.getString(ARG_ANSWER));

		return view;
	}
}
