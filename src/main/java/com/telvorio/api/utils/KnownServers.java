package com.telvorio.api.utils;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * The servers the app talks to. Login tries the {@link #domains} in order; a saved host or a
 * direct access link must be on a known host.
 *
 * The JVM system property "telvorio.server" (a base URL such as "http://127.0.0.1:8080"), when
 * set, makes that server the one known server: login tries only it and only its host is known.
 * The domains are read when this class loads, so the property is set before the app starts.
 */
public class KnownServers {
    public static final String SERVER_PROPERTY = "telvorio.server";

    /** Production hosts tried at login, in order. */
    private static final String[] PRODUCTION = {"https://portal.example", "https://app.vendor.example"};

    /** Development and staging hosts, reached through a stored host or a "name##dev" postfix. */
    private static final List<String> TEST_HOSTS = Arrays.asList(
            "dev.example", "staging.example", "app-dev.example", "app-staging.example");

    private static final String PRODUCTION_DOMAIN = ".vendor.example";

    public static String[] domains = (server() != null) ? new String[]{server()} : PRODUCTION;

    public static boolean isKnownHost(Uri uri) {
        if (uri == null || uri.getHost() == null) {
            return false;
        }
        String host = uri.getHost();
        String server = server();
        if (server != null) {
            return host.equalsIgnoreCase(Uri.parse(server).getHost());
        }
        if (!"https".equals(uri.getScheme())) {
            return false;
        }
        for (String domain : PRODUCTION) {
            if (host.equalsIgnoreCase(Uri.parse(domain).getHost())) {
                return true;
            }
        }
        return TEST_HOSTS.contains(host.toLowerCase()) || host.toLowerCase().endsWith(PRODUCTION_DOMAIN);
    }

    /** The configured server without a trailing slash, or null. */
    private static String server() {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().isEmpty()) {
            return null;
        }
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }
}
