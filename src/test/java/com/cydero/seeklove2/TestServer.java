package com.cydero.seeklove2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StandInServer;

/** Starts the stand-in server on the port of the app's server_url setting, and waits for answers. */
final class TestServer {

    static void start() throws IOException {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher port = Pattern.compile("\"server_url\"[^>]*>http://127\\.0\\.0\\.1:(\\d+)").matcher(strings);
        if (!port.find()) {
            fail("no server_url on this machine");
        }
        StandInServer.start(Integer.parseInt(port.group(1)));
    }

    /** Runs the main looper until done holds, at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Each test gets a new application; AppUser must read that application's preferences. */
    static void resetAppUser() throws ReflectiveOperationException {
        Field instance = AppUser.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
