/*
 * Works as an uncaught exception handler. It reports the throwable to Sentry, logs its printed
 * stack trace, and deletes a cached Google Maps file when the trace points into the maps vector
 * package. It then restarts the app through Utils.triggerRebirth, passing the trace text in a
 * Bundle.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import de.welsatra.leitstellenspiel.v2.SDKs.SentrySDK;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorHandler implements Thread.UncaughtExceptionHandler {

    private final Context myContext;

    public ErrorHandler(Context context, Class<?> c) {
        myContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        handle(exception);
    }

    private void handle(Throwable exception) {

        // Sentry capturing is done first
        SentrySDK.capture(exception);



        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        exception.printStackTrace(printWriter);
        String stacktrace = stringWriter.toString();

        Log.e("Fatal Error", stacktrace);

        // The match is a substring search on the whole printed trace, so a frame from that package
        // anywhere in it counts, including inside a cause.
        if(stacktrace.contains("com.google.maps.api.android.lib6.gmm6.vector")) {
            clearFaultyGoogleData();
        }

        Bundle extra = new Bundle();
        // Holds the same trace text as "stacktrace", with "Exception is: " in front of it.
        extra.putString("uncaughtException", "Exception is: " + stringWriter.toString());
        extra.putString("stacktrace", stacktrace);

        Utils.triggerRebirth(myContext, extra);
    }

    public static void clearFaultyGoogleData() {
        Context appContext = MainApplication.getAppContext();
        // Does nothing when no application context is available. File.delete reports failure by
        // returning false, so the catch only sees exceptions thrown by the call itself.
        if(appContext == null) return;

        File googleMapsData = new File(appContext.getFilesDir(),"ZoomTables.data");

        try{
            googleMapsData.delete();
        } catch (Exception e){
            Log.e("Fatal Error", "Couldn't delete goole maps file " + googleMapsData.toString());
        }
    }
}
