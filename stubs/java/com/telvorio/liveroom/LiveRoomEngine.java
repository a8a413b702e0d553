/*
 * Stand-in for the live interview's media engine (camera, microphone, peer connection) and for the live
 * room server it signals through. Both are outside this project (a device and a server that commands
 * other machines), so this one plain class plays them in-process:
 * - the engine side: connect() opens a session for one participant of the interview with the given code;
 *   joinRoom() moves it to a room ("lobby" or a session id), which always succeeds once connected; chat messages go to
 *   everyone in the same room; the camera (unless audio only) and the microphone need their runtime
 *   permissions, or ERROR_MEDIA is reported.
 * - the server side: the other participant (the interviewer's console) can startInterview(code, room),
 *   endInterview(code) or removeParticipant(code, name); each reaches the connected sessions of that code.
 * - testConnection() checks the camera/microphone permissions and times a real HTTP round trip to the host.
 * Every callback runs on the main Looper. Nothing is drawn or sent over the network except the test's request.
 */
package com.telvorio.liveroom;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveRoomEngine {

    /** Camera or microphone can't be opened (no permission). */
    public static final int ERROR_MEDIA = 1;

    public interface Listener {
        void onRoomJoined(String roomId);

        void onInterviewStarted(String roomId);

        void onInterviewEnded();

        void onRemoved();

        void onChatMessage(String from, String message);

        void onError(int error);
    }

    public interface TestListener {
        /**
         * @param roundTripMillis time of one HTTP request to the host, or -1 when it could not be reached
         */
        void onTestResult(boolean camera, boolean microphone, long roundTripMillis);
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    // interview code -> connected sessions (the live room server's state)
    private static final Map<String, List<LiveRoomEngine>> sessions = new HashMap<String, List<LiveRoomEngine>>();
    // interview code -> room the interview was started in
    private static final Map<String, String> startedRooms = new HashMap<String, String>();

    private final String code;
    private final String displayName;
    private final boolean chat;
    private final Listener listener;
    private String roomId;
    private boolean connected = true;

    private LiveRoomEngine(String code, String displayName, boolean chat, Listener listener) {
        this.code = code;
        this.displayName = displayName;
        this.chat = chat;
        this.listener = listener;
    }

    /**
     * Opens the camera (unless audioOnly) and microphone and registers with the room server of the
     * interview; join a room next.
     */
    public static LiveRoomEngine connect(Context context, String host, String code, String displayName, boolean audioOnly,
                                         boolean chat, Listener listener) {
        final LiveRoomEngine engine = new LiveRoomEngine(code, displayName, chat, listener);
        boolean media = granted(context, Manifest.permission.RECORD_AUDIO)
                && (audioOnly || granted(context, Manifest.permission.CAMERA));
        if (!media) {
            engine.connected = false;
            post(new Runnable() {
                @Override
                public void run() {
                    engine.listener.onError(ERROR_MEDIA);
                }
            });
            return engine;
        }
        synchronized (sessions) {
            List<LiveRoomEngine> list = sessions.get(code);
            if (list == null) {
                list = new ArrayList<LiveRoomEngine>();
                sessions.put(code, list);
            }
            list.add(engine);
        }
        return engine;
    }

    public void joinRoom(final String roomId) {
        if (!connected) {
            return;
        }
        this.roomId = roomId;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRoomJoined(roomId);
            }
        });
    }

    /** Sends to everyone in this session's room, this one included; ignored when chat is off. */
    public void sendChat(final String message) {
        if (!connected || !chat || roomId == null) {
            return;
        }
        for (final LiveRoomEngine other : snapshot(code)) {
            if (other.chat && roomId.equals(other.roomId)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        other.listener.onChatMessage(displayName, message);
                    }
                });
            }
        }
    }

    public void disconnect() {
        connected = false;
        roomId = null;
        synchronized (sessions) {
            List<LiveRoomEngine> list = sessions.get(code);
            if (list != null) {
                list.remove(this);
            }
        }
    }

    // ---- the other side, through the room server ----

    /** @return false when nobody of that interview is connected */
    public static boolean startInterview(String code, final String roomId) {
        synchronized (sessions) {
            startedRooms.put(code, roomId);
        }
        List<LiveRoomEngine> list = snapshot(code);
        for (final LiveRoomEngine engine : list) {
            post(new Runnable() {
                @Override
                public void run() {
                    engine.listener.onInterviewStarted(roomId);
                }
            });
        }
        return !list.isEmpty();
    }

    public static boolean endInterview(String code) {
        synchronized (sessions) {
            startedRooms.remove(code);
        }
        List<LiveRoomEngine> list = snapshot(code);
        for (final LiveRoomEngine engine : list) {
            post(new Runnable() {
                @Override
                public void run() {
                    engine.listener.onInterviewEnded();
                }
            });
        }
        return !list.isEmpty();
    }

    /** Takes the named participant out of its room; it stays connected and may join a room again. */
    public static boolean removeParticipant(String code, String displayName) {
        boolean found = false;
        for (final LiveRoomEngine engine : snapshot(code)) {
            if (engine.displayName.equals(displayName) && engine.roomId != null) {
                engine.roomId = null;
                found = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        engine.listener.onRemoved();
                    }
                });
            }
        }
        return found;
    }

    // ---- connection test ----

    public static void testConnection(Context context, final String host, final boolean audioOnly, final TestListener listener) {
        final boolean camera = !audioOnly && granted(context, Manifest.permission.CAMERA);
        final boolean microphone = granted(context, Manifest.permission.RECORD_AUDIO);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long rtt = -1;
                try {
                    long start = System.nanoTime();
                    HttpURLConnection c = (HttpURLConnection) new URL(host).openConnection();
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(10000);
                    c.getResponseCode();
                    c.disconnect();
                    rtt = (System.nanoTime() - start) / 1000000;
                } catch (Exception e) {
                    rtt = -1;
                }
                final long result = rtt;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTestResult(camera, microphone, result);
                    }
                });
            }
        }, "LiveRoomEngine-test");
        t.setDaemon(true);
        t.start();
    }

    private static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private static List<LiveRoomEngine> snapshot(String code) {
        synchronized (sessions) {
            List<LiveRoomEngine> list = sessions.get(code);
            return list == null ? new ArrayList<LiveRoomEngine>() : new ArrayList<LiveRoomEngine>(list);
        }
    }

    private static void post(Runnable r) {
        handler.post(r);
    }
}
