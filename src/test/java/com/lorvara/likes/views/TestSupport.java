package com.lorvara.likes.views;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/** Shared test steps: the stand-in server on test data, Picasso's provider, waiting for replies. */
public final class TestSupport {

    /** A data file for the stand-in server: channels as {id, title, owner, subscribers}. */
    public static void serve(String channelsJson, String extra) throws Exception {
        File data = File.createTempFile("stub-data", ".json");
        data.deleteOnExit();
        String json = "{\"apiKeys\":[\"test-key\"],\"pageSize\":2," + extra + "\"channels\":[" + channelsJson + "]}";
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        StubServer.ensureStarted(data.getPath());
        // Picasso keeps its first context in a static: each test gets one of its own.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.lorvara.likes.views.com.squareup.picasso");
    }

    public static String channel(String id, String title, String owner, String subscribers, boolean hidden) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"owner\":\"" + owner
                + "\",\"thumbnail\":\"https://www.googleapis.com/images/" + id + ".png\""
                + ",\"banner\":\"https://www.googleapis.com/images/" + id + "-banner.png\""
                + ",\"statistics\":{\"subscriberCount\":\"" + subscribers + "\",\"viewCount\":\"2000\""
                + ",\"commentCount\":\"30\",\"videoCount\":\"4\",\"hiddenSubscriberCount\":" + hidden + "}}";
    }

    /** Moves the looper clock on (Picasso hands images over in batches, 200 ms apart). */
    public static boolean idleMillis(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return true;
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
