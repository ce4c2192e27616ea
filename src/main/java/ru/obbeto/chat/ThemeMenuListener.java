/*
 * Handles the main popup menu. Quit goes home, room shows screen 2, and theme flips night mode,
 * saves it under "night" and recreates the activity. The preference is written before recreate(),
 * and apply() updates the in-memory preferences at once, so the new instance sees the new value. A
 * null item and unknown ids return false.
 */
package ru.obbeto.chat;

import android.content.SharedPreferences;
import android.view.MenuItem;

final class ThemeMenuListener implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener {

    private final iloeApp app;

    ThemeMenuListener(iloeApp activity) {

        this.app = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {

        if (item == null) return false;

        switch (item.getItemId()) {
            case R.id.menu_quit: {

                app.goHome();

                return true;
            }
            case R.id.menu_room: {

                app.showScreen(2, true, true, null);

                return true;
            }
            case R.id.menu_theme: {

                app.nightMode = !app.nightMode;

                SharedPreferences.Editor edit = app.prefs.edit();

                edit.putBoolean("night", app.nightMode);

                edit.apply();

                app.recreate();

                return true;
            }
        }

        return false;
    }
}
