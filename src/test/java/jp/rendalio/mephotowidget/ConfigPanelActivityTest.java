/*
 * Runs ConfigPanelActivity end to end against a PicasaFeedServer on a temporary folder. The folder
 * holds user alice with album Beach, which has two PNGs, and album Empty, which has none.
 * launchWithAccount and tapAlbum advance the chain step by step. They idle the main looper so
 * posted callbacks run, and they block on each task so its background work has finished. The
 * download service is run by hand through PicasaDownloadServiceTest.runService, because
 * Robolectric only records started services.
 */
package jp.rendalio.mephotowidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import picasa.PicasaFeedServer;

/** The start: run alone with mvn -B test -Dtest=ConfigPanelActivityTest */
@RunWith(RobolectricTestRunner.class)
public class ConfigPanelActivityTest {

    @Rule
    public TemporaryFolder photos = new TemporaryFolder();
    PicasaFeedServer server;

    @Before
    public void setUp() throws Exception {
        new File(photos.getRoot(), "alice/Beach").mkdirs();
        new File(photos.getRoot(), "alice/Empty").mkdirs();
        // a.png is 4x3 and sorts before b.png, so a shown bitmap of width 4 and height 3 proves
        // index 0 was displayed.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(photos.getRoot(), "alice/Beach/a.png"));
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(photos.getRoot(), "alice/Beach/b.png"));
        // Port 0 takes any free port; url() reports the one chosen.
        server = new PicasaFeedServer(photos.getRoot(), 0);
        // The feed classes build their request URLs from this property, as the expected feed URLs
        // in the other tests show; tearDown clears it so it cannot leak into later tests.
        System.setProperty("picasa.url", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("picasa.url");
    }

    /** Launches the activity with a Google account alice and waits for its album list. */
    ConfigPanelActivity launchWithAccount() throws Exception {
        Account alice = new Account("alice", "com.google");
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accountManager).addAccount(alice);
        // Presetting the token makes getAuthToken return "token" at once, with no prompt.
        accountManager.setAuthToken(alice, ConfigPanelActivity.TOKEN_TYPE, "token");
        ConfigPanelActivity activity = Robolectric.buildActivity(ConfigPanelActivity.class).setup().get();
        // Runs the posted auth callback, which creates and executes albumTask.
        shadowOf(Looper.getMainLooper()).idle();
        // Blocks until the album download ends; the next idle runs onPostExecute, which fills the
        // adapter.
        activity.albumTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the album at the position and waits for its photo list. */
    static void tapAlbum(ConfigPanelActivity activity, int position) throws Exception {
        // The click goes through the real listener, so imageTask exists only after this line.
        shadowOf((ListView) activity.findViewById(R.id.album_list)).performItemClick(position);
        activity.imageTask.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsAlbumsDownloadsTheTappedOneAndShowsItsFirstPhoto() throws Exception {
        ConfigPanelActivity activity = launchWithAccount();
        ListView albums = activity.findViewById(R.id.album_list);
        // The server sorts album folders, so Beach comes before Empty.
        assertEquals(2, albums.getAdapter().getCount());
        assertEquals("Beach", albums.getAdapter().getItem(0));
        assertEquals("Empty", albums.getAdapter().getItem(1));

        tapAlbum(activity, 0);
        // Robolectric records the intent but does not run the service; runService does that next.
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals(PicasaDownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(0, download.getIntExtra("appWidgetID", -1));
        assertEquals(3, PicasaDownloadServiceTest.runService(download));
        // Delivers the preference change listener call that the status write posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo)).getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        assertEquals(3, shown.getHeight());
    }

    @Test
    public void emptyAlbumShowsToastAndStartsNoDownload() throws Exception {
        ConfigPanelActivity activity = launchWithAccount();
        tapAlbum(activity, 1);
        assertEquals("選択したアルバムに画像が登録されていません", ShadowToast.getTextOfLatestToast());
        // An empty album must leave no recorded service start.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void noGoogleAccountShowsToastAndFinishes() {
        // No account is added here, so onCreate takes the early finish path.
        ConfigPanelActivity activity = Robolectric.buildActivity(ConfigPanelActivity.class).setup().get();
        assertEquals("Googleアカウントが登録されていません", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
