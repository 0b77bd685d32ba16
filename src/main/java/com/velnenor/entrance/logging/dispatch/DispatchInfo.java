package com.velnenor.entrance.logging.dispatch;

/**
 * Hold information needed to configure the Dispatcher.
 */
public class DispatchInfo {
    public final String rootUrl; // The url to the root of the server
    public final String apiKey; // The ApiKey used to log into the server
    public final String clientVersion; // The version name of this app.
    public final String deviceId; // The device id of the current device
    public final String adId; // The advertising id of the current device/user

    /**
     * Plain holder. Fields may be null; adId is null whenever the advertising id cannot be read.
     */
    public DispatchInfo(String rootUrl, String apiKey, String clientVersion, String deviceId, String adId) {
        this.rootUrl = rootUrl;
        this.apiKey = apiKey;
        this.clientVersion = clientVersion;
        this.deviceId = deviceId;
        this.adId = adId;
    }
}
