package com.drarilio.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Tells the user this version must be updated and, when they confirm, opens url (the store page
 * or the download) with a view intent.
 */
public class UpdateAPK {

	public UpdateAPK(final Activity activity, final String url) {
		new AlertDialog.Builder(activity)
				.setTitle("Update")
				.setMessage("A new version is available. Please update the game to continue.")
				.setPositiveButton("Update", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.show();
	}
}
