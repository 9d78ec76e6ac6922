/*
 * Fetches one album's photo feed as JSON in the background and collects one thumbnail URL per
 * photo. onPreExecute shows a progress dialog. doInBackground appends the access token to
 * accessURL and reads the whole reply as text, returning "" on any failure. onPostExecute closes
 * the dialog, parses the reply and refills imageList, showing a toast when the album has no
 * entries or parsing fails. Callers read the URLs through returnImageList after onPostExecute.
 */
package jp.rendalio.mephotowidget;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicasaImageListHttpAccess extends AsyncTask<Void, Void, String> {

    AndroidHttpClient client      = null;
    static final String TAG             = "PICASA";
    PicasaUtil pUtil            = new PicasaUtil();
    String   accessToken        	= "";
    String   accessURL        		= "";
    String	 addQuery					= "fields=entry(title,gphoto:numphotos,media:group(media:thumbnail))";

    Context context;
    private ProgressDialog progressDialog;

    public ArrayList<String>   imageList       	= new ArrayList<String>();

    public PicasaImageListHttpAccess(String token, String URL, Context context) {
        this.accessToken   = token;
        this.accessURL     = URL;
        this.context = context;
    }

    @Override
	protected void onPreExecute() {
        super.onPreExecute();
    	progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("通信中です…");
		progressDialog.show();
    }

    @Override
    @SuppressWarnings("deprecation")
	protected String doInBackground(Void... params){

			try {
				 client = AndroidHttpClient.newInstance("Android UserAgent");

				// accessURL must already carry a query string, since the token is joined with "&"
				// rather than "?".
				HttpGet request = new HttpGet(accessURL + "&access_token=" + accessToken);
			    Log.d(TAG, accessURL);

			    HttpResponse res = client.execute(request);
   		       BufferedReader reader
			       = new BufferedReader(new InputStreamReader(res.getEntity().getContent(), "UTF-8"));

			       StringBuilder builder = new StringBuilder();
			       for (String line = null; (line = reader.readLine()) != null;) {
			            builder.append(line + "\n");
			       }

			     client.close();
			     return builder.toString();
			} catch (Exception e) {
				Log.d(TAG, "[doInBackground] ERROR : " + e);
				client.close();
				return "";
			}
    }

    @Override
	protected void onPostExecute(String result) {
    	progressDialog.cancel();
    	
        try {
        	// An empty result from a failed request makes this throw, which ends in the toast
        	// branch below.
        	JSONObject jsonObject = new JSONObject(result).getJSONObject("feed");
			JSONArray jsonArray = jsonObject.getJSONArray("entry");
			 int cnt = jsonArray.length();
			 // An empty entry array still reaches clearImageList, so the list ends up empty, while
			 // the error branch keeps the old contents.
			 if(cnt == 0)
				 Toast.makeText(context, "選択したアルバムに画像が登録されていません", Toast.LENGTH_SHORT).show();
        	 Log.d(TAG, "[onPostExecute] JSON ImageList:" + cnt);
        	 List<JSONObject> jlist = new ArrayList<JSONObject>();

		     for(int i= 0; i < cnt; i++) {
		    	 // Takes the third thumbnail (index 2) of each entry; an entry with fewer than
		    	 // three thumbnails throws JSONException before the clear, so the whole list stays
		    	 // as it was.
		    	 jlist.add(jsonArray.getJSONObject(i).getJSONObject("media$group").getJSONArray("media$thumbnail").getJSONObject(2));
		     }
		     clearImageList();

		     for( JSONObject obj : jlist) {
		    	 String imageURL = obj.getString("url");
                 setImageList(imageURL);
		     }

		 } catch (JSONException e) {
			Log.d(TAG, "[onPostExecute] JSON: ERROR:" + e);
			Toast.makeText(context, "画像の取得に失敗しました", Toast.LENGTH_SHORT).show();
		}
    }

    public void setImageList(String URL){
               this.imageList.add(URL);
    }


    public void clearImageList(){
               this.imageList.clear();
    }

    public ArrayList<String> returnImageList(){
           return this.imageList;
    }


}
