package com.fentavik.grocery.ui;

import android.view.animation.Animation;

import java.util.ArrayList;

/**
 * Keeps the animations a screen has running, so others (the tab row) can wait for them to end.
 */
public class AnimationManager
{
	public interface OnAnimationManagerProvider
	{
		public AnimationManager getAnimationManager();
	}

	protected ArrayList<Animation> _running = new ArrayList<Animation>();

	public boolean hasAnimations()
	{
		return !_running.isEmpty();
	}
}
