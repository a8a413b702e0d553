/*
 * Opens a full-screen document viewer for one document. openDocument builds the document's URL
 * from the host and document id, stores it with the display name in the arguments, and shows the
 * dialog under the tag "FRAG_DOCUMENT_VIEWER". The base viewer loads what getDocumentUrl returns.
 * onCreateView adds the filename label and makes the timer and close controls visible.
 * showFilename returns true and no custom progress drawable is supplied.
 */
package com.telvorio.manager.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvorio.api.fragments.AbstractDocumentViewerFragment;
import com.telvorio.api.model.evaluator.Document;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.R;

public class DocumentViewerFragment extends AbstractDocumentViewerFragment {

	/**
	 * Argument keys written by openDocument and read back in onCreateView and getDocumentUrl.
	 */
	public static final String ARG_URL = "url";
	public static final String ARG_NAME = "name";

	/**
	 * Reads the document's name here and its id through getUrl.
	 */
	public static void openDocument(FragmentActivity activity, String host,
			Document document) {

		DocumentViewerFragment documentViewer = new DocumentViewerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_URL, getUrl(host, document));
		args.putString(ARG_NAME, document.name);
		documentViewer.setArguments(args);

		documentViewer.show(activity.getSupportFragmentManager(),
				"FRAG_DOCUMENT_VIEWER");
	}

	/**
	 * Delegates URL construction to Endpoints using the host and the document id only.
	 */
	public static String getUrl(String host, Document document) {
		return Endpoints.documentUrl(host, document.id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle has to run before the dialog is created, which is why it sits in onCreate.
		setStyle(STYLE_NO_FRAME, R.style.DocumentTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base view must contain the filename, timerLine, timerFrame and btnClose ids used
		// below.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		((TextView) v.findViewById(R.id.filename)).setText(getArguments()
				.getString(ARG_NAME));

		v.findViewById(R.id.timerLine).setVisibility(View.VISIBLE);
		v.findViewById(R.id.timerFrame).setVisibility(View.VISIBLE);
		v.findViewById(R.id.btnClose).setVisibility(View.VISIBLE);

		return v;
	}

	@Override
	protected String getDocumentUrl() {
		return getArguments().getString(ARG_URL);
	}

	/**
	 * Returning true tells the base viewer to show the file name.
	 */
	@Override
	protected boolean showFilename() {
		return true;
	}

	/**
	 * Returns null, so no custom progress drawable is supplied to the base viewer.
	 */
	@Override
	protected Drawable getCustomProgressDrawable() {
		return null;
	}
}
