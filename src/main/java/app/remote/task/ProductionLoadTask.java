/*
 * Fetches one page of productions, filtered by search text, and gives them to a
 * ProductionListener. onPreExecute calls onStart, doInBackground downloads the body, parses it as
 * a JSON array and maps it with Gson to AlbumProduction objects, and onPostExecute passes the
 * status and list on. "1" marks success and "0" marks any exception.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.listener.ProductionListener;
import app.remote.model.AlbumProduction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ProductionLoadTask extends AsyncTask<String, String, String> implements JsonFetcher {
    private final Gson gson = new Gson();
    private final int page;
    private final String search;
    private ProductionListener listener;
    /**
     * Null when the load fails, and the listener then receives null with "0".
     */
    private List<AlbumProduction> productions;

    public ProductionLoadTask(ProductionListener listener, int page, String search) {
        this.listener = listener;
        this.page = page;
        this.search = search;
    }

    @Override
    public JSONArray fetchJson(String json) {
        return JsonArrayParser.parse(this, json);
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // The search text is URL-encoded, so spaces, "&" and other letters reach the API as typed.
            String json = HttpUtils.fetch(AppConfig.apiUrl + "/production?app_id="+AppConfig.appId+"&search=" + URLEncoder.encode(String.valueOf(search), "UTF-8") + "&page=" + page);
            // Null when the body is not a JSON array, which makes the conversion below throw and
            // the task return "0".
            JSONArray list = this.fetchJson(json);
            productions = new ArrayList<>();
            productions = gson.fromJson((list.toString()), new TypeToken<List<AlbumProduction>>() {
            }.getType());
        } catch (Exception e) {
            // No stack trace is printed here; the failure shows only as status "0".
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
        listener.onComplete(s, productions);
        super.onPostExecute(s);
    }
}
