package de.welsatra.leitstellenspiel.v2;

/**
 * Note the order: longitude comes before latitude, unlike LatLng.
 */
public interface LocationCallback {
    /**
     * @param successful if location data was successfully received
     * @param longitude player longitude
     * @param latitude  player latitude
     */
    void locationReceived(Boolean successful, double longitude, double latitude);

    void onLocationRequestsSequenceFinished();
}
