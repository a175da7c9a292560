package com.dorrefen.xyattribution;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class XyAttributeWebChromeClient extends WebChromeClient {

    /**
     * Intercept the console message and send it to the {@link XyAttributionLib} to be logged
     * nicely in the log view
     * @param consoleMessage the current message
     * @return always return true
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage){
        String msg = consoleMessage.messageLevel() + " " + consoleMessage.lineNumber() + ": " + consoleMessage.message() + " (" + consoleMessage.sourceId() + ")";

        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
            XyAttributionLib.getInstance().logError(msg, null);
        else
            XyAttributionLib.getInstance().logMessage(msg);

        return true;
    }

}
