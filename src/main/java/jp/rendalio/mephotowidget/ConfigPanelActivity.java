/*
 * Signs in with the first Google account, then lists that account's Picasa albums and, when one is
 * tapped, starts a download of its photos for widget 0. The steps run as a chain: the auth token
 * callback starts PicasaAlbumHttpAccess, and its result fills the list. A tap runs
 * PicasaImageListHttpAccess, stores the image URLs as one newline-joined string under
 * "_gAlbumList0" in the "prefSkin" preferences, and starts PicasaDownloadService. The activity
 * listens to those same preferences. When "_gAlbumStatus0" turns 3, it reads the download folder
 * into UsePhotoFile and shows the selected photo.
 */
package jp.rendalio.mephotowidget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Configures widget 0: signs in with the first Google account, lists its albums, downloads the
 * photos of the album that is tapped and shows the first downloaded photo.
 */
public class ConfigPanelActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final String TAG = "ConfigPanelActivity";
    /**
     * OAuth2 token type passed to getAuthToken; the tests preset a token under this same string.
     */
    static final String TOKEN_TYPE = "oauth2:https://picasaweb.google.com/data/";
    // The app has no widget provider, so it configures the id the service takes by default.
    static final int WIDGET_ID = 0;

    String accountName;
    /**
     * Stays null until the auth callback sets it, which is always before either HTTP task is
     * created.
     */
    String accessToken;
    /**
     * Kept so the click listener can map a list position back to its album row, and so tests can
     * wait on it.
     */
    PicasaAlbumHttpAccess albumTask;
    PicasaImageListHttpAccess imageTask;
    SharedPreferences sharedPref;
    ListView albumListView;
    ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_panel);
        albumListView = findViewById(R.id.album_list);
        photoView = findViewById(R.id.photo);

        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        // With no Google account, the early return skips registering the listener, so sharedPref
        // stays null; onDestroy relies on that null check.
        if (accounts.length == 0) {
            Toast.makeText(this, "Googleアカウントが登録されていません", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Always the first account found, with no chooser.
        accountName = accounts[0].name;
        sharedPref = getSharedPreferences("prefSkin", MODE_PRIVATE);
        sharedPref.registerOnSharedPreferenceChangeListener(this);
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match albumList indices because the adapter is built from albumList in
                // order; element 1 of a row is the album feed URL and element 0 is its title.
                loadImageList(albumTask.albumList.get(position)[1]);
            }
        });
        // Passing the activity lets the system show any sign-in prompt; with a null handler the
        // callback runs on the main thread.
        AccountManager.get(this).getAuthToken(accounts[0], TOKEN_TYPE, null, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    accessToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    loadAlbumList();
                } catch (Exception e) {
                    // A failed token request is only logged, so the album list stays empty.
                    Log.d(TAG, "[getAuthToken] ERROR : " + e);
                }
            }
        }, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sharedPref != null) sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    void loadAlbumList() {
        // super.onPostExecute runs first so the base class has filled albumList before the titles
        // are read from it.
        albumTask = new PicasaAlbumHttpAccess(accessToken, accountName, this) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                ArrayList<String> titles = new ArrayList<String>();
                for (String[] album : albumList) {
                    titles.add(album[0]);
                }
                albumListView.setAdapter(new ArrayAdapter<String>(ConfigPanelActivity.this, android.R.layout.simple_list_item_1, titles));
            }
        };
        albumTask.execute();
    }

    void loadImageList(String albumURL) {
        // "?alt=json" asks the feed for JSON, the format the image list task parses.
        imageTask = new PicasaImageListHttpAccess(accessToken, albumURL + "?alt=json", this) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The base class has already shown a toast for an empty album, so nothing is
                // stored and no download starts.
                if (imageList.isEmpty()) return;
                // commit writes synchronously before startService, so the service reads the new
                // URL list rather than an older one.
                sharedPref.edit().putString("_gAlbumList" + WIDGET_ID, TextUtils.join("\n", imageList)).commit();
                // The "appWidgetID" extra selects which widget's preference keys the service reads
                // and writes.
                startService(new Intent(ConfigPanelActivity.this, PicasaDownloadService.class).putExtra("appWidgetID", WIDGET_ID));
            }
        };
        imageTask.execute();
    }

    /** Shows the photo to display once the service has finished downloading (status 3). */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Reacts only to this widget's status key reaching 3, the value the service ends with
        // after a successful download; 9, for example, ends a failed one and is ignored.
        if (!("_gAlbumStatus" + WIDGET_ID).equals(key) || prefs.getInt(key, 0) != 3) return;
        UsePhotoFile photoFile = new UsePhotoFile();
        // addFileList0 returns the key it was given, or -1 when the stored path is not a folder,
        // in which case isKeyStored fails and nothing is shown.
        int fileKey = photoFile.addFileList0(WIDGET_ID, prefs.getString("_gAlbumDownloadDir" + WIDGET_ID, ""));
        if (!photoFile.isKeyStored(fileKey)) return;
        try {
            // The index comes from "_displayImage0" followed by the widget id and defaults to 0,
            // the first path in sorted order; an out-of-range index is caught below.
            photoView.setImageBitmap(BitmapFactory.decodeFile(photoFile.getFilePath(fileKey, prefs.getInt("_displayImage0" + WIDGET_ID, 0))));
        } catch (IndexOutOfBoundsException e) {
            Log.d(TAG, "no photo to show : " + e);
        }
    }
}
