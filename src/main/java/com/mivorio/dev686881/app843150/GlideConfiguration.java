/*
 * Glide module that asks Glide to decode bitmaps as 32-bit ARGB_8888 and adds no components of its
 * own.
 */
package com.mivorio.dev686881.app843150;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Used to configure Glide options: specifies the ARGB8888 format (32-bit color).
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Each pixel then takes four bytes.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * The empty body registers nothing, so Glide keeps its default components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
