/*
 * Keeps one HTTP server on the port taken from the app's server_url string: normally
 * StandInServer, or, for one test, a server that returns a fixed body. other holds that fixed
 * server from answerWith until the next start, which must be called to bring StandInServer back.
 * await pumps the main looper so that HTTP callbacks posted to it can run, and resetAppUser clears
 * the AppUser singleton between tests.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StandInServer;

/** Starts the stand-in server, or a fixed answer in its place, on the port of the app's server_url setting, and waits for answers. */
final class TestServer {
    /**
     * Non-null only while the fixed-answer server from answerWith is running.
     */
    private static HttpServer other;

    static void start() throws IOException {
        // The fixed server is stopped first to free the port that StandInServer binds.
        if (other != null) {
            other.stop(0);
            other = null;
        }
        StandInServer.start(port());
    }

    /**
     * Until start(), a server that answers every request with json takes the stand-in's place;
     * returns the request bodies it gets, decoded.
     */
    static List<String> answerWith(String json) throws IOException {
        // Stopping frees the port and drops StandInServer's in-memory users; the next start builds
        // a new instance.
        StandInServer.stop();
        // A thread-safe list, because the handler adds to it on the server's thread while the test
        // reads it.
        List<String> received = new CopyOnWriteArrayList<>();
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        other.createContext("/", ex -> {
            // Each body is decoded as URL-encoded UTF-8 text, so "hope_place=%E5..." can be
            // matched as readable text.
            received.add(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            // Every path gets the same json with status 200.
            ex.close();
        });
        other.start();
        return received;
    }

    private static int port() throws IOException {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher port = Pattern.compile("\"server_url\"[^>]*>http://127\\.0\\.0\\.1:(\\d+)").matcher(strings);
        if (!port.find()) {
            fail("no server_url on this machine");
        }
        return Integer.parseInt(port.group(1));
    }

    /** Runs the main looper until done holds, at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled on each round, so callbacks posted to the main looper run before
            // done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here after about 10 s.
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Each test gets a new application; AppUser must read that application's preferences. */
    static void resetAppUser() throws ReflectiveOperationException {
        // getDeclaredField throws NoSuchFieldException if AppUser has no field named instance;
        // setting it to null leaves no earlier object behind.
        Field instance = AppUser.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
