/*
 * The start command's launcher (README): starts the portal server stand-in, then the app under
 * Robolectric as a phone starts it, through the launcher intent, and follows each activity it
 * starts, printing each screen's texts and saving a PNG of it under target/screens/. Where the
 * registration page would answer, it plays the page's part: the member form's POST, then the
 * page's androidCallback.postMessage. It asserts nothing.
 */
package stub;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        private int screens;

        @Test
        public void run() throws Exception {
            PortalServer server = PortalServer.start();
            Phone.boot("launcher-device-01", Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);

            Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            show(activity);
            while (true) {
                Phone.pass(3000);
                Activity next = Phone.follow();
                if (next == null && activity.getClass().getSimpleName().equals("RegistrationActivity")) {
                    playRegistrationPage(activity);
                    Phone.pass(2000);
                    next = Phone.follow();
                }
                if (next == null) break;
                activity = next;
                show(activity);
            }
            show(activity);
            System.out.println("server log:");
            for (String call : server.log) System.out.println("  " + call);
        }

        private void show(Activity activity) throws Exception {
            String name = String.format("%02d-%s", ++screens, activity.getClass().getSimpleName());
            System.out.println("screen " + name + ": " + Phone.texts(activity));
            System.out.println("  saved " + Phone.screenshot(activity, name));
        }

        /** The registration page: its member form's POST, then the page's postMessage to the app. */
        private void playRegistrationPage(Activity activity) throws Exception {
            HttpURLConnection form = (HttpURLConnection) new URL("https://app.portal.example/appview/member_init.php").openConnection();
            form.setRequestMethod("POST");
            form.setDoOutput(true);
            try (OutputStream out = form.getOutputStream()) {
                out.write("name=launcher".getBytes(StandardCharsets.UTF_8));
            }
            JsonObject member;
            try (InputStream in = form.getInputStream()) {
                member = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            member.addProperty("action", "appCloseDialog");
            WebView page = activity.findViewById(activity.getResources().getIdentifier("registration_web_view", "id", activity.getPackageName()));
            System.out.println("page: androidCallback.postMessage(" + member + ")");
            Phone.postMessage(page, member.toString());
        }
    }
}
