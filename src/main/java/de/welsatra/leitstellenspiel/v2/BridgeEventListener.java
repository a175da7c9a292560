/*
 * Receives the string result of a JavaScript evaluation, URL-decodes it, drops empty results and
 * hands the rest to AsyncParsingTask, which calls onEvent for each parsed event. Subclasses
 * implement onEvent and may override the three error hooks, which by default only log.
 */
package de.welsatra.leitstellenspiel.v2;

import android.util.Log;
import android.webkit.ValueCallback;

import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

import java.net.URLDecoder;

public abstract class BridgeEventListener implements ValueCallback<String> {

    public static boolean debug = true;

    @Override
    public void onReceiveValue(String json) {

        if (json == null) return;

        json = decode(json);
        if(json == null) return;


        // Empty text, a quoted empty array and the literal null are skipped without starting a
        // parse task.
        if (json.isEmpty() || json.equals("\"[]\"")) {
            return;
        }

        if(json.equals("null")){
            return;
        }
        parseJsonAsync(json);
    }

    private void parseJsonAsync(String json) {
        // An AsyncTask runs only once, so a new task is created for every value; its events reach
        // onEvent on the main thread.
        AsyncParsingTask task = new AsyncParsingTask(this);
        task.execute(json);
    }

    public void onInValidJson(String json){
        log(json);
    }

    public void onParsingError(String json) {
        log(json);
    }

    public void onDecodingError(String json) {
        log(json);
    }

    private static void log(String msg){
        if(debug) {
            Log.d("BridgeEventListener", msg);
        }
    }

    private void logTime(long startParsingTime, int jsonSize) {
        log("BridgeParsingTime: " + (System.currentTimeMillis() - startParsingTime) + " Size: "+jsonSize);
    }

    //URL-decodes the value while keeping literal '%' and '+' characters
    public String decode(String val) {

        try {
            StringBuffer sb = new StringBuffer();

            int len = val.length();
            for (int i = 0; i < len; i++) {
                char c = val.charAt(i);
                // Each '%' and '+' is swapped for a placeholder before decoding, so URLDecoder
                // neither turns '+' into a space nor reads '%' as an escape. For example, a+b%
                // becomes a<plus>b<percentage>, passes through decoding unchanged, and comes back
                // as a+b%.
                if(c == '%'){
                    sb.append("<percentage>");
                }else if(c =='+'){
                    sb.append("<plus>");
                }else {
                    sb.append(val.charAt(i));
                }
            }
            val = sb.toString();
            val = URLDecoder.decode(val, "utf-8");
            // replaceAll takes a regular expression, but these placeholders hold no special regex
            // characters, so they are matched literally.
            val = val.replaceAll("<percentage>", "%");
            val = val.replaceAll("<plus>", "+");
        }catch (Exception e){
            // If decoding throws, val already holds the placeholder text, and that text is what
            // gets returned.
            e.printStackTrace();
        }

        return val;
    }

    public abstract void onEvent(BridgeEvent bridgeEvent);

}
