/*
 * Uses its first draw to copy the hardware canvas's maximum bitmap width and height into
 * MaxTextureSize, then stops drawing itself.
 */
package com.mivorio.dev794332.app945861;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Obtains the maximum supported texture size on API >= 14 using Canvas.getMaximumBitmapWidth() and Canvas.getMaximumBitmapHeight().
 */
public class MaxTextureSizeLinearLayout extends LinearLayout
{
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		// Needed so that onDraw runs at all, since a LinearLayout otherwise skips drawing itself.
		this.setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet, int style)
	{
		super(context, attributeSet, style);
		this.setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated())
		{
			MaxTextureSize.width = canvas.getMaximumBitmapWidth();
			MaxTextureSize.height = canvas.getMaximumBitmapHeight();
		}

		// Drawing is switched off even when nothing was recorded, as on a software canvas.
		this.setWillNotDraw(true);
	}
}
