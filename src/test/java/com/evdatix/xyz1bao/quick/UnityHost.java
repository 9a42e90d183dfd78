/*
 * Runs MainActivity under Robolectric and replays a script of Unity messages from the file named
 * by unity.input. Each line goes to ReciveMessageFromUnity, or to sdkDoDeviceToken, and posted
 * work runs before the next line, so each message's answers print right after it.
 */
package com.evdatix.xyz1bao.quick;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: plays Unity's part. Starts MainActivity, then sends each line of the file named by
 * -Dunity.input ("<type> <json>", or "sdkDoDeviceToken") and prints the app's log as it goes.
 * Run with: mvn test -Dtest=UnityHost -Dunity.input=example/messages.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void play() throws Exception {
        // Echoes every log line, including Unity callbacks and SDK lines, to stdout as it is
        // written.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runPostedWork();
        // Without -Dunity.input the property is null and reading the file fails the run.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.input")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("sdkDoDeviceToken")) {
                System.out.println("sdkDoDeviceToken -> " + activity.sdkDoDeviceToken());
            } else {
                // Splits only at the first space, so a JSON body containing spaces stays whole; a
                // bare type sends an empty body, and a non-numeric type throws.
                String[] parts = line.split(" ", 2);
                activity.ReciveMessageFromUnity(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : "");
            }
            runPostedWork();
        }
    }

    private static void runPostedWork() {
        // Runs tasks due within the next 5 s of looper time, not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
