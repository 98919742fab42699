/*
 * Collects every page of a paged Retrofit endpoint into one list and hands it to a
 * ResultsCallback. execute starts an AsyncTask whose background step only issues the first request
 * through the PageCallable. Each successful response adds its results to a single list and, while
 * next is non-empty, asks for the following page from inside the callback. Pages are therefore
 * fetched one after another. The first failure ends the chain and is forwarded instead of any
 * partial results.
 */
package com.zalrivia.util;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Helper class for loading Retrofit response with multiple continuing pages into one list asynchronously.
 */
public class RetroPagination<T> {

    /**
     * An AsyncTask can run only once, so each RetroPagination instance can execute a single time.
     */
    GetPageTask task;

    public RetroPagination(@NonNull PageCallable<T> getPage, @NonNull ResultsCallback<T> resultsCallback) {
        task = new GetPageTask(getPage, resultsCallback);
    }

    public void execute() {
        task.execute();
    }

    public interface PageCallable<T> {
        void getPage(Integer pageNum, Callback<PagedObject<T>> callback);
    }

    public interface ResultsCallback<T> {
        void success(List<T> results);
        void failure(RetrofitError error);
    }

    private class GetPageTask extends AsyncTask<Void, Void, Void> {

        public PageCallable<T> pageCallable;
        public ResultsCallback<T> resultsCallback;
        private int page = 1;
        public List<T> results = new ArrayList<>();

        public GetPageTask(PageCallable<T> getPage, ResultsCallback<T> resultsCallback) {
            this.pageCallable = getPage;
            this.resultsCallback = resultsCallback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getPage();
            return null;
        }

        private void getPage() {
            Log.d("Getting page " + page);
            // The first request passes null as the page number, and later ones pass 2, 3 and so
            // on.
            pageCallable.getPage(page == 1 ? null : page, new Callback<PagedObject<T>>() {
                @Override
                public void success(PagedObject<T> pagedObject, Response response) {
                    results.addAll(pagedObject.results);

                    if (pagedObject.next != null && !pagedObject.next.isEmpty()) {
                        page++;
                        getPage();
                    } else {
                        Log.d("Returning " + results.size() + " items.");
                        resultsCallback.success(results);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (resultsCallback != null) {
                        resultsCallback.failure(error);
                    }
                }
            });
        }

    }

    /**
     * Only next and results are read here; count and previous are left to callers.
     */
    public static class PagedObject<T> {
        public int count;
        public String next;
        public String previous;
        public List<T> results;
    }

}
