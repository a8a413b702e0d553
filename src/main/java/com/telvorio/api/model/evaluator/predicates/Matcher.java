package com.telvorio.api.model.evaluator.predicates;

import java.util.Locale;

/**
 * The search-box rule of the list screens: a case-insensitive substring test, where an empty or
 * missing search text matches everything.
 */
final class Matcher {
    private Matcher() {
    }

    static String normalize(String filter) {
        return filter == null ? "" : filter.trim().toLowerCase(Locale.getDefault());
    }

    static boolean contains(String text, String normalizedFilter) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(normalizedFilter);
    }
}
