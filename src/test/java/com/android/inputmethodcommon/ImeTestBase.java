package com.android.inputmethodcommon;

import android.os.Looper;

import com.android.inputmethodcommon.stubs.ImeHost;
import com.android.inputmethodcommon.stubs.NemuInitService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** Runs SoftKeyboard through the stand-ins, with the config file that it reads (tests run as root). */
@RunWith(RobolectricTestRunner.class)
public abstract class ImeTestBase {
    static final File DATA_CONFIG = new File("/data/system/etc/mumu-configs/vinput.config");
    static final File SYSTEM_CONFIG = new File("/system/etc/mumu-configs/vinput.config");

    ImeHost host;

    @Before
    public void createIme() throws Exception {
        host = new ImeHost();
    }

    @After
    public void cleanUp() {
        // Volley holds the next POST until this one's response is delivered: let it be.
        host.settle(0);
        DATA_CONFIG.delete();
        SYSTEM_CONFIG.delete();
    }

    static void writeConfig(File file, String... lines) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), String.join("\n", lines).getBytes());
    }

    void deliver(String... messages) throws Exception {
        for (String message : messages) {
            NemuInitService.INSTANCE.deliver(message);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
