/*
 * Opens a full-screen black dialog holding one ImageView, loads the asset's URL into it with Glide
 * and dismisses on a tap. Each shown asset is also added to the assets list, which skips nulls and
 * any asset already present by equals.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an image asset full screen in a dialog; a tap closes it.
 */
public class FullScreenImageLoader {
    private static final String TAG = FullScreenImageLoader.class.getSimpleName();

    private final Context context;
    /**
     * Kept in insertion order, without duplicates.
     */
    private final List<Asset> assets = new ArrayList<Asset>();

    public FullScreenImageLoader(Context context) {
        this.context = context;
    }

    public void addAsset(Asset asset) {
        if (asset != null && !assets.contains(asset)) {
            assets.add(asset);
        }
    }

    public Dialog show(Asset asset) {
        // Returns null and shows nothing for a null asset or context.
        if (asset == null || context == null) {
            return null;
        }
        addAsset(asset);

        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The asset URL is used as the image's accessibility description.
        imageView.setContentDescription(asset.getAssetUrl());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // If Glide throws IllegalArgumentException, it is logged and the dialog still opens,
        // showing only the black background.
        try {
            Glide.with(context).load(asset.getAssetUrl()).into(imageView);
        } catch (IllegalArgumentException e) {
            CCLogger.warn(TAG, "show", e.getMessage());
        }

        // Shown before the image arrives; Glide fills the ImageView once the load completes.
        dialog.show();
        return dialog;
    }
}
