/*
 * Checks under Robolectric that the manifest's application class is the one created and registered
 * as the instance, and that an app layout inflates from the resources with its version label and
 * title view.
 */
package com.elmetra.scoreboard;

import android.app.Activity;
import android.widget.TextView;

import com.elmetra.submarine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class BoltApplicationTest {

    @Test
    public void theManifestsApplicationRunsAndScreensInflateFromTheResources() {
        assertSame(RuntimeEnvironment.getApplication(), BoltApplication.getInstance());
        // A plain Activity is enough, since only the layout's inflation is checked, not the about
        // screen's own code.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_about);
        assertEquals("Version", ((TextView) activity.findViewById(R.id.tvAppVerName)).getText().toString());
        assertNotNull(activity.findViewById(R.id.tvTitle));
    }
}
