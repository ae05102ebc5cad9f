/*
 * Checks which URI the guide's video button starts: the YouTube app URI when some activity handles
 * it, otherwise the web URL. playVideo registers a fake viewer for each given URI, makes
 * unresolvable starts fail, taps the button and returns the data of the started intent.
 */
package tap.unclege.autoclick.autotap;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tap.unclege.autoclick.autotap.deeptown.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    private static final String APP_URI = "vnd.youtube://0KfPX4bVOgk";
    private static final String WEB_URI = "https://www.youtube.com/watch?v=0KfPX4bVOgk";

    @Test
    public void videoOpensInYouTubeApp() {
        assertEquals(APP_URI, playVideo(APP_URI, WEB_URI));
    }

    @Test
    public void videoOpensInBrowserWithoutYouTubeApp() {
        assertEquals(WEB_URI, playVideo(WEB_URI));
    }

    /** Only the given uris have an app that opens them; returns the uri of the started view. */
    private static String playVideo(String... handled) {
        // With activity checking on, starting an intent that no activity resolves throws, so in
        // the browser case the app URI cannot be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String uri : handled) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            // The fake package name comes from the scheme: for example vnd.youtube becomes
            // viewer.vnd_youtube and https becomes viewer.https.
            info.activityInfo.packageName = "viewer." + Uri.parse(uri).getScheme().replace('.', '_');
            info.activityInfo.name = "Viewer";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
        }
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        activity.findViewById(R.id.guide_video).performClick();
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }
}
