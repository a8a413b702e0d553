/*
 * Feeds server-shaped JSON for positions, interviews, answers, questions and evaluations into
 * three JSONifiableMaps and a small JsonGraphBase over them. It then checks the queries, sort
 * orders, search predicates and offline cache states that the list screens and the evaluator
 * depend on. The parse helpers put an embedded position into the positions map before the
 * interview, so the interview is created under it. Answers and questions go into the array each
 * interview or position owns. Cache tests point Interview at a temporary folder, so the files they
 * create disappear after each test.
 */
package com.telvorio.api.model.evaluator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils.SortType;
import com.telvorio.api.model.evaluator.comparators.PositionAlphabeticalComparator;
import com.telvorio.api.model.evaluator.comparators.PositionDateComparator;
import com.telvorio.api.model.evaluator.comparators.ScheduledInterviewComparator;
import com.telvorio.api.model.evaluator.predicates.EvaluationPredicate;
import com.telvorio.api.model.evaluator.predicates.InterviewPredicate;
import com.telvorio.api.model.evaluator.predicates.PositionPredicate;
import com.telvorio.api.model.instancer.EvaluationInstanceHelper;
import com.telvorio.api.model.instancer.InterviewInstanceHelper;
import com.telvorio.api.model.instancer.PositionInstanceHelper;
import com.telvorio.api.persist.ThrowAwayNetworkCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The model rules the list screens and the evaluator rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EvaluatorModelsTest {

    /**
     * A new empty folder per test; the cache tests make their offline folders inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One interview of an on-demand, per-question position whose features allow ratings and
     * recommendations but not maybe. Its evaluation carries a rating, a maybe decision and one
     * custom assessment choice, and one tag name contains an ampersand.
     */
    private static final String INTERVIEW_JSON = "{"
            + "\"id\": \"int-501\", \"positionId\": \"pos-7\","
            + "\"position\": {\"id\": \"pos-7\", \"title\": \"Backend Engineer\", \"ratingMax\": 5,"
            + "  \"ratingMode\": \"per_question\", \"interviewType\": \"on_demand\","
            + "  \"account\": {\"id\": \"acc-1\"}, \"permissions\": {\"canEdit\": true},"
            + "  \"features\": {\"ratings\": {\"allow\": true}, \"recommendations\": {\"allow\": true},"
            + "    \"maybe_recommendations\": {\"allow\": false}}},"
            + "\"firstName\": \"Ada\", \"lastName\": \"Lovelace\", \"fullName\": \"Ada Lovelace\","
            + "\"email\": \"ada@example.com\", \"phone\": null, \"status\": \"complete\","
            + "\"createDate\": \"2026-11-02T09:00:00Z\", \"takenDate\": \"2026-11-03T10:15:00Z\","
            + "\"myEvaluation\": {\"interviewId\": \"int-501\", \"positionId\": \"pos-7\", \"rating\": 4,"
            + "  \"decision\": \"maybe\", \"isAssigned\": true, \"isComplete\": false,"
            + "  \"customAssessmentEvaluations\": [{\"customAssessmentId\": \"ca-1\", \"customAssessmentOptionId\": \"opt-2\"}]},"
            + "\"customState\": {\"id\": \"12\", \"name\": \"Shortlisted\", \"icon\": \"star-o\", \"color\": \"#3366CC\"},"
            + "\"evaluationInfo\": {\"insightsStatus\": \"processing\", \"insightsRankingScaled\": 71},"
            + "\"results\": {\"averageCodevueScore\": 87.5},"
            + "\"documents\": [{\"id\": \"doc-1\", \"name\": \"resume.pdf\"}],"
            + "\"tags\": [{\"id\": \"t1\", \"name\": \"Senior\"}, {\"id\": \"t2\", \"name\": \"R&D\"}],"
            + "\"videoEnabled\": true}";

    /**
     * Six answers for q-1 to q-6, in order: a rated video, an essay with HTML markup, a multiple
     * choice picking index 2, a ranking, an essay with the text no-response, and a multiple choice
     * picking index 0.
     */
    private static final String ANSWERS_JSON = "["
            + "{\"id\": \"ans-1\", \"question\": {\"id\": \"q-1\", \"type\": \"video\"},"
            + "  \"video\": {\"id\": \"vid-1\", \"hlsUrl\": \"https://media.example/v1.m3u8\","
            + "  \"thumbnailUrl\": \"https://media.example/v1.jpg\"}, \"myEvaluation\": {\"rating\": 3}},"
            + "{\"id\": \"ans-2\", \"question\": {\"id\": \"q-2\", \"type\": \"essay\"},"
            + "  \"answer\": \"<b>Queues</b> first\"},"
            + "{\"id\": \"ans-3\", \"question\": {\"id\": \"q-3\", \"type\": \"multiple_choice\"}, \"selectedOptionIndex\": 2},"
            + "{\"id\": \"ans-4\", \"question\": {\"id\": \"q-4\", \"type\": \"ranking\"},"
            + "  \"selectedOptionsAndTargets\": [{\"option\": 1, \"optionTarget\": 0}]},"
            + "{\"id\": \"ans-5\", \"question\": {\"id\": \"q-5\", \"type\": \"essay\"}, \"answer\": \"no-response\"},"
            + "{\"id\": \"ans-6\", \"question\": {\"id\": \"q-6\", \"type\": \"multiple_choice\"}, \"selectedOptionIndex\": 0}]";

    /**
     * Eight questions; q-7 has no answer above, and q-8's type is one the model does not know.
     */
    private static final String QUESTIONS_JSON = "["
            + "{\"id\": \"q-1\", \"type\": \"video\", \"title\": \"Introduce yourself\", \"isRatable\": true},"
            + "{\"id\": \"q-2\", \"type\": \"essay\", \"text\": \"How would you scale it?\"},"
            + "{\"id\": \"q-3\", \"type\": \"multiple_choice\", \"options\": [\"a\", \"b\", \"c\"], \"correctOptionIndex\": 2},"
            + "{\"id\": \"q-4\", \"type\": \"ranking\", \"options\": [\"x\", \"y\"], \"optionTargets\": [\"first\", \"second\"]},"
            + "{\"id\": \"q-5\", \"type\": \"essay\"},"
            + "{\"id\": \"q-6\", \"type\": \"multiple_choice\", \"options\": [\"a\", \"b\"], \"correctOptionIndex\": 1},"
            + "{\"id\": \"q-7\", \"type\": \"screen_share\"},"
            + "{\"id\": \"q-8\", \"type\": \"hologram\"}]";

    /**
     * New maps per test instance, so no test sees another's objects.
     */
    private final JSONifiableMap<Position> positions = new JSONifiableMap<Position>(null, Position.class);
    private final JSONifiableMap<Interview> interviews = new JSONifiableMap<Interview>(null, Interview.class);
    private final JSONifiableMap<Evaluation> evaluations = new JSONifiableMap<Evaluation>(null, Evaluation.class);

    /**
     * The graph's maps as the app keeps them; a position's interviews are those parented to it.
     */
    private final JsonGraphBase graph = new JsonGraphBase() {
        @Override
        public JSONifiableMap getMapForClass(Class clazz) {
            // Any class other than Position or Evaluation gets the interviews map.
            return clazz == Position.class ? positions : clazz == Evaluation.class ? evaluations : interviews;
        }

        @Override
        public List<Interview> getInterviews(Position position) {
            List<Interview> result = new ArrayList<Interview>();
            for (Interview i : interviews.get().values()) {
                // Compared by identity: an interview belongs to the position object it was created
                // under.
                if (i.getPrefParent() == position) {
                    result.add(i);
                }
            }
            return result;
        }

        @Override
        public Interview getInterview(String id) {
            return interviews.get(id);
        }

        @Override
        public JSONifiableMap<ScheduledInterview> getSchedule() {
            return null;
        }

        @Override
        public JSONifiableMap<Position> getPositions() {
            return positions;
        }

        @Override
        public JSONifiableMap<Evaluation> getEvaluations() {
            return evaluations;
        }
    };

    private Interview parseInterview(String json) throws Exception {
        JSONObject obj = new JSONObject(json);
        // The position is merged into the map first and the held instance is returned. A repeated
        // id therefore yields the same object, which then becomes the interview's parent.
        Position position = positions.parseIntoMap(obj.getJSONObject("position"), new PositionInstanceHelper(null));
        return interviews.parseIntoMap(obj, new InterviewInstanceHelper(position));
    }

    private static void parseAnswers(final Interview interview, String json) throws Exception {
        interview.getAnswersArray().parseIntoArray(new JSONArray(json), new JSONifiableArray.ArrayInstanceHelper<Answer>() {
            @Override
            public Answer newInstance(JSONObject obj) {
                // Each answer is built with the interview as its parent.
                return new Answer(interview, obj);
            }

            @Override
            public Answer[] newArrayInstance(int size) {
                return new Answer[size];
            }
        });
    }

    private static void parseQuestions(final Position position, String json) throws Exception {
        position.getQuestionsArray().parseIntoArray(new JSONArray(json), new JSONifiableArray.ArrayInstanceHelper<Question>() {
            @Override
            public Question newInstance(JSONObject obj) {
                return new Question(position, obj);
            }

            @Override
            public Question[] newArrayInstance(int size) {
                return new Question[size];
            }
        });
    }

    private static Interview interview(String id, String name, String takenDate, int rating, Double score,
                                       Integer insights, String status) throws Exception {
        // Builds an interview with no parent. A null score or insights value goes in as JSON null,
        // so the sorts see it as missing.
        return new Interview(new JSONObject()
                .put("id", id).put("fullName", name).put("email", id + "@example.com")
                .put("takenDate", takenDate).put("status", status)
                .put("myEvaluation", new JSONObject().put("interviewId", id).put("rating", rating))
                .put("results", new JSONObject().put("averageCodevueScore", score == null ? JSONObject.NULL : score))
                .put("evaluationInfo", new JSONObject().put("insightsRankingScaled", insights == null ? JSONObject.NULL : insights)));
    }

    private static List<String> names(List<Interview> list) {
        List<String> names = new ArrayList<String>();
        for (Interview i : list) {
            names.add(i.fullName);
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static List<Interview> sorted(List<Interview> list, SortType type) {
        // Sorts a copy so the shared input list keeps its order for the next sort type.
        List<Interview> copy = new ArrayList<Interview>(list);
        Collections.sort(copy, ComparatorUtils.getInterviewComparator(type));
        return copy;
    }

    @Test
    public void parsesServerInterviewWithAnswers() throws Exception {
        Interview interview = parseInterview(INTERVIEW_JSON);
        // An interview's pref parent is its position.
        Position position = interview.getPrefParent();

        // The embedded position became the graph's position and the interview's parent.
        assertSame(positions.get("pos-7"), position);
        assertSame(interview, interviews.get("int-501"));
        assertEquals("Backend Engineer", position.title);
        assertTrue(position.isPerQuestionRating());
        // interviewType is on_demand, so the position is not live.
        assertFalse(position.isLiveInterview());
        assertTrue(position.isRatingsEnabled());
        // maybe_recommendations is present but not allowed.
        assertFalse(position.isMaybeEnabled());
        // There is no notes entry in the features, so notes read as off.
        assertFalse(position.isNotesEnabled());
        assertTrue(Position.isEditEnabled(position));

        assertEquals(Interview.InterviewStatus.COMPLETE, interview.status);
        assertNull(interview.phone);
        assertEquals("Shortlisted", interview.customState.name);
        // The hex color #3366CC comes back as an ARGB int with full alpha 0xFF.
        assertEquals(0xFF3366CC, interview.customState.getColor());
        assertEquals(EvaluationInfo.InsightsStatus.PROCESSING, interview.evaluationInfo.insightsStatus);
        assertEquals(Integer.valueOf(71), interview.evaluationInfo.insightsRankingScaled);
        assertEquals(87.5, interview.results.averageCodevueScore, 0.001);
        assertEquals("resume.pdf", interview.documents[0].name);
        // Tag names are joined with a comma and a space and HTML-escaped, so & becomes &amp;.
        assertEquals("Senior, R&amp;D", interview.getTagString());
        // The query is trimmed and matched without regard to case.
        assertTrue(interview.hasTagString(" senior "));
        assertFalse(interview.hasTagString("Junior"));
        assertTrue(interview.hasEvaluatedCustomAssessment());
        assertEquals("opt-2", interview.getCustomAssessment().customAssessmentOptionId);

        // Before the answers and sessions arrive.
        assertNull(interview.getAnswers());
        // Index lookups before the answers arrive return null, 0 or -1 rather than failing.
        assertNull(interview.getAnswer(0));
        assertEquals(0, interview.getRating(0));
        assertNull(interview.getSessions());
        assertEquals(-1, interview.getNextSession(-1));
        assertNull(interview.getCorrectPercentage());

        parseAnswers(interview, ANSWERS_JSON);
        parseQuestions(position, QUESTIONS_JSON);
        Question[] questions = position.getQuestions();

        // Six answers, in response order.
        assertEquals(6, interview.getAnswers().length);
        assertSame(interview, interview.getAnswer("ans-3").getPrefParent());
        // The best video URL here is the HLS one, the only URL given.
        assertEquals("https://media.example/v1.m3u8", interview.getAnswer(0).video.getBestVideoUrl());
        assertEquals("https://media.example/v1.jpg", interview.getThumbnailUri(0));
        // An index of -1 gives no thumbnail.
        assertNull(interview.getThumbnailUri(-1));
        assertEquals(3, interview.getRating(0));
        assertEquals(0, interview.getRating(1));
        // HTML markup is stripped from the essay text.
        assertEquals("Queues first", interview.getResponseText(1, null).toString());
        assertEquals("", interview.getResponseText(-1, null).toString());
        // questions[4] is q-5; answers are matched to questions by question id.
        assertEquals("no-response", interview.getAnswerForQuestion(questions[4]).answer);
        assertSame(interview.getAnswer("ans-4"), interview.getAnswerForQuestion(questions[3]));
        assertEquals(0, interview.getAnswer("ans-4").selectedOptionsAndTargets[0].optionTarget);
        // q-7 has no answer, so the match is null.
        assertNull(interview.getAnswerForQuestion(questions[6]));

        assertEquals(Question.Type.SCREEN_SHARE, questions[6].type);
        assertNull(questions[7].type); // an unknown type, shown as INVALID
        // An essay without optionTargets gets an empty array, not null.
        assertEquals(0, questions[1].optionTargets.length);
        assertTrue(position.hasCodeVueQuestions() == false && position.hasQuestionsOfTypeOrNotLoadedYet(Question.Type.VIDEO));
        // getNextVideoQuestion(from) gives the next index after from that holds a question counted
        // as video. From -1 it finds q-1 at 0. From 0 it skips to q-7, the screen share, at 6.
        // From 6 none is left, so it returns -1.
        assertEquals(0, position.getNextVideoQuestion(-1));
        assertEquals(6, position.getNextVideoQuestion(0));
        assertEquals(-1, position.getNextVideoQuestion(6));
        // q-3 picked the correct option, q-6 did not.
        assertEquals(0.5, interview.getCorrectPercentage(), 0.0001);
    }

    @Test
    public void ratingAndDecisionMeaning() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Interview interview = parseInterview(INTERVIEW_JSON);

        Evaluation mine = interview.myEvaluation;
        // The 4 comes from myEvaluation's rating.
        assertEquals(4, mine.getRating());
        // A decision that is set is returned as is, ignoring the default.
        assertEquals("maybe", mine.getDecisionRaw(null));
        // The localized form is the capitalized word; the given default is used only when there is
        // no decision.
        assertEquals("Maybe", mine.getDecisionLocalized(context, "Undecided"));
        mine.decision = "yes";
        assertEquals("Yes", mine.getDecisionLocalized(context, "Undecided"));
        mine.decision = "no";
        assertEquals("No", mine.getDecisionLocalized(context, "Undecided"));

        // No decision and no rating: the defaults and 0 stars.
        Evaluation none = new Evaluation(null);
        assertEquals(0, none.getRating());
        assertNull(none.getDecisionRaw(null));
        assertEquals("Undecided", none.getDecisionLocalized(context, "Undecided"));
        // An empty decision counts as none, so the default is returned.
        none.decision = "";
        assertEquals("undecided", none.getDecisionRaw("undecided"));
        // With no custom assessment evaluations the array is empty, not null.
        assertEquals(0, none.customAssessmentEvaluations.length);

        // The evaluation list keys an evaluation as the instance does.
        JSONObject listed = new JSONObject("{\"interviewId\": \"int-9\", \"positionId\": \"pos-7\", \"rating\": 2}");
        assertEquals(Evaluation.getId(listed), new Evaluation(listed).getId());
        // One without its interview can't be placed and is skipped.
        assertNull(new EvaluationInstanceHelper(null).newInstance(new JSONObject("{\"rating\": 2}")));

        // An answer's rating is this user's; a live half star is rounded to whole stars.
        parseAnswers(interview, ANSWERS_JSON);
        Answer unrated = interview.getAnswer("ans-2");
        assertEquals(0, unrated.getRating());
        unrated.setRating(3.5f);
        // 3.5 stars round up to 4.
        assertEquals(4, unrated.getRating());
        // ans-2 is answer index 1, so the interview reads the same rating through its index.
        assertEquals(4, interview.getRating(1));
    }

    @Test
    public void sortsByEachSortType() throws Exception {
        // ann: rating 2, score 50, insights 10. bob: rating 0, no score, insights 90. cid: no
        // taken date, rating 5, score 80, no insights.
        Interview ann = interview("i1", "ann", "2026-11-01T10:00:00Z", 2, 50.0, 10, "complete");
        Interview bob = interview("i2", "Bob", "2026-11-03T10:00:00Z", 0, null, 90, "complete");
        Interview cid = interview("i3", "Cid", null, 5, 80.0, null, "invited");
        List<Interview> server = Arrays.asList(bob, cid, ann);

        // RANDOM and a null type both keep the input order bob, cid, ann.
        assertEquals(Arrays.asList("Bob", "Cid", "ann"), names(sorted(server, SortType.RANDOM)));
        assertEquals(Arrays.asList("Bob", "Cid", "ann"), names(sorted(server, null)));
        // Names compare without regard to case, so ann comes before Bob.
        assertEquals(Arrays.asList("ann", "Bob", "Cid"), names(sorted(server, SortType.NAME)));
        // Newest first; undated last.
        assertEquals(Arrays.asList("Bob", "ann", "Cid"), names(sorted(server, SortType.DATE)));
        // Highest first; unrated / unscored last.
        assertEquals(Arrays.asList("Cid", "ann", "Bob"), names(sorted(server, SortType.MY_RATING)));
        // Score 80, then 50, with bob's missing score last.
        assertEquals(Arrays.asList("Cid", "ann", "Bob"), names(sorted(server, SortType.SCORE)));
        // Insights 90, then 10, with cid's missing value last.
        assertEquals(Arrays.asList("Bob", "ann", "Cid"), names(sorted(server, SortType.INSIGHTS_SCORE)));

        Position dev = new Position(new JSONObject("{\"id\": \"p1\", \"title\": \"developer\", \"createDate\": \"2026-01-05\"}"));
        Position art = new Position(new JSONObject("{\"id\": \"p2\", \"title\": \"Artist\", \"createDate\": \"2026-03-01\"}"));
        Position old = new Position(new JSONObject("{\"id\": \"p3\", \"title\": \"Clerk\"}"));
        List<Position> list = new ArrayList<Position>(Arrays.asList(dev, old, art));
        Collections.sort(list, new PositionAlphabeticalComparator());
        // Titles compare without regard to case: Artist, Clerk, developer.
        assertEquals(Arrays.asList(art, old, dev), list);
        Collections.sort(list, new PositionDateComparator());
        // Newest creation date first; old has none and goes last.
        assertEquals(Arrays.asList(art, dev, old), list);

        ScheduledInterview early = new ScheduledInterview(new JSONObject("{\"id\": \"s1\", \"startTime\": \"2026-12-20T09:00:00Z\"}"));
        // This start time sits in the nested interview object and is still read.
        ScheduledInterview late = new ScheduledInterview(new JSONObject("{\"id\": \"s2\", \"interview\": {\"id\": \"i9\", \"startTime\": \"2026-12-21T09:00:00+01:00\"}}"));
        ScheduledInterview unknown = new ScheduledInterview(new JSONObject("{\"id\": \"s3\"}"));
        List<ScheduledInterview> schedule = new ArrayList<ScheduledInterview>(Arrays.asList(early, unknown, late));
        Collections.sort(schedule, new ScheduledInterviewComparator());
        // The later start comes first, then the earlier one, then the one without a start time.
        assertEquals(Arrays.asList(late, early, unknown), schedule);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchPredicatesAndEvaluationOrder() throws Exception {
        Interview ann = interview("i1", "Ann Smith", "2026-11-01T10:00:00Z", 2, null, 10, "complete");
        Interview bob = interview("i2", "Bob Jones", "2026-11-03T10:00:00Z", 0, null, 90, "incomplete");

        // A null query matches any interview.
        assertTrue(new InterviewPredicate(null).apply(bob));
        // The query is trimmed and matched case-insensitively anywhere inside the name.
        assertTrue(new InterviewPredicate("  SMI ").apply(ann));
        // The email is searched as well.
        assertTrue(new InterviewPredicate("i2@example").apply(bob));
        assertFalse(new InterviewPredicate("smith").apply(bob));
        // On-demand lists keep only completed interviews.
        assertTrue(new InterviewPredicate(Interview.InterviewStatus.COMPLETE, "").apply(ann));
        // With a status filter, bob's incomplete status fails even though the name matches.
        assertFalse(new InterviewPredicate(Interview.InterviewStatus.COMPLETE, "bob").apply(bob));

        Position position = new Position(new JSONObject("{\"id\": \"p1\", \"title\": \"Senior Developer\"}"));
        // The title is matched case-insensitively by substring.
        assertTrue(new PositionPredicate("dev", true).apply(position));
        // A null query matches any position.
        assertTrue(new PositionPredicate(null, true).apply(position));
        assertFalse(new PositionPredicate("designer", true).apply(position));

        // Evaluations are found through their position title or candidate name in the graph;
        // listing them merges their embedded interview and position into it.
        evaluations.parseIntoMap(new JSONArray("["
                + "{\"interviewId\": \"e1\", \"positionId\": \"p9\", \"username\": \"me@example.com\","
                + " \"interview\": {\"id\": \"e1\", \"fullName\": \"Zoe Park\", \"takenDate\": \"2026-10-01\","
                + "  \"evaluationInfo\": {\"insightsRankingScaled\": 40},"
                + "  \"position\": {\"id\": \"p9\", \"title\": \"Data Analyst\"}}},"
                + "{\"interviewId\": \"e2\", \"positionId\": \"p9\","
                + " \"interview\": {\"id\": \"e2\", \"fullName\": \"Al Brown\", \"takenDate\": \"2026-10-05\"}},"
                + "{\"interviewId\": \"e3\", \"positionId\": \"p9\", \"username\": \"other@example.com\"}]"),
                new EvaluationInstanceHelper(graph));
        // Listing e1 merged its embedded position p9 into the graph.
        assertEquals("Data Analyst", graph.getPosition("p9").title);
        // e2 embeds no position, yet its interview is parented to the graph's p9, which matches
        // its positionId.
        assertSame(graph.getPosition("p9"), graph.getInterview("e2").getPrefParent());
        Evaluation zoe = evaluations.get("e1");
        Evaluation al = evaluations.get("e2");
        // Matches through the position title; the username comparison ignores case.
        assertTrue(new EvaluationPredicate(graph, "analyst", "ME@example.com").apply(zoe));
        // al matches through the candidate name.
        assertTrue(new EvaluationPredicate(graph, "brown", "me@example.com").apply(al));
        assertFalse(new EvaluationPredicate(graph, "brown", "me@example.com").apply(zoe));
        // e3, with no embedded interview and a different username, fails even with a null query.
        assertFalse(new EvaluationPredicate(graph, null, "me@example.com").apply(evaluations.get("e3")));

        List<Evaluation> list = new ArrayList<Evaluation>(Arrays.asList(zoe, al));
        Collections.sort(list, ComparatorUtils.getEvaluatorComparator(SortType.NAME, graph));
        // Name order puts al before zoe.
        assertEquals(Arrays.asList(al, zoe), list);
        Collections.sort(list, ComparatorUtils.getEvaluatorComparator(SortType.DATE, graph));
        // Date order puts al, taken later, first.
        assertEquals(Arrays.asList(al, zoe), list);
        Collections.sort(list, ComparatorUtils.getEvaluatorComparator(SortType.INSIGHTS_SCORE, graph));
        // zoe has insights 40 and al has none, so zoe leads.
        assertEquals(Arrays.asList(zoe, al), list);
    }

    @Test
    public void positionCacheStateCombinesItsInterviews() throws Exception {
        File dir = tmp.newFolder("offline");
        // The cache folder is static on Interview, so each test sets its own.
        Interview.setCacheDir(dir);
        // A throw-away cache, so the requested flag lives only for this test.
        ThrowAwayNetworkCache cache = new ThrowAwayNetworkCache(RuntimeEnvironment.getApplication());
        Position position = positions.parseIntoMap(new JSONObject("{\"id\": \"p1\", \"title\": \"Support\"}"),
                new PositionInstanceHelper(graph));
        Interview one = interviews.parseIntoMap(new JSONObject("{\"id\": \"a\", \"status\": \"complete\"}"), new InterviewInstanceHelper(position));
        Interview two = interviews.parseIntoMap(new JSONObject("{\"id\": \"b\", \"status\": \"complete\"}"), new InterviewInstanceHelper(position));
        interviews.parseIntoMap(new JSONObject("{\"id\": \"c\", \"status\": \"invited\"}"), new InterviewInstanceHelper(position));
        // Each completed interview has one answer with a video, whose file is index 0.
        parseAnswers(one, "[{\"id\": \"a0\", \"video\": {\"id\": \"v\"}}]");
        parseAnswers(two, "[{\"id\": \"b0\", \"video\": {\"id\": \"w\"}}]");
        Position.PositionCache positionCache = position.getCache();

        // Nothing has been requested yet.
        assertEquals(CacheState.NONE, positionCache.getState(graph));
        assertFalse(positionCache.hasData(graph));
        positionCache.setRequested(cache, true);
        // Requested, but no interview is stored yet.
        assertEquals(CacheState.INCOMPLETE, positionCache.getState(graph));

        // One interview stored; a pass that missed the other's video leaves it incomplete.
        one.getCache().setRequested(true);
        two.getCache().setRequested(true);
        // Creating the file is what lets the next onDownloadComplete see the video as saved.
        // mkdirs returning true shows the folder did not exist before.
        assertTrue(one.getCache().getFile(0).getParentFile().mkdirs());
        assertTrue(one.getCache().getFile(0).createNewFile());
        one.getCache().onDownloadComplete();
        two.getCache().onDownloadComplete();
        assertEquals(CacheState.COMPLETE, one.getCache().getState());
        // two has no file for its video, so its pass ends incomplete.
        assertEquals(CacheState.INCOMPLETE, two.getCache().getState());
        assertEquals(CacheState.INCOMPLETE, positionCache.getState(graph));
        // The position stays incomplete while any counted interview is, but it already has data
        // from one.
        assertTrue(positionCache.hasData(graph));

        // A failed interview marks the position; the invited one never counts.
        two.getCache().onRequestFailed();
        assertEquals(CacheState.INCOMPLETE_HAS_ERROR, positionCache.getState(graph));
        assertTrue(positionCache.getState(graph).isUnfinished());

        // mkdirs succeeds again, so two's files sit in a folder of their own.
        assertTrue(two.getCache().getFile(0).getParentFile().mkdirs());
        assertTrue(two.getCache().getFile(0).createNewFile());
        two.getCache().onDownloadComplete();
        // Both completed interviews are stored and the invited c is ignored, so the position is
        // complete.
        assertEquals(CacheState.COMPLETE, positionCache.getState(graph));
        assertTrue(positionCache.isComplete(graph));
        // Records the finished download on the position; it is the baseline for the has-more state
        // below.
        positionCache.onDownloadComplete(cache);

        // Interviews added after a complete download: more to fetch.
        Interview three = interviews.parseIntoMap(new JSONObject("{\"id\": \"d\", \"status\": \"complete\"}"), new InterviewInstanceHelper(position));
        // A new completed interview after that download turns the state into COMPLETE_HAS_MORE.
        assertEquals(CacheState.COMPLETE_HAS_MORE, positionCache.getState(graph));
        assertFalse(CacheState.COMPLETE.isUnfinished());

        // Deleting the interviews' files leaves a position that was stored once with nothing.
        one.getCache().delete(cache);
        two.getCache().delete(cache);
        assertFalse(one.getCache().getFile(0).exists());
        assertEquals(CacheState.NONE, one.getCache().getState());
        // Stored once but now holding nothing: UNSTARTED_HAS_MORE.
        assertEquals(CacheState.UNSTARTED_HAS_MORE, positionCache.getState(graph));
        positionCache.delete(graph, cache);
        // Deleting the position clears its requested flag; three, never downloaded, stays NONE.
        assertFalse(positionCache.isRequested());
        assertEquals(CacheState.NONE, positionCache.getState(graph));
        assertEquals(CacheState.NONE, three.getCache().getState());
    }

    @Test
    public void interviewIsSavedWhenEveryAnswerWithAVideoHasItsFile() throws Exception {
        Interview.setCacheDir(tmp.newFolder("offline"));
        Position position = positions.parseIntoMap(new JSONObject("{\"id\": \"p1\", \"title\": \"Support\"}"),
                new PositionInstanceHelper(null));
        parseQuestions(position, "[{\"id\": \"q-1\", \"type\": \"video\"}, {\"id\": \"q-2\", \"type\": \"essay\"},"
                + "{\"id\": \"q-3\", \"type\": \"video\"}]");
        Interview interview = interviews.parseIntoMap(new JSONObject("{\"id\": \"a\", \"status\": \"complete\"}"),
                new InterviewInstanceHelper(position));
        // q-1 answered without a video, q-2 not answered: the only video is answer 1's, to q-3
        parseAnswers(interview, "[{\"id\": \"a0\", \"question\": {\"id\": \"q-1\", \"type\": \"video\"}},"
                + "{\"id\": \"a1\", \"question\": {\"id\": \"q-3\", \"type\": \"video\"}, \"video\": {\"id\": \"v\"}}]");
        interview.getCache().setRequested(true);
        interview.getCache().onDownloadComplete();
        // Answer 1's file does not exist yet, so the interview is not cached. Answer 0 has no
        // video and needs no file.
        assertFalse(interview.getCache().isCached());

        // getFile takes the answer index 1, not q-3's question index 2.
        assertTrue(interview.getCache().getFile(1).getParentFile().mkdirs());
        assertTrue(interview.getCache().getFile(1).createNewFile());
        interview.getCache().onDownloadComplete();
        // With a file present for every answer that has a video, the interview counts as cached.
        assertTrue(interview.getCache().isCached());
    }
}
