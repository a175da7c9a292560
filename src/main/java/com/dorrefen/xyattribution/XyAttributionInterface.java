package com.dorrefen.xyattribution;

/**
 * XyAttribution classes should implement this interface
 */
public interface XyAttributionInterface {

    /**
     * The implementation should register the xyIdentifier to the backend
     * @param xyIdentifier the identifier to be registered
     */
    void registerXyIdentifier(String xyIdentifier);

    /**
     * The implementation should register a logging message. (e.g a simple textView or the logcat)
     * @param message the given message
     */
    void logMessage(String message);

    /**
     * The implementation should register a logging message. (e.g a simple textView or the logcat)
     * @param message the given message
     * @param exception the exception
     */
    void logError(String message, Exception exception);
}
