/*
 * Checks the Videos page with its YouTube calls routed to the local stub. A system property points
 * the YouTube base URL at the stub, which answers the videos request for each id with a title and
 * a duration. The property is cleared after each test, because system properties are shared across
 * the whole JVM and would otherwise carry over to later tests.
 */
package com.welviro.oetouch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.managers.YouTubeInfoManager;
import com.welviro.oetouch.ui.VideoListFragment;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Home → Videos: the stub's video list, each with the title and duration the YouTube call returns. */
public class VideosTest extends AccountPages {

    @After
    public void clearYouTube() {
        System.clearProperty(YouTubeInfoManager.YOUTUBE_URL_PROPERTY);
    }

    @Test
    public void videosShowTitlesAndDurations() throws Exception {
        System.setProperty(YouTubeInfoManager.YOUTUBE_URL_PROPERTY, "http://127.0.0.1:" + stub.port());
        start("buyer", "buyer123");
        VideoListFragment videos = open(PageId.Videos, VideoListFragment.class);
        // At least six rows means all three videos are shown, each as a title row followed by a
        // duration row.
        waitUntil("videos listed", () -> rows(videos).size() >= 6);
        // Durations under an hour read as m:ss minutes, and longer ones as h:mm:ss hours.
        assertEquals(Arrays.asList("Condensing unit start-up checklist", "8:42 minutes", "Wiring a programmable thermostat",
                "4:13 minutes", "Pulling a deep vacuum", "1:02:05 hours"), rows(videos));
        // The request must list id, key and part in exactly this order.
        assertTrue(stub.requests().contains("GET /youtube/v3/videos?id=vid-vacuum&key=YOUR_YOUTUBE_API_KEY&part=snippet,contentDetails"));

        ListView list = videos.getView().findViewById(R.id.list_view);
        // Adapter positions count videos, not text rows, so position 2 is the third video,
        // vid-vacuum.
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        // The tap starts an intent whose data is the video id under the vnd.youtube scheme.
        assertEquals("vnd.youtube:vid-vacuum", nextStarted(main).getDataString());
    }
}
