/*
 * Static helpers build each dialog from a layout through createDialog, fill its text from string
 * resource ids and wire its taps to a listener, passing the caller's obj back unchanged. The
 * progress, two-button and two-item dialogs are kept in static fields. Showing one of these first
 * closes the earlier dialog of the same kind, and a hide call can reach it from anywhere; the
 * one-item menu is not kept. All calls touch views, so they belong on the UI thread.
 */
package com.evlevo.m6park.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.evlevo.m6park.R;

/**
 * The app's dialogs: one progress dialog at a time, the two-button confirm dialog, the
 * two-item chooser and the one-item menu.
 */
public class DialogAPI {

    /**
     * Public and static, so any code may check or dismiss the current progress dialog.
     */
    public static android.app.ProgressDialog mProgressDialog;
    static Dialog mDialogTwoButton;
    static Dialog mDialogHozTwoButton;

    public interface ConfirmDialogListener {
        void onOK(Object obj);

        void onCancel(Object obj);
    }

    public interface ConfirmDialog3ItemsListener {
        void onItem1(Object obj);

        void onItem2(Object obj);

        void onItem3(Object obj);
    }

    /**
     * Shows the progress dialog with msgRes (0: the default text), replacing one that shows.
     * listener, when it is a dismiss listener, hears the dialog's dismissal.
     */
    public static void ProgressDialog(Context context, Object listener, int msgRes, boolean cancelable) {
        hideProgressDialog();
        mProgressDialog = new android.app.ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(msgRes == 0 ? R.string.loading : msgRes));
        mProgressDialog.setCancelable(cancelable);
        // Any other listener type, or null, is ignored without notice.
        if (listener instanceof DialogInterface.OnDismissListener) {
            mProgressDialog.setOnDismissListener((DialogInterface.OnDismissListener) listener);
        }
        mProgressDialog.show();
    }

    public static void hideProgressDialog() {
        if (mProgressDialog != null) {
            // The isShowing check skips a dialog its user already cancelled. The field is cleared
            // either way, so a second call does nothing.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    static Dialog createDialog(Context context, int layout) {
        // The views are looked up after setContentView, so the ids used by callers must exist in
        // the given layout, or findViewById returns null.
        Dialog dialog = new Dialog(context, R.style.CustomDialogStyle);
        dialog.setContentView(layout);
        return dialog;
    }

    /**
     * A message with two buttons: button1 calls onItem1(obj), button2 onItem2(obj). title 0 shows
     * no title.
     */
    public static Dialog DialogTwoButton(Context context, final Object obj, final ConfirmDialog3ItemsListener listener,
            int title, int msg, int button1, int button2) {
        hideDialogTwoButton();
        final Dialog dialog = createDialog(context, R.layout.dialog_two_button);
        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        if (title == 0) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        ((TextView) dialog.findViewById(R.id.textViewMsg1)).setText(msg);
        ((TextView) dialog.findViewById(R.id.left_text)).setText(button1);
        ((TextView) dialog.findViewById(R.id.right_text)).setText(button2);
        dialog.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the callback, so the listener may open a new dialog, even
                // another two-button one, without this one staying on screen.
                dialog.dismiss();
                listener.onItem1(obj);
            }
        });
        dialog.findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onItem2(obj);
            }
        });
        // The field still holds this dialog after a button closes it; a later hide call only
        // dismisses it again.
        mDialogTwoButton = dialog;
        dialog.show();
        return dialog;
    }

    public static void hideDialogTwoButton() {
        if (mDialogTwoButton != null) {
            mDialogTwoButton.dismiss();
            mDialogTwoButton = null;
        }
    }

    /**
     * Two items one above the other: item1 calls onItem1(obj), item2 onItem2(obj). The listener
     * closes the dialog with hideDialogHozTwoButton().
     */
    public static void DialogHozTwoButton(Activity activity, final Object obj, final ConfirmDialog3ItemsListener listener,
            int item1, int item2) {
        hideDialogHozTwoButton();
        // Reuses the mydiary_more layout; its two TextViews get the caller's texts in place of
        // their own.
        Dialog dialog = createDialog(activity, R.layout.mydiary_more);
        TextView first = (TextView) dialog.findViewById(R.id.mydiary_more_share);
        TextView second = (TextView) dialog.findViewById(R.id.mydiary_more_change);
        first.setText(item1);
        second.setText(item2);
        first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back still closes the dialog through its own cancel, which leaves
                // mDialogHozTwoButton set until the next hide.
                listener.onItem1(obj);
            }
        });
        second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItem2(obj);
            }
        });
        mDialogHozTwoButton = dialog;
        dialog.show();
    }

    public static void hideDialogHozTwoButton() {
        if (mDialogHozTwoButton != null) {
            mDialogHozTwoButton.dismiss();
            mDialogHozTwoButton = null;
        }
    }

    /**
     * One item: a tap closes the dialog and calls onOK(obj); cancelling it calls onCancel(obj).
     */
    public static void DialogHozOneButton(Context context, final Object obj, final ConfirmDialogListener listener, int item) {
        // Not kept in a field: each call opens a new menu even if one is showing, and no hide
        // method reaches it.
        final Dialog dialog = createDialog(context, R.layout.dialog_hor_one);
        TextView itemView = (TextView) dialog.findViewById(R.id.textView1);
        itemView.setText(item);
        // The whole dialog_rl area takes the tap, not just the text.
        dialog.findViewById(R.id.dialog_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire the cancel listener, so a tap gives onOK only; onCancel
                // comes from Back or another cancel.
                dialog.dismiss();
                listener.onOK(obj);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel(obj);
            }
        });
        dialog.show();
    }
}
