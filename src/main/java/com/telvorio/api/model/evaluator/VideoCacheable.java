package com.telvorio.api.model.evaluator;

/**
 * Marks what the download manager can store for offline playback: a Position or an Interview.
 * Compared by identity.
 */
public interface VideoCacheable {
}
