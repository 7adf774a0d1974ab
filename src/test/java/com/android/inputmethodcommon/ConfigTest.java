/*
 * Checks how the per-app config changes the IME's behaviour. Each test writes lines of the form
 * "pattern rule [argument]" to the data or system config file. It then makes the IME read them,
 * either by creating it again (restart) or by broadcasting the update action (reload). Next it
 * opens editors for chosen package names and asserts fullscreen mode, what the input area shows,
 * and which keys or actions reach the editor. The config must be written before restart or reload,
 * because that is when it is read.
 */
package com.android.inputmethodcommon;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethodcommon.stubs.ImeHost;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfigTest extends ImeTestBase {
    /** Creates the IME again, so that it reads the config written since. */
    private void restart() throws Exception {
        // Destroying first clears the old IME's callback and config receiver, as SoftKeyboardTest
        // checks, before the new host creates and registers another IME.
        host.service.destroy();
        // The new host settles what the destroyed IME reported.
        host = new ImeHost();
    }

    private void reload() {
        host.ime.sendBroadcast(new Intent("nemu.intent.action.VINPUT_CONFIG_UPDATED"));
        // Runs the main looper so that the broadcast receiver runs before the test asserts
        // anything.
        host.settle(0);
    }

    @Test
    public void perAppRulesSetFullscreenAndTheInputView() throws Exception {
        // After Java unescaping the first pattern is com\.full\..*, so "com.full.app" matches and
        // plain "com.full" does not. Each rule maps to one outcome: inputView gives the empty view
        // and inputView_with_height gives layout_inputview.
        writeConfig(DATA_CONFIG, "com\\.full\\..* fullscreen", "com\\.empty inputView",
                "com\\.tall inputView_with_height");
        restart();
        host.open("com.full.app", 0, null, null);
        assertTrue(host.ime.onEvaluateFullscreenMode());
        // The fullscreen rule alone sets no input view.
        assertEquals("none", host.inputView());
        host.open("com.empty", 0, null, null);
        assertFalse(host.ime.onEvaluateFullscreenMode());
        assertEquals("empty view", host.inputView());
        host.open("com.tall", 0, null, null);
        assertEquals("layout_inputview", host.inputView());
        host.open("com.other", 0, null, null);
        assertEquals("none", host.inputView());
        // The pattern must match the whole package name.
        host.open("com.full", 0, null, null);
        assertFalse(host.ime.onEvaluateFullscreenMode());
    }

    @Test
    public void badLinesAreSkippedAndTheNewerFileWins() throws Exception {
        writeConfig(DATA_CONFIG, "com\\.data fullscreen");
        // Three of these lines are skipped: "com\.alone" has no rule, "unknown" is not a rule, and
        // fullscreen_if_match_hint lacks its hint. The last line still applies.
        writeConfig(SYSTEM_CONFIG, "com\\.alone", "com\\.sys unknown", "com\\.sys fullscreen_if_match_hint",
                "com\\.sys fullscreen");
        // Makes the data file 10 s older than the system file, so only the system file's rules are
        // used and com.data stays out of fullscreen.
        DATA_CONFIG.setLastModified(SYSTEM_CONFIG.lastModified() - 10000);
        restart();
        host.open("com.sys", 0, null, null);
        assertTrue(host.ime.onEvaluateFullscreenMode());
        host.open("com.data", 0, null, null);
        assertFalse(host.ime.onEvaluateFullscreenMode());
    }

    @Test
    public void hintRulesDecideFullscreen() throws Exception {
        // With fullscreen_filter_hint, a null hint gives fullscreen and "Name" does not.
        // fullscreen_if_match_hint needs the whole hint to equal "Search", so "Search here" fails.
        writeConfig(DATA_CONFIG, "com\\.filter fullscreen_filter_hint", "com\\.match fullscreen_if_match_hint Search");
        restart();
        host.open("com.filter", 0, null, null);
        assertTrue(host.ime.onEvaluateFullscreenMode());
        host.open("com.filter", 0, null, "Name");
        assertFalse(host.ime.onEvaluateFullscreenMode());
        host.open("com.match", 0, null, "Search");
        assertTrue(host.ime.onEvaluateFullscreenMode());
        host.open("com.match", 0, null, "Search here");
        assertFalse(host.ime.onEvaluateFullscreenMode());
    }

    @Test
    public void theBroadcastReloadsTheConfig() throws Exception {
        host.open("com.full", 0, null, null);
        assertFalse(host.ime.onEvaluateFullscreenMode());
        writeConfig(DATA_CONFIG, "com\\.full fullscreen");
        // The editor is not reopened: the reloaded rule takes effect for the editor already bound.
        reload();
        assertTrue(host.ime.onEvaluateFullscreenMode());
        writeConfig(DATA_CONFIG, "com\\.other fullscreen");
        reload();
        assertFalse(host.ime.onEvaluateFullscreenMode());
    }

    @Test
    public void ignoreEnterAppsGetNoEnter() throws Exception {
        writeConfig(DATA_CONFIG, "com\\.game ignore_enter");
        restart();
        host.open("com.game", EditorInfo.IME_ACTION_GO, null, null);
        // Under IME_ACTION_GO, ENTER would otherwise perform the action. Here neither a key nor an
        // action reaches the editor.
        deliver("TEXT_CONTROL:ENTER");
        assertEquals(Collections.emptyList(), host.received);
    }

    @Test
    public void backIsTakenOnlyWhileAnInputViewIsSet() throws Exception {
        writeConfig(DATA_CONFIG, "com\\.empty inputView");
        restart();
        host.open("com.empty", 0, null, null);
        // While an input view is set, the IME takes BACK down and up (both return true) and
        // forwards them as key code 4, seen after settling.
        assertTrue(host.ime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(host.ime.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        host.settle(0);
        assertEquals(Arrays.asList("key down 4", "key up 4"), host.received);

        host.received.clear();
        // com.other has no input-view rule, so BACK up is not forwarded.
        host.open("com.other", 0, null, null);
        host.ime.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.settle(0);
        assertEquals(Collections.emptyList(), host.received);
    }
}
