/*
 * Checks under Robolectric that the app runs as PortalApp. It also checks that EntryActivity,
 * started with push_cd "chat", starts SplashActivity with the same push_cd and finishes itself.
 */
package jp.co.renvivia.c6develop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    @Test
    public void passesPushCdOnToSplashAndFinishes() {
        assertEquals(PortalApp.class, RuntimeEnvironment.getApplication().getClass());
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class,
                new Intent().putExtra("push_cd", "chat")).setup();
        // Robolectric records the next started activity on the application, so it is read from
        // there.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("chat", next.getStringExtra("push_cd"));
        assertEquals(true, entry.get().isFinishing());
    }
}
