/*
 * Exercises the screens shown before any chat: the rules on first launch and the agreement flag
 * stored, the offline screen without an active network, the permission screen's grant and
 * permanent-denial paths, the terms screen from the rules and from a privacy link, and the start
 * menu's theme, quit and room items. Each test builds its own App, some after granting permissions
 * first, and keeps it in the shared field so that teardown can close it. The menu helper opens the
 * start menu popup and clicks items by their ids.
 */
package ru.obbeto.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launch screens: rules, checks, permissions, terms, the start menu and the room screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Stays null if a test fails before launching, so teardown skips closing.
     */
    App app;

    @After
    public void close() {
        if (app != null) app.close();
    }

    @Test
    public void firstLaunchShowsRulesAndAgreeingLeadsToStart() {
        App.grantPermissions();
        app = new App();
        assertTrue(app.screen().contains(app.text(R.string.rulesText)));
        app.click(app.text(R.string.agreeButton));
        assertNotNull(app.activity.findViewById(R.id.female));
        // Agreeing stores the flag in the iloeSettings preferences, which App.agreed launches
        // presumably rely on.
        assertTrue(app.activity.getSharedPreferences("iloeSettings", 0).getBoolean("agreeTerms050818", false));
    }

    @Test
    public void withoutNetworkTheOfflineScreenShows() {
        App.grantPermissions();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the launch show the offline text.
        shadowOf(cm).setActiveNetworkInfo(null);
        app = App.agreed();
        assertTrue(app.screen().contains(app.text(R.string.inetText)));
    }

    @Test
    public void grantingFromThePermissionsScreenMovesOn() {
        app = App.agreed();
        app.click(R.id.permissions);
        // The permission screen's button requests the camera first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        App.grantPermissions();
        // The grant is delivered by calling the callback directly with both permissions granted.
        app.activity.onRequestPermissionsResult(iloeApp.PERMISSION_CALLBACK_CONSTANT,
                new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        App.idle();
        assertNotNull(app.activity.findViewById(R.id.female));
    }

    @Test
    public void aPermanentDenialOffersTheSettings() {
        app = App.agreed();
        app.click(R.id.permissions);
        app.activity.onRequestPermissionsResult(iloeApp.PERMISSION_CALLBACK_CONSTANT,
                new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        App.idle();
        // A denial of both shows a toast pointing to the settings.
        assertEquals(app.text(R.string.getAccessSetting), ShadowToast.getTextOfLatestToast());
        app.click(R.id.permissions);
        // A second tap after the denial opens the app's details settings instead of asking again.
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void termsOpenFromTheRulesAndThePrivacyLink() {
        app = new App();
        app.click(app.text(R.string.termsButton));
        assertEquals(iloeTerms.class.getName(), shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
        // A view intent for the privacy link launches the main activity, which must show the terms
        // text.
        iloeApp link = Robolectric.buildActivity(iloeApp.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/privacy"))).setup().get();
        assertTrue(App.screen(link).contains(link.getString(R.string.termsText)));
    }

    private void menu(int item) {
        app.click(R.id.moreStart);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's list is looked up by the platform list id, or the content is the list
        // itself.
        ListView list = (ListView) popup.getContentView().findViewById(android.R.id.list);
        if (list == null) list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == item) {
                // Clicks every item with that id, passing the position as the item id; nothing
                // fails if no item matches.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        App.idle();
    }

    @Test
    public void theStartMenuSwitchesTheNightThemeAndKeepsIt() {
        App.grantPermissions();
        app = App.agreed();
        assertFalse(app.activity.nightMode);
        menu(R.id.menu_theme);
        // The night flag is read through the controller's current activity after the switch.
        iloeApp recreated = app.controller.get();
        assertTrue(recreated.getSharedPreferences("iloeSettings", 0).getBoolean("night", false));
        app.close();
        // A fresh launch reads the stored flag and starts in night mode.
        app = new App();
        assertTrue(app.activity.nightMode);
    }

    @Test
    public void theStartMenuQuitsToHome() {
        App.grantPermissions();
        app = App.agreed();
        menu(R.id.menu_quit);
        // Quitting starts an intent in the home category.
        assertTrue(shadowOf(app.activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void theRoomScreenRefusesAnEmptyKey() {
        App.grantPermissions();
        app = App.agreed();
        menu(R.id.menu_room);
        assertNotNull(app.activity.findViewById(R.id.skey));
        app.click(app.text(R.string.goButton));
        // Going on with an empty key shows the enterKeyD toast.
        assertEquals(app.text(R.string.enterKeyD), ShadowToast.getTextOfLatestToast());
    }
}
