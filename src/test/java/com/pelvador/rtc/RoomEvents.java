/*
 * Records every room callback and finish answer as an event array whose first element is a name
 * and whose remaining elements are the callback's arguments. Callbacks may arrive on other
 * threads, so appends and reads share this object's monitor, and each append wakes any waiting
 * test thread. A test calls await for each event it expects in turn, and await removes the event
 * it returns. has only looks, without waiting or removing.
 */
package com.pelvador.rtc;

import static org.junit.Assert.fail;

import com.pelvador.vhallrtc.client.FinishCallback;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Records what a room's delegate hears, so a test can wait for each event in turn.
 */
class RoomEvents implements Room.RoomDelegate {
    /**
     * Events in arrival order; await scans from the oldest, so two events of one name are taken
     * first in, first out.
     */
    private final List<Object[]> mEvents = new ArrayList<>();

    private synchronized void add(Object... event) {
        mEvents.add(event);
        // Wakes an await blocked in wait(100) so it rescans at once instead of sleeping out the
        // rest of its 100 ms.
        notifyAll();
    }

    /** Waits for the next event of that name and takes it; its arguments follow the name. */
    synchronized Object[] await(String name) throws InterruptedException {
        // The deadline is ten seconds from the call, and wait(100) gives up the monitor so
        // callbacks can add events meanwhile.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Iterator<Object[]> it = mEvents.iterator(); it.hasNext(); ) {
                Object[] event = it.next();
                if (event[0].equals(name)) {
                    // Removing the match means a second await of the same name needs a second
                    // event; events of other names stay for later awaits.
                    it.remove();
                    return event;
                }
            }
            wait(100);
        }
        // fail throws AssertionError, so the return below is never reached and exists only to
        // satisfy the compiler.
        fail("no " + name + " among " + names());
        return null;
    }

    /**
     * Unlike await this neither blocks nor removes, so a test sleeps first if the event may still
     * be on its way.
     */
    synchronized boolean has(String name) {
        for (Object[] event : mEvents) {
            if (event[0].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called only from await while the monitor is held; each event prints as a list, e.g.
     * [[connect, []], [error, bad]].
     */
    private String names() {
        List<Object> names = new ArrayList<>();
        for (Object[] event : mEvents) {
            names.add(Arrays.asList(event));
        }
        return names.toString();
    }

    /** A FinishCallback whose answer is awaited as event "finish" with code and message. */
    FinishCallback finish() {
        // Every callback made here shares the name "finish", so several pending operations are
        // answered to awaitCode in the order their answers arrive.
        return (code, message) -> add("finish", code, message);
    }

    int awaitCode() throws InterruptedException {
        // The code is element 1; the cast fails if the code does not arrive as an Integer.
        return (Integer) await("finish")[1];
    }

    @Override public void onDidConnect(Room room, ArrayList<Stream> streams) { add("connect", streams); }
    @Override public void onDidDisconnect(Room room) { add("disconnect"); }
    @Override public void onDidError(Room room, String error) { add("error", error); }
    @Override public void onDidAddStream(Room room, Stream stream) { add("added", stream); }
    @Override public void onDidRemoveStream(Room room, Stream stream) { add("removed", stream); }
    @Override public void onDidPublishStream(Room room, Stream stream) { add("published", stream); }
    @Override public void onDidUnpublishStream(Room room, Stream stream) { add("unpublished", stream); }
    @Override public void onDidSubscribeStream(Room room, Stream stream) { add("subscribed", stream); }
    @Override public void onDidUnSubscribeStream(Room room, Stream stream) { add("unsubscribed", stream); }
    @Override public void onDidUpdateMuteStream(Room room, Stream stream, JSONObject muteStream) { add("mute", stream, muteStream); }
    @Override public void onDidAddInternalStream(Room room, Stream stream) { add("internalAdded", stream); }
    @Override public void onDidRemoveInternalStream(Room room, Stream stream) { add("internalRemoved", stream); }
    @Override public void onDidInternalStreamFailed(Room room, String streamId, JSONObject msg) { add("internalFailed", streamId, msg); }
    @Override public void onDidRemoteUserQuitRoom(Room room, JSONObject msg) { add("userQuit", msg); }
    @Override public void onDidStreamMixed(Room room, JSONObject msg) { add("mixed", msg); }
    @Override public void onReconnect(Room room, int times) { add("reconnect", times); }
    @Override public void onAudioLevel(Room room, String streamId, int level) { add("audioLevel", streamId, level); }
}
