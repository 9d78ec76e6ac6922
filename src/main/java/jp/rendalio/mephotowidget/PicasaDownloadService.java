/*
 * Downloads every image URL stored for one widget into a fresh per-widget directory, tracking
 * progress through an integer status kept in the "prefSkin" shared preferences. onHandleIntent
 * reads the widget id from the intent and sets the status to 2. It then has makedir wipe, recreate
 * and record <external storage>/<app_name>/download/<id>, and streams each URL into a file named
 * after the URL's last path segment. The loop checks the stored status before each URL, so writing
 * another value from elsewhere stops it; an exception sets 9, and a run that ends still at 2 is
 * marked 3. The other helpers map the external storage state to codes and texts.
 */
package jp.rendalio.mephotowidget;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class PicasaDownloadService extends IntentService {
  private static final String TAG = "PICASA SERVICE";
  private static final String PREF_KEY = "prefSkin";
  private static final String KEY_GALBUM_STATUS = "_gAlbumStatus";
  private static final String KEY_GALBUM_LIST = "_gAlbumList";
  private static final String KEY_GALBUM_DL_DIR = "_gAlbumDownloadDir";
  private static final String KEY_STORAGEPATH = "_storagePath";
  private static final String KEY_DISPLAYIMAGE0 = "_displayImage0";
  private static int BUFFSIZE = 16384;

  /**
   * Codes returned by getStatus: only MEDIA_MOUNTED is positive and only MEDIA_MOUNTED_READ_ONLY
   * is zero, which is exactly what isWrite and isRead test.
   */
  private static final int MEDIA_CHECKING = -1;
  private static final int MEDIA_REMOVED = -90;
  private static final int MEDIA_SHARED = -5;
  private static final int MEDIA_MOUNTED_READ_ONLY = 0;
  private static final int MEDIA_MOUNTED = 1;
  private static final int MEDIA_BAD_REMOVAL = -11;
  private static final int MEDIA_NOFS = -12;
  private static final int MEDIA_UNMOUNTABLE = -13;
  private static final int MEDIA_UNMOUNTED = -14;
  private static final int MEDIA_UNKOWN_ERROR = -99;

  private static final String MEDIA_CHECKING_TXT = "Checking.";
  private static final String MEDIA_REMOVED_TXT = "Removed.";
  private static final String MEDIA_SHARED_TXT = "Shared.";
  private static final String MEDIA_MOUNTED_READ_ONLY_TXT = "Read Only.";
  private static final String MEDIA_MOUNTED_TXT = "OK.";
  private static final String MEDIA_BAD_REMOVAL_TXT = "Bad Removal.";
  private static final String MEDIA_NOFS_TXT = "No FileSystems.";
  private static final String MEDIA_UNMOUNTABLE_TXT = "Cannot Mount.";
  private static final String MEDIA_UNMOUNTED_TXT = "Donot Mount.";
  private static final String MEDIA_UNKOWN_ERROR_TXT = "Unknown Error.";

  PicasaUtil pUtil;
  String[] imageUrlArray;
  String mEXstatus = "";
  String saveDirPath = "";
  String subDirName = "download";
  AndroidHttpClient client = null;
  SharedPreferences sharedPref;
  SharedPreferences.Editor editor;
  /**
   * Set from each intent before anything else, because every preference key and the download path
   * end with this id; it keeps the last handled intent's value.
   */
  int appWidgetID;

  public PicasaDownloadService(String name) {
    super(name);
  }

  public PicasaDownloadService() {
    super("PicasaDownloadService");
    Log.d(TAG, "onHandleIntent INIT");
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    Log.d(TAG, "onHandleIntent Start");

    // A missing extra gives id 0, so such an intent uses the keys and directory of widget id 0.
    appWidgetID = intent.getIntExtra("appWidgetID", 0);

    this.sharedPref = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
    int currentStatus = this.sharedPref.getInt(KEY_GALBUM_STATUS + this.appWidgetID, 0);
    Log.d(TAG, "onHandleIntent : Current status : " + currentStatus);

    this.editor = this.sharedPref.edit();
    // Committed before the loop, since the loop keeps going only while this key still reads 2.
    this.editor.putInt(KEY_GALBUM_STATUS + this.appWidgetID, 2);
    this.editor.commit();

    String urlArray = this.sharedPref.getString(KEY_GALBUM_LIST + this.appWidgetID, "");
    // The stored list holds one URL per line; split with limit 0 drops trailing empty lines, and
    // an empty preference yields a single "" that the loop skips.
    this.imageUrlArray = urlArray.split("\n", 0);

    // Must come after the editor is set up above: makedir writes through this.editor and sets
    // saveDirPath, which every output file path is built on.
    String tmpDir = getEXstrageDirName(getApplicationContext(), 0);
    makedir(getApplicationContext(), tmpDir, 0);
    Log.d(TAG, "onHandleIntent : Current status : " + sharedPref.getInt(KEY_GALBUM_STATUS + this.appWidgetID, 0));
    DataOutputStream dataOutStream = null;
    try {
      Log.d(TAG, "onHandleIntent : Loop start..");
      // One client serves every request of the run and is closed in the finally block.
      this.client = AndroidHttpClient.newInstance("Android UserAgent");

      for (String url : this.imageUrlArray) {

        // Stop when the download status has been changed elsewhere
        if (this.sharedPref.getInt(KEY_GALBUM_STATUS + this.appWidgetID, 0) != 2)
          break;
          if ((url == null) || url.equals("")) continue;

          // Entries whose URL cannot be parsed, or whose path ends without a name, give "" and are
          // skipped without a request.
          String fileName = getFilenameFromURL(url);
          if (fileName.equals("")) {
            Log.d(TAG, "onHandleIntent : fileName: " + fileName);
            continue;
          }

          HttpGet request = new HttpGet(url);
          HttpResponse res = this.client.execute(request);
          InputStream resInStream = res.getEntity().getContent();

          byte[] buffer = new byte[4096];
          @SuppressWarnings("unused")
          int totalByte = 0;
          String target = this.saveDirPath + getFileSeparator() + fileName;
          File imageFile = new File(target);
          // append is false, so when two URLs give the same name only the last download's bytes
          // remain.
          FileOutputStream fos = new FileOutputStream(imageFile, false);
          dataOutStream = new DataOutputStream(new BufferedOutputStream(fos));

          while (true) {
            int readByte = resInStream.read(buffer);
            // read returns -1 at the end of the body; each file's stream is closed here, and the
            // finally block closes the last one again.
            if (-1 == readByte) {
              if (dataOutStream != null)
                dataOutStream.close();
              Log.d(TAG, "Access: Output : " + target);
              break;
            }
            dataOutStream.write(buffer, 0, readByte);
            totalByte += readByte;
          }
      }
    } catch (Exception e) {
      // Any failure, including a failed request or write, ends the whole run rather than skipping
      // one URL, and sets the status to 9.
      Log.d(TAG, "Access: Exception : " + e);
      this.editor.putInt(KEY_GALBUM_STATUS + this.appWidgetID, 9);
      this.editor.commit();
    } finally {
      this.client.close();
      try {
        if (dataOutStream != null) dataOutStream.close();
      } catch (IOException e) {
        Log.d(TAG, "Access: Exception : " + e);
      }
    }
    // Only a run that stayed at 2 moves to 3; a value written elsewhere during the run, or the 9
    // from the catch, is kept.
    if (this.sharedPref.getInt(KEY_GALBUM_STATUS + this.appWidgetID, 0) == 2) {
      this.editor.putInt(KEY_GALBUM_STATUS + this.appWidgetID, 3);
      this.editor.commit();
    }

    Log.d(TAG, "onHandleIntent : Current status : " + this.sharedPref.getInt(KEY_GALBUM_STATUS + this.appWidgetID, 0));
  }

  public void onDestroy() {
    super.onDestroy();
  }

  public boolean isWrite()
  {
    boolean v_ret = false;
    // True only for MEDIA_MOUNTED, the sole positive code.
    if (getStatus() > 0) {
      v_ret = true;
    }
    return v_ret;
  }

  public boolean isRead()
  {
    boolean v_ret = false;
    // True for MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY, the only codes at or above zero.
    if (getStatus() >= 0) {
      v_ret = true;
    }
    return v_ret;
  }

  /**
   * arg_EXstrage 0 starts from the external storage root and 1 from the app's data/data/<package>
   * folder. Then come arg_dirName, subDirName and the widget id, so 0, "Album" and id 7 give
   * <external>/Album/download/7.
   */
  public String getEXstragePath(Context arg_context, String arg_dirName, int arg_EXstrage)
  {
    String v_ret = "";
    Log.d(TAG, "data dir = " + Environment.getDataDirectory() + File.separator + "data" + File.separator + getEXstrageDirName(arg_context, 1) + File.separator);
    Log.d(TAG, "SD dir = " + Environment.getExternalStorageDirectory());

    if (arg_EXstrage == 0) {
      v_ret = Environment.getExternalStorageDirectory() + File.separator + arg_dirName;
    }
    else if (arg_EXstrage == 1) {
      v_ret = Environment.getDataDirectory() + File.separator + "data" + File.separator + getEXstrageDirName(arg_context, 1) + File.separator + arg_dirName;
    }

    return v_ret + File.separator + this.subDirName + File.separator+appWidgetID;
  }

  /**
   * 0 selects the app_name string resource, 1 the package name, and any other value gives "".
   */
  public String getEXstrageDirName(Context arg_context, int arg_EXstrage)
  {
    String v_ret = "";

    if (arg_EXstrage == 0) {
      v_ret = arg_context.getString(R.string.app_name);
    }
    else if (arg_EXstrage == 1) {
      v_ret = arg_context.getPackageName();
    }

    return v_ret;
  }

  public String getFileSeparator()
  {
    return File.separator;
  }

  /**
   * Records folderPath under the download-dir and storage-path keys and sets the _displayImage0
   * value to 0 before touching the disk. An existing directory is deleted recursively and
   * recreated, so files from an earlier run are gone. Returns 1 once the directory step has run,
   * or -1 with saveDirPath set to "" when a SecurityException is thrown.
   */
  public int makedir(Context arg_context, String arg_dirName, int arg_EXstrage)
  {
    int v_ret = -1;
    String folderPath = getEXstragePath(arg_context, arg_dirName, arg_EXstrage);
    this.editor.putString(KEY_GALBUM_DL_DIR+ this.appWidgetID,folderPath);
    this.editor.putString(KEY_STORAGEPATH+ this.appWidgetID,folderPath);
    this.editor.putInt(KEY_DISPLAYIMAGE0+ this.appWidgetID,0);
    this.editor.commit();

    Log.d(TAG, ":::::::::::::::");
    Log.d(TAG, "makedir target : " + folderPath);
    Log.d(TAG, ":::::::::::::::");
    File v_dir = new File(folderPath);
    try
    {
      if (!v_dir.exists()) {
        Log.d(TAG, "makedir = " + folderPath);
        v_dir.mkdirs();
        v_ret = 1;
        this.saveDirPath = folderPath;
      } else {
        Log.d(TAG, "makedir = Directory exists");
        _delete(v_dir);
        v_dir.mkdirs();
        this.saveDirPath = folderPath;
        v_ret = 1;
      }
    }
    catch (SecurityException se) {
      se.printStackTrace();
      Log.d(TAG, "makedir fail " + se);
      this.saveDirPath = "";
    }
    return v_ret;
  }

  public int getStatus()
  {
    int ret;
    // Also keeps the raw state string in mEXstatus; a state matching none of the branches maps to
    // MEDIA_UNKOWN_ERROR.
    this.mEXstatus = Environment.getExternalStorageState();
    if (this.mEXstatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
      ret = MEDIA_MOUNTED;
    else if (this.mEXstatus.equalsIgnoreCase(Environment.MEDIA_CHECKING))
      ret = MEDIA_CHECKING;
    else if (this.mEXstatus.equalsIgnoreCase(Environment.MEDIA_REMOVED))
      ret = MEDIA_REMOVED;
    else if (this.mEXstatus.equalsIgnoreCase(Environment.MEDIA_SHARED))
      ret = MEDIA_SHARED;
    else if (this.mEXstatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY))
      ret = MEDIA_MOUNTED_READ_ONLY;
    else if (this.mEXstatus.equalsIgnoreCase(Environment.MEDIA_BAD_REMOVAL))
      ret = MEDIA_BAD_REMOVAL;
    else if (this.mEXstatus.equalsIgnoreCase(Environment.MEDIA_NOFS))
      ret = MEDIA_NOFS;
    else if (this.mEXstatus.equalsIgnoreCase(Environment.MEDIA_UNMOUNTABLE))
      ret = MEDIA_UNMOUNTABLE;
    else if (this.mEXstatus.equalsIgnoreCase(Environment.MEDIA_UNMOUNTED)) {
      ret = MEDIA_UNMOUNTED;
    }
    else
    {
      ret = MEDIA_UNKOWN_ERROR;
    }

    return ret;
  }

  /**
   * Reverses getStatus's codes into the *_TXT texts. Any other code gives "Unknown Error.".
   */
  public String getStatusText(int arg_mEXstatusId)
  {
    String ret_text;
   if (arg_mEXstatusId == MEDIA_MOUNTED)
     ret_text = MEDIA_MOUNTED_TXT;
   else if (arg_mEXstatusId == MEDIA_MOUNTED_READ_ONLY)
     ret_text = MEDIA_MOUNTED_READ_ONLY_TXT;
   else if (arg_mEXstatusId == MEDIA_REMOVED)
     ret_text = MEDIA_REMOVED_TXT;
   else if (arg_mEXstatusId == MEDIA_SHARED)
     ret_text = MEDIA_SHARED_TXT;
   else if (arg_mEXstatusId == MEDIA_BAD_REMOVAL)
     ret_text = MEDIA_BAD_REMOVAL_TXT;
   else if (arg_mEXstatusId == MEDIA_CHECKING)
     ret_text = MEDIA_CHECKING_TXT;
   else if (arg_mEXstatusId == MEDIA_NOFS)
     ret_text = MEDIA_NOFS_TXT;
   else if (arg_mEXstatusId == MEDIA_UNMOUNTABLE)
     ret_text = MEDIA_UNMOUNTABLE_TXT;
   else if (arg_mEXstatusId == MEDIA_UNMOUNTED)
     ret_text = MEDIA_UNMOUNTED_TXT;
   else {
     ret_text = MEDIA_UNKOWN_ERROR_TXT;
   }
   return ret_text;
  }

  protected String getFilenameFromURL(String urlString)
  {
    String s = "";
    URL url;
    try {
      url = new URL(urlString);
    }
    catch (Exception e) {
      return s;
    }
    String[] parts = url.getFile().split("/");
    s = parts[(parts.length - 1)];
    if (s.indexOf("?") > -1) {
      s = s.substring(0, s.indexOf("?"));
    }
    return s;
  }

  /**
   * Works depth-first: a directory's children are deleted before the directory itself, since
   * File.delete does not remove a non-empty directory. A path that does not exist is ignored.
   */
  public void _delete(File f)
  {
    if (f.exists()){
      if (f.isFile()) {
        f.delete();
      }
      if (f.isDirectory()) {
        File[] files = f.listFiles();
        for (int i = 0; i < files.length; ++i) {
          _delete(files[i]);
        }
        f.delete();
      }
    }
  }
}
