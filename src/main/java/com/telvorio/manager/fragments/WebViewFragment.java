/*
 * Dialog base that shows the page from a subclass's getUrl in a WebView. Before loading, it copies
 * the app network layer's cookies into the WebView cookie manager so the page receives the same
 * cookies. Windows opened by the page get a new WebView with the same settings, added to the main
 * view's parent, and closing such a window removes and destroys it; a close request for the main
 * view is ignored. Subclasses can also hook page completion through onPageFinished.
 */
package com.telvorio.manager.fragments;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.manager.R;
import com.telvorio.manager.utils.AppInfoProvider;

import java.net.HttpCookie;
import java.util.List;

public abstract class WebViewFragment extends BaseDialogFragment {


    @Bind(R.id.webview)
    WebView webView;


    /**
     * Called once per onCreateView, after the cookies have been copied.
     */
    protected abstract String getUrl();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_webview, container, false);
        ButterKnife.bind(this, v);
        // Must run before loadUrl so the first request already carries the copied cookies.
        giveMeCookies();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The pop-up is laid over the main view in the same container, with the same
                // layout params.
                ViewGroup container = (ViewGroup) view.getParent();
                WebView newWebView = new WebView(view.getContext());
                // Reusing this client lets pop-ups open further windows and be closed through
                // onCloseWindow.
                newWebView.setWebChromeClient(this);
                newWebView.setWebViewClient(new WebViewClient());
                newWebView.setLayoutParams(view.getLayoutParams());
                newWebView.getSettings().setSupportMultipleWindows(true);
                newWebView.getSettings().setDomStorageEnabled(true);
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                newWebView.getSettings().setUseWideViewPort(false);
                newWebView.getSettings().setLoadWithOverviewMode(true);
                newWebView.getSettings().setSupportZoom(true);
                newWebView.getSettings().setBuiltInZoomControls(true);
                newWebView.getSettings().setDisplayZoomControls(false);
                container.addView(newWebView);
                // The new view goes back through the transport and the message is sent, which
                // attaches it as the new window; returning true reports that a window was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                // The main view is never removed or destroyed here.
                if (window == webView) {
                    return;
                }
                ViewGroup parent = (ViewGroup) window.getParent();
                if (parent != null) {
                    parent.removeView(window);
                }
                window.destroy();
            }

        });

        // open clicked links inside self;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Forwards to the overridable hook so subclasses need not replace the client.
                WebViewFragment.this.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

        });

        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // The value is a percentage, so pages open at 162 percent scale.
        webView.setInitialScale(162);


        webView.loadUrl(getUrl());

        return v;
    }

    private void giveMeCookies() {
        List<HttpCookie> cookies = AppInfoProvider.getNetworkContext().getCookieManager().getCookieStore().getCookies();
        // When the store is empty, the cookie managers are never touched.
        if (!cookies.isEmpty()) {

            CookieSyncManager.createInstance(getActivity());
            CookieManager cookieManager = CookieManager.getInstance();

            for (HttpCookie cookie : cookies) {

                // Only name, value and domain are copied, while path, expiry and secure flags are
                // dropped. A URL built from the domain is given to setCookie.
                String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
                String domain = cookie.getDomain();
                String host = domain.startsWith(".") ? domain.substring(1) : domain;
                cookieManager.setCookie((cookie.getSecure() ? "https://" : "http://") + host, cookieString);
            }

            // Flushes the copied cookies to the WebView's storage.
            CookieSyncManager.getInstance().sync();

        }
    }


    /***
     * Allow subclasses to override this and be notified that the web page finished loading.
     *
     * @param view - The webview loading
     * @param url  - The url
     */
    protected void onPageFinished(WebView view, String url) {

    }
}
