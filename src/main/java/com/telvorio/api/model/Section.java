/*
 * Holds one timed section of questions parsed from JSON and tracks progress through it. startTime,
 * with -1 meaning not started, drives isStarted and the countdown in getSecondsRemaining.
 * furthestQuestionIndex, which accessQuestion raises, bounds getUnansweredQuestionCount. finish
 * logs through ApiState before it sets isFinalSubmission.
 */
package com.telvorio.api.model;

import android.content.Context;

import com.telvorio.api.persist.ApiState;

import java.util.Arrays;

import org.json.JSONObject;

public class Section extends JSONifiable {

    public long startTime = -1;

    public String id;
    public String name;
    public String instructions;
    public String image;
    public Question[] questions;
    public int maxDuration;
    public boolean forceQuestionResponse;
    public boolean restrictNavigation;
    public long secondsElapsed;
    public boolean isFinalSubmission;
    public String questionFormName;
    public int furthestQuestionIndex;

    public Section(JSONObject obj) {
        super();
        parseAllKeys(obj);
        // Back-dates the start so the timer resumes where it left off: secondsElapsed 90 gives
        // startTime = now - 90000 ms.
        if (startTime == -1 && secondsElapsed > 0) {
            // calculate start time if we've got elapsed seconds
            startTime = System.currentTimeMillis() - 1000 * secondsElapsed;
        }
    }

    public boolean isStarted() {
        return startTime != -1;
    }

    public boolean isFinished() {
        return isFinalSubmission;
    }

    public void start() {
        if (startTime == -1)
            startTime = System.currentTimeMillis();
    }

    public void finish(Context ctx) {
        ApiState.getInstance().logSectionFinished(ctx, this);
        isFinalSubmission = true;
    }

    public long getSecondsRemaining() {
        // Whole elapsed seconds come off maxDuration, and the result is clamped at 0. With
        // maxDuration 300 and 120.7 s elapsed, the result is 180. If the section never started, a
        // startTime of -1 makes the elapsed time huge, so the result is 0.
        long timeRemaining = maxDuration - ((System.currentTimeMillis() - startTime)/1000);
        return timeRemaining < 0 ? 0 : timeRemaining;
    }
    
    @Override
    public String getLogTag() {
        return "Section";
    }

    public int getQuestionIndex(Question q) {
        for (int i=0; i < questions.length; i++) {
            if (questions[i].id == q.id)
                return i;
        }
        return -1;
    }

    public int getFurthestQuestionIndex() {
        return furthestQuestionIndex;
    }
    
    public void setFurthestQuestionIndex(int i) {
        furthestQuestionIndex = i;
    }

    public void accessQuestion(Question q) {
        // Finds the question with equals. An unknown question is ignored, and the index only ever
        // grows.
        int index = Arrays.asList(questions).indexOf(q);
        if (index == -1)
            return;

        if (index > furthestQuestionIndex) 
            furthestQuestionIndex = index;
    }


    public boolean hasCompleteQuestionsNotUploaded() {
        // Returns true at the first question that has an answer which is not yet uploaded.
        for (Question question: questions) {
            if (question.answer != null && !question.isUploaded) 
                return true;
        }
        return false;
    }

    public boolean containsQuestionType(Question.Type type) {
        for (Question q : questions) {
            if (q.type == type) {
                return true;
            }
        }

        return false;
    }

    public int getUnansweredQuestionCount() {
        // Only positions before furthestQuestionIndex count, and an empty answer counts as
        // unanswered. With furthest 3 and answers at 0 and 2, the count is 3 - 2 = 1.
        int answeredQuestionCount = 0;
        for (int i=0; i < furthestQuestionIndex; i++) {
            Question q = questions[i];
            if (q.answer != null && q.answer.length() > 0)
                answeredQuestionCount ++;
        }
        return furthestQuestionIndex - answeredQuestionCount;
    }
}
