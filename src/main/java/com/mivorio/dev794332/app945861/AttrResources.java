package com.mivorio.dev794332.app945861;

/**
 * The styleables the custom views read.
 */
final class AttrResources
{
	static final class Styleable
	{
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
