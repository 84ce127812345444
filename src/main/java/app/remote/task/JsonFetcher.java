/*
 * Lets a load task turn response text into a JSON array.
 */
package app.remote.task;

import org.json.JSONArray;

public interface JsonFetcher {
    JSONArray fetchJson(String json);
}
