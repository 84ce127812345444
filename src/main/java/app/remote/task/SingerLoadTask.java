/*
 * Loads one page of singers matching a search and hands them to a SingerListener. onStart is
 * called in onPreExecute before any request. On the worker thread the request URL is logged at
 * debug level, and the body is parsed as a JSON array and mapped with Gson to ArtistItem objects.
 * onPostExecute reports the status together with the list. Status "1" is success and "0" is any
 * exception.
 */
package app.remote.task;

import android.os.AsyncTask;
import android.util.Log;

import app.remote.listener.SingerListener;
import app.remote.model.ArtistItem;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SingerLoadTask extends AsyncTask<String, String, String> implements JsonFetcher {
    private static final String logTag = SingerLoadTask.class.getSimpleName();
    private final Gson gson = new Gson();
    private final SingerListener listener;
    /**
     * Null until a load succeeds; a failure passes null to the listener.
     */
    private ArrayList<ArtistItem> singers;
    private String search;
    private int page;

    public SingerLoadTask(SingerListener listener, String search, int page) {
        this.listener = listener;
        this.search = search;
        this.page = page;
    }

    @Override
    public JSONArray fetchJson(String json) {
        return JsonArrayParser.parse(this, json);
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // Search is URL-encoded, and a null value is sent as "null".
            String singerUrlRequest = AppConfig.apiUrl + "/singer?app_id="+AppConfig.appId+"&search=" + URLEncoder.encode(String.valueOf(search), "UTF-8") + "&page=" + page;
            Log.d(logTag, "url " + singerUrlRequest);
            String json = HttpUtils.fetch(singerUrlRequest);
            // A body that is not a JSON array gives null here, so toString below throws and the
            // status becomes "0".
            JSONArray singerJsonArray = this.fetchJson(json);
            singers = new ArrayList<>();
            singers = gson.fromJson((singerJsonArray.toString()), new TypeToken<List<ArtistItem>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
        return "1";
    }

    @Override
    protected void onPostExecute(String s) {
        listener.onComplete(s, singers);
        super.onPostExecute(s);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
