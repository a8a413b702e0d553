package com.telvorio.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in server (test only, not part of the app): the in-memory data of the stand-in REST
 * server, loaded from seed.json beside this file, and the operations on it (login, tokens,
 * evaluations, comments, tags, ...). Every method is synchronized on the store.
 *
 * Seed strings of the form "now", "now+2h", "now-3d" or "now-90m" become dates relative to the
 * time the seed is loaded (so scheduled interviews stay in the future).
 */
class Store {
    static final int MAX_FAILED_LOGINS = 5;
    static final long COOLDOWN_MILLIS = 15 * 60 * 1000L;

    final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> teams = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> positions = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> interviews = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> videos = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> documents = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> directAccess = new LinkedHashMap<String, JSONObject>();
    /** token -> session {id, token, csrf, username (n), kind, interviewId (n)} */
    final Map<String, JSONObject> sessions = new LinkedHashMap<String, JSONObject>();
    /** SSO secret -> {username (n until the identity provider step), used} */
    final Map<String, JSONObject> ssoSecrets = new HashMap<String, JSONObject>();
    /** username -> {failures, cooldownUntil} */
    final Map<String, long[]> failedLogins = new HashMap<String, long[]>();
    JSONObject settings = new JSONObject();
    /** Lines the app sent to the server log. */
    final JSONArray logs = new JSONArray();

    private final SecureRandom random = new SecureRandom();
    private long nextId = 90000;

    Store(InputStream seed) throws IOException, JSONException {
        load(new JSONObject(readAll(seed)));
    }

    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- seed

