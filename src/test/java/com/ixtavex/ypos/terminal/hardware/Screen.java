package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Supplier;

/** Drives the settings lists and dialogs of the hardware screens as a user's taps would. */
public final class Screen {
    private Screen() {
    }

    /**
     * Taps the first row showing the label that comes after the row showing the header (a null
     * label: the row right after it).
     */
    public static void tapRow(RecyclerView list, String header, String label) {
        boolean inSection = header == null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) continue;
            if (!inSection) inSection = shows(holder.itemView, header);
            else if (label == null || shows(holder.itemView, label)) {
                holder.itemView.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row " + label + " under " + header);
    }

    /**
     * Touches the centre of the view through its window, as a finger does: a view that is not laid
     * out on the screen (no size, or covered) does not get the touch.
     */
    public static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Picks the last option with the text (the newest device) in the newest list dialog showing (an
     * error dialog of a device's warm-up may come up on top of it).
     */
    public static void pick(String option) {
        ListView listView = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown instanceof AlertDialog && ((AlertDialog) shown).getListView() != null) listView = ((AlertDialog) shown).getListView();
        }
        Adapter adapter = listView.getAdapter();
        StringBuilder options = new StringBuilder();
        int found = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            options.append(adapter.getItem(i)).append('|');
            if (option.equals(String.valueOf(adapter.getItem(i)))) found = i;
        }
        if (found < 0) fail("no option " + option + " in " + options);
        listView.performItemClick(null, found, found);
        ShadowLooper.idleMainLooper();
    }

    /** Types the text into the newest showing text dialog and confirms it (a device's error dialog may come up on top). */
    static void type(String text) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) dialog(shown -> find(shown.getWindow().getDecorView(), EditText.class) != null);
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
        assertNotNull(field);
        field.setText(text);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the newest showing dialog that shows the text (the latest dialog may be another one). */
    public static Dialog dialog(String text) throws InterruptedException {
        return dialog(shown -> shows(shown.getWindow().getDecorView(), text));
    }

    /** Waits for the newest showing dialog holding a view with the id (the latest dialog may be another one). */
    public static Dialog dialogHolding(int id) throws InterruptedException {
        return dialog(shown -> shown.findViewById(id) != null);
    }

    /** Waits for the newest showing dialog that is the one wanted. */
    public static Dialog dialog(java.util.function.Predicate<Dialog> wanted) throws InterruptedException {
        return await(() -> {
            Dialog found = null;
            for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown.isShowing() && wanted.test(shown)) found = shown;
            return found;
        });
    }

    /** Polls the main looper, moving its clock on, until the value is there (at most 20 s). */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Subscribes and waits for the single's value, idling the main looper; its error is thrown. */
    static <T> T result(rx.Single<T> single) throws InterruptedException {
        Object[] outcome = new Object[1];
        single.subscribe(value -> outcome[0] = value, error -> outcome[0] = error);
        Object value = await(() -> outcome[0]);
        if (value instanceof Throwable) throw new AssertionError((Throwable) value);
        @SuppressWarnings("unchecked") T result = (T) value;
        return result;
    }

    /** Whether the view, or a view under it, shows the text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
