/*
 * Fetches every page of a paged API call and hands the combined list to one callback. A background
 * AsyncTask asks the PageCallable for page 1. Each successful reply appends its results and, while
 * next is non-empty, requests the following page from inside that reply's callback. The first
 * failure ends the chain.
 */
package com.zalrivia.common.util;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class helps with iterating over API calls that use pagination.
 */

public class RetroPagination<T> {

    private final static String TAG = "retro pagination";

    /**
     * Built in the constructor, and an AsyncTask can run only once, so execute works once per
     * RetroPagination.
     */
    GetPageTask task;

    public interface PageCallable<T> {
        void getPage(Integer page, Callback<PagedObject<T>> callback);
    }

    public static class PagedObject<T> {
        public int count;

        public List<T> results;
        public String next; // the next page
        public String previous; // the previous page
    }

    public interface ResultsCallback<T> {
        void success(List<T> results);
        void failure(RetrofitError error);
    }

    public RetroPagination(PageCallable<T> getPage, ResultsCallback<T> onComplete) {
        task = new GetPageTask(getPage, onComplete);
    }

    public void execute() {
        task.execute();
    }

    private class GetPageTask extends AsyncTask<Void, Void, Void> {

        public PageCallable<T> pageCallable;
        public ResultsCallback<T> resultsCallback;

        public List<T> results;

        // current Page
        private int page;

        public GetPageTask(PageCallable<T> pageCallable, ResultsCallback<T> resultsCallback) {
            page = 1; // we are going to start at page 1 rather than zero
            results = new ArrayList<T>();
            this.pageCallable = pageCallable;
            this.resultsCallback = resultsCallback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getPage(); // kickoff a loop
            return null;
        }

        private void getPage() {
            Log.d(TAG, "Getting page " + page);
            // Page 1 is requested as null, so the call can leave out the page parameter; later
            // pages pass 2, 3 and so on.
            pageCallable.getPage(page == 1 ? null : page, new Callback<PagedObject<T>>() {
                @Override
                public void success(PagedObject<T> tPagedObject,
                                    Response response) {
                    results.addAll(tPagedObject.results);
                    // A null or empty next marks the last page; for example, pages of 10, 10 and 3
                    // items, with next empty on the third, give 23 items.
                    if (tPagedObject.next == null || tPagedObject.next.isEmpty()) {
                        Log.d(TAG, "Returning " + results.size() + " items.");
                        resultsCallback.success(results);
                    } else {
                        page++;
                        getPage();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Unlike success, failure checks for a null callback; results gathered so far
                    // are not passed on.
                    if (resultsCallback != null) {
                        resultsCallback.failure(error);
                    }
                }
            });
        }
    }

}
