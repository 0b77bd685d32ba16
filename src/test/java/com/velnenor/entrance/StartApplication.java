package com.velnenor.entrance;

import com.velnenor.entrance.stub.DeviceStandIns;

/**
 * The app's own Application for the start, with the device's other programs (DeviceStandIns: the update
 * center, the skin manager, the system WebView) in place before it starts, as they are on a device.
 */
public class StartApplication extends EntranceApplication {

    @Override
    public void onCreate() {
        DeviceStandIns.register(this);
        super.onCreate();
    }
}
