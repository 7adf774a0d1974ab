/*
 * Stand-in for Android's input method framework and for an app beside the IME: it opens
 * MainActivity as the launcher would, creates SoftKeyboard, and binds an EditText of a given app
 * to it as Android does. It idles the main looper while the IME works in the background, as a
 * device's main thread would run.
 */
package com.android.inputmethodcommon.stubs;

import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.android.inputmethodcommon.MainActivity;
import com.android.inputmethodcommon.NetworkHelper;
import com.android.inputmethodcommon.SoftKeyboard;
import com.android.volley.RequestQueue;
import com.netease.nemu_vinput.nemu.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

public class ImeHost {
    public final MainActivity activity;
    public final ServiceController<SoftKeyboard> service;
    public final SoftKeyboard ime;
    /** The editor actions and key codes that the editor received. */
    public final List<String> received = new ArrayList<>();
    public EditText editor;
    private final InputMethodService.InputMethodImpl binding;
    private final Set<?> reportsInFlight;

    public ImeHost() throws ReflectiveOperationException {
        // Out of touch mode, so that the first DPAD key is not taken to leave it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        service = Robolectric.buildService(SoftKeyboard.class).create();
        ime = service.get();
        binding = (InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface();
        // Robolectric has no window manager to attach the IME's window token through, so the
        // token is handed to the IME's window directly, as attachToken would.
        final Method setToken = ime.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(ime.getWindow(), new Binder());
        // Volley holds a POST until the one before it is delivered on the main looper: settle()
        // runs the looper until no request is left.
        final Field queue = NetworkHelper.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        final Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        reportsInFlight = (Set<?>) current.get(queue.get(NetworkHelper.getInstance(ime)));
        // Lets the config load and drains what an earlier run left.
        settle(0);
    }

    /** A new EditText of app packageName gains focus and is bound to the IME. */
    public void open(String packageName, int imeOptions, Bundle extras, CharSequence hint) {
        editor = new EditText(activity);
        editor.setHint(hint);
        editor.setOnKeyListener((v, keyCode, event) -> {
            received.add("key " + (event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + keyCode);
            return false;
        });
        // The ENTER key comes here too, as IME_NULL: it is left to the editor.
        editor.setOnEditorActionListener((v, action, event) ->
                action != EditorInfo.IME_NULL && received.add("action " + action));
        activity.setContentView(editor);
        editor.requestFocus();
        final EditorInfo info = new EditorInfo();
        final InputConnection connection = onMainThread(editor.onCreateInputConnection(info));
        info.packageName = packageName;
        info.imeOptions = imeOptions;
        info.extras = extras;
        binding.bindInput(new InputBinding(connection, null, Process.myUid(), Process.myPid()));
        start(connection, info);
    }

    /**
     * The connection that the IME gets: as on Android, each call runs on the app's main thread,
     * whichever thread the IME makes it from.
     */
    private static InputConnection onMainThread(InputConnection target) {
        final Handler main = new Handler(Looper.getMainLooper());
        return (InputConnection) Proxy.newProxyInstance(InputConnection.class.getClassLoader(),
                new Class<?>[] {InputConnection.class}, (proxy, method, args) -> {
                    final FutureTask<Object> call = new FutureTask<>(() -> method.invoke(target, args));
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        call.run();
                    } else {
                        main.post(call);
                    }
                    return call.get();
                });
    }

    /** Starts input, then the input view, for an editor. */
    public void start(InputConnection connection, EditorInfo info) {
        binding.startInput(connection, info);
        binding.showSoftInputWithToken(0, null, new Binder(), null);
    }

    /** "none", "empty view" or "layout_inputview": what the IME's input area shows. */
    public String inputView() {
        final ViewGroup area = ime.getWindow().getWindow().getDecorView().findViewById(android.R.id.inputArea);
        if (area.getChildCount() == 0) {
            return "none";
        }
        final View view = area.getChildAt(0);
        return view.getId() == R.id.layout_inputview ? "layout_inputview" : "empty view";
    }

    private static boolean isEmpty(Set<?> set) {
        synchronized (set) {
            return set.isEmpty();
        }
    }

    /**
     * Runs the main looper until what the IME started has settled: the expected reports came, each
     * report's response is delivered, and nothing new reached the player for 300 ms.
     */
    public List<String> settle(int expectedReports) {
        final List<String> reports = new ArrayList<>();
        final long deadline = System.currentTimeMillis() + 5000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            final List<String> got = PlayerStub.take();
            if (!got.isEmpty()) {
                reports.addAll(got);
                quietSince = System.currentTimeMillis();
            } else if (reports.size() >= expectedReports && isEmpty(reportsInFlight)
                    && System.currentTimeMillis() - quietSince > 300) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return reports;
    }
}
