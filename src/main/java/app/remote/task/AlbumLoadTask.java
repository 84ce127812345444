/*
 * Loads one page of albums from the remote API in the background and hands them to an
 * AlbumListener. onPreExecute calls the listener's onStart first. doInBackground then builds the
 * request from the search, production id and page, parses the body as a JSON array and maps it
 * with Gson to album objects. onPostExecute passes a status string and that list back to the
 * listener on the UI thread. "1" means the list was filled; "0" means some step threw.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.listener.AlbumListener;
import app.remote.model.AlbumResponse;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AlbumLoadTask extends AsyncTask<String, String, String> implements JsonFetcher {
    private final Gson gson = new Gson();
    private AlbumListener listener;
    /**
     * Written on the worker thread and read in onPostExecute; stays null when the load fails, so
     * the listener then receives null with "0".
     */
    private List<AlbumResponse> albums;
    private String search;
    /**
     * Appended to the URL as is, without encoding, so a null id is sent as the text "null".
     */
    private String productionId;
    private int page;

    public AlbumLoadTask(AlbumListener albumListener, String search, String productionId, int page) {
        this.listener = albumListener;
        this.search = search;
        this.productionId = productionId;
        this.page = page;
    }

    @Override
    public JSONArray fetchJson(String json) {
        // Returns null when the text is not a JSON array.
        return JsonArrayParser.parse(this, json);
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // The search text is URL-encoded; a null value becomes the literal text "null", which
            // the API takes as no search.
            String json = HttpUtils.fetch(AppConfig.apiUrl + "/album?app_id="+AppConfig.appId+"&search="+URLEncoder.encode(String.valueOf(search), "UTF-8")+"&page=" + page+"&production_id="+productionId);
            JSONArray list = this.fetchJson(json);
            albums = new ArrayList<>();
            albums = gson.fromJson((list.toString()), new TypeToken<List<AlbumResponse>>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
        return "1";
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String s) {
        listener.onComplete(s, albums);
        super.onPostExecute(s);
    }
}
