package com.mivorio.dev476632.app507918;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 keeps full colour and alpha at 4 bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
