/*
 * Fetches one account's album list as JSON from the feed server on a background thread and turns
 * each entry into a name/URL pair. onPreExecute shows a progress dialog. doInBackground downloads
 * the whole response body as text. onPostExecute runs on the UI thread: it closes the dialog,
 * parses the text and refills albumList. Callers read the pairs through returnAlbumList only after
 * onPostExecute has run, and a failed request or unparsable reply leaves the earlier list as it
 * was.
 */
package jp.rendalio.mephotowidget;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicasaAlbumHttpAccess extends AsyncTask<Void, Void, String> {

    AndroidHttpClient	client				= null;
    static final String	TAG					= "PICASA";
    PicasaUtil			pUtil				= new PicasaUtil();
    String				accountName			= "";
    String				accessToken			= "";
    // The feed server's base address; the system property picasa.url points it elsewhere.
    String				picasaURL			= System.getProperty("picasa.url", "https://picasaweb.google.com");

    /**
     * Each element is a two-item array, with index 0 the album title and index 1 the album feed
     * URL, kept in the order the feed lists its entries.
     */
    public ArrayList<String[]>	albumList	= new ArrayList<String[]>();
    Context				context;
    private ProgressDialog progressDialog;

    public PicasaAlbumHttpAccess(String token, String accName, Context context) {
        this.accessToken = token;
        this.accountName = accName;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("アルバムを取得しています");
        progressDialog.show();
    }

    @SuppressWarnings("deprecation")
    @Override
	protected String doInBackground(Void... params) {

        try {
            client = AndroidHttpClient.newInstance("Android UserAgent");
            // accountName fills the user segment of the path, and the token travels as a query
            // parameter.
            HttpGet request = new HttpGet(picasaURL + "/data/feed/base/user/" + accountName + "/?" + "alt=json&" + "kind=album&" + "access_token=" + accessToken);
            // Logs the same URL with the access_token parameter left off.
            Log.d(TAG, picasaURL + "/data/feed/base/user/" + accountName + "/?" + "alt=json&" + "kind=album");
            HttpResponse res = client.execute(request);
            BufferedReader reader = new BufferedReader(new InputStreamReader(res.getEntity().getContent(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null;) {
                builder.append(line + "\n");
            }

            client.close();
            return builder.toString();
        } catch (Exception e) {
            Log.d(TAG, "[doInBackground] ERROR : " + e);
            client.close();
            // An empty result makes new JSONObject throw in onPostExecute, so any request error
            // ends in the JSONException branch there.
            return "";
        }
    }

    @Override
	protected void onPostExecute(String result) {
    	 progressDialog.dismiss();

        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONObject("feed").getJSONArray("entry");
            int cnt = jsonArray.length();
            Log.d(TAG, "[onPostExecute] JSON AlbumEntry:" + cnt);

            List<JSONObject> jlist = new ArrayList<JSONObject>();

            for (int i = 0; i < cnt; i++) {
                jlist.add(jsonArray.getJSONObject(i));
            }
            // getJSONObject(i) above fails for a non-object entry before this clear, so such a
            // reply leaves the previous list intact.
            clearAlbumList();

            for (JSONObject obj : jlist) {
                // id and title are nested objects, so getString yields their JSON text, such as
                // {"type":"text","$t":"Trip"} for a title; the replacements below target the
                // pieces around "Trip" and the slashes that this text escapes as \/.
                String albumURL = obj.getString("id");
                String albumName = obj.getString("title");
                // Strip the JSON wrappers around the values and turn the entry URL into a feed URL
                albumURL = pUtil.replaceString(albumURL, "\\/", "/");
                albumURL = pUtil.replaceString(albumURL, "{\"$t\":\"", "");
                albumURL = pUtil.replaceString(albumURL, "/data/entry/base/", "/data/feed/base/");
                albumName = pUtil.replaceString(albumName, "{\"type\":\"text\",\"$t\":\"", "");
                albumURL = pUtil.replaceString(albumURL, "\"}", "");
                albumName = pUtil.replaceString(albumName, "\"}", "");
                setAlbumList(albumName, albumURL);
            }
        } catch (JSONException e) {
            Log.d(TAG, "[onPostExecute] JSON: ERROR:" + e);
        }
    }

    public void setAlbumList(String arg_albumName, String arg_albumURL) {
        this.albumList.add(new String[] { arg_albumName, arg_albumURL });
    }

    public void clearAlbumList() {
        this.albumList.clear();
    }

	public ArrayList<String[]> returnAlbumList() {
        return this.albumList;
    }


}
