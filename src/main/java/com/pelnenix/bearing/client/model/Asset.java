/*
 * Plain holder for an asset's type, path and url, filled through setters.
 */
package com.pelnenix.bearing.client.model;

/**
 * A file of the event shown full screen.
 */
public class Asset {
    private String assetType;
    private String assetPath;
    private String assetUrl;

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public void setAssetPath(String assetPath) {
        this.assetPath = assetPath;
    }

    public String getAssetUrl() {
        return assetUrl;
    }

    public void setAssetUrl(String assetUrl) {
        this.assetUrl = assetUrl;
    }
}
