package ru.obbeto.chat;

import java.util.TimerTask;

final class iloeVideo$3 extends TimerTask
{
	final iloeVideo app;
	
	iloeVideo$3(iloeVideo app)
	{
		super();
		this.app = app;
	}

	@Override
	public final void run()
	{
		// The task runs off the UI thread, so the view change is posted to it.
		app.runOnUiThread(new ShowStopButtonRunnable(this));
	}
}
