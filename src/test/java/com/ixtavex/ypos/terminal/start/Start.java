package com.ixtavex.ypos.terminal.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Checkable;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.zalsavel.android.auth.services.MobileServiceImpl;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import geoserver.GeoServer;
import paymentsserver.PaymentsServer;
import posserver.PosServer;

/**
 * The start: runs the program as a user would. It starts the stand-in servers on 127.0.0.1, then the
 * app under Robolectric from the manifest's Application and launcher activity (or the activity named by
 * -Dstart.activity), and takes typed commands on standard input: see README.md, "Start".
 * Not a test (its name does not end in Test): main() runs it through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String HELP = "commands: print | tap [<id>/]<id or text> | type <id> <text> | back"
            + " | shot [file.png] | quit";

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // as on a device, so that Retrofit hands its callbacks to the main thread
        System.setProperty("java.vm.name", "Dalvik");
        if (args.length > 0) System.setProperty("start.activity", args[0]);
        PaymentsServer payments = new PaymentsServer();
        System.setProperty(MobileServiceImpl.BASE_URL_PROPERTY, payments.url("/mobile/"));
        System.out.println("payments server: " + payments.url("/"));
        PosServer pos = new PosServer(0, Paths.get("stubs/posserver/data.json"));
        System.setProperty("start.posserver", pos.url());
        System.out.println("POS server: " + pos.url());
        GeoServer geo = new GeoServer(0, Paths.get("stubs/geoserver/places.json"));
        System.setProperty("google.maps.url", geo.url());
        System.out.println("map web services: " + geo.url());
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The activities on the screen, the top last, each with the request code it was started for. */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private Application app;
    private Bitmap frame;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ServerEndpoints.setSelected(PosBackend.endpoint(System.getProperty("start.posserver")));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String name = System.getProperty("start.activity");
        if (name != null) launch = new Intent(Intent.ACTION_MAIN).setClassName(app, name);
        if (launch == null) throw new IllegalStateException("no launcher activity in the manifest: give"
                + " -Dstart.activity=<activity class>");
        System.out.println("application: " + app.getClass().getName());
        open(launch, -1);
        System.out.println(HELP);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        long idled = System.nanoTime();
        while (!activities.isEmpty()) {
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            String[] words = line == null ? null : line.trim().split("\\s+", 3);
            if (words != null && words[0].equals("quit")) break;
            try {
                // time passes in the app as it passes for the user, so posted and delayed work runs
                // while the user reads the screen
                long now = System.nanoTime();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - idled));
                idled = now;
                follow();
                frame();
                if (words == null) continue;
                command(line.trim(), words);
                follow();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void command(String line, String[] words) throws Exception {
        switch (words[0]) {
            case "print":
                for (Window window : windows()) print(window.getDecorView(), "");
                break;
            case "tap": {
                View view = find(words.length < 2 ? null : line.substring(4).trim());
                if (view == null) break;
                int[] at = new int[2];
                view.getLocationInWindow(at);
                float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                Window.Callback target = windowOf(view).getCallback();
                target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                target.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
            case "type": {
                View view = find(words.length < 3 ? null : words[1]);
                if (view == null) break;
                view.requestFocus();
                ((TextView) view).setText(words[2]);
                break;
            }
            case "back": {
                Window.Callback top = windows().get(windows().size() - 1).getCallback();
                if (top instanceof Dialog) ((Dialog) top).onBackPressed();
                else ((Activity) top).onBackPressed();
                break;
            }
            case "shot":
                shot(words.length > 1 ? words[1] : "target/screen.png");
                break;
            default:
                System.out.println(HELP);
        }
    }

    /** Starts the activity the intent names, over the one on top. */
    private void open(Intent intent, int requestCode) {
        ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
        String name = info == null ? null
                : info.targetActivity != null ? info.targetActivity : info.name;
        if (name == null || !info.packageName.equals(app.getPackageName())) {
            System.out.println("started outside the app: " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("no such activity: " + name);
            return;
        }
        if (!activities.isEmpty()) activities.peekLast().pause().stop();
        activities.addLast(Robolectric.buildActivity(type, intent).setup());
        requestCodes.addLast(requestCode);
        System.out.println("activity: " + name);
    }

    /** The host's side of startActivity and finish: opens what the app started, closes what it finished. */
    private void follow() {
        while (!activities.isEmpty()) {
            IntentForResult next = shadowOf(activities.peekLast().get()).getNextStartedActivityForResult();
            if (next == null) break;
            open(next.intent, next.requestCode);
        }
        while (!activities.isEmpty() && activities.peekLast().get().isFinishing()) {
            Activity finished = activities.removeLast().pause().stop().destroy().get();
            int requestCode = requestCodes.removeLast();
            if (activities.isEmpty()) break;
            if (requestCode >= 0) shadowOf(activities.peekLast().get()).callOnActivityResult(requestCode,
                    shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            activities.peekLast().restart().resume();
            System.out.println("activity: " + activities.peekLast().get().getClass().getName());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The display's part: draws each window that changed, as a screen refresh would, so that what
     * moves on as it is drawn (a drawer sliding open, a list scrolling) moves on.
     */
    private void frame() {
        for (Window window : windows()) {
            View view = window.getDecorView();
            if (!view.isDirty() || view.getWidth() <= 0 || view.getHeight() <= 0) continue;
            if (frame == null || frame.getWidth() != view.getWidth() || frame.getHeight() != view.getHeight()) {
                frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            }
            view.draw(new Canvas(frame));
        }
    }

    /** The top activity's window, then each showing dialog's. */
    private List<Window> windows() {
        List<Window> windows = new ArrayList<>();
        windows.add(activities.peekLast().get().getWindow());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) windows.add(dialog.getWindow());
        }
        return windows;
    }

    private Window windowOf(View view) {
        for (Window window : windows()) {
            if (window.getDecorView() == view.getRootView()) return window;
        }
        throw new IllegalStateException("view not on the screen");
    }

    /**
     * The shown view whose id name or text is the key, the top window first; a key "<id>/<key>" is
     * looked for only under the view of that id (a text shown twice on the screen).
     */
    private View find(String key) {
        if (key == null) {
            System.out.println(HELP);
            return null;
        }
        List<Window> windows = windows();
        int slash = key.indexOf('/');
        for (int i = windows.size() - 1; i >= 0; i--) {
            View scope = slash > 0 ? find(windows.get(i).getDecorView(), key.substring(0, slash)) : null;
            View view = scope != null ? find(scope, key.substring(slash + 1)) : find(windows.get(i).getDecorView(), key);
            if (view != null) return view;
        }
        System.out.println("not on the screen: " + key);
        return null;
    }

    private static View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (key.equals(idName(view)) || view instanceof TextView
                && key.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Prints each shown view that has an id or a text: its class, #id, "text" (or hint) and check state. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
        CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : null;
        if (!id.isEmpty() || text.length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                    + (text.length() == 0 ? "" : " \"" + text + "\"")
                    + (text.length() > 0 || hint == null ? "" : " hint \"" + hint + "\"")
                    + (view instanceof Checkable ? ((Checkable) view).isChecked() ? " [x]" : " [ ]" : ""));
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Draws the activity's window, then each dialog dimmed and centred over it, into a PNG. */
    private void shot(String file) throws Exception {
        List<Window> windows = windows();
        View screen = windows.get(0).getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Window window : windows.subList(1, windows.size())) {
            View dialog = window.getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f,
                    (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + new java.io.File(file).getAbsolutePath());
    }
}
