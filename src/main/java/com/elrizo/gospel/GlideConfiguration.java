package com.elrizo.gospel;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the builder's g field is set here; every other builder value is left untouched.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        //Decode images with full ARGB_8888 quality
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
