/*
 * Keeps, per session id, an ordered queue that mixes JSON messages and LayoutPlaceHolder markers,
 * all guarded by the TLFCache class lock. addMessage appends and schedules a flush 300 ms later on
 * one background thread. addLayoutPlaceHolder reserves a slot that updateMessage later fills with
 * a layout's JSON or removes, and setLayout parks a layout until its session's next flush. A flush
 * first fills placeholders from parked layouts, then copies the head of the queue, posts it
 * outside the lock and, on HTTP 200, drops that many entries from the head.
 */
package com.tl.uic;

import com.ibm.eo.EOCore;
import com.tl.uic.model.Layout;
import com.tl.uic.model.LayoutPlaceHolder;
import com.tl.uic.util.LogInternal;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each session's messages in order, with placeholders for layouts still to come, sent to the
 * collector at PostMessageUrl up to the first empty placeholder.
 */
public final class TLFCache {

    /**
     * Each addMessage schedules its own flush this long after; the first to run sends everything
     * queued by then, and the later ones find less or nothing.
     */
    private static final int FLUSH_DELAY_MS = 300;
    /**
     * Maps a session id to its queue; every access, including through getMessages, happens while
     * the class lock is held.
     */
    private static final Map<String, List<Object>> sessions = new HashMap<String, List<Object>>();
    private static final List<Layout> layouts = new ArrayList<Layout>();
    /**
     * One thread, so flushes run one after another and never overlap.
     */
    private static final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor();

    private TLFCache() {
    }

    /**
     * Creates an empty queue on first use, so even a flush of an unknown session leaves an entry
     * behind.
     */
    private static List<Object> getMessages(String sessionId) {
        List<Object> messages = sessions.get(sessionId);
        if (messages == null) {
            messages = new ArrayList<Object>();
            sessions.put(sessionId, messages);
        }
        return messages;
    }

    public static synchronized LayoutPlaceHolder addLayoutPlaceHolder(String sessionId) {
        LayoutPlaceHolder layoutPlaceHolder = new LayoutPlaceHolder();
        getMessages(sessionId).add(layoutPlaceHolder);
        return layoutPlaceHolder;
    }

    /**
     * Queues a message for the session and asks for a flush.
     */
    public static synchronized void addMessage(String sessionId, JSONObject message) {
        getMessages(sessionId).add(message);
        delayFlush(sessionId);
    }

    /**
     * Puts the layout's message where the placeholder stands; a null layout drops the placeholder.
     */
    public static synchronized void updateMessage(Layout layout, LayoutPlaceHolder layoutPlaceHolder) {
        // A placeholder does not record its session, so every queue is searched. indexOf matches
        // by identity here, so a placeholder that was already filled or removed is a no-op, and no
        // flush is scheduled.
        for (List<Object> messages : sessions.values()) {
            int index = messages.indexOf(layoutPlaceHolder);
            if (index < 0) {
                continue;
            }
            if (layout == null) {
                messages.remove(index);
            } else {
                messages.set(index, layout.getJSON());
            }
        }
    }

    /**
     * Keeps a layout that could not be put in yet; the next flush of its session puts it in.
     */
    public static synchronized void setLayout(Layout layout) {
        layouts.add(layout);
    }

    public static void delayFlush(final String sessionId) {
        flusher.schedule(new Runnable() {
            @Override
            public void run() {
                flush(sessionId);
            }
        }, FLUSH_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private static void flush(String sessionId) {
        JSONArray messagesToSend = new JSONArray();

        synchronized (TLFCache.class) {
            // Parked layouts are applied first so that a placeholder they fill no longer stops the
            // send; updateMessage takes the same lock again, which Java allows.
            for (Iterator<Layout> iterator = layouts.iterator(); iterator.hasNext(); ) {
                Layout layout = iterator.next();
                if (sessionId.equals(layout.getSessionId())) {
                    updateMessage(layout, layout.getLayoutPlaceHolder());
                    iterator.remove();
                }
            }

            // Example: a queue [A, B, placeholder, C] sends A and B; C waits until the placeholder
            // is filled or removed.
            for (Object message : getMessages(sessionId)) {
                if (message instanceof LayoutPlaceHolder) {
                    break;
                }
                messagesToSend.put(message);
            }
        }

        if (messagesToSend.length() == 0) {
            return;
        }

        // The post happens outside the lock, so threads adding messages do not wait on the
        // network.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(EOCore.getConfigItemString("PostMessageUrl", TealeafEOLifecycleObject.getInstance())).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("sessionId", sessionId).put("messages", messagesToSend).toString().getBytes(StandardCharsets.UTF_8));
            }

            // Only the messages sent leave the queue; a failed post keeps them for the next flush.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                synchronized (TLFCache.class) {
                    // The sent head holds no placeholder, and other calls only append or touch
                    // placeholders, so its first N entries are still the ones posted; with 2 sent,
                    // [A, B, P, C] becomes [P, C].
                    getMessages(sessionId).subList(0, messagesToSend.length()).clear();
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            // Messages stay queued after any failure and are retried only when another flush is
            // scheduled.
            LogInternal.logException(e, "Error in " + TLFCache.class.getSimpleName() + " sending session " + sessionId + ".");
        }
    }
}
