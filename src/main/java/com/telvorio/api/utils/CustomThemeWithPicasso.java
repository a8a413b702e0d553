package com.telvorio.api.utils;

import android.app.Activity;

import com.telvorio.api.model.Interview;

/**
 * Dresses a live screen for its interview once the screen's content is set. The live interview
 * as downloaded names itself (title, else code) but carries no logo or colours, so there are no
 * images to load yet: the screen's title becomes the interview's, for candidate and evaluator
 * alike.
 */
public class CustomThemeWithPicasso {
    public static void applyCustomTheme(Activity activity, Interview interview, boolean isCandidate) {
        if (interview == null) {
            return;
        }
        String title = interview.title != null ? interview.title : interview.code;
        if (title != null) {
            activity.setTitle(title);
        }
    }
}
