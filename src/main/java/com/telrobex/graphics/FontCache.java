/*
 * Caches typefaces by asset path and loads each one from the asset manager on its first request,
 * so setAssetManager must run before any miss. A load that throws returns Typeface.DEFAULT without
 * caching it, so the next request for that name tries the load again.
 */
package com.telrobex.graphics;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.telrobex.JniApp;

import java.util.HashMap;

class FontCache extends HashMap<String, Typeface>{
    private AssetManager assets;

    public void setAssetManager(AssetManager assets) {
        this.assets = assets;
    }

    public Typeface getOrCreate(String fontName) {
        Typeface result = Typeface.DEFAULT;
        try {
            result = this.get(fontName);

            if(result == null) {
                result = Typeface.createFromAsset(assets, fontName);
                this.put(fontName, result);
            }
        } catch(Exception exception) {
            JniApp.log(String.format("Error in call to `Typeface.createFromAsset(...)`, using default font. Exception='%s'", exception));
            result = Typeface.DEFAULT;
        }

        return result;
    }
}
