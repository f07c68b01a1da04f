package com.ixtavex.ypos.terminal.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.profile.AddAddressTest;
import com.zalsavel.android.auth.services.MobileServiceImpl;
import com.zalsavel.payments.android.sdk.SdkBackend;
import com.zalsavel.payments.android.readers.InMemoryAndroidKeyStore;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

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
@Config(qualifiers = "w1024dp-h768dp-land-mdpi", shadows = {Start.Services.class, Start.Notifications.class, AddAddressTest.PlayServicesPresent.class,
        AddAddressTest.FilterOnItsThread.class},
        instrumentedPackages = "com.google.android.gms.common")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String HELP = "commands: print | tap [<id>/]<id, text or hint> [#n] | tap <id> of <text> | tap <x> <y> [<x2> <y2>] | drag <id, text or hint>"
            + " | hold <seconds> <id, text or hint> and <id, text or hint>"
            + " | type <id, text, hint or #n> <text> | key <text> | back | allow | deny | call <number> | hangup"
            + " | shot [file.png] | quit";

    /** -Dstart.phone: a phone's screen instead of the tablet's. */
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public static class Phone extends Start {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // as on a device, so that Retrofit hands its callbacks to the main thread
        System.setProperty("java.vm.name", "Dalvik");
        // the host's trust store is read as what it is, not as the PKCS12 of the provider that the Datecs V2 pairing puts first
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        if (args.length > 0) System.setProperty("start.activity", args[0]);
        InMemoryAndroidKeyStore.install(); // the phone's key store, as the tests' listener installs it
        PaymentsServer payments = new PaymentsServer();
        System.setProperty(MobileServiceImpl.BASE_URL_PROPERTY, payments.url("/mobile/"));
        StartDevices.servers(payments);
        System.out.println("payments server: " + payments.url("/"));
        PosServer pos = new PosServer(0, Paths.get("stubs/posserver/data.json"));
        System.setProperty("start.posserver", pos.url());
        System.out.println("POS server: " + pos.url());
        GeoServer geo = new GeoServer(0, Paths.get("stubs/geoserver/places.json"));
        System.setProperty("google.maps.url", geo.url());
        System.out.println("map web services: " + geo.url());
        org.junit.runner.Result result = new JUnitCore().run(Boolean.getBoolean("start.phone") ? Phone.class : Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The activities on the screen, the top last, each with the request code it was started for. */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /** The permission requests waiting for allow or deny: the activity, its request code, the permissions. */
    private final Deque<Object[]> asked = new ArrayDeque<>();
    private Application app;
    private Bitmap frame;
    private int toasts;
    private String caller;
    /** The fingers held (hold): their lift, and when it comes. */
    private Runnable lift;
    private long liftAt;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ServerEndpoints.setSelected(PosBackend.endpoint(System.getProperty("start.posserver")));
        SdkBackend.startProcess(); // the manifest's content providers, created as a process starts them
        // the customer display of a terminal that has one
        int second = ShadowDisplayManager.addDisplay("w800dp-h480dp-land", Display.TYPE_EXTERNAL);
        shadowOf(app.getSystemService(DisplayManager.class).getDisplay(second)).setFlags(Display.FLAG_PRESENTATION);
        StartDevices.attach();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String name = System.getProperty("start.activity");
        if (name != null) {
            launch = new Intent(Intent.ACTION_MAIN).setClassName(app, name);
            // the hardware register loads the ZalsaVel pin pad, which initialises the payments SDK
            Class.forName("com.ixtavex.ypos.terminal.hardware.HardwareRegister");
        }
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
                // while the user reads the screen; a tenth of a second's work at most a step, so that
                // endless animation frames leave the start responsive (they skip frames; the clock keeps time)
                long now = System.nanoTime(), until = SystemClock.uptimeMillis() + (now - idled) / 1_000_000;
                idle(until);
                if (SystemClock.uptimeMillis() < until) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()));
                }
                idled = now;
                if (lift != null && SystemClock.uptimeMillis() >= liftAt) {
                    lift.run();
                    lift = null;
                }
                follow();
                if (activities.isEmpty()) break;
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
                for (View window : windows(Display.DEFAULT_DISPLAY)) print(window, "");
                break;
            case "tap": {
                String[] xy = line.substring(4).trim().split(" +");
                if ((xy.length == 2 || xy.length == 4) && line.substring(4).matches("[\\d ]+")) {
                    List<View> windows = windows(Display.DEFAULT_DISPLAY);
                    View top = windows.get(windows.size() - 1);
                    Rect at = place(top, windows.get(0));
                    int x = Integer.parseInt(xy[0]) - at.left, y = Integer.parseInt(xy[1]) - at.top;
                    if (xy.length == 2) touch(top, x, y);
                    else stroke(top, x, y, Integer.parseInt(xy[2]) - at.left, Integer.parseInt(xy[3]) - at.top, 0);
                    break;
                }
                // "tap <id> of <text>": the view of that id in the row that shows the text (a setting's switch)
                String key = words.length < 2 ? null : line.substring(4).trim();
                int of = key == null ? -1 : key.indexOf(" of ");
                // no id of that name before " of ": the words are the text's own (Soup of the day)
                android.content.res.Resources res = org.robolectric.RuntimeEnvironment.getApplication().getResources();
                if (of > 0 && res.getIdentifier(key.substring(0, of), "id", "com.ixtavex.ypos.terminal") == 0
                        && res.getIdentifier(key.substring(0, of), "id", "android") == 0) of = -1;
                View view = of < 0 ? reach(key) : inRow(reach(key.substring(of + 4)), key.substring(0, of));
                if (view == null) break;
                int[] at = new int[2];
                view.getLocationInWindow(at);
                touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
                break;
            }
            case "hold": {
                // fingers put on the views (" and " between them) and held for the seconds, then lifted (a kiosk's hidden corners)
                String[] keys = words.length < 3 ? new String[0] : words[2].split(" and ");
                float[] xy = new float[2 * keys.length];
                View window = null;
                for (int i = 0; i < keys.length; i++) {
                    View view = reach(keys[i]);
                    if (view == null) return;
                    int[] at = new int[2];
                    view.getLocationInWindow(at);
                    xy[2 * i] = at[0] + view.getWidth() / 2f;
                    xy[2 * i + 1] = at[1] + view.getHeight() / 2f;
                    window = view.getRootView();
                }
                if (window == null) {
                    System.out.println(HELP);
                    break;
                }
                View on = window;
                long down = SystemClock.uptimeMillis();
                fingers(on, xy, down, true);
                liftAt = down + (long) (Double.parseDouble(words[1]) * 1000);
                lift = () -> fingers(on, xy, down, false);
                break;
            }
            case "drag": {
                // a zigzag stroke across the view, left to right, as a finger signs
                View view = reach(line.substring(4).trim());
                if (view == null) break;
                int[] at = new int[2];
                view.getLocationInWindow(at);
                float left = at[0] + view.getWidth() * 0.1f, right = at[0] + view.getWidth() * 0.9f, top = at[1] + view.getHeight() * 0.3f;
                stroke(view.getRootView(), left, top, right, top, view.getHeight() * 0.4f);
                break;
            }
            case "type": {
                String rest = words.length < 3 ? "" : line.substring(4).trim();
                View view = null;
                // the longest leading words that name a field name it, the rest is the text
                int cut = rest.lastIndexOf(' ');
                for (; view == null && cut > 0; cut = view == null ? rest.lastIndexOf(' ', cut - 1) : cut) {
                    String key = rest.substring(0, cut).trim();
                    List<View> windows = windows(Display.DEFAULT_DISPLAY);
                    view = key.matches("#\\d+") ? nth(windows.get(windows.size() - 1), EditText.class,
                            Integer.parseInt(key.substring(1))) : find(key, 1);
                }
                if (view == null) {
                    System.out.println(rest.isEmpty() ? HELP : "no such field: " + rest);
                    break;
                }
                if (!view.isEnabled()) { // a read-only field (a shown address's) takes no typing
                    System.out.println("not enabled: " + rest.substring(0, cut).trim());
                    break;
                }
                // the field's window has the focus, as the window manager gives it to the top window (a dialog's too)
                if (!view.hasWindowFocus()) ((ShadowViewRootImpl) Shadow.extract(view.getRootView().getParent())).callWindowFocusChanged(true);
                view.requestFocus();
                ((TextView) view).setText(rest.substring(cut + 1).trim());
                break;
            }
            case "key": {
                // a hardware keyboard (a barcode scanner or card reader typing as one): the text, then Enter
                String text = line.substring(3).trim();
                InputDevice keyboard = ShadowInputDevice.makeInputDeviceNamed("keyboard");
                shadowOf(keyboard).setVendorId(0x05e0);
                List<KeyEvent> keys = new ArrayList<>(Arrays.asList(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                        .getEvents(text.toCharArray())));
                keys.add(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                keys.add(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                for (KeyEvent key : keys) {
                    shadowOf(key).setDevice(keyboard);
                    press(key);
                }
                break;
            }
            case "back":
                // the back key, to the top window: a popup or dialog closes, else the activity
                press(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                press(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "allow":
            case "deny": {
                Object[] request = asked.poll();
                if (request == null) {
                    System.out.println("no permission asked");
                    break;
                }
                String[] names = (String[]) request[2];
                int[] results = new int[names.length];
                Arrays.fill(results, words[0].equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (words[0].equals("allow")) shadowOf(app).grantPermissions(names);
                // the request is over (as Activity.dispatchRequestPermissionsResult marks it), so the next one is asked
                ReflectionHelpers.setField(request[0], "mHasCurrentPermissionsRequest", false);
                ((Activity) request[0]).onRequestPermissionsResult((Integer) request[1], names, results);
                break;
            }
            case "call":
            case "hangup":
                // the phone's broadcasts of a call ringing and of its end
                if (words[0].equals("call")) caller = words.length > 1 ? words[1] : "";
                app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                        .putExtra(TelephonyManager.EXTRA_STATE, words[0].equals("call")
                                ? TelephonyManager.EXTRA_STATE_RINGING : TelephonyManager.EXTRA_STATE_IDLE)
                        .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, caller));
                break;
            case "shot":
                String file = words.length > 1 ? words[1] : "target/screen.png";
                shot(windows(Display.DEFAULT_DISPLAY), file);
                List<View> second = windows(Display.DEFAULT_DISPLAY + 1);
                if (!second.isEmpty()) shot(second, file.replaceFirst("(\\.png)?$", "-display2.png"));
                break;
            default:
                if (!StartDevices.command(line)) System.out.println(HELP);
        }
    }

    /** Starts the activity the intent names, over the one on top. */
    private void open(Intent intent, int requestCode) throws Exception {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            // the permission dialog: waits for allow or deny
            String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            asked.add(new Object[] {activities.peekLast().get(), requestCode, names});
            System.out.println("permission asked: " + String.join(", ", names) + " (allow | deny)");
            return;
        }
        ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
        String name = info == null ? null
                : info.targetActivity != null ? info.targetActivity : info.name;
        if (name == null || !info.packageName.equals(app.getPackageName())) {
            Uri page = intent.getData();
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && page != null && "127.0.0.1".equals(page.getHost())
                    && String.valueOf(page.getScheme()).startsWith("http")) {
                browse(page.toString());
            } else {
                System.out.println("started outside the app: " + intent);
                // another app's screen that a device stand-in plays (the Belvino payment app): its answer comes back
                Intent answer = StartDevices.answer(intent);
                if (answer != null && requestCode >= 0) {
                    shadowOf(activities.peekLast().get()).callOnActivityResult(requestCode, Activity.RESULT_OK, answer);
                }
            }
            return;
        }
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        if ((intent.getFlags() & newTask) == newTask) {
            // a new task in its place: Android finishes and destroys the task's activities, their windows gone
            for (boolean top = true; !activities.isEmpty(); top = false) {
                ActivityController<? extends Activity> old = activities.removeLast();
                requestCodes.removeLast();
                old.get().finish();
                (top ? old.pause().stop() : old).destroy();
                WindowManagerGlobal.getInstance().closeAll(ReflectionHelpers.getField(old.get(), "mToken"), null, null);
            }
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("no such activity: " + name);
            return;
        }
        if (!activities.isEmpty() && activities.peekLast().get().getClass() == type
                && app.getPackageManager().getActivityInfo(new ComponentName(app, name), 0).launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
            activities.peekLast().newIntent(intent); // a single-top or single-task activity already on top
            System.out.println("activity: " + name + " (new intent)");
            return;
        }
        if (!activities.isEmpty()) activities.peekLast().pause().stop();
        activities.addLast(Robolectric.buildActivity(type, intent).setup());
        requestCodes.addLast(requestCode);
        System.out.println("activity: " + name);
    }

    /** The browser: loads the page of a stand-in, following redirects; one to an app's scheme opens its activity. */
    private void browse(String url) throws Exception {
        for (int hops = 0; hops < 20; hops++) {
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            page.setInstanceFollowRedirects(false);
            System.out.println("browser: " + url + " (" + page.getResponseCode() + ")");
            String location = page.getHeaderField("Location");
            if (location == null) return;
            Uri next = Uri.parse(location);
            if (next.getScheme() == null) next = Uri.parse(new URL(new URL(url), location).toString());
            if (!String.valueOf(next.getScheme()).startsWith("http")) {
                open(new Intent(Intent.ACTION_VIEW, next).addCategory(Intent.CATEGORY_BROWSABLE), -1);
                return;
            }
            url = next.toString();
        }
    }

    /** The host's side of startActivity and finish: opens what the app started, closes what it finished. */
    private void follow() throws Exception {
        while (!activities.isEmpty()) {
            IntentForResult next = shadowOf(activities.peekLast().get()).getNextStartedActivityForResult();
            if (next == null) break;
            open(next.intent, next.requestCode);
        }
        while (!activities.isEmpty() && activities.peekLast().get().isFinishing()) {
            Activity finished = activities.removeLast().pause().stop().destroy().get();
            View decor = finished.getWindow().getDecorView();
            if (decor.isAttachedToWindow()) finished.getWindowManager().removeViewImmediate(decor);
            int requestCode = requestCodes.removeLast();
            if (activities.isEmpty()) break;
            if (requestCode >= 0) shadowOf(activities.peekLast().get()).callOnActivityResult(requestCode,
                    shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            activities.peekLast().restart().resume();
            System.out.println("activity: " + activities.peekLast().get().getClass().getName());
        }
        idle(SystemClock.uptimeMillis());
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            Toast toast = shown.get(toasts);
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
            if (toast.getView() != null) print(toast.getView(), "  ");
        }
    }

    /** Runs the main thread's work due by then: a tenth of a second's at most (an endless animation's frames move the clock on). */
    private static void idle(long until) {
        long start = System.nanoTime();
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        while (System.nanoTime() - start < 100_000_000 && !main.getNextScheduledTaskTime().isZero()
                && main.getNextScheduledTaskTime().toMillis() <= until) main.runOneTask();
    }

    /**
     * The display's part: draws each window that changed, as a screen refresh would, so that what
     * moves on as it is drawn (a drawer sliding open, a list scrolling) moves on.
     */
    private void frame() {
        for (View view : windows(-1)) {
            if (!view.isDirty() || view.getWidth() <= 0 || view.getHeight() <= 0) continue;
            if (frame == null || frame.getWidth() != view.getWidth() || frame.getHeight() != view.getHeight()) {
                frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            }
            view.draw(new Canvas(frame));
        }
    }

    /**
     * The windows shown on the display (-1: on any), the bottom first: the top activity's, then each
     * dialog, popup or presentation over it.
     */
    private List<View> windows(int display) {
        List<View> windows = new ArrayList<>();
        List<View> activityWindows = new ArrayList<>();
        for (ActivityController<? extends Activity> activity : activities) {
            activityWindows.add(activity.get().getWindow().getDecorView());
        }
        if (display <= Display.DEFAULT_DISPLAY) windows.add(activityWindows.get(activityWindows.size() - 1));
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!activityWindows.contains(window) && window.isShown() && (display < 0
                    || window.getDisplay() != null && window.getDisplay().getDisplayId() == display)) windows.add(window);
        }
        return windows;
    }

    /** Touches the point of the window (window coordinates), as a finger does. */
    private static void touch(View window, float x, float y) {
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A finger drawn across the window from one point to another in ten steps (a phone's drawer opens by a
     * drag from the left edge); with a wave, each odd step that much lower: the zigzag of a signature.
     */
    private static void stroke(View window, float x, float y, float x2, float y2, float wave) {
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 10,
                    y + (y2 - y) * i / 10 + wave * (i % 2), 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Fingers put on the window's points (window coordinates) one after the other, or lifted the last first. */
    private static void fingers(View window, float[] xy, long down, boolean put) {
        int count = xy.length / 2;
        for (int n = 1; n <= count; n++) {
            int pointers = put ? n : count + 1 - n, last = pointers - 1;
            MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[pointers];
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[pointers];
            for (int i = 0; i < pointers; i++) {
                ids[i] = new MotionEvent.PointerProperties();
                ids[i].id = i;
                ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                at[i] = new MotionEvent.PointerCoords();
                at[i].x = xy[2 * i];
                at[i].y = xy[2 * i + 1];
            }
            int action = last == 0 ? put ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP
                    : (put ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP) | last << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, ids, at, 0, 0, 1, 1,
                    0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    /** A key of the device's keyboard, to the top window of the screen. */
    private void press(KeyEvent key) {
        List<View> windows = windows(Display.DEFAULT_DISPLAY);
        windows.get(windows.size() - 1).dispatchKeyEvent(key);
    }

    /**
     * The view of that id name, text or hint ("#n" after it: the n-th such view), the top window
     * first; a list that hides it below (or above) its fold is scrolled, as a user does, and the view
     * is brought into sight.
     */
    private View reach(String key) {
        if (key == null) {
            System.out.println(HELP);
            return null;
        }
        int n = 1;
        java.util.regex.Matcher index = java.util.regex.Pattern.compile("(.+?)\\s+#(\\d+)").matcher(key);
        if (index.matches()) {
            key = index.group(1);
            n = Integer.parseInt(index.group(2));
        }
        View view = find(key, n);
        List<View> lists = new ArrayList<>();
        for (View window : windows(Display.DEFAULT_DISPLAY)) nth(window, View.class, 0, lists);
        for (int i = lists.size() - 1; view == null && i >= 0; i--) {
            View list = lists.get(i);
            for (int direction = 1; direction >= -1; direction -= 2) {
                // at most 50 steps: a list that takes the scroll and never moves must not hold the start
                for (int step = 0; view == null && step < 50 && list.canScrollVertically(direction); step++) {
                    int by = direction * Math.max(1, list.getHeight() / 2);
                    if (list instanceof AbsListView) ((AbsListView) list).scrollListBy(by);
                    else list.scrollBy(0, by);
                    idle(SystemClock.uptimeMillis());
                    view = find(key, n);
                }
            }
        }
        if (view == null) {
            System.out.println("not on the screen: " + key + (n > 1 ? " #" + n : ""));
            return null;
        }
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle(SystemClock.uptimeMillis());
        return view;
    }

    /** The n-th shown view whose id name, text or hint is the key, in the topmost window that shows one. */
    private View find(String key, int n) {
        List<View> found = new ArrayList<>();
        List<View> windows = windows(Display.DEFAULT_DISPLAY);
        // "<id>/<key>": looked for only under the view of that id (a text shown twice on the screen)
        int slash = key.indexOf('/');
        for (int i = windows.size() - 1; i >= 0 && found.isEmpty(); i--) {
            List<View> scope = new ArrayList<>();
            if (slash > 0) find(windows.get(i), key.substring(0, slash), scope);
            // no view of that id: the slash is the text's own (New ESC/POS)
            if (scope.isEmpty()) find(windows.get(i), key, found);
            else find(scope.get(0), key.substring(slash + 1), found);
        }
        return found.size() < n ? null : found.get(n - 1);
    }

    private static void find(View view, String key, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        // a field is found by its id or hint, not by what was typed into it (a PIN's "2" is the key's)
        if (key.equals(idName(view)) || view instanceof TextView && (!(view instanceof EditText)
                && key.equals(((TextView) view).getText().toString().trim())
                || ((TextView) view).getText().length() == 0 && key.equals(String.valueOf(((TextView) view).getHint()).trim()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), key, found);
        }
    }

    /** The n-th shown view of the type under the view (0: gathers those that scroll into the list). */
    private static View nth(View view, Class<? extends View> type, int n, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (n == 0 ? view.canScrollVertically(1) || view.canScrollVertically(-1) : type.isInstance(view)) found.add(view);
        if (n > 0 && found.size() == n) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View nth = nth(((ViewGroup) view).getChildAt(i), type, n, found);
            if (nth != null) return nth;
        }
        return null;
    }

    private static View nth(View view, Class<? extends View> type, int n) {
        return nth(view, type, n, new ArrayList<>());
    }

    /** Prints each shown view that has an id, a text or a hint: its class, #id, "text" (or hint) and check state. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
        CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : null;
        if (!id.isEmpty() || text.length() > 0 || hint != null && hint.length() > 0) {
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

    /** The view of that id name in the smallest group around the given view that holds one. */
    private static View inRow(View label, String id) {
        for (View at = label; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            List<View> found = new ArrayList<>();
            find(at, id, found);
            if (!found.isEmpty()) return found.get(0);
        }
        if (label != null) System.out.println("not on the screen: " + id);
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Draws the windows, each at its place on the display and a dialog's dimming under it, into a PNG. */
    private static void shot(List<View> windows, String file) throws Exception {
        View screen = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            Rect at = place(window, screen);
            if (window != screen && (((WindowManager.LayoutParams) window.getLayoutParams()).flags
                    & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + new java.io.File(file).getAbsolutePath());
    }

    /** Where the window manager places the window on the screen: by its gravity and offsets. */
    private static Rect place(View window, View screen) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        Rect at = new Rect();
        Gravity.apply(Gravity.getAbsoluteGravity(params.gravity, View.LAYOUT_DIRECTION_LTR), window.getWidth(),
                window.getHeight(), new Rect(0, 0, screen.getWidth(), screen.getHeight()), params.x, params.y, at);
        return at;
    }

    /** Android's notification manager: each notification the app posts prints a line, as toasts do. */
    @Implements(NotificationManager.class)
    public static class Notifications extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            super.notify(tag, id, notification);
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Android's part for the app's own services (those in its manifest): startService,
     * startForegroundService and bindService create each once and run it on the main thread.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Services extends ShadowContextImpl {
        private static final Map<String, Service> RUNNING = new HashMap<>();

        @Implementation
        protected ComponentName startService(Intent intent) {
            ComponentName name = component(intent);
            if (name == null) return super.startService(intent);
            new Handler(Looper.getMainLooper()).post(() -> service(name, intent).onStartCommand(intent, 0, 1));
            return name;
        }

        @Implementation
        protected ComponentName startForegroundService(Intent intent) {
            return startService(intent);
        }

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            ComponentName name = component(intent);
            if (name == null) return super.bindService(intent, connection, flags);
            new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, service(name, intent).onBind(intent)));
            return true;
        }

        private static ComponentName component(Intent intent) {
            Application app = RuntimeEnvironment.getApplication();
            ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
            return found == null || !found.serviceInfo.packageName.equals(app.getPackageName()) ? null
                    : new ComponentName(app, found.serviceInfo.name);
        }

        private static synchronized Service service(ComponentName name, Intent intent) {
            Service service = RUNNING.get(name.getClassName());
            if (service != null) return service;
            System.out.println("service: " + name.getClassName());
            try {
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            RUNNING.put(name.getClassName(), service);
            service.onCreate();
            return service;
        }
    }
}
