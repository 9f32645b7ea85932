package com.norvilix.angelplayer;

import android.content.Context;
import android.view.ViewGroup;

import kr.co.welrirex.playercore.VideoControllerView;

/**
 * The player's controller: playercore's VideoControllerView, which it can also take off its anchor.
 */
public class ControllerView extends VideoControllerView
{
	public ControllerView(Context context)
	{
		super(context);
	}

	/**
	 * Hides the controller and takes it off the anchor it was added to.
	 */
	public void release()
	{
		hide();
		if (getParent() != null)
		{
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
