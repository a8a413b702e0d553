package com.telvorio.api.model.evaluator;

/**
 * A request that carries a tag (such as "offline"), by which queued requests are canceled as a
 * group.
 */
public interface SyncRequestTag {
    String getTag();
}
