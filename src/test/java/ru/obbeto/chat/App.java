/*
 * Launches iloeApp under Robolectric from its own launcher intent and lets tests read and tap what
 * is visible. Screen text is gathered by a depth-first walk of visible views. Clicks go by view id
 * or by exact visible text. The chat service is a static shared by all instances and started
 * lazily under the class lock. await polls a condition while idling the main looper, so work that
 * other threads posted gets run.
 */
package ru.obbeto.chat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.obbeto.chat.server.ChatServer;

/**
 * Drives the app the way a user does: the launcher intent, what the screen shows, clicks. The
 * stand-in chat service runs once per JVM.
 */
final class App {
    private static ChatServer server;
    final ActivityController<iloeApp> controller;
    final iloeApp activity;

    /**
     * The first call starts the service and later calls return the same instance; synchronized
     * with restart.
     */
    static synchronized ChatServer serve() throws Exception {
        if (server == null) server = ChatServer.start();
        return server;
    }

    /** A new service after a test stopped the old one. */
    static synchronized ChatServer restart() throws Exception {
        // Clearing the field makes serve start a new instance; the old one is not stopped here.
        server = null;
        return serve();
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Launches with the rules already agreed, so the launch goes straight to the checks. */
    static App agreed() {
        // commit writes synchronously, so both values are stored before the activity is built
        // below.
        RuntimeEnvironment.getApplication().getSharedPreferences("iloeSettings", 0).edit()
                .putBoolean("agreeTerms050818", true).putBoolean("night", false).commit();
        return new App();
    }

    App() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create, start, resume and visible, so the first layout exists when the
        // constructor returns.
        controller = Robolectric.buildActivity(iloeApp.class, launch).setup();
        activity = controller.get();
        // Runs anything the launch posted to the main looper.
        idle();
    }

    /** A tap on a gender button, the search, and a second user who pairs into the chat screen. */
    Peer pair(int button) throws Exception {
        click(button);
        awaitText(text(R.string.search));
        Peer peer = new Peer();
        peer.join(null);
        peer.paired();
        // Pairing counts as done once a view with id msgText exists in the activity.
        await(() -> activity.findViewById(R.id.msgText) != null);
        return peer;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the network and timer threads work, running what they post, until done or 10 s. */
    static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms. The deadline is checked only after the condition, so a condition that
        // is true on the last pass still succeeds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling comes first, so work posted since the last pass runs before the condition is
            // read.
            idle();
            if (done.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    void awaitText(final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen().contains(text);
            }
        });
    }

    String screen() {
        return screen(activity);
    }

    static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // Views that are invisible or gone are skipped with their whole subtree, so hidden text
        // never reaches the screen string.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // One line for each non-empty TextView, in depth-first order.
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    void click(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // The failure message carries the current screen text, to show what was there instead.
        if (view == null) throw new AssertionError("no " + text + " in\n" + screen());
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals needs the whole text to match, so a partial string finds nothing; the
        // first match in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    String text(int id) {
        return activity.getString(id);
    }

    void close() {
        // Runs the remaining lifecycle down to destroy, then drains what it posted.
        controller.pause().stop().destroy();
        idle();
    }
}
