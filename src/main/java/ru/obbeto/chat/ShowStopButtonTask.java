/*
 * A timer task that hands a ShowStopButtonRunnable to runOnUiThread, because a Timer runs its
 * tasks on its own background thread.
 */
package ru.obbeto.chat;

import java.util.TimerTask;

final class ShowStopButtonTask extends TimerTask
{
	final iloeVideo app;
	
	ShowStopButtonTask(iloeVideo app)
	{
		super();
		this.app = app;
	}

	@Override
	public final void run()
	{
		app.runOnUiThread(new ShowStopButtonRunnable(this));
	}
}
