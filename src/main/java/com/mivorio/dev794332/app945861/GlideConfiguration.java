package com.mivorio.dev794332.app945861;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	/**
	 * Only this one field is assigned; every other builder setting stays as it was.
	 */
	@Override
	public final void a(GlideBuilder builder)
	{
		// Prefer ARGB_8888 bitmaps.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
