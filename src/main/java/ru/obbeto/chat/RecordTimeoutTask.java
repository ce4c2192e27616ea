/*
 * While recordState is at most 1, this sets it to 2, stops recording and releases the camera;
 * later states are left alone.
 */
package ru.obbeto.chat;

import java.util.TimerTask;

final class RecordTimeoutTask extends TimerTask
{
	final iloeVideo app;
	
	RecordTimeoutTask(iloeVideo app)
	{
		super();
		this.app = app;
	}

	@Override
	public final void run()
	{
		if (app.recordState > 1)
			return;
		app.recordState = 2;
		app.stopRecording();
		app.releaseCamera();
	}
}
