/*
 * Tells the API that a song was viewed, with no listener and no use of the result. doInBackground
 * returns "1" when the fetch does not throw and "0" when it does; onPostExecute only calls the
 * superclass.
 */
package app.remote.task;

import android.os.AsyncTask;
import android.util.Log;

import com.valsazo.utils.AppConfig;
import com.valsazo.utils.HttpUtils;

public class ViewCountTask extends AsyncTask<String, String, String> {
    private String songId;
    private static final String logTag = ViewCountTask.class.getSimpleName();

    public ViewCountTask(String id) {
        this.songId = id;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // The id goes into the query unencoded, and a null id is sent as "null".
            String json = HttpUtils.fetch(AppConfig.apiUrl + "/music/view?id=" + songId);
            if (json != null) {
                Log.i(logTag, "Update view finished ");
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
