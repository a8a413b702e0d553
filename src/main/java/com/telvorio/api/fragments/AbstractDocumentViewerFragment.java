package com.telvorio.api.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.NetworkContext;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

/**
 * Dialog that shows the document at getDocumentUrl() in a WebView, authenticated like the app's
 * own requests (bearer token, or the session cookies copied into the WebView), with a progress
 * indicator until the page has loaded. The close button dismisses the dialog; the header with the
 * file name shows when showFilename() says so. Subclasses fill the file name and may show the
 * close button and timer views, which start hidden.
 */
public abstract class AbstractDocumentViewerFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "DocumentViewer";

    protected abstract String getDocumentUrl();

    protected abstract boolean showFilename();

    /**
     * @return the progress drawable to use, or null for the default one
     */
    protected abstract Drawable getCustomProgressDrawable();

    protected WebView webView;
    protected ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.api_document_viewer, container, false);
        root.findViewById(R.id.btnClose).setOnClickListener(this);
        root.findViewById(R.id.filename).setVisibility(showFilename() ? View.VISIBLE : View.GONE);

        progressBar = (ProgressBar) root.findViewById(R.id.api_document_progress);
        Drawable progress = getCustomProgressDrawable();
        if (progress != null) {
            progressBar.setIndeterminateDrawable(progress);
        }

        webView = (WebView) root.findViewById(R.id.api_document_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        loadDocument(getDocumentUrl());
        return root;
    }

    private void loadDocument(String url) {
        if (Log.isD) Log.d(TAG, "loading " + url);
        Map<String, String> headers = new HashMap<String, String>();
        NetworkContext networkContext = NetworkContext.getInstance();
        if (networkContext instanceof HttpConnectionNetworkContext) {
            HttpConnectionNetworkContext http = (HttpConnectionNetworkContext) networkContext;
            if (http.hasAuthToken()) {
                headers.put("Authorization", "Bearer " + http.getAuthToken());
            } else {
                CookieManager cookieManager = CookieManager.getInstance();
                for (HttpCookie cookie : http.getCookieManager().getCookieStore().getCookies()) {
                    cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue());
                }
                if (http.getCsrfToken() != null) {
                    headers.put("X-CSRFToken", http.getCsrfToken());
                }
            }
        }
        webView.loadUrl(url, headers);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnClose) {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
