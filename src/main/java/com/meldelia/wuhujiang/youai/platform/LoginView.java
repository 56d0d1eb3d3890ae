/*
 * Gives the login screen its app name and channel from string resources. When the player goes on
 * to the game, it finishes with RESULT_OK and a RETURN_STATE extra of "ok".
 */
package com.meldelia.wuhujiang.youai.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drarilio.login.DrarilioLogin;
import com.drarilio.tool.Utilities;

public class LoginView extends DrarilioLogin {

@Override
    public String getAppName() {
        return Utilities.getString(this, "Drarilio_App_Name");
    }

  @Override 
      public String getAppChannel() {
      return Utilities.getString(this, "Drarilio_App_Channel");
  } 

@Override
     public void playGame(Activity app) {
  
       // The result intent carries only the RETURN_STATE extra.
       Bundle bundle = new Bundle();
       Intent intent = new Intent();

       bundle.putString("RETURN_STATE", "ok");
       intent.putExtras(bundle);
       // onActivityResult then reads the session and account from DrariLioInfo.
       this.setResult(Activity.RESULT_OK,
               intent);
       this.finish();
   }
}
