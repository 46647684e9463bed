/*
 * Wraps a Context to show toasts and AlertDialogs through several createDialog overloads. Most
 * overloads build, create and show the dialog at once, and their buttons have null listeners, so a
 * button press only dismisses. The exception is createDialog(int, int), which returns a dialog
 * that has not been shown. Showing a dialog needs a context that can host a window, such as an
 * Activity.
 */
package com.telmelio.servermonitorplus.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelio.servermonitorplus.R;

public class DialogAdapter {

    /**
     * Used for every toast, layout inflation and builder in this class.
     */
    private Context context;

    public DialogAdapter(Context context) {
        this.context = context;
    }

    /**
     * duration is passed straight to Toast, so it takes Toast.LENGTH_SHORT or LENGTH_LONG.
     */
    public void onToast(String string, int duration) {
        Toast.makeText(context, string, duration).show();

    }

    /**
     * Both buttons have null listeners, so either one only closes the dialog.
     */
    public void createDialog(int icon, String title, String message,
            String positionButton, String negativeButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(icon);
        builder.setMessage(message);
        builder.setPositiveButton(positionButton, null);
        builder.setNegativeButton(negativeButton, null);
        AlertDialog adialog = builder.create();
        adialog.show();
    }

    /**
     * Message dialog with a single OK button taken from resources.
     */
    public void createDialog(int icon, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(icon);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.button_ok, null);
        AlertDialog adialog = builder.create();
        adialog.show();
    }

    /**
     * view is a layout resource id inflated with no parent. Nothing is returned, so the inflated
     * fields cannot be read back by the caller.
     */
    public void createDialog(int icon, String title, String positionButton, String negativeButton,
            int view) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View dialogView = factory.inflate(view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(icon);
        builder.setView(dialogView);

        builder.setPositiveButton(positionButton, null);
        builder.setNegativeButton(negativeButton, null);
        AlertDialog adialog = builder.create();
        adialog.show();
    }

    /**
     * Has no buttons, so it closes only through the dialog's default cancel behaviour.
     */
    public void createDialog(String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(content);
        AlertDialog adialog = builder.create();
        adialog.show();
    }
    
    public void createDialog(int view) {
       
        View dialogView = LayoutInflater.from(context).inflate(view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        AlertDialog adialog = builder.create();
        adialog.show();
    }

    /**
     * Returned without being shown. Because it is not cancelable, back does not close it, and the
     * caller must show and dismiss it.
     */
    public Dialog createDialog(int view,int theme) {
              View dialogView = LayoutInflater.from(context).inflate(view, null);
              Dialog dialog = new Dialog(context, theme);
              dialog.setContentView(dialogView);
              dialog.setCancelable(false);
              
            
        return dialog;
    }

    /**
     * Tapping a list item toasts that item's label; the buttons only dismiss.
     */
    protected void createDialog(String title, int icon, String positionButton,
            String negativeButton, final String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(icon);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                Toast.makeText(context, items[item], Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(negativeButton, null);
        builder.setPositiveButton(positionButton, null);

        AlertDialog aDialog = builder.create();

        aDialog.show();
    }
    
    /**
     * About dialog built from R.layout.dialog_about.
     */
    public void showTipsDialog(){
        
       View layout = LayoutInflater.from(context).inflate(R.layout.dialog_about,null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(layout);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.ic_logo_dialog);

            TextView thank = (TextView) layout.findViewById(R.id.content);
            thank.setText(Html.fromHtml(context.getResources().getString(R.string.thank)));
            // LinkMovementMethod makes links in the HTML thank text tappable. The contactUs text
            // below is parsed as HTML but gets no movement method.
            thank.setMovementMethod(LinkMovementMethod.getInstance());
            TextView contactUs = (TextView) layout.findViewById(R.id.contactUs);
            contactUs.setText(Html.fromHtml(context.getResources().getString(R.string.about_context)));

            builder.setNegativeButton(R.string.button_ok, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
    }

}
