/*
 * Wraps an AlertDialog in a DialogFragment so the fragment manager controls its showing. Every
 * label, icon and listener is passed once to the constructor, and onCreateDialog builds the dialog
 * from those fields, leaving off the builder any item that is null.
 */
package com.draratro.sid.notifybravia.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

/**
 * Dialog whose content is fixed by the constructor arguments and kept in fields, not in the
 * fragment's argument Bundle. A copy the framework recreates, after a rotation say, has lost that
 * content and its listeners, so it shows nothing.
 */
public class AlertDialogFragment extends DialogFragment {
    private final Context context;
    private final String title;
    private final String message;
    private final String positiveLabel;
    private final String negativeLabel;
    private final Drawable icon;
    private final DialogInterface.OnClickListener positiveListener;
    private final DialogInterface.OnClickListener negativeListener;

    public AlertDialogFragment(
        final Context context,
        final String title,
        final String message,
        final String positiveLabel,
        final String negativeLabel,
        final Drawable icon,
        final DialogInterface.OnClickListener positiveListener,
        final DialogInterface.OnClickListener negativeListener) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
        this.icon = icon;
        this.positiveListener = positiveListener;
        this.negativeListener = negativeListener;
    }

    /** The framework recreates a fragment through this constructor. */
    public AlertDialogFragment() {
        // Every field becomes null here, and onCreate recognises this case through the null
        // context.
        this(null, null, null, null, null, null, null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null context marks an instance made by the no-argument constructor; turning off
        // showsDialog keeps the fragment from asking onCreateDialog for a dialog, which would need
        // that context for its builder.
        if (context == null) {
            setShowsDialog(false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The stored context supplies the builder's resources, and the Holo light theme constant
        // fixes the look.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        if (icon != null) {
            builder.setIcon(icon);
        }
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        // A button is added only when its label is set; a label with a null listener still gives a
        // button that just dismisses the dialog.
        if (positiveLabel != null) {
            builder.setPositiveButton(positiveLabel, positiveListener);
        }
        if (negativeLabel != null) {
            builder.setNegativeButton(negativeLabel, negativeListener);
        }
        return builder.create();
    }
}