    private void load(JSONObject seed) throws JSONException {
        resolveDates(seed, System.currentTimeMillis());
        settings = seed.optJSONObject("settings") != null ? seed.getJSONObject("settings") : new JSONObject();
        index(seed.optJSONArray("accounts"), accounts, "id");
        index(seed.optJSONArray("teams"), teams, "id");
        JSONArray u = seed.optJSONArray("users");
        for (int i = 0; u != null && i < u.length(); i++) {
            JSONObject user = u.getJSONObject(i);
            users.put(user.getString("username").toLowerCase(Locale.US), user);
        }
        index(seed.optJSONArray("positions"), positions, "id");
        JSONObject bulk = seed.optJSONObject("bulkPositions");
        if (bulk != null) {
            // Plain positions without interviews, so the position list spans more than one page.
            for (int i = 1; i <= bulk.getInt("count"); i++) {
                JSONObject p = new JSONObject(bulk.getJSONObject("template").toString());
                p.put("id", String.valueOf(bulk.getInt("firstId") + i - 1));
                p.put("title", String.format(Locale.US, bulk.getString("title"), i));
                p.put("createDate", date(System.currentTimeMillis() - (i + 30) * 86400000L));
                positions.put(p.getString("id"), p);
            }
        }
        index(seed.optJSONArray("interviews"), interviews, "id");
        JSONObject bulkInterviews = seed.optJSONObject("bulkInterviews");
        if (bulkInterviews != null) {
            // Plain candidates of one position, so its candidate list spans more than one page.
            for (int i = 1; i <= bulkInterviews.getInt("count"); i++) {
                JSONObject iv = new JSONObject(bulkInterviews.getJSONObject("template").toString());
                iv.put("id", String.valueOf(bulkInterviews.getInt("firstId") + i - 1));
                iv.put("positionId", bulkInterviews.getString("positionId"));
                iv.put("firstName", bulkInterviews.getString("firstName"));
                iv.put("lastName", String.format(Locale.US, bulkInterviews.getString("lastName"), i));
                iv.put("email", "applicant" + i + "@mail.example");
                iv.put("createDate", date(System.currentTimeMillis() - (i + 24) * 3600000L));
                iv.put("takenDate", date(System.currentTimeMillis() - i * 3600000L));
                interviews.put(iv.getString("id"), iv);
            }
        }
        index(seed.optJSONArray("videos"), videos, "id");
        index(seed.optJSONArray("documents"), documents, "id");
        index(seed.optJSONArray("directAccess"), directAccess, "token");
        JSONArray tokens = seed.optJSONArray("tokens");
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            // long-lived tokens, as if stored by an earlier login
            JSONObject t = tokens.getJSONObject(i);
            JSONObject session = new JSONObject();
            session.put("id", t.getString("id"));
            session.put("token", t.getString("token"));
            session.put("csrf", newToken());
            session.put("kind", "user");
            session.put("username", t.getString("username"));
            sessions.put(t.getString("token"), session);
        }
    }

    private static void index(JSONArray array, Map<String, JSONObject> map, String key) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            map.put(o.getString(key), o);
        }
    }

    private static final Pattern RELATIVE = Pattern.compile("now(?:([+-]\\d+)([mhd]))?");

    private static Object resolveDates(Object value, long now) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            List<String> keys = keys(o);
            for (String k : keys) {
                o.put(k, resolveDates(o.get(k), now));
            }
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) {
                a.put(i, resolveDates(a.get(i), now));
            }
        } else if (value instanceof String) {
            Matcher m = RELATIVE.matcher((String) value);
            if (m.matches()) {
                long offset = 0;
                if (m.group(1) != null) {
                    long unit = "m".equals(m.group(2)) ? 60000L : "h".equals(m.group(2)) ? 3600000L : 86400000L;
                    offset = Long.parseLong(m.group(1).replace("+", "")) * unit;
                }
                return date(now + offset);
            }
        }
        return value;
    }

    static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<String>();
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    synchronized String newId() {
        return String.valueOf(nextId++);
    }

    synchronized String randomCode(int length, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    String newToken() {
        return randomCode(40, "abcdef0123456789");
    }

    // ---------------------------------------------------------------- users, sessions

    synchronized JSONObject user(String username) {
        return username == null ? null : users.get(username.toLowerCase(Locale.US));
    }

    /** A new session for the user (or a guest of a live interview when username is null). */
    synchronized JSONObject createSession(String username, String kind, String interviewId) throws JSONException {
        JSONObject s = new JSONObject();
        s.put("id", newId());
        s.put("token", newToken());
        s.put("csrf", newToken());
        s.put("kind", kind);
        if (username != null) {
            s.put("username", user(username).getString("username"));
        }
        if (interviewId != null) {
            s.put("interviewId", interviewId);
        }
        sessions.put(s.getString("token"), s);
        return s;
    }

    synchronized JSONObject session(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Deletes a token of the caller's own (logout). */
    synchronized void deleteToken(JSONObject caller, String tokenId) throws JSONException {
        for (Iterator<JSONObject> it = sessions.values().iterator(); it.hasNext(); ) {
            JSONObject s = it.next();
            if (s.getString("id").equals(tokenId)) {
                if (!sameUser(s, caller)) {
                    throw ApiException.forbidden("not your token");
                }
                it.remove();
                return;
            }
        }
        throw ApiException.notFound("token " + tokenId);
    }

    private static boolean sameUser(JSONObject a, JSONObject b) {
        String ua = a.optString("username", null);
        String ub = b.optString("username", null);
        return ua != null ? ua.equals(ub) : a.optString("token").equals(b.optString("token"));
    }

    /** Password login: BadCredentials, InCooldownPeriod after repeated failures, PasswordResetRequired. */
    synchronized JSONObject login(String username, String password) throws JSONException {
        if (username == null || password == null) {
            throw new ApiException(400, "BadCredentials", "username and password are required");
        }
        String key = username.trim().toLowerCase(Locale.US);
        long now = System.currentTimeMillis();
        long[] failed = failedLogins.get(key);
        if (failed != null && failed[1] > now) {
            throw new ApiException(403, "InCooldownPeriod", "too many failed logins, try again later");
        }
        JSONObject user = users.get(key);
        if (user == null || !user.has("password") || !user.getString("password").equals(password)) {
            if (failed == null) {
                failed = new long[2];
                failedLogins.put(key, failed);
            }
            failed[0]++;
            if (failed[0] >= MAX_FAILED_LOGINS) {
                failed[0] = 0;
                failed[1] = now + COOLDOWN_MILLIS;
            }
            // 403, not 401: HttpURLConnection drops the body of a 401 answer to a streamed POST,
            // and the app needs the error code from the body.
            throw new ApiException(403, "BadCredentials", "wrong username or password");
        }
        failedLogins.remove(key);
        if (user.optBoolean("passwordResetRequired")) {
            throw new ApiException(403, "PasswordResetRequired", "the password must be reset");
        }
        return createSession(key, "user", null);
    }

    /** Direct-access link login; each use counts as a view. */
    synchronized JSONObject autoLogin(String token) throws JSONException {
        JSONObject dal = token == null ? null : directAccess.get(token);
        if (dal == null) {
            throw new ApiException(404, "AutoLoginInvalid", "unknown direct access code");
        }
        JSONObject position = positions.get(interview(dal.getString("interviewId")).getString("positionId"));
        if (!feature(position, "direct_access_links", true)) {
            throw new ApiException(403, "AutoLoginFeatureDisabled", "direct access links are disabled");
        }
        int views = dal.optInt("views") + 1;
        if (views > dal.optInt("maxViews", Integer.MAX_VALUE)) {
            throw new ApiException(403, "AutoLoginTooManyViews", "this link has been used too often");
        }
        dal.put("views", views);
        return createSession(dal.getString("username"), "dal", dal.getString("interviewId"));
    }

    /** Live interview login with the interview code and the participant code. */
    synchronized JSONObject liveLogin(String code, String participantCode) throws JSONException {
        JSONObject interview = interviewByCode(code);
        if (interview == null) {
            throw new ApiException(400, "InvalidInterviewCode", "no live interview with code " + code);
        }
        JSONObject account = accountOf(interview);
        if (account.optBoolean("liveAutoLoginDisabled")) {
            throw new ApiException(400, "AutoLoginFeatureDisabled", "auto login is disabled for this account");
        }
        JSONArray participants = interview.optJSONArray("participants");
        for (int i = 0; participants != null && i < participants.length(); i++) {
            JSONObject p = participants.getJSONObject(i);
            if (p.getString("code").equals(participantCode)) {
                JSONObject s = createSession(p.optString("username", null), "live", interview.getString("id"));
                if (!p.has("username")) {
                    s.put("guestName", p.optString("fullName"));
                }
                return s;
            }
        }
        throw new ApiException(400, "InvalidParticipantCode", "unknown participant code");
    }

    synchronized JSONObject ssoCheck(String username) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject user = user(username);
        JSONObject account = user != null ? accounts.get(user.getString("accountId")) : null;
        boolean sso = user != null && user.optBoolean("sso") && account != null && account.has("sso");
        result.put("ssoEnabled", sso);
        result.put("subdomain", sso ? account.getJSONObject("sso").opt("subdomain") : JSONObject.NULL);
        return result;
    }

    synchronized String newSsoSecret() throws JSONException {
        String secret = newToken();
        ssoSecrets.put(secret, new JSONObject());
        return secret;
    }

    /** The identity provider step (the browser page): binds the secret to an SSO user. */
    synchronized void ssoAuthorize(String secret, String username) throws JSONException {
        JSONObject s = secret == null ? null : ssoSecrets.get(secret);
        if (s == null) {
            throw ApiException.notFound("SSO request");
        }
        JSONObject user = user(username);
        if (user == null || !user.optBoolean("sso")) {
            throw new ApiException(403, "BadCredentials", "not a single sign-on user");
        }
        s.put("username", user.getString("username"));
    }

    synchronized JSONObject ssoLogin(String secret) throws JSONException {
        JSONObject s = secret == null ? null : ssoSecrets.get(secret);
        if (s == null || s.optBoolean("used")) {
            throw new ApiException(404, "SsoInvalidSecret", "unknown or used SSO secret");
        }
        if (!s.has("username")) {
            throw new ApiException(403, "SsoNotCompleted", "the single sign-on was not completed");
        }
        s.put("used", true);
        return createSession(s.getString("username"), "sso", null);
    }

    // ---------------------------------------------------------------- lookups and access

    synchronized JSONObject interview(String id) {
        JSONObject i = interviews.get(id);
        if (i == null) {
            throw ApiException.notFound("interview " + id);
        }
        return i;
    }

    synchronized JSONObject position(String id) {
        JSONObject p = positions.get(id);
        if (p == null) {
            throw ApiException.notFound("position " + id);
        }
        return p;
    }

    synchronized JSONObject interviewByCode(String code) throws JSONException {
        for (JSONObject i : interviews.values()) {
            if (code != null && code.equalsIgnoreCase(i.optString("code", null))) {
                return i;
            }
        }
        return null;
    }

    synchronized JSONObject accountOf(JSONObject interviewOrPosition) throws JSONException {
        JSONObject p = interviewOrPosition.has("positionId") ? position(interviewOrPosition.getString("positionId")) : interviewOrPosition;
        return accounts.get(p.getString("accountId"));
    }

    /** The position if the session may see it: 404 if unknown, 403 if not one of its evaluators. */
    synchronized JSONObject readablePosition(JSONObject session, String positionId) throws JSONException {
        JSONObject p = position(positionId);
        if (!canSee(session, p)) {
            throw ApiException.forbidden("no permission for position " + positionId);
        }
        return p;
    }

    synchronized JSONObject readableInterview(JSONObject session, String positionId, String interviewId) throws JSONException {
        JSONObject i = interview(interviewId);
        if (positionId != null && !"0".equals(positionId) && !positionId.equals(i.getString("positionId"))) {
            throw ApiException.notFound("interview " + interviewId + " in position " + positionId);
        }
        if (!canSeeInterview(session, i)) {
            throw ApiException.forbidden("no permission for interview " + interviewId);
        }
        return i;
    }

    /** Direct-access and live sessions reach only their own interview; users all of their positions'. */
    synchronized boolean canSeeInterview(JSONObject session, JSONObject interview) throws JSONException {
        if (session.has("interviewId") && !"user".equals(session.optString("kind"))) {
            return session.getString("interviewId").equals(interview.getString("id"));
        }
        return canSee(session, position(interview.getString("positionId")));
    }

    synchronized boolean canSee(JSONObject session, JSONObject position) throws JSONException {
        if (session.has("interviewId") && !"user".equals(session.optString("kind"))) {
            return session.getString("interviewId") != null
                    && position.getString("id").equals(interview(session.getString("interviewId")).getString("positionId"));
        }
        String username = session.optString("username", null);
        JSONObject user = user(username);
        if (user == null || !user.getString("accountId").equals(position.getString("accountId"))) {
            return false;
        }
        JSONArray evaluators = position.optJSONArray("evaluators");
        return evaluators == null || contains(evaluators, user.getString("username"));
    }

    static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equalsIgnoreCase(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** The features of a position: the account's, overridden by the position's own. */
    synchronized JSONObject features(JSONObject position) throws JSONException {
        JSONObject f = new JSONObject();
        JSONObject account = accounts.get(position.getString("accountId"));
        copyInto(account.optJSONObject("features"), f);
        copyInto(position.optJSONObject("features"), f);
        // test switch: the setting "feature.NAME" ("true" or "false") sets the feature for every position
        for (String k : keys(settings)) {
            if (k.startsWith("feature.")) {
                f.put(k.substring("feature.".length()), new JSONObject().put("allow", Boolean.parseBoolean(settings.getString(k))));
            }
        }
        return f;
    }

    boolean feature(JSONObject position, String name, boolean fallback) throws JSONException {
        JSONObject f = features(position).optJSONObject(name);
        return f == null ? fallback : f.optBoolean("allow", fallback);
    }

    static void copyInto(JSONObject from, JSONObject to) throws JSONException {
        if (from != null) {
            for (String k : keys(from)) {
                to.put(k, from.get(k));
            }
        }
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- evaluations

    /** The user's evaluation record inside the interview, created on first use. */
    synchronized JSONObject evaluationRecord(JSONObject interview, String username) throws JSONException {
        if (!interview.has("evaluations")) {
            interview.put("evaluations", new JSONObject());
        }
        JSONObject all = interview.getJSONObject("evaluations");
        String key = username == null ? "" : username.toLowerCase(Locale.US);
        if (!all.has(key)) {
            JSONObject e = new JSONObject();
            e.put("id", newId());
            e.put("rating", 0);
            e.put("isComplete", false);
            e.put("isAssigned", false);
            all.put(key, e);
        }
        return all.getJSONObject(key);
    }

    synchronized JSONObject evaluationRecordOrNull(JSONObject interview, String username) throws JSONException {
        JSONObject all = interview.optJSONObject("evaluations");
        return (all == null || username == null) ? null : all.optJSONObject(username.toLowerCase(Locale.US));
    }

    /** The Evaluation JSON the app parses (interview.myEvaluation and the evaluations lists). */
    synchronized JSONObject evaluationJson(JSONObject interview, String username) throws JSONException {
        JSONObject rec = evaluationRecordOrNull(interview, username);
        JSONObject e = new JSONObject();
        e.put("id", rec != null && rec.has("id") ? rec.getString("id") : interview.getString("id") + "-" + username);
        e.put("interviewId", interview.getString("id"));
        e.put("positionId", interview.getString("positionId"));
        e.put("username", username);
        e.put("rating", rec != null ? rec.optInt("rating") : 0);
        e.put("decision", rec != null && rec.has("decision") ? rec.get("decision") : JSONObject.NULL);
        e.put("isComplete", rec != null && rec.optBoolean("isComplete"));
        e.put("isAssigned", rec != null && rec.optBoolean("isAssigned"));
        if (rec != null && rec.has("recommendation")) {
            e.put("recommendation", rec.get("recommendation"));
        }
        if (rec != null && rec.has("startedDate")) {
            e.put("startedDate", rec.get("startedDate"));
        }
        JSONArray custom = new JSONArray();
        JSONObject options = rec != null ? rec.optJSONObject("customAssessments") : null;
        if (options != null) {
            for (String assessmentId : keys(options)) {
                JSONObject c = new JSONObject();
                c.put("customAssessmentId", assessmentId);
                c.put("customAssessmentOptionId", options.getString(assessmentId));
                custom.put(c);
            }
        }
        e.put("customAssessmentEvaluations", custom);
        return e;
    }

    // ---------------------------------------------------------------- sorting and paging

    static List<JSONObject> page(List<JSONObject> all, int start, int count) {
        if (start < 0) {
            start = 0;
        }
        if (start >= all.size()) {
            return new ArrayList<JSONObject>();
        }
        int end = count <= 0 ? all.size() : Math.min(all.size(), start + count);
        return new ArrayList<JSONObject>(all.subList(start, end));
    }

    /** Sorts by a key; "desc" for newest/highest first. Ties and missing values keep the id order. */
    static void sort(List<JSONObject> list, final String key, final boolean desc) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                Object va = a.opt(key);
                Object vb = b.opt(key);
                int r;
                if (va == null || va == JSONObject.NULL) {
                    r = (vb == null || vb == JSONObject.NULL) ? 0 : 1;
                } else if (vb == null || vb == JSONObject.NULL) {
                    r = -1;
                } else if (va instanceof Number && vb instanceof Number) {
                    r = Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue());
                    r = desc ? -r : r;
                } else {
                    r = String.valueOf(va).compareToIgnoreCase(String.valueOf(vb));
                    r = desc ? -r : r;
                }
                return r != 0 ? r : compareIds(a.optString("id"), b.optString("id"));
            }
        });
    }

    /** "random" order: shuffled, but the same for every page of a listing. */
    static void shuffle(List<JSONObject> list) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(mix(a.optString("id")), mix(b.optString("id")));
            }
        });
    }

    private static int mix(String id) {
        int h = id.hashCode() * 0x9E3779B1;
        return h ^ (h >>> 15);
    }

    static int compareIds(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
