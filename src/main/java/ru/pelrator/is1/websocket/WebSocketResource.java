/*
 * A WebSocket endpoint at /websocket/bands keeps one static set of open sessions and pushes JSON
 * band-update messages to all of them. Sessions join on open and leave on close or error. The
 * first open starts a single daemon thread that pings every session every 30 seconds and drops
 * closed or failing ones; the close that empties the set shuts that thread down. The static
 * broadcastBandUpdate lets other code send without an endpoint instance, serializing once per call
 * and pruning dead sessions as it sends.
 */
package ru.pelrator.is1.websocket;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

@ServerEndpoint("/websocket/bands")
@ApplicationScoped
public class WebSocketResource {
    private static final Logger logger = Logger.getLogger(WebSocketResource.class.getName());
    /**
     * The synchronized wrapper only guards single calls; removeIf iterates, so the pinger and
     * broadcast each lock the set explicitly around it.
     */
    private static final Set<Session> sessions = Collections.synchronizedSet(new HashSet<>());
    /**
     * Dates and times are written as ISO text rather than numeric timestamps, so clients receive
     * readable date strings.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .configure(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE, false);

    private static ScheduledExecutorService pinger;
    // pinger is started lazily on the first connection and stopped when the last one closes
    private static volatile boolean pingerStarted = false;

    @OnOpen
    public void onOpen(Session session) {
        sessions.add(session);
        // disable the idle timeout; liveness is kept by the pinger
        session.setMaxIdleTimeout(0); // 0 = infinite
        // Locking on the class uses the same monitor as the static synchronized startPinger and
        // stopPinger, so a concurrent close cannot stop the pinger between this check and the
        // start.
        synchronized (WebSocketResource.class) {
            if (!pingerStarted && pinger == null) {
                startPinger();
            }
        }
        logger.info("WebSocket connection opened. Total connections: " + sessions.size());
    }

    @OnClose
    public void onClose(Session session) {
        sessions.remove(session);
        logger.info("WebSocket connection closed. Remaining connections: " + sessions.size());
        // stop pinger when no sessions left
        synchronized (WebSocketResource.class) {
            if (sessions.isEmpty() && pinger != null) {
                stopPinger();
            }
        }
    }

    @OnError
    public void onError(Session session, Throwable t) {
        logger.warning("WebSocket error: " + t.getMessage());
        try {
            if (session != null && session.isOpen()) {
                session.close();
            }
        } catch (Exception ignored) {}
        // The session is removed even when close throws, so the set never keeps a session that
        // failed here.
        sessions.remove(session);
    }

    private static synchronized void startPinger() {
        if (pingerStarted) return;
        pinger = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ws-ping");
                    t.setDaemon(true);
                    return t;
        });
        // The first round runs 30 seconds after start and then every 30 seconds. Each round holds
        // the set's lock, so a broadcast waits for it to finish.
        pinger.scheduleAtFixedRate(() -> {
            synchronized (sessions) {
                sessions.removeIf(s -> {
                    try {
                        if (!s.isOpen()) return true;
                        // small ping to prevent idle disconnection
                        s.getAsyncRemote().sendPing(ByteBuffer.wrap(new byte[]{1}));
                        return false;
                    } catch (Exception e) {
                        // remove broken session and close safely
                        try { s.close(); } catch (Exception ignored) {}
                        return true;
                    }
                });
            }
        }, 30, 30, TimeUnit.SECONDS);
        pingerStarted = true;
        logger.info("WebSocket pinger started");
    }

    private static synchronized void stopPinger() {
        if (pinger != null && !pinger.isShutdown()) {
            pinger.shutdown();
            try {
                // A ping round still in progress gets up to 5 seconds to finish before it is
                // interrupted.
                if (!pinger.awaitTermination(5, TimeUnit.SECONDS)) {
                    pinger.shutdownNow();
                }
            } catch (InterruptedException e) {
                pinger.shutdownNow();
                Thread.currentThread().interrupt();
            }
            // Clearing both fields lets the next onOpen build a fresh executor, because a
            // shut-down executor cannot be restarted.
            pinger = null;
            pingerStarted = false;
            logger.info("WebSocket pinger stopped");
        }
    }

    public static void broadcastBandUpdate(String action, Object data) {
        // With no listeners, this skips serialization entirely.
        if (sessions.isEmpty()) return;

        try {
            // Map.of rejects null values, so a null action or data throws here; the outer catch
            // logs the exception instead of sending.
            String message = MAPPER.writeValueAsString(Map.of(
                    "type", "band_update",
                    "action", action,
                    "data", data,
                    "timestamp", System.currentTimeMillis()
            ));

            synchronized (sessions) {
                sessions.removeIf(session -> {
                    try {
                        if (!session.isOpen()) return true; // remove dead
                        // This send blocks while holding the set's lock, so one slow client delays
                        // the other clients and the pinger.
                        session.getBasicRemote().sendText(message);
                        return false;
                    } catch (Exception e) {
                        logger.warning("Failed to send message to session: " + e.getMessage());
                        try { session.close(); } catch (Exception ignored) {}
                        return true;
                    }
                });
            }

            // The count is taken after pruning, so it reflects only the sessions that stayed in
            // the set.
            logger.fine("Broadcast sent to " + sessions.size() + " clients: " + action);
        } catch (Exception e) {
            logger.severe("Failed to broadcast update: " + e.getMessage());
        }
    }
}
