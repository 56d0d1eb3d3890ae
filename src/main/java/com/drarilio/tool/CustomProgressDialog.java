package com.drarilio.tool;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * ProgressDialog with the given theme; a theme id of 0 gives the default dialog theme.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Activity activity, int theme){
        super(activity, theme);
    }
}
