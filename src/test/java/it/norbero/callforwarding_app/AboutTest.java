/*
 * Checks with Robolectric that the About screen, once fully set up, shows the app name from the
 * string resources as its title and "Version " followed by the build's version name in its version
 * field.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AboutTest {

    @Test
    public void showsTheAppNameAndVersion() {
        About about = Robolectric.buildActivity(About.class).setup().get();

        assertEquals(about.getString(R.string.app_name), ((TextView) about.findViewById(R.id.title)).getText().toString());
        assertEquals("Version " + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.version)).getText().toString());
    }
}
