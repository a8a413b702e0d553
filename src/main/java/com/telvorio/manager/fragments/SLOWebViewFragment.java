/*
 * Shows the single sign-out page in a dialog WebView. When the view is created, it copies the
 * cookies held by the app's network context into the WebView cookie store, calls reset on that
 * network context and then loads the logout page for the current host. The cookies are read before
 * reset is called.
 */
package com.telvorio.manager.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;

import java.net.HttpCookie;
import java.util.List;

public class SLOWebViewFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Untitled dialog using the light AppCompat dialog theme.
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the view itself.
        return inflater.inflate(R.layout.dialog_webview, container, false);
    }

    private AppState getState() {
        return AppState.getInstance();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Copy the app's session cookies into the WebView's cookie store.
        List<HttpCookie> cookies = getState().getNetworkContext().getCookieManager().getCookieStore().getCookies();

        // createInstance has to run before CookieSyncManager.getInstance is called below.
        CookieSyncManager.createInstance(getContext());
        if (cookies != null && !cookies.isEmpty()) {
            CookieManager webViewCookieManager = CookieManager.getInstance();
            for (HttpCookie cookie : cookies) {
                // Only name, value and domain are carried over; path, expiry and the secure flag
                // are dropped. A URL built from the cookie's domain is given to setCookie.
                String cookieFormatted = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
                String domain = cookie.getDomain();
                String host = domain.startsWith(".") ? domain.substring(1) : domain;
                webViewCookieManager.setCookie((cookie.getSecure() ? "https://" : "http://") + host, cookieFormatted);
            }
            // The copied cookies are flushed only when there were some to copy.
            CookieSyncManager.getInstance().sync();
        }

        // Reset the app's own session before loading the logout page.
        getState().getNetworkContext().reset();

        WebView webview = (WebView) view.findViewById(R.id.webview);
        // JavaScript is turned on for the logout page, and a plain WebViewClient keeps page
        // navigation inside this WebView.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUseWideViewPort(false);
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(Endpoints.ssoLogoutPage(getState().getHost()));
    }

}
