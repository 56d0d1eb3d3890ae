/*
 * Builds a one-message popup from the pwd_dialog_layout resource, scaled from a 1920x1080 design
 * to the real screen. Call setMessage, then build, which returns a MessageDialog wrapper to show
 * and dismiss. The builder's isBuild flag is what allows show to proceed. Tapping the button area
 * added under the text closes the dialog.
 */
package com.drarilio.tool;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MessageDialogBuilder {
    private Activity activity;
    private String message;
    /**
     * Set to true by build and never reset. Wrappers from this builder check it in show.
     */
    private boolean isBuild = false;

    /**
     * Inner class, so each wrapper reads isBuild from the builder that created it. Its dialog is
     * set only through build.
     */
    public class MessageDialog{
        private Dialog dialog;
        private void setDialog(Dialog dialog){
            this.dialog = dialog;
        }

        public MessageDialog show(){
            if(isBuild) {
                dialog.show();
            }else{
                Log.e("MessageDialog","You should build dialog before showing dialog");
            }
            return this;
        }

        public boolean isShowing() {
            if (dialog != null) {
                return dialog.isShowing();
            }
            return false;
        }

        /**
         * Closing a dialog that is not showing, or that was never set, is a no-op.
         */
        public void dismiss(){
            if(dialog != null) {
                if(dialog.isShowing()) dialog.dismiss();
            }
        }
    }

    public MessageDialogBuilder(Activity context) {
        this.activity = context;
    }

    public MessageDialogBuilder setMessage(String message){
        this.message = message;
        return this;
    }

    public MessageDialog build(){
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float dm_width_rate;
        float dm_height_rate;

        // The design is 1920x1080 in landscape or 1080x1920 in portrait. On a 1280x720 landscape
        // screen, both rates are 0.667, so the 800x560 panel becomes 533x373 pixels.
        if (dm.widthPixels > dm.heightPixels) {
            dm_width_rate = dm.widthPixels / 1920f;
            dm_height_rate = dm.heightPixels / 1080f;
        } else {
            dm_width_rate = dm.widthPixels / 1080f;
            dm_height_rate = dm.heightPixels / 1920f;
        }
        RelativeLayout.LayoutParams rlp;

        final Dialog dialog = new Dialog(activity, Utilities.getStyleID(activity,"MyDialog"));
        dialog.setContentView(Utilities.getLayoutID(activity,"pwd_dialog_layout"));

        RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(Utilities.getItemID(activity,"mainLayout"));
        mainLayout.setBackgroundResource(Utilities.getDrawableID(activity,"ujet_dialog_bg"));
        mainLayout.getLayoutParams().width = (int) (800 * dm_width_rate);
        mainLayout.getLayoutParams().height = (int) (560 * dm_height_rate);
        // This second background call replaces the ujet_dialog_bg set above, so drarilio_result_bg
        // is the one shown.
        mainLayout.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_result_bg"));
        // Touching outside the panel does not close it, so the button below is the way to close
        // it.
        dialog.setCanceledOnTouchOutside(false);

        TextView text_view = new TextView(activity);
        text_view.setText(message);
        // Fixed ids 513 and 514 let the RelativeLayout rules refer to the views. The button is
        // placed BELOW id 513.
        text_view.setId(513);
        text_view.setSingleLine(false);
        text_view.setTextColor(Color.BLACK);
        text_view.setShadowLayer(2, 2, 2, 0x9F9D9D9D);
        text_view.setGravity(Gravity.CENTER);
        // The text area has a fixed height of 389 design pixels, so a long message wraps inside
        // that box.
        rlp = new RelativeLayout.LayoutParams((int) (720 * dm_width_rate), (int) (389 * dm_height_rate));
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.setMargins(0, (int) (20 * dm_height_rate), 0, 0);
        mainLayout.addView(text_view, rlp);

        RelativeLayout enter_layout = new RelativeLayout(activity);
        enter_layout.setId(514);
        enter_layout.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_alert_dialog_button"));
        rlp = new RelativeLayout.LayoutParams((int) (656 * dm_width_rate), (int) (106 * dm_height_rate));
        rlp.addRule(RelativeLayout.BELOW, text_view.getId());
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.setMargins(0, (int) (10 * dm_height_rate), 0, 0);
        mainLayout.addView(enter_layout, rlp);

        // The button area has no text of its own. Its look comes only from the drawable, and a
        // click dismisses the dialog.
        enter_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.setDialog(dialog);
        isBuild = true;
        return messageDialog;
    }
}
