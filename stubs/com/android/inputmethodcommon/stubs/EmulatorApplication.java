/*
 * Stand-in for the emulator's side of the app's process: before PlayerSender loads, it sets the
 * system properties that point PlayerSender at the player stand-in on 127.0.0.1.
 */
package com.android.inputmethodcommon.stubs;

import android.app.Application;
import android.os.SystemProperties;

import java.io.IOException;
import java.io.UncheckedIOException;

public class EmulatorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            SystemProperties.set("ro.build.version.nebula", "1");
            SystemProperties.set("nemud.frontend_socket_port", String.valueOf(PlayerStub.start()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
