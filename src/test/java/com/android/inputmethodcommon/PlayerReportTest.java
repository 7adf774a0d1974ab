package com.android.inputmethodcommon;

import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class PlayerReportTest extends ImeTestBase {
    private static Bundle extras(boolean withType) {
        final Bundle extras = new Bundle();
        extras.putInt("nemu.vinput.editor.location.onscreen.x", 10);
        extras.putInt("nemu.vinput.editor.location.onscreen.y", 20);
        extras.putInt("nemu.vinput.editor.location.onscreen.width", 300);
        extras.putInt("nemu.vinput.editor.location.onscreen.height", 40);
        if (withType) {
            extras.putString("nemu.vinput.editor.type", "text");
        }
        return extras;
    }

    @Test
    public void openAndCloseAreReportedToThePlayer() {
        host.open("com.example", 0, extras(true), null);
        // The extras map onto onscreen_x, onscreen_y, width, height and type in that order.
        assertEquals(Collections.singletonList("{\"action\":\"open\",\"position\":{\"onscreen_x\":10,"
                + "\"onscreen_y\":20,\"width\":300,\"height\":40,\"type\":\"text\"}}"), host.settle(1));
        host.ime.hideWindow();
        host.ime.onFinishInput();
        // Each of the two calls posts its own close, giving two identical bodies.
        assertEquals(Arrays.asList("{\"action\":\"close\"}", "{\"action\":\"close\"}"), host.settle(2));
    }

    @Test
    public void positionNeedsAllFiveExtrasAndANullEditorIsNotOpened() {
        // All four coordinates are set but the type is missing, so the open report has no
        // position.
        host.open("com.example", 0, extras(false), null);
        assertEquals(Collections.singletonList("{\"action\":\"open\"}"), host.settle(1));

        final EditorInfo nullEditor = new EditorInfo();
        nullEditor.inputType = InputType.TYPE_NULL;
        nullEditor.packageName = "com.example";
        // A TYPE_NULL editor gets no open report. The single body is the close of the editor
        // opened before it.
        host.start(host.editor.onCreateInputConnection(new EditorInfo()), nullEditor);
        // Only the close of the editor before it.
        assertEquals(Collections.singletonList("{\"action\":\"close\"}"), host.settle(1));
    }
}
