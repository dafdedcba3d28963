/*
 * Checks the popups both through the running app and directly. Links on the main screen open and
 * close the first and second popups, and the games screen opens its own popup after a delay.
 * PopupController never stacks a second dialog of a kind that is still showing. ShadowDialog
 * records every dialog shown during a test, closed ones included, and the counts rely on that.
 */
package com.dialogs.popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.callevan.russianwin.App;
import com.callevan.russianwin.R;

import java.util.concurrent.TimeUnit;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PopupControllerTest {
    private static CharSequence message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void mainScreenLinksShowPopupsAndLaterLinksHideThem() {
        Activity main = App.start().get();
        // One link carrying both parameters shows both popups, first then second, with texts taken
        // from resources rather than from the parameter values.
        App.tap(main, "https://site.example/?first_popup=1&second_popup=1");
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(2, shown.size());
        assertEquals(main.getString(R.string.first_popup_text), message(shown.get(0)));
        assertEquals(main.getString(R.string.second_popup_text), message(shown.get(1)));
        assertTrue(shown.get(0).isShowing() && shown.get(1).isShowing());

        App.tap(main, "https://site.example/next");
        assertFalse(shown.get(0).isShowing());
        assertFalse(shown.get(1).isShowing());
    }

    @Test
    public void gamesScreenPopupShowsAfterDelayAndItsButtonClosesIt() {
        Activity games = App.tap(App.start().get(), "https://arcade-hub.example/").get();
        // Nothing is shown by 1400 ms and a dialog is shown by 1500 ms, which puts the games
        // popup's delay in between.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(games.getString(R.string.games_popup_text), message(popup));

        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button has no listener, so AlertDialog's default dismiss runs, and idling
        // the looper runs any posted work before the check.
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());
    }

    @Test
    public void showingTwiceStacksNoSecondDialog() {
        PopupController popups = new PopupController(App.start().get());
        popups.showFirstPopup("first");
        // The second call finds the first dialog still showing and returns it, so the shown count
        // stays at 2.
        popups.showFirstPopup("first");
        popups.showSecondPopup("second");
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        popups.hideFirstPopup();
        popups.hideFirstPopup();
        // The repeated hide does nothing on a closed dialog, and showing again builds a new
        // dialog, which raises the count to 3.
        popups.showFirstPopup("first");
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }
}
