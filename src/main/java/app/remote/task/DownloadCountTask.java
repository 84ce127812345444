/*
 * Tells the API that a song was downloaded, with no listener attached. doInBackground returns "1"
 * when the fetch does not throw and "0" otherwise. onPostExecute only calls the superclass, so
 * that result goes unused.
 */
package app.remote.task;

import android.os.AsyncTask;
import android.util.Log;

import com.valsazo.utils.AppConfig;
import com.valsazo.utils.HttpUtils;

public class DownloadCountTask extends AsyncTask<String, String, String> {
    private String songId;
    private static final String logTag = DownloadCountTask.class.getSimpleName();

    public DownloadCountTask(String id) {
        this.songId = id;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // The id is added to the query unencoded, and a null id is sent as "null".
            String json = HttpUtils.fetch(AppConfig.apiUrl + "/music/download?id=" + songId);
            if (json != null) {
                // Logged only for a non-null body; the body itself is not read.
                Log.i(logTag, "Update download finished");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
        return "1";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
