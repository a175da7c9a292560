/*
 * Parses a JSON array string off the main thread and passes each decoded BridgeEvent to a
 * BridgeEventListener on the main thread. doInBackground parses the input, and parses it once more
 * when the first result is itself a string. It turns each element into an event through
 * BridgeEvent.extractEvent, stamps it with the parse start time and publishes it. onProgressUpdate
 * then forwards the events to the listener. Parse failures, and elements that give no event, go to
 * the listener's error hooks instead.
 */
package de.welsatra.leitstellenspiel.v2;

import android.os.AsyncTask;

import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class AsyncParsingTask extends AsyncTask<String, BridgeEvent, Void> {

    /**
     * May be null; every callback checks it before use.
     */
    BridgeEventListener mEvents;

    JSONParser mParser;
    public static final boolean debug = false;

    public AsyncParsingTask(BridgeEventListener eventListener){
        mEvents = eventListener;
        mParser = new JSONParser();
    }


    @Override
    protected Void doInBackground(String... jsons) {

        // Only the first argument is parsed, so execute should be given one string.
        String json = jsons[0];

        JSONArray list = null;

        long startParsingTime = System.currentTimeMillis();

        try {
            Object base = mParser.parse(json);

            if (base!= null) {
                // Covers input that is a quoted JSON string holding the array text: the first
                // parse yields a String, and parsing that String again yields the array.
                if (base instanceof String) {
                    list = (JSONArray) mParser.parse((String) base);
                }else{
                    list = (JSONArray) base;
                }
            }

        }catch (ParseException e) {
            // After a parse error, list stays null, so the method returns just below without
            // publishing anything.
            if (mEvents != null) {
                mEvents.onParsingError(json);
            }
        }

        if (list == null) {
            return  null;
        }

        for (int index = 0;index<list.size();index++){
            Object object = list.get(index);

            // extractEvent returning null marks the element as invalid, and the element's JSON
            // text is then reported through onInValidJson.
            BridgeEvent bridgeEvent = BridgeEvent.extractEvent((JSONObject) object);
            if (bridgeEvent != null) {
                // All events from one input share the same start time, which was taken before
                // parsing began.
                bridgeEvent.EventStartTimer = startParsingTime;
                // publishProgress queues the event for onProgressUpdate on the main thread, so the
                // listener receives events in array order.
                publishProgress(bridgeEvent);
            }else{
                if(mEvents!= null) {
                    mEvents.onInValidJson(list.get(index).toString());
                }
            }
        }
        // The measured time covers parsing plus extraction of every element.
        logTime(startParsingTime, json.length());

        return null;
    }

    private void logTime(long startParsingTime, int jsonSize) {
        log("ParsingTime: " + (System.currentTimeMillis() - startParsingTime) + " Size: "+jsonSize);
    }

    @Override
    protected void onProgressUpdate(BridgeEvent... values) {

        // publishProgress sends one event per call, but the loop handles a batch of any size.
        for (BridgeEvent ev : values) {
            if (mEvents != null) {
                mEvents.onEvent(ev);
            }
        }

        super.onProgressUpdate(values);
    }

    // Logging is disabled for this task
    private static void log(String msg) {
    }
}
