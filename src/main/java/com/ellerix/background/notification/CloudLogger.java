package com.ellerix.background.notification;

import android.util.Log;

import com.ellerix.background.notification.request.RequestUtility;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes log lines to Logcat and, once a logger server is set, posts each line with the project and
 * the account to it from the logger's own thread.
 */
public class CloudLogger {
    private final String TAG = "CloudLogger";
    private final LoggerListener listener;
    private final RequestUtility request = new RequestUtility();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private String project = null;
    private String account = null;
    private String loggerServer = null;
    /**
     * Cleared when the service shuts down: the sending thread then posts the lines it holds, the
     * next one included, and ends.
     */
    private boolean running = true;

    public interface LoggerListener {
        void onLoggerReady();
    }

    public CloudLogger(LoggerListener loggerListener) {
        listener = loggerListener;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getLoggerServer() {
        return loggerServer;
    }

    public void setLoggerServer(String server) {
        loggerServer = server;
        // The logger is ready as soon as it has a server to send to.
        if (server != null && !server.isEmpty() && listener != null) {
            listener.onLoggerReady();
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void log(String message) {
        Log.i(TAG, message);
        send("log", message);
    }

    public void error(String message) {
        Log.e(TAG, message);
        send("error", message);
    }

    /**
     * Synchronized so that checking for shutdown, queuing a post and shutting down don't
     * interleave across threads. Once the sender is shut down, every later line stays in Logcat
     * only.
     */
    private synchronized void send(String level, String message) {
        // Read once into a local, so a concurrent setLoggerServer can't change the server between
        // the check and the queued post.
        final String server = loggerServer;
        if (server == null || server.isEmpty() || sender.isShutdown()) {
            return;
        }
        // A new map for each line, because the queued post reads it later on the sender thread.
        final HashMap<String, String> params = new HashMap<>();
        params.put("project", project == null ? "" : project);
        params.put("account", account == null ? "" : account);
        params.put("level", level);
        params.put("message", message);
        sender.execute(() -> request.sendPost(server, params));
        // execute after shutdown() would throw, which is why the isShutdown check above comes
        // first.
        if (!running) {
            sender.shutdown();
        }
    }
}
