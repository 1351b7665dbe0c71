package com.mivorio.dev794332.app945861;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A version of RecyclerView that "detaches" the current Adapter when this RecyclerView is detached from its window.
 *
 */
public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Passing true also removes and recycles the existing views. Nothing here restores the
		// adapter when the view is attached again.
		swapAdapter(null, true);
	}
}
