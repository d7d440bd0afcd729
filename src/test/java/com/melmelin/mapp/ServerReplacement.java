package com.melmelin.mapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the server replacement of stubs/server once for the run, and waits for the app's replies on the main looper.
 */
public final class ServerReplacement {
    /**
     * The tests' file URLs use this same fixed port.
     */
    public static final int PORT = 8480;
    /**
     * Relative to the working directory. It holds server.log and received.jsonl.
     */
    private static final File STATE = new File("target/server");
    /**
     * Set only when this JVM started the server. It stays null when something already listened.
     */
    private static Process sProcess;

    private ServerReplacement() {
    }

    /** Starts the server unless it already listens. */
    public static synchronized void start() throws Exception {
        // Any listener on the port counts, including a server left from an earlier run.
        if (listening()) {
            return;
        }
        STATE.mkdirs();
        // Needs python3 on the PATH and the project root as working directory. server.log is
        // truncated on each start.
        sProcess = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(PORT), "--state", STATE.getPath())
                .redirectErrorStream(true).redirectOutput(new File(STATE, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(sProcess::destroy));
        // The server gets 15 s to accept connections, and the wait fails at once if the process
        // exits.
        long end = System.currentTimeMillis() + 15000;
        while (!listening()) {
            if (System.currentTimeMillis() > end || !sProcess.isAlive()) {
                throw new IllegalStateException("server replacement did not start, see " + STATE + "/server.log");
            }
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        // A plain TCP connect. Any failure counts as not listening.
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A second server, on a free port, that answers every request with this status and no body; the caller stops it. */
    public static HttpServer answering(int status) throws Exception {
        // Port 0 takes a free port. Callers read it from getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // A length of -1 sends the headers with no body.
            x.sendResponseHeaders(status, -1);
            x.close();
        });
        server.start();
        return server;
    }

    /** What the server received, one record per request that it stores, oldest first. */
    public static List<JSONObject> received() throws Exception {
        List<JSONObject> records = new ArrayList<>();
        File file = new File(STATE, "received.jsonl");
        // Empty until the server stores its first request. Each non-blank line must be one JSON
        // object, else JSONException.
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    records.add(new JSONObject(line));
                }
            }
        }
        return records;
    }

    /** Runs the main looper, its clock running four times real time, until the condition holds; false on timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The timeout is wall time. The condition is checked before the looper runs, so an
        // already-true condition returns at once.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each pass sleeps 50 ms and advances the looper clock 200 ms, which is the fourfold
            // speed.
            Thread.sleep(50);
            Thread.interrupted(); // the app's handlers may interrupt the main thread, which is the test's thread here
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return true;
    }
}
