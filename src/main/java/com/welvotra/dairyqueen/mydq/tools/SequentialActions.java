/*
 * Links actions into a chain started by execute. Each push puts its action at the front, so the
 * last one pushed runs first and this object's own run comes last. An action moves on only by
 * calling runNextAction, and a positive delay inserts a step that posts the next action on a
 * Handler.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.os.Handler;

/**
 * Simple class to chain several actions into sequence.
 */

public abstract class SequentialActions implements Runnable
{

	private final Handler handler = new Handler();
	private SequentialActions firstAction;
	private Runnable nextAction;

	// ========================== Public methods ==============================

	public Runnable getNextAction()
	{
		return nextAction;
	}

	protected void setNextAction(Runnable nextAction)
	{
		this.nextAction = nextAction;
	}

	/**
	 * The action runs before the delay, because it is pushed after the delay and so sits in front
	 * of it.
	 */
	public void push(SequentialActions action, int delayAfterThisAction)
	{
		push(delayAfterThisAction);
		push(action);
	}

	public void push(SequentialActions action)
	{
		if (firstAction == null)
		{
			firstAction = action;
			action.setNextAction(this);
		}
		else
		{
			action.setNextAction(firstAction);
			firstAction = action;
		}
	}

	public void push(final int duration)
	{
		if (duration > 0)
		{
			push(new SequentialActions()
			{
				@Override
				public void run()
				{
					handler.postDelayed(getNextAction(), duration);
				}
			});
		}
	}

	public void execute()
	{
		if (firstAction != null)
			firstAction.run();
		else
			run();
	}

	public void runNextAction()
	{
		if (nextAction != null)
			nextAction.run();
	}
}
