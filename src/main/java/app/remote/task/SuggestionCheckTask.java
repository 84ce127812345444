/*
 * Posts a song suggestion to the API and tells a SuggestionListener whether it was accepted. The
 * caller supplies the request body, and the response is read as a JSON object. onPostExecute
 * passes only the status, with no data, after onStart ran before the request.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.listener.SuggestionListener;

import com.valsazo.utils.AppConfig;
import com.valsazo.utils.HttpUtils;

import okhttp3.RequestBody;

import org.json.JSONObject;

public class SuggestionCheckTask extends AsyncTask<String, String, String> {
    private RequestBody requestBody;
    private SuggestionListener listener;

    public SuggestionCheckTask(SuggestionListener suggestionListener, RequestBody requestBody) {
        this.listener = suggestionListener;
        this.requestBody = requestBody;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            String json = HttpUtils.postRequest(AppConfig.apiUrl + "/music/suggestion?app_id="+AppConfig.appId, requestBody);
            JSONObject jsonObject = new JSONObject(json);
            // JSONObject.get throws when "id" is absent, so both the exception path and the
            // fall-through end as "0"; "1" needs an id in the response.
            Object id = jsonObject.get("id");
            if (id != null) {
                return "1";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String s) {
        listener.onComplete(s);
        super.onPostExecute(s);
    }
}
