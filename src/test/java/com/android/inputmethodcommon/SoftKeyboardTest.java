package com.android.inputmethodcommon;

import android.content.Intent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethodcommon.stubs.NemuInitService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SoftKeyboardTest extends ImeTestBase {
    private boolean listensForConfigUpdates() {
        // True while any receiver for the config-update action is registered with the application.
        return !shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("nemu.intent.action.VINPUT_CONFIG_UPDATED")).isEmpty();
    }

    @Test
    public void createRegistersAndDestroyReportsCloseAndClears() {
        assertNotNull(NemuInitService.INSTANCE.getCallback());
        assertTrue(listensForConfigUpdates());

        host.service.destroy();
        assertNull(NemuInitService.INSTANCE.getCallback());
        assertFalse(listensForConfigUpdates());
        assertTrue(host.settle(1).contains("{\"action\":\"close\"}"));
    }

    @Test
    public void textAndPreeditFromTheService() throws Exception {
        // With no editor bound the message is dropped.
        deliver("TEXT:lost");
        host.open("com.example", 0, null, null);
        // Only the first colon ends the prefix, so "TEXT:a:b" commits "a:b". The preedit "cd"
        // stays composing, starting at index 3.
        deliver("TEXT:a:b", "PREEDIT:cd");
        assertEquals("a:bcd", host.editor.getText().toString());
        assertEquals(3, BaseInputConnection.getComposingSpanStart(host.editor.getText()));
    }

    @Test
    public void unprefixedTextFollowsATextCommitForOneSecond() throws Exception {
        host.open("com.example", 0, null, null);
        // Unprefixed "def", arriving within a second of a TEXT commit, is added after a newline.
        // After the 1.1 s sleep, "ghi" is dropped.
        deliver("TEXT:abc", "def");
        assertEquals("abc\ndef", host.editor.getText().toString());
        Thread.sleep(1100);
        deliver("ghi");
        assertEquals("abc\ndef", host.editor.getText().toString());
    }

    @Test
    public void controlEventsSendKeysAndTheEditorAction() throws Exception {
        host.open("com.example", EditorInfo.IME_ACTION_SEARCH, null, null);
        // Trace: "ab" is committed, BACKSPACE sends key 67 and leaves "a", and LEFT sends key 21.
        // Neither DELETE nor lowercase "left" adds a key event, and the text stays "a".
        deliver("TEXT:ab", "TEXT_CONTROL:BACKSPACE", "TEXT_CONTROL:LEFT", "TEXT_CONTROL:DELETE",
                "TEXT_CONTROL:left");
        // With IME_ACTION_SEARCH, ENTER performs editor action 3 instead of sending a key.
        deliver("TEXT_CONTROL:ENTER");
        assertEquals("a", host.editor.getText().toString());
        assertEquals(Arrays.asList("key down 67", "key up 67", "key down 21", "key up 21", "action 3"), host.received);
    }

    @Test
    public void enterWithoutAnActionSendsTheEnterKey() throws Exception {
        // With no input connection, ENTER has nowhere to go.
        host.ime.triggerControlEvent("ENTER");
        // IME_FLAG_NO_ENTER_ACTION, like IME_ACTION_UNSPECIFIED, makes ENTER send key 66. The
        // second open replaces the editor, so only one "\n" is checked.
        host.open("com.example", EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_ENTER_ACTION, null, null);
        deliver("TEXT_CONTROL:ENTER");
        host.open("com.example", EditorInfo.IME_ACTION_UNSPECIFIED, null, null);
        deliver("TEXT_CONTROL:ENTER");
        assertEquals(Arrays.asList("key down 66", "key up 66", "key down 66", "key up 66"), host.received);
        assertEquals("\n", host.editor.getText().toString());
    }

    @Test
    public void injectionCommitsThenPerformsEnterInOrder() throws Exception {
        host.open("com.example", EditorInfo.IME_ACTION_SEND, null, null);
        // Replaces the host's listener so that each action records the text at that moment, with
        // IME_ACTION_SEND as 4.
        host.editor.setOnEditorActionListener((v, action, event) ->
                host.received.add(v.getText() + " " + action));
        deliver("TEXT_INJECTION:one", "TEXT_INJECTION:two");
        host.settle(0);
        // "one 4" then "onetwo 4": each injection commits before its action, and the second commit
        // comes after the first action.
        assertEquals(Arrays.asList("one 4", "onetwo 4"), host.received);
    }
}
