/*
 * Suggestion load callbacks: onStart, and onComplete with the result string.
 */
package app.remote.listener;

public interface SuggestionListener {
    void onStart();

    void onComplete(String result);
}
