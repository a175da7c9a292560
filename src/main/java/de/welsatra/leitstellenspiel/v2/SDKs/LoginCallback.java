package de.welsatra.leitstellenspiel.v2.SDKs;

/**
 * Result of a social login: the URL to load on success.
 */
public interface LoginCallback {
    void onSuccess(String url, String e);

    void onError(Exception e);

    void onCancel();
}
