/*
 * Holds login data, server-supplied settings and UI flags in one shared object that is created by
 * the first getInstance call and reused afterwards. Setters store values exactly as given, with
 * three exceptions: setUpdateState, setLoginState and setVerifyState turn a "1" string into true
 * and any other string into false. Some getters return "" in place of null (user ID, account,
 * password, session, announcement title and text, debug mode). The rest return null until their
 * setter runs. Grouped setters fill related fields in one call, so their argument order matters.
 */
package com.drarilio.login;

public class DrariLioInfo
{
    /**
     * Stays null until the first getInstance call.
     */
    private static DrariLioInfo instance = null;

    private String userID = null;
    private String account = null;
    private String password = null;
    private String session = null;

    private boolean isFirstLogin = false;
    /**
     * No initializer, so this is false until setVerifyState runs.
     */
    private boolean isNeedVerify;

    private String facebookAppID = null;

    private boolean updateState = false;
    private String updateUrl = null;

    private String backgroundImageUrl = null;

    private String appName = null;
    private String appChannel = null;
    private String androidID = null;

    private String adSwitch;
    private String postSwitch;
    private String facebookLoginSwitch;
    private String googlePlusLoginSwitch;
    private String freeLoginSwitch;
    private String normalLoginSwitch;
    private String signupSwitch;

    private String facebookLoginMessage;
    private String googlePlusLoginMessage;
    private String freeLoginMessage;
    private String normalLoginMessage;
    private String signupMessage;

    private String accessToken = null;

    private String adAppID = null;
    private String adSignature = null;

    private String postTitle;
    private String postValue;

    /**
     * False until setAgreementState is called; nothing here persists it.
     */
    private boolean isAgree = false;
    private String debugMode;

    private String drarilioToken = null;

    /**
     * Zero until setVersion is called.
     */
    private int version = 0;
    /**
     * Creates the object on the first call and returns that same object on every later call, so
     * all callers read and write the same fields.
     */
    public static DrariLioInfo getInstance()
    {
        if (instance==null)
        {
            instance = new DrariLioInfo();
        }
        return instance;
    }

    public void setDrarilioToken(String token)
    {
        drarilioToken = token;
    }
    public String getDrarilioToken()
    {
        return  drarilioToken;
    }
    public void setVersion(int ver)
    {
        version = ver;
    }
    public int getVersion()
    {
        return  version;
    }
    /**
     * Compares the argument with "1", ignoring case, so only "1" gives true; "0", "" and any other
     * text give false. The method is called on the argument, so a null argument throws
     * NullPointerException.
     */
    public void setUpdateState(String isUpdate)
    {
        if (isUpdate.equalsIgnoreCase("1"))
        {
            updateState = true;
        }
        else
        {
            updateState = false;
        }
    }

    public boolean getUpdateState()
    {
        return updateState;
    }

    public void setUpdateUrl(String url)
    {
        updateUrl = url;
    }

    public String getUpdateUrl()
    {
        return updateUrl;
    }

