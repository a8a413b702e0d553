/*
 * Fixed product settings: a product name, an application token string, and flags for timeline
 * comments, default autoplay and feedback submission.
 */
package com.telvorio.manager.utils;

public class ProductConstants {
    public static final String PRODUCT_NAME = "TelvoRioPro";

    public static final boolean TIMELINE_COMMENTS_ENABLED = false;
    public static final boolean AUTOPLAY_ON_BY_DEFAULT = true;
    public static final String APPLICATION_TOKEN = "TelvoRio Android Manager App";
    public static final boolean SUBMIT_FEEDBACK = false;
}
