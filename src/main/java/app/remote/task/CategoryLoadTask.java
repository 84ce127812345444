/*
 * Fetches one page of categories, filtered by an optional search, and reports them to a
 * CategoryListener. The listener's onStart runs before the request. The worker thread builds and
 * logs the URL, downloads the body, parses it as a JSON array and converts it with Gson to
 * Category objects. onPostExecute then passes the status and list back. Status "1" marks success
 * and "0" marks any exception on the way.
 */
package app.remote.task;

import android.os.AsyncTask;
import android.util.Log;

import app.remote.listener.CategoryListener;
import app.remote.model.Category;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CategoryLoadTask extends AsyncTask<String, String, String> implements JsonFetcher {
    private static final String logTag = CategoryLoadTask.class.getSimpleName();
    private final Gson gson = new Gson();
    private final int page;
    private final String search;
    private CategoryListener listener;
    /**
     * Null until doInBackground succeeds; a failed load hands null to the listener.
     */
    private ArrayList<Category> categories;

    public CategoryLoadTask(CategoryListener categoryListener, int page, String search) {
        this.listener = categoryListener;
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
            // The search text is URL-encoded, and a null search becomes the text "null".
            String url = AppConfig.apiUrl + "/category?app_id="+AppConfig.appId+"&search=" + URLEncoder.encode(String.valueOf(search), "UTF-8") + "&page=" + page;
            Log.d(logTag, "url " + url);
            String json = HttpUtils.fetch(url);
            // When the body is not a JSON array this is null, so the toString call below throws
            // and the task reports "0".
            JSONArray list = this.fetchJson(json);
            categories = new ArrayList<>();
            categories = gson.fromJson((list.toString()), new TypeToken<List<Category>>() {
            }.getType());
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
        listener.onComplete(s, categories);
        super.onPostExecute(s);
    }
}
