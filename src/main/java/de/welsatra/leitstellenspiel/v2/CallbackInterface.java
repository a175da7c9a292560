package de.welsatra.leitstellenspiel.v2;

//Callback delivering a result or an error
public interface CallbackInterface<T> {
    /**
     * The result and any failure both arrive through this one call.
     */
    void callback(T data, Exception error);
}
