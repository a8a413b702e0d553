package com.telvorio.api.webrtc;

import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the live activity's panels share about the running interview: the host, the evaluator-side
 * interview (for tags and notes, null until loaded), its position and the answers loaded per
 * session room.
 */
public class LiveInfo {
    public String host;
    public Interview interviewForTags;
    public Position positionOnSync;
    public Map<String, List<Answer>> sessionAnswers = Collections.synchronizedMap(new HashMap<String, List<Answer>>());

    public LiveInfo(String host) {
        this.host = host;
    }

    /**
     * Whether the position rates each question rather than the whole interview; false until the
     * position is loaded.
     */
    public boolean isPerQuestion() {
        return positionOnSync != null && positionOnSync.isPerQuestionRating();
    }

    /**
     * @return the answers loaded for the session, empty when none are
     */
    public List<Answer> getAnswers(String sessionId) {
        List<Answer> answers = sessionAnswers.get(sessionId);
        return answers != null ? answers : new ArrayList<Answer>();
    }
}
