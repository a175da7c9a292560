/*
 * Fetches Play install referrer details off the main thread and hands the outcome back on the main
 * thread. fetch queues a task on a static cached thread pool shared by every instance; that task
 * builds a client and starts the connection. On an OK setup, a second pool task reads the referrer
 * and ends the connection. Success, failure and disconnect all reach the Callback through
 * postToMain, so callback code may touch UI. shutdown stops the shared pool for all instances at
 * once.
 */
package com.dorrefen.xyattribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncInstallReferrerFetcher {

    private final Context appContext;
    /**
     * Static, so one pool serves all fetchers; after shutdown() the executor rejects any later
     * fetch.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface Callback {
        void onSuccess(ReferrerDetails referrerDetails);
        void onFailure(Throwable throwable);

        void onDisconnect();
    }

    public AsyncInstallReferrerFetcher(Context context) {
        // The application context outlives any Activity passed in, so a pending fetch holds no
        // reference to that Activity.
        this.appContext = context.getApplicationContext();
    }

    public void fetch(Callback callback) {
        executor.execute(() -> {
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(appContext).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        // The blocking getInstallReferrer call runs on a pool thread instead of in
                        // the listener callback. The finally block ends the connection whether the
                        // read returned or threw.
                        executor.execute(() -> {
                            try {
                                ReferrerDetails referrerDetails = referrerClient.getInstallReferrer();
                                postToMain(() -> callback.onSuccess(referrerDetails));
                            } catch (Throwable throwable) {
                                postToMain(() -> callback.onFailure(throwable));
                            } finally {
                                referrerClient.endConnection();
                            }
                        });
                    } else {
                        // Any code other than OK becomes a RuntimeException carrying the numeric
                        // code, and the connection is ended right away.
                        postToMain(() -> callback.onFailure(new RuntimeException("Install Referrer setup failed. Code: " + responseCode)));
                        referrerClient.endConnection();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    postToMain(callback::onDisconnect);
                }
            });
        });
    }

    public static void shutdown() {
        executor.shutdown();
    }

    private void postToMain(Runnable runnable) {
        // A new main-looper Handler is made per call; the runnable runs later on the UI thread,
        // never inline on the caller's thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
