package com.mivorio.dev794332.app945861;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule
{
	/**
	 * Only the decode format is set; every other builder setting stays as it was.
	 */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		// Prefer ARGB_8888 bitmaps.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide)
	{
	}
}
