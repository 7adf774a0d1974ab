/*
 * The start: runs the app under Robolectric as Android would and reads commands from standard
 * input, one a line (see README.md). Run through JUnitCore's main; not part of the test suite.
 */
package com.android.inputmethodcommon.stubs;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        final ImeHost host = new ImeHost();
        System.out.println("MainActivity resumed: " + host.activity.isResumed());
        System.out.println("SoftKeyboard created, callback registered: " + (NemuInitService.INSTANCE.getCallback() != null));
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            final String[] words = line.trim().split("\\s+");
            System.out.println("> " + line);
            if (words[0].equals("open") && words.length >= 2) {
                Bundle extras = null;
                if (words.length >= 8) {
                    extras = new Bundle();
                    extras.putInt("nemu.vinput.editor.location.onscreen.x", Integer.parseInt(words[3]));
                    extras.putInt("nemu.vinput.editor.location.onscreen.y", Integer.parseInt(words[4]));
                    extras.putInt("nemu.vinput.editor.location.onscreen.width", Integer.parseInt(words[5]));
                    extras.putInt("nemu.vinput.editor.location.onscreen.height", Integer.parseInt(words[6]));
                    extras.putString("nemu.vinput.editor.type", words[7]);
                }
                host.open(words[1], words.length >= 3 ? Integer.parseInt(words[2]) : 0, extras, null);
                System.out.println("fullscreen: " + host.ime.onEvaluateFullscreenMode() + ", input view: " + host.inputView());
            } else if (line.equals("back")) {
                final boolean down = host.ime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                final boolean up = host.ime.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                System.out.println("BACK handled by the IME: down " + down + ", up " + up);
            } else if (line.equals("reload")) {
                host.ime.sendBroadcast(new Intent("nemu.intent.action.VINPUT_CONFIG_UPDATED"));
            } else if (line.equals("hide")) {
                host.ime.hideWindow();
            } else if (line.equals("finish")) {
                host.ime.onFinishInput();
            } else {
                NemuInitService.INSTANCE.deliver(line);
            }
            report(host);
        }
        host.service.destroy();
        System.out.println("SoftKeyboard destroyed, callback registered: " + (NemuInitService.INSTANCE.getCallback() != null));
        report(host);
    }

    private static void report(ImeHost host) {
        final java.util.List<String> reports = host.settle(0);
        if (host.editor != null) {
            System.out.println("editor: \"" + host.editor.getText() + "\" cursor " + host.editor.getSelectionStart());
        }
        System.out.println("editor received: " + host.received);
        host.received.clear();
        System.out.println("player got: " + reports);
    }
}
