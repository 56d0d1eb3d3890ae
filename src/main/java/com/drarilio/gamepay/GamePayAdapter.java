/*
 * Backs a list of pay ways in which each row is an ImageView showing the picture at the same
 * index. pictures and payWays are both read by position, so pictures needs at least as many
 * entries as payWays, which alone sets the row count. Clicks on every row go to one shared
 * listener, which tells rows apart by their tag or id.
 */
package com.drarilio.gamepay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * One row per pay way, showing its picture. A row's tag is the pay way type and its id the row index.
 */
public class GamePayAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<Bitmap> pictures;
    private LinkedList<String> payWays;
    private View.OnClickListener onClickListener;

    public GamePayAdapter(Activity activity, ArrayList<Bitmap> pictures, LinkedList<String> payWays, View.OnClickListener onClickListener) {
        this.activity = activity;
        this.pictures = pictures;
        this.payWays = payWays;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return payWays.size();
    }

    @Override
    public Object getItem(int position) {
        return payWays.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list passes one and creates a new ImageView only
        // otherwise; adjustViewBounds lets the full-width row take its height from the picture's
        // aspect ratio.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(activity);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
        }
        imageView.setImageBitmap(pictures.get(position));
        imageView.setTag(payWays.get(position));
        imageView.setId(position);
        imageView.setOnClickListener(onClickListener);
        return imageView;
    }
}
