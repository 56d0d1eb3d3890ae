/*
 * Tracks runtime permission state for one permission request. A call to checkPermission records a
 * grant state for each requested permission and keeps the list of those still missing. The caller
 * passes that list to requestPermissions, then feeds the system's result array to
 * updateResultList, which merges it back in the original order. A single shared instance holds
 * this state between the calls.
 */
package com.drarilio.tool;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;

public class Permission {
    private ArrayList<String> requestPermissionList;
    private static Permission instance;
    /**
     * Holds one PackageManager grant constant for each permission given to the last
     * checkPermission call, in the order they were passed.
     */
    private int[] resultList;

    public static Permission getInstance(){
        if(instance == null) instance = new Permission();
        return instance;
    }

    /**
     * Removes already-granted permissions from the caller's own list and returns true if any are
     * left to request. For [CAMERA, STORAGE] with CAMERA granted, the list becomes [STORAGE],
     * resultList is [0, -1], and the result is true.
     */
    public boolean checkPermission(Activity context, ArrayList<String> permissionList) {
        // Iterate a copy so removing granted permissions keeps indexes aligned with resultList
        ArrayList<String> checkList = new ArrayList<>(permissionList);
        resultList = new int[checkList.size()];
        for(int index = 0;index < checkList.size();index++){
            if (ContextCompat.checkSelfPermission(context, checkList.get(index)) != PackageManager.PERMISSION_GRANTED) {
                Log.i(toString(),"" + ContextCompat.checkSelfPermission(context, checkList.get(index)));
                resultList[index] = PackageManager.PERMISSION_DENIED;
            }else{
                Log.i(toString(),"already have permission :" + checkList.get(index));
                permissionList.remove(checkList.get(index));
                resultList[index] = PackageManager.PERMISSION_GRANTED;
            }
        }
        // Stores a reference to the caller's list, now trimmed, not a copy.
        requestPermissionList = permissionList;
        return !permissionList.isEmpty();
    }

    public void requestPermissions(Activity activity, ArrayList<String> requestPermissionList, int request_code){
        Log.i(toString(),"requestPermissions");
        String[] toArrays = requestPermissionList.toArray(new String[requestPermissionList.size()]);
        // An empty list sends no request, so no permission result will come back for this call.
        if(toArrays != null && toArrays.length != 0) ActivityCompat.requestPermissions(activity, toArrays, request_code);
    }

    public void setPermissionList(ArrayList<String> requestPermissionList){
        this.requestPermissionList = requestPermissionList;
    }

    public ArrayList<String> getPermissionList(){
        return this.requestPermissionList;
    }

    /**
     * Fills only the slots not already granted, in order, taking values from the system's results.
     * For resultList [0, -1, -1] and permissionResult [0, -1], the result is [0, 0, -1]. Extra
     * results are ignored, and unmatched slots keep their old value.
     */
    public void updateResultList(int[] permissionResult){
        int resultIndex = 0;
        if(resultList != null && permissionResult != null) {
            for (int index = 0; index < resultList.length; index++) {
                if (resultList[index] != PackageManager.PERMISSION_GRANTED && resultIndex < permissionResult.length){
                    resultList[index] = permissionResult[resultIndex];
                    resultIndex++;
                }
            }
        }
    }

    public int[] getResultList(){
        return this.resultList;
    }

    /**
     * Joins the values with commas, so [0, -1] gives "0,-1". A null array gives "".
     */
    public String getStringFormatResult(int[] resultList){
        if(resultList != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int index = 0;index < resultList.length;index++) {
                stringBuilder.append(resultList[index]);
                if(index < resultList.length-1) stringBuilder.append(",");
            }
            return stringBuilder.toString();
        }
        return "";
    }
}
