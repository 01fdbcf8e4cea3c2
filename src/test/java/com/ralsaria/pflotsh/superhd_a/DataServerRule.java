/*
 * Wraps each test in a data server run as a separate JVM. before() picks a free port and starts
 * the server program on the store folder. It logs every line the server prints and polls the port
 * until it accepts a connection, then sets the pflotsh.server property. after() clears the
 * property, destroys the process and deletes a temporary store. put writes the files the server
 * returns. waitUntil pumps Robolectric's main looper while polling a condition.
 */
package com.ralsaria.pflotsh.superhd_a;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Runs the data server stand-in (stubs/server/DataServer.java) on a store folder and points the
 * app at it with the pflotsh.server property. Without a folder it uses an empty temporary one.
 */
public class DataServerRule extends ExternalResource {

    /**
     * In the temporary case this stays null until before() runs.
     */
    public File store;
    /**
     * When true, before() creates the folder and after() deletes it. A folder passed in is left in
     * place.
     */
    private final boolean temporary;
    private Process process;
    /**
     * The reader thread writes here and test threads read, so every access synchronizes on the
     * list.
     */
    private final List<String> requests = new ArrayList<>();

    public DataServerRule() {
        this.temporary = true;
    }

    public DataServerRule(File store) {
        this.store = store;
        this.temporary = false;
    }

    @Override
    protected void before() throws Exception {
        if (temporary) {
            store = Files.createTempDirectory("pflotsh-store").toFile();
        }
        int port;
        // Port 0 makes the system pick a free port. The socket is closed so the server can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + "/bin/java";
        process = new ProcessBuilder(java, "stubs/server/DataServer.java", store.getAbsolutePath(), "" + port)
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (requests) {
                        requests.add(line);
                    }
                }
            } catch (IOException e) {
                // the server stopped
            }
        });
        // As a daemon, the thread does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                // The wait gives up after 30 s, or at once if the server process has exited.
                if (System.currentTimeMillis() > end || !process.isAlive()) {
                    throw new IllegalStateException("data server did not start: " + requests());
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("pflotsh.server", "http://127.0.0.1:" + port);
    }

    @Override
    protected void after() {
        System.clearProperty("pflotsh.server");
        if (process != null) {
            process.destroy();
        }
        if (temporary && store != null) {
            try {
                // Reverse order lists deeper paths first, so files go before their folders. Failed
                // deletes are ignored.
                Files.walk(store.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                // left for the system to clean
            }
        }
    }

    /** Stores a file at the request path. */
    public void put(String path, byte[] data) throws IOException {
        File file = new File(store, path);
        // This creates every folder named in a slash-separated request path.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    public void put(String path, String text) throws IOException {
        put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The lines the server printed so far, one per request: method, path, status. */
    public List<String> requests() {
        synchronized (requests) {
            // The copy lets callers iterate without holding the lock.
            return new ArrayList<>(requests);
        }
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Running the queued main-looper tasks lets callbacks posted by background loads reach
            // the views before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The short sleep gives background threads time between polls. An interrupt ends
                // the wait with false.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
