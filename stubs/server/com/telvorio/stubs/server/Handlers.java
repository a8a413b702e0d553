package com.telvorio.stubs.server;

import com.telvorio.stubs.server.StandInServer.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in server (test only, not part of the app): what each route of the stand-in REST server
 * does, on the data of {@link Store}. Responses carry the JSON keys the app's models parse (their
 * field names). Route names are defined in {@link StandInServer#defineRoutes}.
 */
class Handlers {
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final StandInServer server;

    Handlers(StandInServer server) {
        this.server = server;
    }

    void handle(String name, Call c) throws IOException, JSONException {
        Store s = server.store;
        delayVideo(name, c, s);
        synchronized (s) {
            handle(name, c, s);
        }
    }

    /**
     * Setting "videoDelayMillis": each video file sent waits that long first (outside the data's
     * lock), so that a test can act while a download still runs.
     */
    private static void delayVideo(String name, Call c, Store s) {
        long delay;
        synchronized (s) {
            delay = "videoFile".equals(name) && "GET".equals(c.method) ? s.settings.optLong("videoDelayMillis", 0) : 0;
        }
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void handle(String name, Call c, Store s) throws IOException, JSONException {
        String[] a = c.args;
        switch (name) {
            case "reset":
                server.reset();
                c.noContent();
                return;
            case "settings":
                Store.copyInto(c.json(), s.settings);
                c.send(200, s.settings);
                return;
            case "ssoLogout":
                // single log-out: ends the browser's (cookie) session
                if (c.session != null && c.byCookie) {
                    s.sessions.remove(c.session.getString("token"));
                }
                c.headers().add("Set-Cookie", "sessionid=; Path=/; Max-Age=0");
                c.html("Signed out", "<p>You are signed out of single sign-on.</p>");
                return;
            // ------------------------------------------------------------ login
            case "login":
                c.session(201, s.login(c.param("username", "email"), c.param("password")));
                return;
            case "logout":
                s.deleteToken(c.session, a[0]);
                c.noContent();
                return;
            case "versionCheck":
                versionCheck(c, s);
                return;
            case "autoLogin": {
                JSONObject session = s.autoLogin(c.param("token", "code", "autologin"));
                JSONObject interview = s.interview(session.getString("interviewId"));
                c.headers().set("X-HvApi-InterviewId", interview.getString("id"));
                c.headers().set("X-HvApi-PositionId", interview.getString("positionId"));
                c.headers().set("X-HvApi-Email", session.getString("username"));
                c.session(200, session);
                return;
            }
            case "liveLogin":
                c.session(200, s.liveLogin(c.param("code", "interviewCode"), c.param("participantCode", "participant_code")));
                return;
            case "ssoCheck":
                c.send(200, s.ssoCheck(c.param("username", "email")));
                return;
            case "ssoLoginCheck": {
                String secret = s.newSsoSecret();
                JSONObject r = new JSONObject();
                r.put("secret", secret);
                r.put("url", server.getBaseUrl() + "/sso/idp/?secret=" + secret);
                c.send(201, r);
                return;
            }
            case "ssoIdp":
                ssoIdp(c, s);
                return;
            case "ssoLogin":
                c.session(200, s.ssoLogin(c.param("secret")));
                return;
            case "page":
                c.html(c.path, "<p>" + ("/sso/complete/".equals(c.path) ? "Single sign-on complete. Return to the app." : "Stand-in page.") + "</p>");
                return;
            // ------------------------------------------------------------ account, user
            case "accountSelf":
                c.send(200, accountJson(c, s));
                return;
            case "usersSelf":
                c.send(200, selfJson(c, s));
                return;
            case "userCheck": {
                JSONObject me = s.user(c.username());
                JSONObject u = s.user(c.param("email"));
                if (me == null || u == null || !u.getString("accountId").equals(me.getString("accountId"))) {
                    throw ApiException.notFound("user " + c.param("email"));
                }
                c.send(200, userJson(u));
                return;
            }
            case "userThumbnail": {
                if (c.session == null) {
                    throw ApiException.forbidden("not logged in");
                }
                JSONObject u = s.user(a[0]);
                if (u == null) {
                    throw ApiException.notFound("user " + a[0]);
                }
                c.send(200, "image/png", Media.thumbnail(u.getString("username")));
                return;
            }
            case "evaluations":
                c.send(200, evaluations(c, s, a[0]));
                return;
            case "schedule":
                c.send(200, schedule(c, s, a[0]));
                return;
            case "customStates":
                c.send(200, myAccount(c, s).optJSONArray("customStates") != null ? myAccount(c, s).getJSONArray("customStates") : new JSONArray());
                return;
            case "accountTags": {
                JSONObject account = myAccount(c, s);
                if (!account.getString("id").equals(a[0])) {
                    throw ApiException.forbidden("not your account");
                }
                String q = c.param("q");
                JSONArray out = new JSONArray();
                JSONArray tags = account.optJSONArray("tags");
                for (int i = 0; tags != null && i < tags.length(); i++) {
                    JSONObject t = tags.getJSONObject(i);
                    if (q == null || t.getString("name").toLowerCase(Locale.US).contains(q.toLowerCase(Locale.US))) {
                        out.put(t);
                    }
                }
                c.send(200, out);
                return;
            }
            case "shaker": {
                JSONObject i = s.readableInterview(c.session, a[1], a[2]);
                if (!s.accountOf(i).getString("id").equals(a[0]) || !i.has("shaker")) {
                    throw ApiException.notFound("shaker details");
                }
                JSONObject r = new JSONObject();
                r.put("disable_shaker_icon", shakerDisabled(s, i.getJSONObject("shaker")));
                c.send(200, r);
                return;
            }
            case "shakerCreate":
                shakerCreate(c, s);
                return;
            case "accountFeatures": {
                JSONObject account = myAccount(c, s);
                if (!account.getString("id").equals(a[0])) {
                    throw ApiException.forbidden("not your account");
                }
                c.send(200, account.optJSONObject("features") != null ? account.getJSONObject("features") : new JSONObject());
                return;
            }
            case "teamFeatures": {
                JSONObject team = s.teams.get(a[0]);
                if (team == null) {
                    throw ApiException.notFound("team " + a[0]);
                }
                c.send(200, team.optJSONObject("features") != null ? team.getJSONObject("features") : new JSONObject());
                return;
            }
            case "positionFeatures":
                c.send(200, s.features(s.readablePosition(c.session, a[0])));
                return;
            // ------------------------------------------------------------ positions
            case "positions":
                c.send(200, positions(c, s));
                return;
            case "position":
                c.send(200, positionJson(c, s, s.readablePosition(c.session, a[0])));
                return;
            case "questions": {
                JSONObject p = s.readablePosition(c.session, a[0]);
                c.send(200, questions(s, p, null));
                return;
            }
            case "sections": {
                JSONObject p = s.readablePosition(c.session, a[0]);
                c.send(200, sections(s, p));
                return;
            }
            case "addInterview":
                c.send(201, addInterview(c, s, s.readablePosition(c.session, a[0])));
                return;
            case "evaluatorSuggestions":
                c.send(200, evaluatorSuggestions(c, s, s.readablePosition(c.session, a[0])));
                return;
            case "interviews":
                c.send(200, interviews(c, s, s.readablePosition(c.session, a[0])));
                return;
            // ------------------------------------------------------------ one interview
            case "interviewV1": {
                JSONObject i = s.readableInterview(c.session, a[0], a[1]);
                c.send(200, interviewJson(c, s, i, true, "0".equals(a[0])));
                return;
            }
            case "interviewBeta":
                c.send(200, interviewJson(c, s, s.readableInterview(c.session, a[0], a[1]), tagsParam(c), false));
                return;
            case "interviewBetaById":
                c.send(200, interviewJson(c, s, s.readableInterview(c.session, null, a[0]), tagsParam(c), true));
                return;
            case "interviewByEvi": {
                String evi = c.param("evi");
                if (evi == null) {
                    throw ApiException.badRequest("EviRequired", "evi is required");
                }
                JSONArray out = new JSONArray();
                out.put(interviewJson(c, s, s.readableInterview(c.session, null, evi), true, true));
                c.send(200, out);
                return;
            }
            case "answers": {
                JSONObject i = s.readableInterview(c.session, a[0], a[1]);
                c.send(200, answers(c, s, i, i.optJSONArray("answers")));
                return;
            }
            case "sessions": {
                JSONObject i = s.readableInterview(c.session, a[0], a[1]);
                JSONArray out = new JSONArray();
                JSONArray sessions = i.optJSONArray("sessions");
                for (int k = 0; sessions != null && k < sessions.length(); k++) {
                    JSONObject session = Store.copy(sessions.getJSONObject(k));
                    session.remove("answers");
                    JSONArray ids = session.optJSONArray("questionIds");
                    session.remove("questionIds");
                    session.put("questions", questions(s, s.position(i.getString("positionId")), ids != null ? ids : new JSONArray()));
                    expandVideo(s, session);
                    out.put(session);
                }
                c.send(200, out);
                return;
            }
            case "sessionAnswers": {
                JSONObject i = s.readableInterview(c.session, a[0], a[1]);
                c.send(200, answers(c, s, i, sessionAnswers(s, findById(i.optJSONArray("sessions"), a[2], "session"))));
                return;
            }
            case "comments":
                c.send(200, comments(s.readableInterview(c.session, a[0], a[1]), null));
                return;
            case "answerComments": {
                JSONObject i = s.readableInterview(c.session, a[0], a[1]);
                findAnswer(i, a[2]);
                c.send(200, comments(i, a[2]));
                return;
            }
            case "addComment":
                c.send(201, addComment(c, s, s.readableInterview(c.session, a[0], a[1]), null));
                return;
            case "addAnswerComment": {
                JSONObject i = s.readableInterview(c.session, a[0], a[1]);
                findAnswer(i, a[2]);
                c.send(201, addComment(c, s, i, a[2]));
                return;
            }
            case "deleteComment":
                deleteComment(c, s.readableInterview(c.session, a[0], a[1]), null, a[2]);
                c.noContent();
                return;
            case "deleteAnswerComment":
                deleteComment(c, s.readableInterview(c.session, a[0], a[1]), a[2], a[3]);
                c.noContent();
                return;
            case "evaluators":
                c.send(200, evaluators(s, s.readableInterview(c.session, a[0], a[1])));
                return;
            case "addEvaluators":
                c.send(200, addEvaluators(c, s, s.readableInterview(c.session, a[0], a[1])));
                return;
            case "rateInterview": {
                JSONObject i = s.readableInterview(c.session, a[0], a[1]);
                JSONObject rec = evaluationFor(c, s, i);
                rec.put("rating", rating(c, s, i));
                completeUnlessSuppressed(c, rec);
                c.send(200, s.evaluationJson(i, c.username()));
                return;
            }
            case "rateAnswer": {
                JSONObject i = s.readableInterview(c.session, a[0], a[1]);
                findAnswer(i, a[2]);
                JSONObject rec = evaluationFor(c, s, i);
                if (!rec.has("answerRatings")) {
                    rec.put("answerRatings", new JSONObject());
                }
                int r = rating(c, s, i);
                rec.getJSONObject("answerRatings").put(a[2], r);
                completeUnlessSuppressed(c, rec);
                JSONObject out = new JSONObject();
                out.put("rating", r);
                c.send(200, out);
                return;
            }
            case "decision":
                c.send(200, decision(c, s, s.readableInterview(c.session, a[0], a[1])));
                return;
            case "submitEvaluation":
                c.send(200, submitEvaluation(c, s, s.readableInterview(c.session, a[0], a[1]), a[2]));
                return;
            case "submitFeedback": {
                JSONObject i = s.readableInterview(c.session, a[0], a[1]);
                ownEvaluation(c, a[2]);
                JSONObject rec = evaluationFor(c, s, i);
                rec.put("recommendation", c.json().opt("recommendation") != null ? c.json().get("recommendation") : JSONObject.NULL);
                rec.put("isComplete", true);
                c.send(200, s.evaluationJson(i, c.username()));
                return;
            }
            case "publicCode":
                c.send(200, codeJson(s.readableInterview(c.session, a[0], a[1])));
                return;
            case "answerPublicCode": {
                JSONObject i = s.readableInterview(c.session, a[0], a[1]);
                c.send(200, codeJson(findAnswer(i, a[2])));
                return;
            }
            case "createPublicCode":
            case "createAnswerPublicCode": {
                JSONObject i = s.readableInterview(c.session, a[0], a[1]);
                if (!s.feature(s.position(i.getString("positionId")), "public_link", false)) {
                    throw ApiException.forbidden("public links are disabled for this position");
                }
                JSONObject target = a.length > 2 ? findAnswer(i, a[2]) : i;
                if (!target.has("publicCode") || target.isNull("publicCode")) {
                    target.put("publicCode", s.randomCode(10, CODE_ALPHABET));
                }
                c.headers().set("X-HvApi-Interview-Public-Code", target.getString("publicCode"));
                c.send(201, codeJson(target));
                return;
            }
            case "deletePublicCode":
            case "deleteAnswerPublicCode": {
                JSONObject i = s.readableInterview(c.session, a[0], a[1]);
                JSONObject target = a.length > 2 ? findAnswer(i, a[2]) : i;
                if (!target.has("publicCode") || target.isNull("publicCode")) {
                    throw ApiException.notFound("public link");
                }
                target.remove("publicCode");
                c.noContent();
                return;
            }
            case "addTag":
                c.send(201, addTag(c, s, s.readableInterview(c.session, a[0], a[1])));
                return;
            case "setCustomAssessment":
                c.send(200, customAssessment(c, s, s.readableInterview(c.session, a[0], a[1]), a[2], true));
                return;
            case "deleteCustomAssessment":
                customAssessment(c, s, s.readableInterview(c.session, a[0], a[1]), a[2], false);
                c.noContent();
                return;
            case "thirdPartyAssessments": {
                JSONObject i = s.readableInterview(c.session, null, a[0]);
                c.send(200, i.optJSONArray("thirdPartyAssessments") != null ? i.getJSONArray("thirdPartyAssessments") : new JSONArray());
                return;
            }
            case "setCustomState":
                c.send(200, setCustomState(c, s, s.readableInterview(c.session, null, a[0])));
                return;
            case "evaluationStarted": {
                JSONObject i = s.readableInterview(c.session, null, a[0]);
                JSONObject rec = evaluationFor(c, s, i);
                if (!rec.has("startedDate")) {
                    rec.put("startedDate", Store.date(System.currentTimeMillis()));
                }
                c.send(200, s.evaluationJson(i, c.username()));
                return;
            }
            case "thumbnail": {
                if (c.session == null) {
                    throw ApiException.forbidden("not logged in");
                }
                JSONObject i = s.readableInterview(c.session, null, a[0]);
                if (!i.optBoolean("thumbnail")) {
                    throw ApiException.notFound("thumbnail");
                }
                c.send(200, "image/png", Media.thumbnail(i.getString("id")));
                return;
            }
            case "log": {
                JSONObject entry = new JSONObject();
                entry.put("username", c.username());
                entry.put("message", c.json().optString("message"));
                entry.put("code", c.json().opt("code"));
                entry.put("createDate", Store.date(System.currentTimeMillis()));
                s.logs.put(entry);
                c.send(201, entry);
                return;
            }
            case "liveInterview":
                c.send(200, liveInterview(c, s, a[0]));
                return;
            case "liveSurvey":
                c.send(201, liveSurvey(c, s, a[0]));
                return;
            // ------------------------------------------------------------ files
            case "video":
                c.send(200, videoJson(c, s, a[0]));
                return;
            case "document":
            case "resume":
                document(c, s, a[0], "resume".equals(name));
                return;
            case "videoFile": {
                checkSignature(c);
                JSONObject v = s.videos.get(a[0]);
                if (v == null) {
                    throw ApiException.notFound("video " + a[0]);
                }
                c.send(200, "video/mp4", Media.video(a[0], v.optInt("size", 24 * 1024), v.optInt("duration", 60),
                        v.optInt("width", 640), v.optInt("height", 360)));
                return;
            }
            case "videoPlaylist": {
                // an HLS playlist of one segment, the video's MP4 file (videos seeded with "hls")
                checkSignature(c);
                JSONObject v = s.videos.get(a[0]);
                if (v == null || !v.optBoolean("hls")) {
                    throw ApiException.notFound("video playlist " + a[0]);
                }
                int duration = v.optInt("duration", 60);
                String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + duration + "\n#EXTINF:" + duration
                        + ".0,\n" + signedUrl("/media/videos/" + a[0] + ".mp4") + "\n#EXT-X-ENDLIST\n";
                c.send(200, "application/vnd.apple.mpegurl", playlist.getBytes("UTF-8"));
                return;
            }
            case "documentFile": {
                checkSignature(c);
                JSONObject d = s.documents.get(a[0]);
                if (d == null) {
                    throw ApiException.notFound("document " + a[0]);
                }
                c.send(200, d.optString("contentType", "text/plain"), d.optString("text").getBytes("UTF-8"));
                return;
            }
            case "file": {
                JSONObject files = s.settings.optJSONObject("files");
                if (files == null || !files.has(c.path)) {
                    throw ApiException.notFound(c.path);
                }
                c.send(200, "text/plain; charset=utf-8", files.getString(c.path).getBytes("UTF-8"));
                return;
            }
            case "publicViewer":
                publicViewer(c, s, a[0]);
                return;
            default:
                throw new IllegalStateException("no handler " + name);
        }
    }

    // ---------------------------------------------------------------- login helpers

    private void versionCheck(Call c, Store s) throws IOException, JSONException {
        String version = c.param("version", "app_version");
        String minimum = s.settings.optString("minimumVersion", "0");
        JSONObject r = new JSONObject();
        r.put("minimumVersion", minimum);
        r.put("latestVersion", s.settings.optString("latestVersion", minimum));
        if (version != null && !version.isEmpty() && compareVersions(version, minimum) < 0) {
            throw new ApiException(400, "UnsupportedVersion", "version " + version + " is no longer supported");
        }
        r.put("supported", true);
        c.send(200, r);
    }

    static int compareVersions(String a, String b) {
        String[] pa = a.split("[^0-9]+");
        String[] pb = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length && !pa[i].isEmpty() ? Integer.parseInt(pa[i]) : 0;
            int vb = i < pb.length && !pb[i].isEmpty() ? Integer.parseInt(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    /** The identity provider page the SSO URL opens: asks for the user, then returns to the app. */
    private void ssoIdp(Call c, Store s) throws IOException, JSONException {
        String secret = c.param("secret");
        String username = c.param("username");
        if (username == null) {
            c.html("Single sign-on", "<form method=\"post\" action=\"/sso/idp/\"><input type=\"hidden\" name=\"secret\" value=\""
                    + secret + "\"><input name=\"username\"><button>Sign in</button></form>");
            return;
        }
        s.ssoAuthorize(secret, username);
        c.redirect(server.getBaseUrl() + "/sso/complete/?sso-login=complete");
    }

    // ---------------------------------------------------------------- account, users

    private JSONObject myAccount(Call c, Store s) throws JSONException {
        JSONObject user = s.user(c.username());
        if (user == null) {
            if (c.session.has("interviewId")) {
                return s.accountOf(s.interview(c.session.getString("interviewId")));
            }
            throw ApiException.forbidden("no account");
        }
        return s.accounts.get(user.getString("accountId"));
    }

    private JSONObject accountJson(Call c, Store s) throws JSONException {
        JSONObject account = myAccount(c, s);
        JSONObject user = s.user(c.username());
        JSONObject r = new JSONObject();
        r.put("id", account.getString("id"));
        r.put("name", account.optString("name"));
        JSONObject f = new JSONObject();
        f.put("tagsAccountAdmin", user != null && user.optBoolean("tagsAccountAdmin"));
        r.put("features", f);
        r.put("notificationBanner", account.has("notificationBanner") ? account.get("notificationBanner") : JSONObject.NULL);
        return r;
    }

    private JSONObject selfJson(Call c, Store s) throws JSONException {
        JSONObject user = s.user(c.username());
        if (user == null) {
            // a guest of a live interview
            JSONObject guest = new JSONObject();
            guest.put("id", "guest-" + c.session.getString("id"));
            guest.put("fullName", c.session.optString("guestName"));
            return guest;
        }
        return userJson(user);
    }

    static JSONObject userJson(JSONObject user) throws JSONException {
        JSONObject u = new JSONObject();
        for (String k : new String[]{"id", "uuid", "username", "email", "firstName", "lastName"}) {
            if (user.has(k)) {
                u.put(k, user.get(k));
            }
        }
        if (!u.has("email")) {
            u.put("email", user.getString("username"));
        }
        u.put("fullName", fullName(user));
        return u;
    }

    static String fullName(JSONObject person) {
        String name = (person.optString("firstName") + " " + person.optString("lastName")).trim();
        return name.isEmpty() ? person.optString("username", person.optString("email")) : name;
    }

    // ---------------------------------------------------------------- positions

    private JSONArray positions(Call c, Store s) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject p : s.positions.values()) {
            if (s.canSee(c.session, p)) {
                list.add(positionJson(c, s, p));
            }
        }
        String sort = c.param("qs");
        if ("random".equals(sort)) {
            Store.shuffle(list);
        } else if ("date".equals(sort) || sort == null) {
            Store.sort(list, "createDate", true);
        } else {
            Store.sort(list, "title", false);
        }
        return c.array(Store.page(list, intParam(c, "qi", 0), intParam(c, "qr", 0)));
    }

    private JSONObject positionJson(Call c, Store s, JSONObject p) throws JSONException {
        JSONObject r = Store.copy(p);
        r.remove("questions");
        r.remove("sections");
        r.remove("evaluators");
        r.remove("accountId");
        r.put("features", s.features(p));
        JSONObject account = new JSONObject();
        account.put("id", p.getString("accountId"));
        r.put("account", account);
        int count = 0;
        int evaluated = 0;
        for (JSONObject i : s.interviews.values()) {
            if (i.getString("positionId").equals(p.getString("id"))) {
                count++;
                JSONObject rec = s.evaluationRecordOrNull(i, c.username());
                if (rec != null && (rec.optBoolean("isComplete") || rec.optInt("rating") > 0)) {
                    evaluated++;
                }
            }
        }
        r.put("interviewCount", count);
        r.put("evaluatedCount", evaluated);
        return r;
    }

    /** Sections with their forms; a form lists question ids, which become the question objects. */
    private JSONArray sections(Store s, JSONObject p) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray sections = p.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = Store.copy(sections.getJSONObject(i));
            JSONArray forms = section.optJSONArray("forms");
            for (int f = 0; forms != null && f < forms.length(); f++) {
                JSONObject form = forms.getJSONObject(f);
                JSONArray ids = form.optJSONArray("questionIds");
                form.remove("questionIds");
                form.put("questions", questions(s, p, ids != null ? ids : new JSONArray()));
            }
            out.put(section);
        }
        return out;
    }

    private JSONObject addInterview(Call c, Store s, JSONObject p) throws JSONException {
        JSONObject body = c.json();
        String email = body.optString("email", "").trim();
        if (email.isEmpty() || !email.contains("@")) {
            throw ApiException.badRequest("InvalidEmail", "a valid email is required");
        }
        JSONObject i = new JSONObject();
        i.put("id", s.newId());
        i.put("positionId", p.getString("id"));
        for (String k : new String[]{"firstName", "lastName", "phone"}) {
            i.put(k, body.optString(k, ""));
        }
        i.put("email", email);
        i.put("status", "invited");
        i.put("createDate", Store.date(System.currentTimeMillis()));
        i.put("invitedBy", c.username());
        s.interviews.put(i.getString("id"), i);
        return interviewJson(c, s, i, false, false);
    }

    private JSONArray evaluatorSuggestions(Call c, Store s, JSONObject p) throws JSONException {
        String q = c.param("q", "email");
        q = q == null ? "" : q.toLowerCase(Locale.US);
        JSONArray out = new JSONArray();
        for (JSONObject u : s.users.values()) {
            if (u.getString("accountId").equals(p.getString("accountId"))
                    && (u.getString("username").toLowerCase(Locale.US).startsWith(q) || fullName(u).toLowerCase(Locale.US).startsWith(q))
                    && out.length() < 10) {
                out.put(userJson(u));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- interviews

    private JSONArray interviews(Call c, Store s, JSONObject p) throws JSONException {
        boolean tags = tagsParam(c);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject i : s.interviews.values()) {
            if (i.getString("positionId").equals(p.getString("id")) && s.canSeeInterview(c.session, i)) {
                JSONObject json = interviewJson(c, s, i, tags, false);
                JSONObject eval = json.getJSONObject("myEvaluation");
                json.put("_myRating", eval.optInt("rating"));
                JSONObject results = json.optJSONObject("results");
                json.put("_score", results != null ? results.opt("averageCodevueScore") : JSONObject.NULL);
                JSONObject info = json.optJSONObject("evaluationInfo");
                json.put("_insights", info != null ? info.opt("insightsRankingScaled") : JSONObject.NULL);
                json.put("_date", i.optString("takenDate", i.optString("createDate")));
                list.add(json);
            }
        }
        String sort = c.param("qs");
        String q = c.param("q");
        if (q != null) {
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject json : list) {
                if (json.optString("fullName").toLowerCase(Locale.US).contains(q.toLowerCase(Locale.US))) {
                    found.add(json);
                }
            }
            list = found;
        }
        if ("name".equals(sort)) {
            Store.sort(list, "fullName", false);
        } else if ("my_rating".equals(sort)) {
            Store.sort(list, "_myRating", true);
        } else if ("score".equals(sort)) {
            Store.sort(list, "_score", true);
        } else if ("insights_score".equals(sort)) {
            Store.sort(list, "_insights", true);
        } else if ("start_date".equals(sort)) {
            Store.sort(list, "startTime", false);
        } else if ("random".equals(sort)) {
            Store.shuffle(list);
        } else {
            Store.sort(list, "_date", true);
        }
        List<JSONObject> page = Store.page(list, intParam(c, "qi", 0), intParam(c, "qr", 0));
        for (JSONObject json : page) {
            json.remove("_myRating");
            json.remove("_score");
            json.remove("_insights");
            json.remove("_date");
        }
        return c.array(page);
    }

    private static boolean tagsParam(Call c) {
        return "true".equals(c.query.get("tags"));
    }

    /** The evaluator's view of an interview. */
    private JSONObject interviewJson(Call c, Store s, JSONObject i, boolean tags, boolean withPosition) throws JSONException {
        JSONObject r = Store.copy(i);
        for (String k : new String[]{"evaluations", "answers", "sessions", "comments", "participants", "tagIds",
                "publicCode", "shaker", "thirdPartyAssessments", "customStateId", "live", "invitedBy"}) {
            r.remove(k);
        }
        r.put("fullName", fullName(i));
        r.put("myEvaluation", s.evaluationJson(i, c.username()));
        r.put("hasShakerIntegration", i.has("shaker"));
        r.put("customState", customState(s, i));
        if (tags) {
            r.put("tags", tags(s, i));
        }
        Double score = codevueScore(i);
        if (score != null) {
            JSONObject results = new JSONObject();
            results.put("averageCodevueScore", score.doubleValue());
            r.put("results", results);
        }
        JSONArray sessions = i.optJSONArray("sessions");
        if (sessions != null) {
            r.put("sessionCount", sessions.length());
        }
        if (withPosition) {
            r.put("position", positionJson(c, s, s.position(i.getString("positionId"))));
        }
        return r;
    }

    private static Double codevueScore(JSONObject i) throws JSONException {
        JSONArray answers = i.optJSONArray("answers");
        double sum = 0;
        int n = 0;
        for (int k = 0; answers != null && k < answers.length(); k++) {
            JSONObject answer = answers.getJSONObject(k);
            if (answer.has("score")) {
                sum += answer.getDouble("score");
                n++;
            }
        }
        return n == 0 ? null : Double.valueOf(sum / n);
    }

    private static Object customState(Store s, JSONObject i) throws JSONException {
        if (!i.has("customStateId")) {
            return JSONObject.NULL;
        }
        JSONArray states = s.accountOf(i).optJSONArray("customStates");
        for (int k = 0; states != null && k < states.length(); k++) {
            if (states.getJSONObject(k).getString("id").equals(i.getString("customStateId"))) {
                return states.getJSONObject(k);
            }
        }
        return JSONObject.NULL;
    }

    private static JSONArray tags(Store s, JSONObject i) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray ids = i.optJSONArray("tagIds");
        JSONArray all = s.accountOf(i).optJSONArray("tags");
        for (int k = 0; ids != null && k < ids.length(); k++) {
            for (int t = 0; all != null && t < all.length(); t++) {
                if (all.getJSONObject(t).getString("id").equals(ids.getString(k))) {
                    out.put(all.getJSONObject(t));
                }
            }
        }
        return out;
    }

    private JSONArray answers(Call c, Store s, JSONObject i, JSONArray answers) throws JSONException {
        JSONObject p = s.position(i.getString("positionId"));
        JSONObject rec = s.evaluationRecordOrNull(i, c.username());
        JSONObject ratings = rec != null ? rec.optJSONObject("answerRatings") : null;
        JSONArray out = new JSONArray();
        for (int k = 0; answers != null && k < answers.length(); k++) {
            JSONObject answer = Store.copy(answers.getJSONObject(k));
            if (answer.has("questionId")) {
                JSONArray id = new JSONArray();
                id.put(answer.getString("questionId"));
                answer.put("question", questions(s, p, id).get(0));
            }
            expandVideo(s, answer);
            JSONObject mine = new JSONObject();
            mine.put("rating", ratings != null ? ratings.optInt(answer.getString("id")) : 0);
            answer.put("myEvaluation", mine);
            if (!answer.has("publicCode")) {
                answer.put("publicCode", JSONObject.NULL);
            }
            out.put(answer);
        }
        return out;
    }

    /** The answers of a live session: one per question asked in it, created when first listed. */
    private static JSONArray sessionAnswers(Store s, JSONObject session) throws JSONException {
        if (!session.has("answers")) {
            session.put("answers", new JSONArray());
        }
        JSONArray answers = session.getJSONArray("answers");
        JSONArray ids = session.optJSONArray("questionIds");
        for (int q = 0; ids != null && q < ids.length(); q++) {
            boolean found = false;
            for (int k = 0; k < answers.length(); k++) {
                found |= ids.getString(q).equals(answers.getJSONObject(k).optString("questionId"));
            }
            if (!found) {
                JSONObject answer = new JSONObject();
                answer.put("id", s.newId());
                answer.put("questionId", ids.getString(q));
                answers.put(answer);
            }
        }
        return answers;
    }

    static JSONObject findById(JSONArray array, String id, String what) throws JSONException {
        for (int k = 0; array != null && k < array.length(); k++) {
            if (array.getJSONObject(k).getString("id").equals(id)) {
                return array.getJSONObject(k);
            }
        }
        throw ApiException.notFound(what + " " + id);
    }

    private static JSONObject findAnswer(JSONObject i, String answerId) throws JSONException {
        JSONArray answers = i.optJSONArray("answers");
        for (int k = 0; answers != null && k < answers.length(); k++) {
            if (answers.getJSONObject(k).getString("id").equals(answerId)) {
                return answers.getJSONObject(k);
            }
        }
        JSONArray sessions = i.optJSONArray("sessions");
        for (int k = 0; sessions != null && k < sessions.length(); k++) {
            JSONArray sa = sessions.getJSONObject(k).optJSONArray("answers");
            for (int n = 0; sa != null && n < sa.length(); n++) {
                if (sa.getJSONObject(n).getString("id").equals(answerId)) {
                    return sa.getJSONObject(n);
                }
            }
        }
        throw ApiException.notFound("answer " + answerId);
    }

    private static JSONArray comments(JSONObject i, String answerId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = i.optJSONArray("comments");
        for (int k = 0; all != null && k < all.length(); k++) {
            JSONObject comment = all.getJSONObject(k);
            String on = comment.optString("answerId", null);
            if (answerId == null ? on == null : answerId.equals(on)) {
                out.put(comment);
            }
        }
        return out;
    }

    private JSONObject addComment(Call c, Store s, JSONObject i, String answerId) throws JSONException {
        String text = c.json().optString("text", "").trim();
        if (text.isEmpty()) {
            throw ApiException.badRequest("TextRequired", "the note has no text");
        }
        if (!s.feature(s.position(i.getString("positionId")), "notes", true)) {
            throw ApiException.forbidden("notes are disabled for this position");
        }
        JSONObject comment = new JSONObject();
        comment.put("id", s.newId());
        comment.put("text", text);
        if (c.json().has("offsetMillis")) {
            comment.put("offsetMillis", c.json().getLong("offsetMillis"));
        }
        if (answerId != null) {
            comment.put("answerId", answerId);
        }
        comment.put("createDate", Store.date(System.currentTimeMillis()));
        JSONObject user = s.user(c.username());
        JSONObject author = user != null ? userJson(user) : new JSONObject().put("fullName", c.session.optString("guestName"));
        comment.put("author", author);
        if (!i.has("comments")) {
            i.put("comments", new JSONArray());
        }
        i.getJSONArray("comments").put(comment);
        return comment;
    }

    private static void deleteComment(Call c, JSONObject i, String answerId, String commentId) throws JSONException {
        JSONArray all = i.optJSONArray("comments");
        JSONArray kept = new JSONArray();
        boolean found = false;
        for (int k = 0; all != null && k < all.length(); k++) {
            JSONObject comment = all.getJSONObject(k);
            boolean match = comment.getString("id").equals(commentId)
                    && (answerId == null ? !comment.has("answerId") : answerId.equals(comment.optString("answerId")));
            if (match) {
                String author = comment.getJSONObject("author").optString("username", null);
                if (author == null || !author.equalsIgnoreCase(c.username())) {
                    throw ApiException.forbidden("only the author may delete a note");
                }
                found = true;
            } else {
                kept.put(comment);
            }
        }
        if (!found) {
            throw ApiException.notFound("comment " + commentId);
        }
        i.put("comments", kept);
    }

    private JSONArray evaluators(Store s, JSONObject i) throws JSONException {
        JSONObject p = s.position(i.getString("positionId"));
        JSONArray out = new JSONArray();
        for (JSONObject u : s.users.values()) {
            if (!u.getString("accountId").equals(p.getString("accountId"))) {
                continue;
            }
            JSONArray evaluators = p.optJSONArray("evaluators");
            if (evaluators != null && !Store.contains(evaluators, u.getString("username"))) {
                continue;
            }
            JSONObject json = userJson(u);
            JSONObject rec = s.evaluationRecordOrNull(i, u.getString("username"));
            JSONObject context = new JSONObject();
            context.put("isAssigned", rec != null && rec.optBoolean("isAssigned"));
            json.put("interviewContext", context);
            out.put(json);
        }
        return out;
    }

    /** Assigns evaluators; unknown people are invited as users of the position's account. */
    private JSONArray addEvaluators(Call c, Store s, JSONObject i) throws JSONException {
        JSONObject p = s.position(i.getString("positionId"));
        JSONObject body = c.json();
        JSONArray assignments = body.optJSONArray("assignments");
        if (body.optBoolean("assignAll")) {
            for (JSONObject u : s.users.values()) {
                if (u.getString("accountId").equals(p.getString("accountId"))) {
                    s.evaluationRecord(i, u.getString("username")).put("isAssigned", true);
                }
            }
        }
        for (int k = 0; assignments != null && k < assignments.length(); k++) {
            JSONObject as = assignments.getJSONObject(k);
            String username = as.optString("evaluatorUsername", "").trim();
            if (username.isEmpty() || !username.contains("@")) {
                throw ApiException.badRequest("InvalidEmail", "an evaluator needs an email address");
            }
            JSONObject u = s.user(username);
            if (u == null) {
                u = new JSONObject();
                u.put("id", s.newId());
                u.put("uuid", java.util.UUID.randomUUID().toString());
                u.put("username", username);
                u.put("firstName", as.optString("evaluatorFirstName", ""));
                u.put("lastName", as.optString("evaluatorLastName", ""));
                u.put("accountId", p.getString("accountId"));
                u.put("invited", true);
                s.users.put(username.toLowerCase(Locale.US), u);
            } else if (!u.getString("accountId").equals(p.getString("accountId"))) {
                throw ApiException.forbidden(username + " belongs to another account");
            }
            JSONArray evaluators = p.optJSONArray("evaluators");
            if (evaluators != null && !Store.contains(evaluators, username)) {
                evaluators.put(u.getString("username"));
            }
            s.evaluationRecord(i, u.getString("username")).put("isAssigned", as.optBoolean("isAssigned", true));
        }
        return evaluators(s, i);
    }

    private JSONObject evaluationFor(Call c, Store s, JSONObject i) throws JSONException {
        if (c.username() == null) {
            throw ApiException.forbidden("guests do not evaluate");
        }
        return s.evaluationRecord(i, c.username());
    }

    private static void ownEvaluation(Call c, String username) {
        if (c.username() == null || !c.username().equalsIgnoreCase(username)) {
            throw ApiException.forbidden("not your evaluation");
        }
    }

    /** Ratings and decisions complete the evaluation unless X-Suppress-Complete-Evaluation is "true". */
    private static void completeUnlessSuppressed(Call c, JSONObject rec) throws JSONException {
        if (!"true".equalsIgnoreCase(c.ex.getRequestHeaders().getFirst("X-Suppress-Complete-Evaluation"))) {
            rec.put("isComplete", true);
        }
    }

    private int rating(Call c, Store s, JSONObject i) throws JSONException {
        JSONObject p = s.position(i.getString("positionId"));
        if (!s.feature(p, "ratings", true)) {
            throw ApiException.forbidden("ratings are disabled for this position");
        }
        if (!c.json().has("rating")) {
            throw ApiException.badRequest("InvalidRating", "rating is required");
        }
        int r = c.json().getInt("rating");
        if (r < 0 || r > p.optInt("ratingMax", 5)) {
            throw ApiException.badRequest("InvalidRating", "rating must be 0.." + p.optInt("ratingMax", 5));
        }
        return r;
    }

    private JSONObject decision(Call c, Store s, JSONObject i) throws JSONException {
        JSONObject p = s.position(i.getString("positionId"));
        String d = c.json().optString("decision", null);
        if (!"yes".equals(d) && !"no".equals(d) && !"maybe".equals(d)) {
            throw ApiException.badRequest("InvalidDecision", "decision must be yes, no or maybe");
        }
        if (!s.feature(p, "recommendations", true)) {
            throw ApiException.forbidden("recommendations are disabled for this position");
        }
        if ("maybe".equals(d) && !s.feature(p, "maybe_recommendations", false)) {
            throw ApiException.badRequest("InvalidDecision", "maybe is not allowed for this position");
        }
        JSONObject rec = evaluationFor(c, s, i);
        rec.put("decision", d);
        completeUnlessSuppressed(c, rec);
        return s.evaluationJson(i, c.username());
    }

    private JSONObject submitEvaluation(Call c, Store s, JSONObject i, String username) throws JSONException {
        ownEvaluation(c, username);
        JSONObject p = s.position(i.getString("positionId"));
        JSONObject rec = evaluationFor(c, s, i);
        boolean complete = c.json().optBoolean("isComplete", true);
        if (complete) {
            if (s.feature(p, "require_ratings", false) && rec.optInt("rating") == 0 && !rec.has("answerRatings")) {
                throw ApiException.badRequest("RatingRequired", "a rating is required");
            }
            if (s.feature(p, "require_recommendations", false) && !rec.has("decision")) {
                throw ApiException.badRequest("RecommendationRequired", "a recommendation is required");
            }
        }
        rec.put("isComplete", complete);
        return s.evaluationJson(i, c.username());
    }

    private static JSONObject codeJson(JSONObject target) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("code", target.has("publicCode") ? target.get("publicCode") : JSONObject.NULL);
        return r;
    }

    private JSONObject addTag(Call c, Store s, JSONObject i) throws JSONException {
        JSONObject p = s.position(i.getString("positionId"));
        JSONObject account = s.accountOf(i);
        String name = c.json().optString("name", "").trim();
        String id = c.json().optString("id", null);
        if (name.isEmpty() && id == null) {
            throw ApiException.badRequest("TagNameRequired", "a tag needs a name");
        }
        if (!account.has("tags")) {
            account.put("tags", new JSONArray());
        }
        JSONArray all = account.getJSONArray("tags");
        JSONObject tag = null;
        for (int k = 0; k < all.length(); k++) {
            JSONObject t = all.getJSONObject(k);
            if (id != null ? t.getString("id").equals(id) : t.getString("name").equalsIgnoreCase(name)) {
                tag = t;
            }
        }
        if (tag == null) {
            if (id != null) {
                throw ApiException.notFound("tag " + id);
            }
            JSONObject user = s.user(c.username());
            if (user == null || !user.optBoolean("tagsAccountAdmin") || !s.feature(p, "tags_accountadmin", true)) {
                throw ApiException.forbidden("only tag administrators create tags");
            }
            tag = new JSONObject();
            tag.put("id", s.newId());
            tag.put("name", name);
            all.put(tag);
        }
        if (!i.has("tagIds")) {
            i.put("tagIds", new JSONArray());
        }
        if (!Store.contains(i.getJSONArray("tagIds"), tag.getString("id"))) {
            i.getJSONArray("tagIds").put(tag.getString("id"));
        }
        return tag;
    }

    private JSONObject customAssessment(Call c, Store s, JSONObject i, String assessmentId, boolean set) throws JSONException {
        JSONObject p = s.position(i.getString("positionId"));
        JSONObject assessment = p.optJSONObject("customAssessment");
        if (assessment == null || !assessment.getString("id").equals(assessmentId)) {
            throw ApiException.notFound("custom assessment " + assessmentId);
        }
        JSONObject rec = evaluationFor(c, s, i);
        if (!rec.has("customAssessments")) {
            rec.put("customAssessments", new JSONObject());
        }
        if (set) {
            String optionId = c.json().has("customAssessmentOptionId") ? c.json().get("customAssessmentOptionId").toString() : null;
            findById(assessment.optJSONArray("options"), optionId, "custom assessment option");
            rec.getJSONObject("customAssessments").put(assessmentId, optionId);
        } else if (rec.getJSONObject("customAssessments").remove(assessmentId) == null) {
            throw ApiException.notFound("custom assessment value");
        }
        return s.evaluationJson(i, c.username());
    }

    private JSONObject setCustomState(Call c, Store s, JSONObject i) throws JSONException {
        Object id = c.json().opt("customStateId");
        if (id == null || id == JSONObject.NULL || "".equals(id)) {
            i.remove("customStateId");
        } else {
            findById(s.accountOf(i).optJSONArray("customStates"), id.toString(), "custom state");
            i.put("customStateId", id.toString());
        }
        return interviewJson(c, s, i, false, false);
    }

    /** The interview's Shaker integration is switched off, or the setting shakerDisabled switches off every one. */
    private static boolean shakerDisabled(Store s, JSONObject shaker) {
        return shaker.optBoolean("disabled") || "true".equals(s.settings.optString("shakerDisabled"));
    }

    private void shakerCreate(Call c, Store s) throws IOException, JSONException {
        String interviewId = c.param("interviewId");
        JSONObject i = s.readableInterview(c.session, c.param("positionId"), interviewId);
        JSONObject shaker = i.optJSONObject("shaker");
        if (shaker == null || shakerDisabled(s, shaker)) {
            throw ApiException.badRequest("ShakerNotAvailable", "no Shaker integration for this interview");
        }
        JSONObject r = new JSONObject();
        if (!shaker.has("assessmentId")) {
            shaker.put("assessmentId", s.newId());
            r.put("status", "created");
            r.put("details", "Assessment created for " + fullName(i));
        } else {
            r.put("status", "existing");
            r.put("details", "Assessment already sent to " + fullName(i));
        }
        r.put("assessment_url", server.getBaseUrl() + "/integrations/shaker/assessments/" + shaker.getString("assessmentId") + "/");
        c.send(200, r);
    }

    // ---------------------------------------------------------------- evaluations, schedule

    private JSONArray evaluations(Call c, Store s, String username) throws JSONException {
        ownEvaluation(c, username);
        boolean complete = "true".equals(c.param("complete"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject i : s.interviews.values()) {
            JSONObject rec = s.evaluationRecordOrNull(i, username);
            if (rec == null || !(rec.optBoolean("isAssigned") || rec.optBoolean("isComplete"))
                    || rec.optBoolean("isComplete") != complete || !s.canSeeInterview(c.session, i)) {
                continue;
            }
            JSONObject e = s.evaluationJson(i, username);
            JSONObject interview = interviewJson(c, s, i, false, true);
            e.put("interview", interview);
            e.put("position", interview.get("position"));
            e.put("fullName", fullName(i));
            e.put("_date", i.optString("takenDate", i.optString("createDate")));
            JSONObject info = i.optJSONObject("evaluationInfo");
            e.put("_insights", info != null ? info.opt("insightsRankingScaled") : JSONObject.NULL);
            list.add(e);
        }
        String sort = c.param("qs");
        if ("name".equals(sort)) {
            Store.sort(list, "fullName", false);
        } else if ("insights_score".equals(sort)) {
            Store.sort(list, "_insights", true);
        } else {
            Store.sort(list, "_date", true);
        }
        List<JSONObject> page = Store.page(list, intParam(c, "qi", 0), intParam(c, "qr", 0));
        for (JSONObject e : page) {
            e.remove("_date");
            e.remove("_insights");
        }
        return c.array(page);
    }

    /** The live interview sessions the user takes part in, one entry per session. */
    private JSONArray schedule(Call c, Store s, String username) throws JSONException {
        ownEvaluation(c, username);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject i : s.interviews.values()) {
            JSONArray sessions = i.optJSONArray("sessions");
            if (sessions == null || !isParticipant(i, username) || !s.canSeeInterview(c.session, i)) {
                continue;
            }
            for (int k = 0; k < sessions.length(); k++) {
                JSONObject session = sessions.getJSONObject(k);
                if (session.optBoolean("canceled")) {
                    continue;
                }
                JSONObject e = new JSONObject();
                e.put("id", session.getString("id"));
                e.put("name", session.optString("name"));
                e.put("startTime", session.opt("startTime"));
                e.put("endTime", session.opt("endTime"));
                JSONObject brief = new JSONObject();
                brief.put("id", i.getString("id"));
                brief.put("positionId", i.getString("positionId"));
                brief.put("firstName", i.optString("firstName"));
                brief.put("lastName", i.optString("lastName"));
                brief.put("fullName", fullName(i));
                brief.put("code", i.opt("code"));
                brief.put("startTime", i.opt("startTime"));
                brief.put("status", i.opt("status"));
                JSONObject position = new JSONObject();
                JSONObject p = s.position(i.getString("positionId"));
                position.put("id", p.getString("id"));
                position.put("title", p.optString("title"));
                position.put("interviewType", p.opt("interviewType"));
                brief.put("position", position);
                e.put("interview", brief);
                list.add(e);
            }
        }
        Store.sort(list, "startTime", false);
        return c.array(list);
    }

    private static boolean isParticipant(JSONObject i, String username) throws JSONException {
        JSONArray participants = i.optJSONArray("participants");
        for (int k = 0; participants != null && k < participants.length(); k++) {
            if (username.equalsIgnoreCase(participants.getJSONObject(k).optString("username"))) {
                return true;
            }
        }
        return false;
    }

    /** The video-quality survey after a live interview: ratings 0-5 (0 = not given), kept on the interview. */
    private JSONObject liveSurvey(Call c, Store s, String code) throws JSONException {
        JSONObject i = s.interviewByCode(code);
        if (i == null || !i.has("live")) {
            throw ApiException.notFound("live interview " + code);
        }
        s.readableInterview(c.session, null, i.getString("id"));
        JSONObject body = c.json();
        JSONObject r = new JSONObject();
        for (String key : new String[]{"videoQuality", "audioQuality"}) {
            int value = body.optInt(key, -1);
            if (value < 0 || value > 5) {
                throw ApiException.badRequest("InvalidRating", key + " must be 0-5");
            }
            r.put(key, value);
        }
        r.put("comment", body.optString("comment"));
        r.put("role", body.optString("role"));
        r.put("username", c.username());
        r.put("createDate", Store.date(System.currentTimeMillis()));
        if (!i.has("surveys")) {
            i.put("surveys", new JSONArray());
        }
        i.getJSONArray("surveys").put(r);
        return r;
    }

    /** The candidate-side live interview, by its code (for live logins). */
    private JSONObject liveInterview(Call c, Store s, String code) throws JSONException {
        JSONObject i = s.interviewByCode(code);
        if (i == null || !i.has("live")) {
            throw ApiException.notFound("live interview " + code);
        }
        s.readableInterview(c.session, null, i.getString("id"));
        JSONObject r = Store.copy(i.getJSONObject("live"));
        JSONObject p = s.position(i.getString("positionId"));
        r.put("id", i.getString("id"));
        r.put("code", i.getString("code"));
        r.put("positionId", p.getString("id"));
        r.put("positionTitle", p.optString("title"));
        r.put("candidateName", fullName(i));
        r.put("isTaken", "complete".equalsIgnoreCase(i.optString("status")));
        JSONArray sessions = new JSONArray();
        JSONArray all = i.optJSONArray("sessions");
        for (int k = 0; all != null && k < all.length(); k++) {
            JSONObject session = Store.copy(all.getJSONObject(k));
            session.remove("answers");
            JSONArray ids = session.optJSONArray("questionIds");
            session.remove("questionIds");
            session.put("questions", questions(s, p, ids != null ? ids : new JSONArray()));
            sessions.put(session);
        }
        r.put("sessions", sessions);
        return r;
    }

    // ---------------------------------------------------------------- files

    private JSONObject videoJson(Call c, Store s, String videoId) throws JSONException {
        JSONObject v = s.videos.get(videoId);
        if (v == null) {
            throw ApiException.notFound("video " + videoId);
        }
        if (v.has("interviewId")) {
            s.readableInterview(c.session, null, v.getString("interviewId"));
        }
        JSONObject r = videoBrief(s, videoId);
        String file = r.getString("mp4Url");
        if ("true".equals(c.param("include_download_urls"))) {
            JSONObject get = new JSONObject();
            get.put("mp4", file);
            r.put("downloadUrls", get);
            JSONObject head = new JSONObject();
            head.put("mp4", signedUrl("/media/videos/" + videoId + ".mp4"));
            r.put("downloadHeadUrls", head);
        }
        return r;
    }

    /** A video as embedded in answers, sessions and questions: id, duration, mp4Url, thumbnailUrl. */
    private JSONObject videoBrief(Store s, String videoId) throws JSONException {
        JSONObject v = s.videos.get(videoId);
        JSONObject r = new JSONObject();
        r.put("id", videoId);
        if (v != null) {
            r.put("duration", v.optInt("duration"));
            r.put("mp4Url", signedUrl("/media/videos/" + videoId + ".mp4"));
            if (v.optBoolean("hls")) {
                r.put("hlsUrl", signedUrl("/media/videos/" + videoId + ".m3u8"));
            }
            if (v.has("interviewId")) {
                r.put("thumbnailUrl", server.getBaseUrl() + StandInServer.V1 + "/interviews/" + v.getString("interviewId") + "/thumbnail/");
            }
        }
        return r;
    }

    /** Replaces a {"video": {"id"}} reference by the video with its current URLs. */
    private void expandVideo(Store s, JSONObject holder) throws JSONException {
        JSONObject ref = holder.optJSONObject("video");
        if (ref != null && ref.has("id")) {
            holder.put("video", videoBrief(s, ref.getString("id")));
        }
    }

    /** Copies of the questions with the given ids, their videos expanded. */
    private JSONArray questions(Store s, JSONObject p, JSONArray ids) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = p.optJSONArray("questions");
        for (int k = 0; k < (ids != null ? ids.length() : all != null ? all.length() : 0); k++) {
            JSONObject q = Store.copy(ids != null ? findById(all, ids.getString(k), "question") : all.getJSONObject(k));
            expandVideo(s, q);
            out.put(q);
        }
        return out;
    }

    private String signedUrl(String path) {
        // how long a media link lasts, an hour unless the setting "mediaLinkSeconds" says otherwise
        long expires = System.currentTimeMillis() / 1000 + Long.parseLong(server.store.settings.optString("mediaLinkSeconds", "3600"));
        return server.getBaseUrl() + path + "?expires=" + expires + "&signature=" + Media.sign(server.secret, path, expires);
    }

    private void checkSignature(Call c) {
        String expires = c.query.get("expires");
        String signature = c.query.get("signature");
        if (expires == null || signature == null || !signature.equals(Media.sign(server.secret, c.path, Long.parseLong(expires)))) {
            throw ApiException.forbidden("bad signature");
        }
        if (Long.parseLong(expires) < System.currentTimeMillis() / 1000) {
            throw ApiException.forbidden("link expired");
        }
    }

    /** A document or résumé: a redirect to its file (the app reads the Location). */
    private void document(Call c, Store s, String id, boolean resume) throws IOException, JSONException {
        JSONObject d = s.documents.get(id);
        if (d == null || resume != d.optBoolean("resume")) {
            throw ApiException.notFound((resume ? "resume " : "document ") + id);
        }
        if (d.has("positionId")) {
            // a question's own document belongs to the position
            s.readablePosition(c.session, d.getString("positionId"));
        } else {
            s.readableInterview(c.session, null, d.getString("interviewId"));
        }
        c.redirect(signedUrl("/media/documents/" + id + "/" + d.getString("name")));
    }

    private void publicViewer(Call c, Store s, String code) throws IOException, JSONException {
        for (JSONObject i : s.interviews.values()) {
            if (code.equals(i.optString("publicCode", null))) {
                c.html(fullName(i), "<p>" + s.position(i.getString("positionId")).optString("title") + "</p>");
                return;
            }
            JSONArray answers = i.optJSONArray("answers");
            for (int k = 0; answers != null && k < answers.length(); k++) {
                if (code.equals(answers.getJSONObject(k).optString("publicCode", null))) {
                    c.html(fullName(i), "<p>Answer " + answers.getJSONObject(k).getString("id") + "</p>");
                    return;
                }
            }
        }
        throw ApiException.notFound("public link " + code);
    }

    private static int intParam(Call c, String name, int fallback) {
        String v = c.query.get(name);
        try {
            return v == null ? fallback : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw ApiException.badRequest("InvalidParameter", name + " must be a number");
        }
    }
}
