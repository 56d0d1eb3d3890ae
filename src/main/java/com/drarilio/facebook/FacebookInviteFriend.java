/*
 * Sends a Facebook game request to the given friend IDs through the SDK's GameRequestDialog and
 * reports the outcome to a FacebookOncompleteListener. If the dialog cannot be shown, the
 * listener's onFail is called and a toast is shown instead.
 */
package com.drarilio.facebook;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.drarilio.login.CONST;
import com.drarilio.login.DrariLioInfo;

import java.util.List;

public class FacebookInviteFriend
{
	public static void inviteFriends(final Activity activity , List<String> inviteFriendIDList , String inviteMessage , CallbackManager callbackManager , final FacebookOncompleteListener facebookOncompleteListener )
	{
		if (CONST.DEBUG) { Log.d("SendRequestToFriend.inviteFriends", "inviteFriendIDList : " + inviteFriendIDList); }
		// The IDs are joined into one comma-separated string with a trailing comma: ["a","b"]
		// becomes "a,b,", and a null or empty list gives "".
		String sendList = "";
		if (inviteFriendIDList!=null)
		{
			for (int i=0; i<inviteFriendIDList.size(); i++)
			{
				sendList = sendList + inviteFriendIDList.get(i) + ",";
				DrariLioInfo.getInstance().getSession();
			}
		}
		
		// A null message is replaced by a fixed default text; an empty string is passed through
		// unchanged.
		if (inviteMessage == null)
			inviteMessage = "join the game and play with me" ;
		
		// When canShow() is false, no request is built, so onFail is the only callback the
		// listener receives.
		if (GameRequestDialog.canShow())
		{
			final GameRequestContent content = new GameRequestContent.Builder()
		    .setMessage(inviteMessage)
		    .setTo(sendList)
		    .build();
			
			final GameRequestDialog requestDialog = new GameRequestDialog(activity);
			
			// Results reach this callback only if the activity forwards its onActivityResult calls
			// to the same callbackManager.
			requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {

				@Override
				public void onSuccess(GameRequestDialog.Result resultData) {
					// The dialog's Result is dropped; listeners always get null on success.
					facebookOncompleteListener.onSuccess(null);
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
			
			requestDialog.show(content);	
		}
		else
		{
			facebookOncompleteListener.onFail();
			Toast.makeText(activity, "Please install Facebook App!", Toast.LENGTH_LONG).show();
		}
	}
}
