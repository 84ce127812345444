/*
 * Loads one page of songs for a CategoryItem query and returns them to a MusicListener. onStart
 * runs before the request. buildUrl picks the filter parameter from the query type, and
 * doInBackground prefixes the API base URL, fetches the body, parses it as a JSON array and maps
 * it with Gson to Song objects. onPostExecute passes the status and list to the listener. Unlike
 * the other load tasks it has three outcomes: "1" for a parsed list, "0" when the body is not a
 * JSON array, and "-1" when an exception is thrown, including an unknown query type.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.listener.MusicListener;
import app.remote.model.CategoryItem;
import app.remote.model.Song;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class MusicLoadTask extends AsyncTask<String, String, String> implements JsonFetcher {
    private final Gson gson = new Gson();
    private final CategoryItem query;
    private MusicListener listener;
    /**
     * Stays null for statuses "0" and "-1", so with those statuses the listener receives null.
     */
    private ArrayList<Song> musics;

    public MusicLoadTask(MusicListener musicListener, CategoryItem query) {
        this.listener = musicListener;
        this.query = query;
    }

    /**
     * Builds only the path and query, and the caller prefixes AppConfig.apiUrl. For example, type
     * "ALBUM" with page 2 and value 7 gives "/music?app_id=<appId>&page=2&album=7".
     */
    private String buildUrl() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        // The value is URL-encoded, so spaces, "&" and non-ASCII letters reach the API as given.
        String value = URLEncoder.encode(String.valueOf(query.getValue()), "UTF-8");
        // A switch on a String compares with equals, so the type must match one of these six exact
        // upper-case texts; a null type throws NullPointerException, which doInBackground reports
        // as "-1".
        switch (query.getType()) {
            case "LIST_MUSIC":
                // LIST_MUSIC sends no filter, so the encoded value is computed but not appended.
                builder.append("/music?app_id=").append(AppConfig.appId).append("&page=").append(query.getPage());
                break;
            case "SORT":
                builder.append("/music?app_id=").append(AppConfig.appId).append("&page=").append(query.getPage()).append("&sort=").append(value);
                break;
            case "ALBUM":
                builder.append("/music?app_id=").append(AppConfig.appId).append("&page=").append(query.getPage()).append("&album=").append(value);
                break;
            case "SINGER":
                builder.append("/music?app_id=").append(AppConfig.appId).append("&page=").append(query.getPage()).append("&singer=").append(value);
                break;
            case "CATEGORY":
                builder.append("/music?app_id=").append(AppConfig.appId).append("&page=").append(query.getPage()).append("&category=").append(value);
                break;
            case "SEARCH_MUSIC":
                builder.append("/music?app_id=").append(AppConfig.appId).append("&page=").append(query.getPage()).append("&search=").append(value);
                break;
            default:
                // Thrown into doInBackground, where it is caught and reported as status "-1".
                throw new IllegalStateException("Unexpected value: " + query.getType());
        }
        return builder.toString();
    }

    @Override
    public JSONArray fetchJson(String json) {
        return JsonArrayParser.parse(this, json);
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // build url
            String url = buildUrl();
            // get api response
            String json = HttpUtils.fetch(AppConfig.apiUrl + url);
            // parse api response
            JSONArray list = this.fetchJson(json);
            // A null array means the body did not parse as a JSON array; this is the only path to
            // status "0".
            if (list != null) {
                this.musics = new ArrayList<>();
                this.musics = gson.fromJson((list.toString()), new TypeToken<List<Song>>() {
                }.getType());
            } else {
                return "0";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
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
        listener.onComplete(s, musics);
        super.onPostExecute(s);
    }
}
