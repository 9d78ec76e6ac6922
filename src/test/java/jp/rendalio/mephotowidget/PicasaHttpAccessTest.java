/*
 * Runs the two Picasa AsyncTasks against a local PicasaFeedServer and checks the lists they leave.
 * The album task stores one [title, feed URL] row per album. Its feed URL is the served entry id
 * with "/data/entry/" turned into "/data/feed/". The image task keeps each photo's third thumbnail
 * URL, the s288 one. An empty album clears the image list and shows a toast. An unreachable
 * server, or a reply that is not JSON, leaves the earlier list in place.
 */
package jp.rendalio.mephotowidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import picasa.PicasaFeedServer;

@RunWith(RobolectricTestRunner.class)
public class PicasaHttpAccessTest {

    @Rule
    public TemporaryFolder photos = new TemporaryFolder();
    PicasaFeedServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new PicasaFeedServer(photos.getRoot(), 0);
        System.setProperty("picasa.url", server.url());
        // The tasks are given an Activity, which they use as the context for their toasts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("picasa.url");
    }

    /** Writes a photo file, or makes an empty album when the path ends in "/". */
    static void photo(File root, String path) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        if (path.endsWith("/")) file.mkdir();
        else Files.write(file.toPath(), path.getBytes());
    }

    /** Runs the task as the app does and waits for its onPostExecute on the main thread. */
    static void run(AsyncTask<Void, Void, String> task) throws Exception {
        // get() waits for the background work; idling then runs onPostExecute, which was posted to
        // the main looper.
        task.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void albumListHoldsEachAlbumTitleAndFeedUrl() throws Exception {
        photo(photos.getRoot(), "alice/Beach/a.png");
        photo(photos.getRoot(), "alice/Empty/");
        PicasaAlbumHttpAccess albums = new PicasaAlbumHttpAccess("token", "alice", activity);
        run(albums);
        assertEquals(2, albums.albumList.size());
        // The expected feed URL differs from the entry id the server sends, so the task rewrites
        // it; albums arrive in sorted order.
        String feed = server.url() + "/data/feed/base/user/alice/albumid/";
        assertArrayEquals(new String[] { "Beach", feed + "Beach" }, albums.albumList.get(0));
        assertArrayEquals(new String[] { "Empty", feed + "Empty" }, albums.albumList.get(1));
    }

    @Test
    public void unreachableServerKeepsAlbumList() throws Exception {
        server.stop();
        PicasaAlbumHttpAccess albums = new PicasaAlbumHttpAccess("token", "alice", activity);
        // A preset row that survives the failed request shows the list is not cleared on a
        // connection error.
        albums.setAlbumList("Old", "url");
        run(albums);
        assertEquals(1, albums.albumList.size());
        assertEquals("Old", albums.albumList.get(0)[0]);
    }

    @Test
    public void imageListHoldsEachPhotosThirdThumbnail() throws Exception {
        photo(photos.getRoot(), "alice/Beach/a.png");
        photo(photos.getRoot(), "alice/Beach/b.png");
        PicasaImageListHttpAccess images = new PicasaImageListHttpAccess("token",
                server.url() + "/data/feed/base/user/alice/albumid/Beach?alt=json", activity);
        run(images);
        String thumbs = server.url() + "/photo/alice/Beach/s288/";
        // Of the s72, s144 and s288 thumbnails per photo, only the third is kept.
        assertEquals(Arrays.asList(thumbs + "a.png", thumbs + "b.png"), images.imageList);
    }

    @Test
    public void emptyAlbumShowsToastAndClearsImageList() throws Exception {
        photo(photos.getRoot(), "alice/Empty/");
        PicasaImageListHttpAccess images = new PicasaImageListHttpAccess("token",
                server.url() + "/data/feed/base/user/alice/albumid/Empty?alt=json", activity);
        // The preset entry must disappear for an album with no photos.
        images.setImageList("old");
        run(images);
        assertEquals(0, images.imageList.size());
        assertEquals("選択したアルバムに画像が登録されていません", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedThatIsNotJsonShowsFailureAndKeepsImageList() throws Exception {
        PicasaImageListHttpAccess images = new PicasaImageListHttpAccess("token",
                server.url() + "/data/feed/base/user/alice/albumid/None?alt=json", activity);
        images.setImageList("old");
        run(images);
        assertEquals(Arrays.asList("old"), images.imageList);
        assertEquals("画像の取得に失敗しました", ShadowToast.getTextOfLatestToast());
    }
}
