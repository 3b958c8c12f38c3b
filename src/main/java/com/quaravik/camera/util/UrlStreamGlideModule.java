package com.quaravik.camera.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Named in the manifest; makes Glide load URLs through UrlStreamLoader.
 */
public class UrlStreamGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Replaces Glide's default loader for GlideUrl, so every URL load goes through
        // UrlStreamLoader.
        glide.register(GlideUrl.class, InputStream.class, new UrlStreamLoader.Factory());
    }
}
