/*
 * Keeps a single, lazily created instance that caches a SharedPreferences object and one Editor,
 * both obtained through the first Activity passed in. Later calls ignore their activity argument
 * for opening the file. Saving and clearing reuse the cached editor and commit at once. The
 * loaders return fixed defaults for absent keys: "", 0, 0 and false.
 */
package com.drarilio.login;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Single shared wrapper over the "DRARILIO" preferences file, opened in private mode (0).
 */
public class Storage
{
    private static Storage instance = null;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public static Storage getInstance()
    {
        if (instance==null)
        {
            instance = new Storage();
        }
        return instance;
    }

    /**
     * Only String, Boolean, Integer, Float and Long values are written. Any other type, and also
     * null, writes nothing, but commit still runs.
     */
    public void saveData(Activity activity, String objKey, Object objValue)
    {
        // The activity is used only until the preferences and editor are cached; after that, the
        // argument is not read.
        if (editor==null)
        {
            if (sharedPreferences==null)
            {
                sharedPreferences = activity.getSharedPreferences(CONST.PREFERENCE_NAME, Activity.MODE_PRIVATE);
            }
            editor = sharedPreferences.edit();
        }

        if (objValue instanceof String)
        {
            editor.putString(objKey, (String)objValue);
        }
        else if (objValue instanceof Boolean)
        {
            editor.putBoolean(objKey, (Boolean)objValue);
        }
        else if (objValue instanceof Integer)
        {
            editor.putInt(objKey, (Integer)objValue);
        }
        else if (objValue instanceof Float)
        {
            editor.putFloat(objKey, (Float)objValue);
        }
        else if (objValue instanceof Long)
        {
            editor.putLong(objKey, (Long) objValue);
        }

        // commit writes synchronously and returns a success flag, which is discarded here.
        editor.commit();
    }


    public String loadStringData(Activity activity, String objKey)
    {
        if (sharedPreferences==null)
        {
            sharedPreferences = activity.getSharedPreferences(CONST.PREFERENCE_NAME, Activity.MODE_PRIVATE);
        }

        // An absent key gives "", not null.
        return sharedPreferences.getString(objKey, "");
    }

    public int loadIntData(Activity activity, String objKey)
    {
        if (sharedPreferences==null)
        {
            sharedPreferences = activity.getSharedPreferences(CONST.PREFERENCE_NAME, Activity.MODE_PRIVATE);
        }

        // An absent key gives 0, so a stored 0 and a missing key look the same.
        return sharedPreferences.getInt(objKey, 0);
    }

    public long loadLongData(Activity activity, String objKey)
    {
        if (sharedPreferences==null)
        {
            sharedPreferences = activity.getSharedPreferences(CONST.PREFERENCE_NAME, Activity.MODE_PRIVATE);
        }

        return sharedPreferences.getLong(objKey, 0);
    }

    public boolean loadBooleanData(Activity activity, String objKey)
    {
        if (sharedPreferences==null)
        {
            sharedPreferences = activity.getSharedPreferences(CONST.PREFERENCE_NAME, Activity.MODE_PRIVATE);
        }
        // An absent key gives false, so a stored false and a missing key look the same.
        return sharedPreferences.getBoolean(objKey, false);
    }

    /**
     * Removes only the one key given and commits at once; the other keys stay.
     */
    public void clear(Activity activity, String objKey)
    {
        if (editor==null)
        {
            if (sharedPreferences==null)
            {
                sharedPreferences = activity.getSharedPreferences(CONST.PREFERENCE_NAME, Activity.MODE_PRIVATE);
            }
            editor = sharedPreferences.edit();
        }

        editor.remove(objKey);
        editor.commit();
    }
}
