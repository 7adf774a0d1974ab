/*
 * Input method service that commits text pushed by the nemuinit system service rather than typed
 * on its own keyboard. onCreate registers imeCallback with that service, and onIMEText routes each
 * delivered string by prefix: commit text, set composing text, send key or editor actions, or
 * inject text followed by Enter. Per-package regex rules from a vinput.config file decide
 * fullscreen mode, which placeholder input view is shown and whether Enter is ignored. A
 * background runnable rebuilds these rules under mConfigReadLock, and every reader takes the same
 * lock. Editor open and close events, with position extras, are reported through PlayerSender.
 */
package com.android.inputmethodcommon;

import android.INemuInit;
import android.INemuInitIMECallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Slog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.netease.nemu_vinput.nemu.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class SoftKeyboard extends InputMethodService {
    private View placeHolderView;
    private View placeHolderViewWithHeight;
    private View inputView;

    /**
     * Rule lists filled from the config file, one per option keyword. Each Pattern is matched
     * against the whole editor package name with matches().
     */
    private List<Pattern> fullscreenNeededPackages;
    private List<Pattern> fullscreenFilterHintNeededPackages;
    private List<Pattern> inputViewNeededPackages;
    private List<Pattern> inputViewWithHeightNeededPackages;
    private List<Pattern> ignoreEnterPackages;
    /**
     * Maps a package pattern to the hint text that an editor's extracted text must equal exactly
     * for fullscreen mode.
     */
    private Map<Pattern, String> fullscreenIfMatchHintNeededPackages;

    /**
     * Guards the rule collections. The read runnable swaps in empty collections and refills them
     * while holding this lock, so a reader that holds it never sees a half-built set.
     */
    private Object mConfigReadLock;
    private ExecutorService injectionExecutor;
    /**
     * Time in ms of the last TEXT: commit. Messages without a prefix are committed only within
     * 1000 ms of it.
     */
    private long lastCommitTime;

    /**
     * Registers imeCallback, or clears it by sending null when enabled is false. A missing service
     * or a failing call is only logged.
     */
    private void setupNemuInit(boolean enabled) {
        final INemuInit nemuinit = INemuInit.Stub.asInterface(ServiceManager.getService("nemuinit"));
        if (nemuinit != null) {
            try {
                nemuinit.setInputMethodCallback(enabled ? imeCallback : null);
            } catch (Exception e) {
                Slog.e("IME", "Could not set IME callback " + enabled);
            }
        } else {
            Slog.e("IME", "Could not get nemuinit");
        }
    }

    private INemuInitIMECallback imeCallback = new INemuInitIMECallback.Stub() {
        @Override
        public void onInputMethod(String text) {
            // Locks on the anonymous Stub itself, so overlapping deliveries to this callback run
            // onIMEText one at a time.
            synchronized (this) {
                onIMEText(text);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A single worker thread commits injected texts and their Enter presses in arrival order,
        // and the 100 ms pause never blocks the callback.
        injectionExecutor = Executors.newSingleThreadExecutor();
        setupNemuInit(true);
        placeHolderView = new View(this);
        placeHolderViewWithHeight = LayoutInflater.from(this).inflate(R.layout.layout_inputview, null);
        inputView = null;
        // Starts with empty rule sets, so checks made before the first config read finishes see no
        // rules.
        fullscreenNeededPackages = new ArrayList<Pattern>();
        fullscreenFilterHintNeededPackages = new ArrayList<Pattern>();
        inputViewNeededPackages = new ArrayList<Pattern>();
        ignoreEnterPackages = new ArrayList<Pattern>();
        inputViewWithHeightNeededPackages = new ArrayList<Pattern>();
        fullscreenIfMatchHintNeededPackages = new HashMap<Pattern, String>();
        // Created before the read thread starts, because the runnable synchronizes on it.
        mConfigReadLock = new Object();
        // Each read gets a new thread. Overlapping reads wait on mConfigReadLock, and the last one
        // to run leaves its result.
        new Thread(readConfigRunnable).start();

        IntentFilter filter = new IntentFilter();
        filter.addAction("nemu.intent.action.VINPUT_CONFIG_UPDATED");
        registerReceiver(vinputConfigBroadcastReceiver, filter);
    }

    private BroadcastReceiver vinputConfigBroadcastReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context ctx, Intent data) {
            String action = data.getAction();
            // The action is compared without regard to case, and every update re-reads the whole
            // file.
            if ("nemu.intent.action.VINPUT_CONFIG_UPDATED".equalsIgnoreCase(action)) {
                new Thread(readConfigRunnable).start();
            }
        }
    };

    private Runnable readConfigRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mConfigReadLock) {
                fullscreenNeededPackages = new ArrayList<Pattern>();
                fullscreenFilterHintNeededPackages = new ArrayList<Pattern>();
                inputViewNeededPackages = new ArrayList<Pattern>();
                ignoreEnterPackages = new ArrayList<Pattern>();
                inputViewWithHeightNeededPackages = new ArrayList<Pattern>();
                fullscreenIfMatchHintNeededPackages = new HashMap<Pattern, String>();

                // Picks the more recently modified of the two files, and the data copy wins ties.
                // Example: a system file modified at 5000 with no data copy gives 0 against 5000,
                // so the system file is read. If both files are missing, both times are 0, the
                // data path is chosen, and the FileNotFoundException leaves all rules empty.
                final File systemConfig = new File("/system/etc/mumu-configs/vinput.config");
                final File dataConfig = new File("/data/system/etc/mumu-configs/vinput.config");

                long systemModTime = systemConfig.exists() ? systemConfig.lastModified() : 0L;
                long dataModTime = dataConfig.exists() ? dataConfig.lastModified() : 0L;

                try {
                    final File config = dataModTime >= systemModTime ? dataConfig : systemConfig;
                    final Scanner sc = new Scanner(config);
                    while (sc.hasNextLine()) {
                        final String line = sc.nextLine();
                        // Each line holds a pattern, an option keyword and, for
                        // fullscreen_if_match_hint, a single-token hint, separated by whitespace.
                        // Lines with fewer than two tokens and unknown keywords are skipped.
                        // Leading whitespace yields an empty first token and shifts the fields.
                        final String [] arr = line.split("\\s+");
                        if (arr.length >= 2) {
                            final String packageStr = arr[0];
                            final String optionStr = arr[1];
                            if ("fullscreen".equals(optionStr)) {
                                fullscreenNeededPackages.add(Pattern.compile(packageStr));
                            } else if ("fullscreen_filter_hint".equals(optionStr)) {
                                fullscreenFilterHintNeededPackages.add(Pattern.compile(packageStr));
                            } else if ("inputView".equals(optionStr)) {
                                inputViewNeededPackages.add(Pattern.compile(packageStr));
                            } else if ("ignore_enter".equals(optionStr)) {
                                ignoreEnterPackages.add(Pattern.compile(packageStr));
                            } else if ("inputView_with_height".equals(optionStr)) {
                                inputViewWithHeightNeededPackages.add(Pattern.compile(packageStr));
                            } else if ("fullscreen_if_match_hint".equals(optionStr) && arr.length >= 3) {
                                fullscreenIfMatchHintNeededPackages.put(Pattern.compile(packageStr), arr[2]);
                            }
                        }
                    }
                    sc.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles text and control messages delivered by the nemuinit service.
     */
    private void onIMEText(String text) {
        final EditorInfo editInfo = getCurrentInputEditorInfo();
        final InputConnection conn = getCurrentInputConnection();
        if (editInfo == null || conn == null) {
            Slog.e("IME", "No input connection, the IME text is swallowed.");
            return;
        }

        // Prefixes are checked in this order. TEXT_CONTROL: and TEXT_INJECTION: do not match
        // TEXT:, because their fifth character is an underscore, not a colon.
        if (text.startsWith("TEXT:")) {
            commitInput(text);
            lastCommitTime = System.currentTimeMillis();
        } else if (text.startsWith("PREEDIT:")) {
            commitPreedit(text);
        } else if (text.startsWith("TEXT_CONTROL:")) {
            // Everything after the first colon is the event name; for example, TEXT_CONTROL:ENTER
            // gives ENTER.
            String event = text.substring(text.indexOf(':') + 1);
            triggerControlEvent(event);
        } else if (text.startsWith("TEXT_INJECTION:")) {
            // Runs later on the executor, so the connection checked above may have changed by
            // then; commitInput and keyDownUp check it again.
            injectionExecutor.execute(new Runnable() {
               @Override
               public void run() {
                   commitInput(text);
                   try {
                       Thread.sleep(100);
                   } catch (InterruptedException e) {
                       e.printStackTrace();
                   }
                   SoftKeyboard.this.triggerControlEvent("ENTER");
               }
           });
        } else {
            // A message with no known prefix is treated as a continuation only within 1000 ms of
            // the last TEXT: commit, and it is committed after a newline; later ones are dropped.
            // This path does not update lastCommitTime. Example: abc arriving 300 ms after a
            // commit becomes TEXT: plus a newline plus abc, so a newline and abc are committed.
            if (System.currentTimeMillis() - lastCommitTime < 1000) {
                commitInput("TEXT:\n" + text);
            }
        }
    }

    private void commitInput(String text) {
        // Colons after the first are kept, so TEXT:a:b commits a:b. A string with no colon gives
        // index -1 + 1 = 0 and is committed whole. Cursor position 1 places the cursor after the
        // new text.
        final String actualText = text.substring(text.indexOf(':') + 1);
        final InputConnection conn = getCurrentInputConnection();
        if (conn != null) {
            conn.commitText(actualText, 1);
        }
    }

    private void commitPreedit(String text) {
        final String actualText = text.substring(text.indexOf(':') + 1);
        // Replaces the current composing text. The connection is not null-checked here; only the
        // check in onIMEText precedes this call.
        getCurrentInputConnection().setComposingText(actualText, 1);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Reports close, then clears the nemuinit callback and unregisters the config receiver.
        // shutdown refuses new injections but lets queued ones finish.
        PlayerSender.sendIMEInfo(this, "close", null);
        setupNemuInit(false);
        unregisterReceiver(vinputConfigBroadcastReceiver);
        injectionExecutor.shutdown();
    }

    /**
     * Evaluate whether the input method is running in fullscreen mode.
     */
    @Override
    public boolean onEvaluateFullscreenMode() {
        EditorInfo currentEditInfo = getCurrentInputEditorInfo();
        if (currentEditInfo != null) {
            // Held so that a config re-read cannot swap the lists during the check.
            synchronized (mConfigReadLock) {
                return shouldSupportFullscreenMode(currentEditInfo);
            }
        }
        return false;
    }

    /**
     * Three rules are checked in order, and the first match wins: a fullscreen pattern; a
     * fullscreen_filter_hint pattern when the editor hint is null or empty; or a
     * fullscreen_if_match_hint pattern whose hint equals the extracted text's hint. The last rule
     * needs an input connection and queries extracted text once per matching pattern.
     */
    private boolean shouldSupportFullscreenMode(EditorInfo editInfo) {
        final String packageName = editInfo.packageName;
        final List<Pattern> patterns = fullscreenNeededPackages;
        for (int i = 0; i < patterns.size(); ++i) {
            if (patterns.get(i).matcher(packageName).matches()) {
                return true;
            }
        }

        final List<Pattern> filterHintPatterns = fullscreenFilterHintNeededPackages;
        for (int i = 0; i < filterHintPatterns.size(); ++i) {
            if (filterHintPatterns.get(i).matcher(packageName).matches() &&
                    TextUtils.isEmpty(editInfo.hintText)) {
                return true;
            }
        }

        final InputConnection conn = getCurrentInputConnection();
        if (conn != null) {
            for (Map.Entry<Pattern, String> entry : fullscreenIfMatchHintNeededPackages.entrySet()) {
                if (entry.getKey().matcher(packageName).matches()) {
                    final ExtractedText etext = conn.getExtractedText(new ExtractedTextRequest(), 0);
                    if (etext != null && etext.hint != null && etext.hint.equals(entry.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onEvaluateInputViewShown() {
        // Because this and onShowInputRequested both return true, the window is shown whenever
        // input is requested, whatever the editor or flags.
        return true;
    }

    private boolean shouldSupportInputView(EditorInfo editInfo) {
        final String packageName = editInfo.packageName;
        final List<Pattern> patterns = inputViewNeededPackages;
        for (int i = 0; i < patterns.size(); ++i) {
            if (patterns.get(i).matcher(packageName).matches()) {
                return true;
            }
        }
        return false;
    }

    private boolean shouldSupportInputViewWithHeight(EditorInfo editInfo) {
        final String packageName = editInfo.packageName;
        final List<Pattern> patterns = inputViewWithHeightNeededPackages;
        for (int i = 0; i < patterns.size(); ++i) {
            if (patterns.get(i).matcher(packageName).matches()) {
                return true;
            }
        }
        return false;
    }

    private boolean shouldIgnoreEnter(EditorInfo editInfo) {
        // With no editor, Enter is ignored.
        if(editInfo == null) {
            return true;
        }
        final String packageName = editInfo.packageName;
        final List<Pattern> patterns = ignoreEnterPackages;
        for (int i = 0; i < patterns.size(); ++i) {
            if (patterns.get(i).matcher(packageName).matches()) {
                return true;
            }
        }
        return false;
    }

    @Override public boolean onShowInputRequested(int flags, boolean configChange) {
        return true;
    }

    /**
     * Sends nothing when no input connection is active.
     */
    private void keyDownUp(int keyEventCode) {
        final InputConnection conn = getCurrentInputConnection();
        if (conn == null) {
            return;
        }
        // Sends a down event and then an up event with the same code, making one key press.
        conn.sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        conn.sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }

    /**
     * Maps a control event name to key events or an editor action.
     */
    public void triggerControlEvent(String event) {
        // Names are case-sensitive, and unknown names do nothing.
        if (event.equals("UP")) {
            keyDownUp(KeyEvent.KEYCODE_DPAD_UP);
        } else if (event.equals("DOWN")) {
            keyDownUp(KeyEvent.KEYCODE_DPAD_DOWN);
        } else if (event.equals("LEFT")) {
            keyDownUp(KeyEvent.KEYCODE_DPAD_LEFT);
        } else if (event.equals("RIGHT")) {
            keyDownUp(KeyEvent.KEYCODE_DPAD_RIGHT);
        } else if (event.equals("DELETE")) {
            // DELETE is ignored
        } else if (event.equals("BACKSPACE")) {
            onReceiveBackSpaceControlEvent();
        } else if (event.equals("ENTER")) {
            onReceiveEnterControlEvent();
        }
    }

    @Override
    public void onBindInput() {
        super.onBindInput();

    }

    @Override
    public void onUnbindInput() {
        super.onUnbindInput();

    }

    @Override
    public void onStartInput(final EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // Editors with TYPE_NULL are not reported. Extras without complete geometry send open
        // without a position.
        if (attribute.inputType != EditorInfo.TYPE_NULL) {
            PlayerSender.sendIMEInfo(this, "open", attribute.extras);
        }
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        // Close can be reported more than once, since hideWindow and onDestroy send it too.
        PlayerSender.sendIMEInfo(this, "close", null);
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        // The inputView rule wins over inputView_with_height. With neither rule and a placeholder
        // already in place, the placeholder is removed. TYPE_NULL editors keep whatever view was
        // set before.
        if (attribute.inputType != EditorInfo.TYPE_NULL) {
            synchronized (mConfigReadLock) {
                if (shouldSupportInputView(attribute)) {
                    inputView = placeHolderView;
                    setInputView(inputView);
                } else if (shouldSupportInputViewWithHeight(attribute)) {
                    inputView = placeHolderViewWithHeight;
                    try {
                        // This pause runs on the calling thread while mConfigReadLock is held, so
                        // config reads wait for it.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    setInputView(inputView);
                } else if (inputView != null) {
                    clearInputView();
                }
            }
        }
        super.onStartInputView(attribute, restarting);
    }

    // Hack to remove keyboard view, which is really dirty
    private void clearInputView() {
        try {
            // Uses reflection on private InputMethodService fields to empty the input frame and
            // null the stored input view. Any failure returns before inputView is reset, so the
            // Back handling below still treats a placeholder as shown.
            Field mInputFrame = InputMethodService.class.getDeclaredField("mInputFrame");
            mInputFrame.setAccessible(true);
            FrameLayout mInputFrameInstance = (FrameLayout)mInputFrame.get(this);
            mInputFrameInstance.removeAllViews();

            Field mInputView = InputMethodService.class.getDeclaredField("mInputView");
            mInputView.setAccessible(true);
            mInputView.set(this, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        inputView = null;
    }

    @Override
    public void hideWindow() {
        // Close is sent before the base class hides the window.
        PlayerSender.sendIMEInfo(this, "close", null);
        super.hideWindow();
    }

    private void onReceiveBackSpaceControlEvent() {
        keyDownUp(KeyEvent.KEYCODE_DEL);
    }

    private void onReceiveEnterControlEvent() {
        final InputConnection conn = getCurrentInputConnection();
        // Without a connection, keyDownUp also returns at once, so nothing is sent.
        if (conn == null) {
            keyDownUp(KeyEvent.KEYCODE_ENTER);
            return;
        }

        // A matching ignore_enter rule, or a null editor, drops the Enter entirely.
        synchronized (mConfigReadLock) {
            if (shouldIgnoreEnter(getCurrentInputEditorInfo())) {
                return;
            }
        }

        // With IME_FLAG_NO_ENTER_ACTION set no case matches, so a plain enter key is sent
        switch(getCurrentInputEditorInfo().imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                conn.performEditorAction(EditorInfo.IME_ACTION_GO);
                break;
            case EditorInfo.IME_ACTION_NEXT:
                conn.performEditorAction(EditorInfo.IME_ACTION_NEXT);
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                conn.performEditorAction(EditorInfo.IME_ACTION_SEARCH);
                break;
            case EditorInfo.IME_ACTION_SEND:
                conn.performEditorAction(EditorInfo.IME_ACTION_SEND);
                break;
            case EditorInfo.IME_ACTION_PREVIOUS:
                conn.performEditorAction(EditorInfo.IME_ACTION_PREVIOUS);
                break;
            case EditorInfo.IME_ACTION_DONE:
                conn.performEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            default:
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a placeholder view is set, the Back key-down is consumed, so the base class does
        // not act on it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inputView != null) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The matching key-up is replaced by a full Back press sent to the editor through the
            // input connection.
            if (inputView != null) {
                keyDownUp(KeyEvent.KEYCODE_BACK);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
