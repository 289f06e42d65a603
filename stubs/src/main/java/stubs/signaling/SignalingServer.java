// Stand-in for the room's signaling server: an in-process server with rooms, users and streams
// that answers SignalingChannel's requests on its own thread, as the network would.
package stubs.signaling;

import com.pelvador.vhallrtc.client.SignalingChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalingServer {
    private static SignalingServer sInstance = new SignalingServer();

    /**
     * A request the server can't serve; its code and message go back in the response.
     */
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Handler {
        JSONObject answer(User user, JSONObject in) throws Exception;
    }

    private static class User {
        final ShadowSignalingChannel channel;
        JSONObject info;
        RoomState room;
        /** Subscribed stream id -> dual stream type. */
        final Map<String, Integer> subscribed = new HashMap<>();

        User(ShadowSignalingChannel channel) {
            this.channel = channel;
        }

        String id() {
            return info.optString("id");
        }
    }

    private static class RoomState {
        final Map<String, User> users = new LinkedHashMap<>();
        final Map<String, StreamState> streams = new LinkedHashMap<>();
        /** Mix, layout, broadcast and image settings, keyed by name (and mode). */
        final JSONObject mix = new JSONObject();
    }

    private static class StreamState {
        final String id;
        final RoomState room;
        /** Null for the server's own (internal) streams. */
        final User owner;
        /** The onAddStream payload. */
        final JSONObject data;
        String offer = "";
        boolean ready;

        StreamState(String id, RoomState room, User owner, JSONObject data) {
            this.id = id;
            this.room = room;
            this.owner = owner;
            this.data = data;
            room.streams.put(id, this);
        }
    }

    /**
     * Requests, leaves, relays and room events all run on this one daemon thread in order, so the
     * maps below are used without locks, and anything queued while a request runs reaches channels
     * after that request's answer.
     */
    private final ExecutorService mThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SignalingServer");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, RoomState> mRooms = new HashMap<>();
    private final Map<ShadowSignalingChannel, User> mUsers = new HashMap<>();
    private final Map<String, Handler> mHandlers = new HashMap<>();
    private long mNextId = 100001;

    private SignalingServer() {
        mHandlers.put(SignalingChannel.Token, this::join);
        mHandlers.put(SignalingChannel.Publish, this::publish);
        mHandlers.put(SignalingChannel.UnPublish, (u, in) -> {
            remove(stream(u, in.optString("streamId"), true));
            return null;
        });
        mHandlers.put(SignalingChannel.Subscribe, (u, in) -> {
            StreamState stream = stream(u, in.optString("streamId"), false);
            check(u != stream.owner, 400, "can't subscribe an own stream");
            u.subscribed.put(stream.id, 0);
            return null;
        });
        mHandlers.put(SignalingChannel.UnSubscribe, (u, in) -> {
            check(null != u.subscribed.remove(in.optString("streamId")), 404, "not subscribed to " + in.optString("streamId"));
            return null;
        });
        mHandlers.put(SignalingChannel.SignalingMessagePeer, this::signaling);
        mHandlers.put(SignalingChannel.ConfigRoomBroadCast, (u, in) -> mix(u, "config/" + mode(in), new JSONObject(in.getString("config"))));
        mHandlers.put(SignalingChannel.SetMixLayoutMode, (u, in) -> mix(u, "layout/" + mode(in), in.getInt("config")));
        mHandlers.put(SignalingChannel.SetMixAdaptiveLayoutMode, (u, in) -> mix(u, "adaptiveLayout", in.getInt("config")));
        mHandlers.put(SignalingChannel.SetMixLayoutMainScreen, (u, in) -> mix(u, "mainScreen/" + mode(in), stream(u, in.getString("config"), false).id));
        mHandlers.put(SignalingChannel.SetStreamMixOption, (u, in) -> {
            check(in.length() > 0, 400, "empty mix option");
            return mix(u, "mixOption", in);
        });
        mHandlers.put(SignalingChannel.SetBackgroundImage, (u, in) -> mix(u, "backgroundImage", in.getJSONObject("config").getString("backgroundImage")));
        mHandlers.put(SignalingChannel.ResetBackgroundImage, (u, in) -> mix(u, "backgroundImage", null));
        mHandlers.put(SignalingChannel.SetPlaceholderImage, (u, in) -> mix(u, "placeholderImage", in.getJSONObject("config").getString("placeholderImage")));
        mHandlers.put(SignalingChannel.ResetPlaceholderImage, (u, in) -> mix(u, "placeholderImage", null));
        mHandlers.put(SignalingChannel.StartRoomBroadCast, (u, in) -> {
            JSONObject mixed = new JSONObject().put("mode", mode(in)).put("streams", new JSONArray(ready(u.room, null, false)));
            mix(u, "broadcast/" + mode(in), true);
            toRoom(u.room, null, SignalingChannel.OnStreamMixed, mixed);
            return mixed;
        });
        mHandlers.put(SignalingChannel.StopRoomBroadCast, (u, in) -> {
            check(u.room.mix.has("broadcast/" + mode(in)), 404, "broadcast " + mode(in) + " not started");
            return mix(u, "broadcast/" + mode(in), null);
        });
        mHandlers.put(SignalingChannel.StartDocCloudRender, this::startDocCloudRender);
        mHandlers.put(SignalingChannel.StopDocCloudRender, (u, in) -> {
            StreamState doc = doc(u, in);
            check(null != doc, 404, "no doc render for " + in.optString("appId") + "/" + in.optString("channelId"));
            remove(doc);
            return doc.data;
        });
        mHandlers.put(SignalingChannel.GetOverseas, (u, in) -> {
            stream(u, in.optString("streamId"), false);
            return new JSONObject().put("result", false);
        });
    }

    public static synchronized SignalingServer get() {
        return sInstance;
    }

    /**
     * Forgets every room, user and stream; for a fresh start between tests.
     */
    public static synchronized void reset() {
        // Queued answers and events of the old server are dropped; later get() calls reach a new
        // server with no rooms, users or streams, and ids start from 100001 again.
        sInstance.mThread.shutdownNow();
        sInstance = new SignalingServer();
    }

    /**
     * Drops a user as a lost connection would: the others hear it leave, and its channel gets
     * "disconnect".
     */
    public void disconnect(String userId) {
        post(() -> {
            for (User user : new ArrayList<>(mUsers.values())) {
                if (user.id().equals(userId)) {
                    leaveNow(user.channel);
                    user.channel.emitEvent(SignalingChannel.Disconnect, "{\"reason\":\"dropped by the server\"}");
                }
            }
        });
    }

    void leave(ShadowSignalingChannel channel) {
        post(() -> leaveNow(channel));
    }

    /**
     * The one answer path: every request gets a RespMsg array [{"code", "message", "msg"}].
     */
    void request(ShadowSignalingChannel channel, String type, String text, SignalingChannel.EventCallback callback) {
        mThread.execute(() -> {
            JSONObject response = new JSONObject();
            try {
                Handler handler = mHandlers.get(type);
                check(null != handler, 400, "unknown request " + type);
                boolean token = SignalingChannel.Token.equals(type);
                // A Token request builds a fresh user for the channel; any other request needs the
                // user that a successful join stored for it, else 401.
                User user = token ? new User(channel) : mUsers.get(channel);
                check(null != user, 401, "not connected to a room");
                JSONObject msg = handler.answer(user, token ? new JSONObject().put("token", text) : new JSONObject(text));
                response.put("code", 200).put("message", "success").put("msg", null != msg ? msg : new JSONObject());
            } catch (Refusal e) {
                refuse(response, e.code, e.getMessage());
            } catch (JSONException e) {
                refuse(response, 400, "bad request: " + e.getMessage());
            } catch (Exception e) {
                refuse(response, 500, String.valueOf(e));
            }
            if (null != callback) {
                callback.onResponse(new JSONArray().put(response).toString());
            }
        });
    }

    private static void refuse(JSONObject response, int code, String message) {
        try {
            response.put("code", code).put("message", message).put("msg", new JSONObject());
        } catch (JSONException ignored) {
        }
    }

    private JSONObject join(User user, JSONObject in) throws Exception {
        JSONObject token;
        try {
            // The token is taken as MIME Base64 of a JSON object with roomId, userId and optional
            // attributes; anything that fails to decode or lacks those keys is refused with 401.
            token = new JSONObject(new String(Base64.getMimeDecoder().decode(in.getString("token")), StandardCharsets.UTF_8));
            token.getString("roomId");
            token.getString("userId");
        } catch (IllegalArgumentException | JSONException e) {
            throw new Refusal(401, "token can't be read");
        }
        leaveNow(user.channel);
        String roomId = token.getString("roomId");
        RoomState room = mRooms.computeIfAbsent(roomId, key -> new RoomState());
        User old = room.users.get(token.getString("userId"));
        // A user id already in the room drops its earlier channel, with that channel's streams and
        // a quit event to the others, so each id is in a room once.
        if (null != old) {
            leaveNow(old.channel);
        }
        user.info = new JSONObject().put("id", token.getString("userId")).putOpt("attributes", token.opt("attributes"));
        user.room = room;
        room.users.put(user.id(), user);
        mUsers.put(user.channel, user);
        return new JSONObject().put("id", roomId).put("userId", user.id()).put("user", user.info)
                .put("streams", new JSONArray(ready(room, user, true)));
    }

    private JSONObject publish(User user, JSONObject in) throws JSONException {
        String id = String.valueOf(mNextId++);
        JSONObject mute = in.optJSONObject("muteStream");
        JSONObject data = new JSONObject().put("id", id).put("audio", in.optBoolean("audio"))
                .put("video", in.optBoolean("video")).put("data", in.optBoolean("data"))
                .put("streamType", in.optInt("streamType"))
                .put("user", new JSONObject(user.info.toString()).putOpt("attributes", in.opt("userAttributes")))
                .put("muteStream", null != mute ? mute : new JSONObject().put("audio", false).put("video", false))
                .putOpt("attributes", in.opt("attributes"));
        JSONObject simulcast = in.optJSONObject("simulcast");
        if (null != simulcast && simulcast.optInt("numSpatialLayers") > 1) {
            data.put("simulcast", simulcast);
        }
        // The stream is stored but not ready: others neither hear of it nor subscribe to it until
        // its publisher's first offer.
        new StreamState(id, user.room, user, data);
        return new JSONObject().put("streamId", id);
    }

    /**
     * Offers get an answer, then "ready"; a publisher's first ready publishes its stream to the
     * room. Mute and dual updates go through "updatestream". A message for a peer socket (a user
     * id here) is relayed to that user, with the sender as its peer socket.
     */
    private JSONObject signaling(User user, JSONObject in) throws Exception {
        String peer = in.optString("peerSocket");
        if (!peer.isEmpty()) {
            User to = user.room.users.get(peer);
            check(null != to, 404, "no peer " + peer + " in the room");
            JSONObject relayed = new JSONObject().put("streamId", in.opt("streamId")).put("peerSocket", user.id()).put("mess", in.get("msg"));
            post(() -> to.channel.emitEvent(SignalingChannel.SignalingMessagePelvador, relayed.toString()));
            return null;
        }
        StreamState stream = stream(user, in.optString("streamId"), false);
        boolean own = user == stream.owner;
        check(own || user.subscribed.containsKey(stream.id), 404, "stream " + stream.id + " is neither published nor subscribed here");
        JSONObject msg = in.getJSONObject("msg");
        String type = msg.getString("type");
        if ("offer".equals(type)) {
            if (own) {
                stream.offer = msg.getString("sdp");
            }
            // A subscriber's answer is built from the publisher's stored offer; a doc render
            // stream has none, so its answer holds only the session lines.
            JSONObject answer = new JSONObject().put("type", "answer").put("sdp", answerSdp(stream.offer, !own));
            JSONObject head = new JSONObject().put("streamId", stream.id).putOpt("peerSocket", in.opt("peerSocket"));
            post(() -> {
                user.channel.emitEvent(SignalingChannel.SignalingMessagePelvador, new JSONObject(head.toString()).put("mess", answer).toString());
                user.channel.emitEvent(SignalingChannel.SignalingMessagePelvador, head.put("mess", new JSONObject().put("type", "ready")).toString());
                // The containsKey check keeps a stream that was unpublished before this step ran
                // from being announced.
                if (own && !stream.ready && user.room.streams.containsKey(stream.id)) {
                    stream.ready = true;
                    toRoom(user.room, user, SignalingChannel.OnAddStream, stream.data);
                }
            });
        } else if ("updatestream".equals(type)) {
            JSONObject config = msg.getJSONObject("config");
            if (config.has("dual")) {
                check(!own, 400, "dual stream applies to subscribed streams");
                user.subscribed.put(stream.id, config.getInt("dual"));
            } else if (config.optBoolean("localStream")) {
                check(own, 400, "stream " + stream.id + " is not published by this user");
                JSONObject mute = stream.data.getJSONObject("muteStream");
                for (String key : new String[]{"audio", "video"}) {
                    mute.put(key, config.getJSONObject("muteStream").optBoolean(key, mute.optBoolean(key)));
                }
                JSONObject event = new JSONObject().put("id", stream.id).put("config", new JSONObject().put("muteStream", mute));
                toRoom(user.room, user, SignalingChannel.BroadcastMuteStream, event);
            } else {
                // Muting a subscribed stream concerns this subscriber alone.
                config.getJSONObject("muteStream");
            }
        } else {
            check("candidate".equals(type), 400, "unknown message type " + type);
        }
        return null;
    }

    private JSONObject startDocCloudRender(User user, JSONObject in) throws Exception {
        StreamState doc = doc(user, in);
        if (null != doc) {
            return doc.data;
        }
        String id = String.valueOf(mNextId++);
        JSONObject data = new JSONObject().put("id", id).put("type", "doc-cloud-render")
                .put("appId", in.optString("appId")).put("channelId", in.optString("channelId"));
        if (in.optString("appId").isEmpty() || in.optString("channelId").isEmpty()) {
            toRoom(user.room, null, SignalingChannel.OnInternalStreamFailed, data.put("message", "appId and channelId are required"));
            throw new Refusal(400, "appId and channelId are required");
        }
        new StreamState(id, user.room, null, data).ready = true;
        toRoom(user.room, null, SignalingChannel.OnAddInternalStream, data);
        return data;
    }

    private StreamState doc(User user, JSONObject in) {
        for (StreamState stream : user.room.streams.values()) {
            if (null == stream.owner && stream.data.optString("appId").equals(in.optString("appId"))
                    && stream.data.optString("channelId").equals(in.optString("channelId"))) {
                return stream;
            }
        }
        return null;
    }

    /**
     * The answer SDP: a publisher's m-lines mirrored recvonly, or for a subscriber the
     * publisher's sent m-lines as sendonly with their msid and first ssrc.
     */
    private String answerSdp(String offer, boolean subscriber) {
        StringBuilder out = new StringBuilder("v=0\r\no=- " + (mNextId++) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String section : offer.split("\r?\n(?=m=)")) {
            boolean sends = section.contains("a=sendrecv") || section.contains("a=sendonly");
            if (!section.startsWith("m=") || (subscriber && !sends)) {
                continue;
            }
            String[] lines = section.split("\r?\n");
            out.append(lines[0]).append("\r\n");
            for (String line : lines) {
                if (line.startsWith("a=mid:")) {
                    out.append(line).append("\r\n");
                }
            }
            out.append(subscriber ? "a=sendonly\r\n" : "a=recvonly\r\n");
            String ssrc = null;
            for (int i = 1; subscriber && i < lines.length; i++) {
                if (null == ssrc && lines[i].startsWith("a=ssrc:")) {
                    ssrc = lines[i].split(" ")[0];
                }
                if (lines[i].startsWith("a=msid:") || (null != ssrc && lines[i].startsWith(ssrc + " "))) {
                    out.append(lines[i]).append("\r\n");
                }
            }
        }
        return out.toString();
    }

    private void leaveNow(ShadowSignalingChannel channel) throws JSONException {
        User user = mUsers.remove(channel);
        if (null == user) {
            return;
        }
        user.room.users.remove(user.id());
        for (StreamState stream : new ArrayList<>(user.room.streams.values())) {
            if (user == stream.owner) {
                remove(stream);
            }
        }
        toRoom(user.room, user, SignalingChannel.OnRemoteUserQuitRoom, user.info);
    }

    private void remove(StreamState stream) throws JSONException {
        RoomState room = stream.room;
        room.streams.remove(stream.id);
        for (User user : room.users.values()) {
            user.subscribed.remove(stream.id);
        }
        if (null == stream.owner) {
            toRoom(room, null, SignalingChannel.OnRemoveInternalStream, stream.data);
        } else if (stream.ready) {
            toRoom(room, stream.owner, SignalingChannel.OnRemoveStream, new JSONObject().put("id", stream.id));
        }
    }

    private static StreamState stream(User user, String id, boolean own) throws Refusal {
        StreamState stream = user.room.streams.get(id);
        // Own streams are reached whether ready or not; with own false, others' ready streams are
        // too. Anything else, an unknown id included, gives 404.
        check(null != stream && (user == stream.owner || (!own && stream.ready)), 404, "unknown stream " + id);
        return stream;
    }

    /**
     * Payloads of the room's published streams, leaving out those of the given user and, when
     * asked, the server's own; or only their ids.
     */
    private static ArrayList<Object> ready(RoomState room, User except, boolean payloads) {
        ArrayList<Object> list = new ArrayList<>();
        for (StreamState stream : room.streams.values()) {
            // With payloads false, the id of every ready stream is listed, internal ones and those
            // of except included; with payloads true, only the ready streams of users other than
            // except.
            if (stream.ready && (!payloads || (null != stream.owner && except != stream.owner))) {
                list.add(payloads ? stream.data : stream.id);
            }
        }
        return list;
    }

    private static JSONObject mix(User user, String key, Object value) throws JSONException {
        if (null == value) {
            user.room.mix.remove(key);
        } else {
            user.room.mix.put(key, value);
        }
        return null;
    }

    private static String mode(JSONObject in) {
        return in.optString("mode", "mix");
    }

    private static void check(boolean condition, int code, String message) throws Refusal {
        if (!condition) {
            throw new Refusal(code, message);
        }
    }

    /**
     * Sends an event to the room's users but one, after the current request's answer.
     */
    private void toRoom(RoomState room, User except, String type, JSONObject args) {
        String text = args.toString();
        for (User user : new ArrayList<>(room.users.values())) {
            if (user != except) {
                // Each event is its own task queued behind what is already on the thread, so users
                // hear it only after the current request's callback has run.
                mThread.execute(() -> user.channel.emitEvent(type, text));
            }
        }
    }

    private interface Step {
        void run() throws JSONException;
    }

    /**
     * Runs a step on the server's thread after what is queued there, so after the current answer.
     */
    private void post(Step step) {
        mThread.execute(() -> {
            try {
                step.run();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
