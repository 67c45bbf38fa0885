/*
 * The constructor writes the data file, starts the Python stub on port 0 and repoints the app at
 * the port the stub prints first. write replaces the data between polls, and stop ends the process
 * and removes the file. The static helpers repoint the app instead at a dead port or at a
 * fixed-body server, and the last call of any of them wins. idleUntil advances the main looper so
 * that Volley answers and delayed tasks run while a test waits.
 */
package com.example.blackmushroom;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs stubs/website.py on a free local port over a data file that the test writes,
 * and points the app at it through the blackmushroom.server setting.
 */
final class Website {

    /** Requests that the last answering server has had. */
    static final AtomicInteger asked = new AtomicInteger();

    /**
     * Temp file read by the stub; holds a JSON array of message objects.
     */
    private final Path data;
    private final Process process;

    Website(String... messages) throws IOException {
        data = Files.createTempFile("mailbox", ".json");
        write(messages);
        // Port 0 lets the stub take any free port; its error output is discarded.
        process = new ProcessBuilder("python3", "stubs/website.py", "0", data.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the stub prints its first line; the port is its last space-separated token,
        // so a line ending in " 41234" gives 41234.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        pointAt(Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1)));
    }

    void write(String... messages) throws IOException {
        // Rewrites the whole file each time; no arguments give "[]".
        Files.write(data, ("[" + String.join(",", messages) + "]").getBytes(StandardCharsets.UTF_8));
    }

    void stop() throws IOException {
        // Ends only this process; servers from answering are stopped by their tests.
        process.destroy();
        Files.delete(data);
    }

    static String message(String serial, String client, String text) {
        return "{\"serial\":\"" + serial + "\",\"date\":\"2026-12-04\",\"client\":\"" + client
                + "\",\"email\":\"" + client.toLowerCase() + "@mail.example\",\"message\":\"" + text + "\",\"status\":\"unread\"}";
    }

    /** Points the app at a local port where nothing listens. */
    static void unreachable() throws IOException {
        // The socket closes on leaving the block, so the port is left with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            pointAt(socket.getLocalPort());
        }
    }

    /** Points the app at a server that gives these bodies in turn, the last one from then on. */
    static HttpServer answering(String... bodies) throws IOException {
        final Deque<String> left = new ArrayDeque<>(Arrays.asList(bodies));
        // Reset for each new server, so asked counts only this one's requests.
        asked.set(0);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // Takes bodies off the front while more than one remains, then keeps giving the last:
            // bodies A, B answer A, B, B and so on.
            byte[] body = (left.size() > 1 ? left.poll() : left.peek()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        pointAt(server.getAddress().getPort());
        return server;
    }

    private static void pointAt(int port) {
        // MainActivity reads this when it is constructed, so it must be set before the activity is
        // built.
        System.setProperty("blackmushroom.server", "http://localhost:" + port);
    }

    /** Volley's live network threads: four for each request queue that runs. */
    static long dispatchers() {
        // Counts NetworkDispatcher threads alive in the whole JVM, so tests compare against a
        // count taken first.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Runs the main looper, as the host does, its clock keeping pace, until done holds or millis have passed. */
    static boolean idleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Moves the looper clock 20 ms and runs whatever fell due, including Volley deliveries
            // and delayed tasks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // Real time for Volley's network threads to work between looper steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and gives up as if the wait had timed out.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
