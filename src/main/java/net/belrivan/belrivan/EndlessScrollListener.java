/*
 * Requests list pages as the list scrolls. onScroll first clears the loading flag once the row
 * count has grown past the count it last saw. Then, when the visible window comes within
 * VISIBLE_THRESHOLD rows of the end, it sets loading again and calls onLoadMore with the next page
 * number.
 */
package net.belrivan.belrivan;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list comes within a few rows of its end. Page 0 is loaded by
 * the screen itself, so the first call asks for page 1; a new call waits until the page asked for
 * has added rows to the list.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: page 0 gives 10 rows, so 10 > 0 clears loading. With rows 0–5 visible, 0 + 6 +
        // 5 = 11 >= 10, so page 1 is asked for. A page that adds no rows leaves loading set, so
        // nothing more is asked after it.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        if (!loading && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true;
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
