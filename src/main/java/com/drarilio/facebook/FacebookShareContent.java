package com.drarilio.facebook;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.drarilio.login.CONST;

import java.util.ArrayList;

/**
 * Shares a link post through the Facebook share dialog. Every path calls facebookOncompleteListener,
 * so it must not be null.
 */
public class FacebookShareContent
{
	private Activity activity;
	
	public FacebookShareContent( Activity activity )
	{
		this.activity = activity;
	}
	
	/**
	 * The link post has no caption field, so subTitle is only logged. idList tags the given friends.
	 * On success the listener gets the post id under "post_id".
	 */
	public void shareContent( String title , String subTitle , String content , String linkUrl , String pictureUrl , ArrayList<String> idList , CallbackManager callbackManager , final FacebookOncompleteListener facebookOncompleteListener )
	{
		if (CONST.DEBUG) { Log.d("FacebookShareContent.shareContent", "title : " + title + " subTitle : " + subTitle + " link : " + linkUrl + " idList : " + idList); }
		
		if (ShareDialog.canShow(ShareLinkContent.class))
		{
			ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
			.setContentTitle(title)
			.setContentDescription(content)
			.setPeopleIds(idList);
			if (linkUrl != null)
				builder.setContentUrl(Uri.parse(linkUrl));
			if (pictureUrl != null)
				builder.setImageUrl(Uri.parse(pictureUrl));
			
			ShareDialog shareDialog = new ShareDialog(activity);
			
			// These callbacks fire only if the caller forwards onActivityResult to
			// callbackManager.
			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

				@Override
				public void onSuccess(Sharer.Result result) {
					Bundle values = new Bundle();
					values.putString("post_id", result.getPostId());
					facebookOncompleteListener.onSuccess(values);
				}

				@Override
				public void onError(FacebookException exception) {
					facebookOncompleteListener.onException(exception);
				}

				@Override
				public void onCancel() {
					facebookOncompleteListener.onCancel();
				}
			});
			
			shareDialog.show(builder.build());
		}
		else
		{
			facebookOncompleteListener.onFail();
		}
	}
}