    public void setAppName(String name)
    {
        appName = name;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppChannel(String channel)
    {
        appChannel = channel;
    }

    public String getAppChannel()
    {
        return appChannel;
    }
    
    public void setAndroidID(String id)
    {
    	androidID = id;
    }
    
    public String getAndroidID()
    {
    	return androidID;
    }

    public void setUserID(String ID)
    {
        userID = ID;
    }
    /**
     * Returns "" while no ID is set, so callers get an empty string rather than null; the
     * Facebook, update and background getters above do not do this and can return null.
     */
    public String getUserID()
    {
        return userID!=null?userID:"";
    }

    public void setAccount(String accountID)
    {
        account = accountID;
    }
    public String getAccount()
    {
        return account!=null?account:"";
    }

    public void setPassword(String pwd)
    {
        password = pwd;
    }
    public String getPassword()
    {
        return password!=null?password:"";
    }

    public void setSession(String userSession)
    {
        session = userSession;
    }
    public String getSession()
    {
        return session!=null?session:"";
    }

    /**
     * Only the exact string "1" marks a first login; every other string clears the flag. A null
     * argument throws, because equals is called on it.
     */
    public void setLoginState(String firstLogin)
    {
        if (firstLogin.equals("1"))
        {
            isFirstLogin = true;
        }
        else
        {
            isFirstLogin = false;
        }
    }
    public boolean isFirstLogin()
    {
        return isFirstLogin;
    }

    /**
     * Same rule as setLoginState: "1" sets the flag, any other string clears it, and null throws.
     */
    public void setVerifyState(String showVerify)
    {
        if (showVerify.equals("1"))
        {
            isNeedVerify = true;
        }
        else
        {
            isNeedVerify = false;
        }
    }
    public boolean getVerifyState()
    {
        return isNeedVerify;
    }

    public void setFacebookAppID(String appID)
    {
        facebookAppID = appID;
    }
    public String getFacebookAppID()
    {
        return facebookAppID;
    }

    public void setBackgroundImageUrl(String url)
    {
        backgroundImageUrl = url;
    }
    public String getBackgroundImageUrl()
    {
        return backgroundImageUrl;
    }

    /**
     * Stores the seven switch strings as given, by position: ad, post, Facebook, Google Plus,
     * free, normal, signup. Swapping arguments at a call site silently swaps the switches. The
     * getters below return null until this runs.
     */
    public void setSwitch(String ad, String post, String fb, String google, String free, String normal, String signup)
    {
        adSwitch = ad;
        postSwitch = post;
        facebookLoginSwitch = fb;
        googlePlusLoginSwitch = google;
        freeLoginSwitch = free;
        normalLoginSwitch = normal;
        signupSwitch = signup;
    }

    public String getAdSwitch()
    {
        return adSwitch;
    }

    public String getPostSwitch()
    {
        return postSwitch;
    }

    public String getFacebookLoginSwitch()
    {
        return facebookLoginSwitch;
    }

    public String getGooglePlusLoginSwitch()
    {
        return googlePlusLoginSwitch;
    }

    public String getFreeLoginSwitch()
    {
        return freeLoginSwitch;
    }

    public String getNormalLoginSwitch()
    {
        return normalLoginSwitch;
    }

    /**
     * Returns the value of the seventh setSwitch argument.
     */
    public String getSignUpLoginSwitch()
    {
        return signupSwitch;
    }

    /**
     * Takes five messages in the same order as the last five setSwitch arguments: Facebook, Google
     * Plus, free, normal, signup. The matching getters return null until this runs.
     */
    public void setLoginDisableMessage(String fb, String google, String free, String normal, String signup)
    {
        facebookLoginMessage = fb;
        googlePlusLoginMessage = google;
        freeLoginMessage = free;
        normalLoginMessage = normal;
        signupMessage = signup;
    }

    public String getFacebookLoginMessage()
    {
        return facebookLoginMessage;
    }

    public String getGooglePlusLoginMessage()
    {
        return googlePlusLoginMessage;
    }

    public String getFreeLoginMessage()
    {
        return freeLoginMessage;
    }

    public String getNormalLoginMessage()
    {
        return normalLoginMessage;
    }

    /**
     * Returns the fifth argument of setLoginDisableMessage.
     */
    public String getSignUpLoginMessage()
    {
        return signupMessage;
    }

    public void setAccessToken(String token)
    {
        accessToken = token;
    }
    public String getAccessToken()
    {
        return accessToken;
    }

    /**
     * Sets the ID and the signature together; both getters return null until this is called.
     */
    public void setAdvertisement(String appID, String signature)
    {
        adAppID = appID;
        adSignature = signature;
    }
    public String getAdAppID()
    {
        return adAppID;
    }
    public String getAdSignature()
    {
        return adSignature;
    }

    /**
     * Sets the title and text together; their getters turn an unset or null value into "".
     */
    public void setAnnouncement(String title, String value)
    {
        postTitle = title;
        postValue = value;
    }
    public String getPostTitle()
    {
        return postTitle!=null?postTitle:"";
    }
    public String getPostValue()
    {
        return postValue!=null?postValue:"";
    }

    public void setAgreementState(boolean agree)
    {
        isAgree = agree;
    }
    public boolean getAgreementState()
    {
        return isAgree;
    }

    public void setDebugMode(String mode)
    {
        debugMode = mode;
    }
    /**
     * Returns "" until a non-null mode is set.
     */
    public String getDebugMode()
    {
        return debugMode != null ? debugMode:"";
    }
}
