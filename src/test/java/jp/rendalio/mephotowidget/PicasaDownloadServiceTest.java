/*
 * Exercises PicasaDownloadService through the same "prefSkin" preferences the activity uses. A
 * widget's newline-separated URL list goes in, and the test reads back the status and download
 * folder the service leaves for that widget id. Downloads come from a PicasaFeedServer. The folder
 * is MePhotoWidget/download/<id> under external storage and is emptied before use. Status 3 marks
 * success and 9 a failed download. A separate table checks how external storage states map to
 * status codes and read and write flags.
 */
package jp.rendalio.mephotowidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import picasa.PicasaFeedServer;

@RunWith(RobolectricTestRunner.class)
public class PicasaDownloadServiceTest {

    @Rule
    public TemporaryFolder photos = new TemporaryFolder();
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences pref = context.getSharedPreferences("prefSkin", Context.MODE_PRIVATE);

    /**
     * Runs the service that was started with the intent as Android does: it handles the intent on
     * its own worker thread, then stops itself. Returns the status it ends with.
     */
    static int runService(Intent intent) throws InterruptedException {
        // Creates the service and calls onStartCommand with flags 0 and start id 1; the service
        // then works on its own thread.
        PicasaDownloadService service = Robolectric.buildService(PicasaDownloadService.class, intent).create().startCommand(0, 1).get();
        // Polls for stopSelf at most 500 times 20 ms, about 10 seconds, then reads the status
        // whatever it is.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        return service.getSharedPreferences("prefSkin", Context.MODE_PRIVATE).getInt("_gAlbumStatus" + intent.getIntExtra("appWidgetID", 0), 0);
    }

    int startService(int widgetId) throws InterruptedException {
        Intent intent = new Intent(context, PicasaDownloadService.class).putExtra("appWidgetID", widgetId);
        // Also records the intent with the context, as the app's own start would.
        context.startService(intent);
        return runService(intent);
    }

    @Test
    public void downloadsEachUrlIntoTheWidgetsEmptiedFolder() throws Exception {
        // Each file holds its own relative path as bytes, so downloaded contents reveal which file
        // was served.
        PicasaHttpAccessTest.photo(photos.getRoot(), "alice/Beach/a.png");
        PicasaHttpAccessTest.photo(photos.getRoot(), "alice/Beach/b.png");
        File folder = new File(Environment.getExternalStorageDirectory(), "MePhotoWidget/download/7");
        folder.mkdirs();
        // A file left from before; its absence afterwards shows the folder was emptied.
        Files.write(new File(folder, "old.png").toPath(), new byte[] { 1 });
        PicasaFeedServer server = new PicasaFeedServer(photos.getRoot(), 0);
        String thumbs = server.url() + "/photo/alice/Beach/s288/";
        // The second URL carries a query string, yet the expected file is plain "b.png", so the
        // query is not part of the saved name.
        pref.edit().putString("_gAlbumList7", thumbs + "a.png\n" + thumbs + "b.png?imgmax=800").commit();
        try {
            assertEquals(3, startService(7));
        } finally {
            server.stop();
        }
        String[] files = folder.list();
        Arrays.sort(files);
        assertArrayEquals(new String[] { "a.png", "b.png" }, files);
        assertArrayEquals("alice/Beach/b.png".getBytes(), Files.readAllBytes(new File(folder, "b.png").toPath()));
        // This stored path is what the activity later reads to find the photos.
        assertEquals(folder.getPath(), pref.getString("_gAlbumDownloadDir7", ""));
    }

    @Test
    public void urlWhoseServerIsDownEndsWithStatus9() throws Exception {
        PicasaFeedServer server = new PicasaFeedServer(photos.getRoot(), 0);
        // Stopping first leaves a URL whose port refuses connections.
        server.stop();
        pref.edit().putString("_gAlbumList7", server.url() + "/photo/alice/Beach/s288/a.png").commit();
        assertEquals(9, startService(7));
    }

    @Test
    public void storageStatusFollowsTheDevicesState() {
        PicasaDownloadService service = new PicasaDownloadService();
        String[] states = { Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_REMOVED };
        // Mounted maps to 1 and is readable and writable; read-only maps to 0 and is readable
        // only; removed maps to -90 and is neither.
        int[] codes = { 1, 0, -90 };
        String[] texts = { "OK.", "Read Only.", "Removed." };
        for (int i = 0; i < states.length; i++) {
            ShadowEnvironment.setExternalStorageState(states[i]);
            assertEquals(codes[i], service.getStatus());
            assertEquals(texts[i], service.getStatusText(service.getStatus()));
            assertEquals(i == 0, service.isWrite());
            assertEquals(i < 2, service.isRead());
        }
    }
}
