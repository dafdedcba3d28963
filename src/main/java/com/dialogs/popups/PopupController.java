package com.dialogs.popups;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.callevan.russianwin.R;

/**
 * The app's popups: the main screen's first and second, each shown once at a time, and the games
 * screen's. Each is a dialog with its text and a button that closes it.
 */
public final class PopupController {
    private final Context context;
    private AlertDialog firstPopup;
    private AlertDialog secondPopup;

    public PopupController(Context context) {
        this.context = context;
    }

    public final void showFirstPopup(String text) {
        firstPopup = showPopup(firstPopup, text);
    }

    public final void hideFirstPopup() {
        hidePopup(firstPopup);
    }

    public final void showSecondPopup(String text) {
        secondPopup = showPopup(secondPopup, text);
    }

    public final void hideSecondPopup() {
        hidePopup(secondPopup);
    }

    public final void show() {
        showPopup(null, context.getString(R.string.games_popup_text));
    }

    private AlertDialog showPopup(AlertDialog popup, String text) {
        if (popup != null && popup.isShowing()) {
            return popup;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(R.string.popup_close, null)
                .create();
        dialog.show();
        return dialog;
    }

    private void hidePopup(AlertDialog popup) {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
}
