/*
 * Turns response text into a JSON array, returning null for any text that fails to parse.
 */
package app.remote.task;

import org.json.JSONArray;

public final class JsonArrayParser {

    public static JSONArray parse(JsonFetcher fetcher, String json) {
        try {
            return new JSONArray(json);
        } catch (Exception ignored) {
            return null;
        }
    }
}
