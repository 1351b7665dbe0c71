package com.mivorio.dev794332.app945861;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, as MaxTextureSizeLinearLayout records it; 0 until then.
 */
final class MaxTextureSize
{
	static int width;
	static int height;
}
