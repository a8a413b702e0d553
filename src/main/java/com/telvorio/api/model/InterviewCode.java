package com.telvorio.api.model;

import com.telvorio.api.utils.KnownServers;

import java.util.regex.Pattern;

/**
 * Live interview codes, such as "K3Q8XZP-4B7T2M" (seven letters or digits, a dash, six more).
 */
public final class InterviewCode {
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9]{7}-[A-Za-z0-9]{6}");

    private InterviewCode() {
    }

    /**
     * A local check before anything is downloaded.
     */
    public static boolean isValidInterviewCode(String code) {
        return code != null && CODE.matcher(code.trim()).matches();
    }

    /**
     * The server a live interview code belongs to. Codes do not name a server, so it is the
     * first known server; null for no code.
     */
    public static String getHostByInterviewCode(String code) {
        if (code == null || KnownServers.domains == null || KnownServers.domains.length == 0) {
            return null;
        }
        return KnownServers.domains[0];
    }
}
