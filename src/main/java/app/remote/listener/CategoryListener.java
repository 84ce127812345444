/*
 * Category load callbacks: onStart, and onComplete with result and categories.
 */
package app.remote.listener;

import app.remote.model.Category;

import java.util.List;

public interface CategoryListener {
    void onStart();

    void onComplete(String result, List<Category> categories);
}
