// Stand-in for the Facebook SDK's ShareDialog: posts the link through FacebookActivity (POST /me/feed) and reports
// the result through the CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog
{
	public static final int SHARE_REQUEST_CODE = 64207;

	private final Activity activity;

	public ShareDialog(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * The stand-in's FacebookActivity can post every content type this stand-in has.
	 */
	public static boolean canShow(Class<?> contentType)
	{
		return contentType == ShareLinkContent.class;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback)
	{
		callbackManager.registerCallback(SHARE_REQUEST_CODE, new CallbackManager.Callback()
		{
			@Override
			public boolean onActivityResult(int resultCode, Intent data)
			{
				if (data != null && data.hasExtra("error"))
				{
					callback.onError(new FacebookException(data.getStringExtra("error")));
				}
				else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("post_id"))
				{
					callback.onSuccess(new Sharer.Result(data.getStringExtra("post_id")));
				}
				else
				{
					// A result with no post_id counts as a cancel here, whereas the SDK calls
					// onSuccess with a null post id when no id comes back.
					callback.onCancel();
				}
				return true;
			}
		});
	}

	public void show(ShareLinkContent content)
	{
		Bundle parameters = new Bundle();
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null)
			parameters.putString("access_token", accessToken.getToken());
		parameters.putString("name", content.getContentTitle());
		parameters.putString("description", content.getContentDescription());
		if (content.getContentUrl() != null)
			parameters.putString("link", content.getContentUrl().toString());
		if (content.getImageUrl() != null)
			parameters.putString("picture", content.getImageUrl().toString());
		if (content.getPeopleIds() != null && content.getPeopleIds().size() > 0)
			parameters.putString("to", TextUtils.join(",", content.getPeopleIds()));

		Intent intent = new Intent(activity, FacebookActivity.class);
		intent.putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_SHARE);
		intent.putExtra(FacebookActivity.EXTRA_PARAMETERS, parameters);
		activity.startActivityForResult(intent, SHARE_REQUEST_CODE);
	}
}
