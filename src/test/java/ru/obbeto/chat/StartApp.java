package ru.obbeto.chat;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the stand-in chat service, launches the app through its launcher intent and
 * prints each screen on the way through the rules, a random search, pairing with a second user
 * and a short chat.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static void print(String title, App app) {
        System.out.println("== " + title + " ==\n" + app.screen());
    }

    @Test
    public void start() throws Exception {
        App.serve();
        App.grantPermissions();
        App app = new App();
        print("launch", app);
        app.click(app.text(R.string.agreeButton));
        print("start", app);
        app.click(R.id.female);
        app.awaitText(app.text(R.string.search));
        print("search", app);
        Peer peer = new Peer();
        peer.join(null);
        peer.paired();
        app.await(() -> app.activity.findViewById(R.id.msgText) != null);
        print("chat", app);
        peer.sendText("Hello from the second user");
        app.awaitText("Hello from the second user");
        ((EditText) app.activity.findViewById(R.id.msgText)).setText("Hi!");
        app.click(R.id.sendbtn);
        System.out.println("second user got: " + peer.text());
        print("chat", app);
        peer.close();
        app.close();
    }
}
