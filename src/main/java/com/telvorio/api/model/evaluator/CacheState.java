package com.telvorio.api.model.evaluator;

/**
 * How much of an interview's (or a position's) video answers is stored for offline playback.
 */
public enum CacheState {
    NONE, INCOMPLETE, INCOMPLETE_HAS_ERROR, COMPLETE, COMPLETE_HAS_MORE, UNSTARTED_HAS_MORE;

    /**
     * True while a download could still add something: partial, failed, or more interviews
     * exist than are cached.
     */
    public boolean isUnfinished() {
        return this == INCOMPLETE || this == INCOMPLETE_HAS_ERROR || this == COMPLETE_HAS_MORE
                || this == UNSTARTED_HAS_MORE;
    }
}
