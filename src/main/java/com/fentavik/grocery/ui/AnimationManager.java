package com.fentavik.grocery.ui;

import android.view.View;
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

	public void startAnimation(View view, final Animation animation)
	{
		_running.add(animation);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation a)
			{
			}

			public void onAnimationRepeat(Animation a)
			{
			}

			public void onAnimationEnd(Animation a)
			{
				_running.remove(a);
			}
		});
		view.startAnimation(animation);
	}

	public boolean hasAnimations()
	{
		return !_running.isEmpty();
	}
}
