package com.dorraria.time.server;

import com.dorraria.time.common.ServerUtils;

import java.util.Date;

/**
	Runnable task that shuts the server down
*/
class ShutdownTask implements Runnable {

	// Calendar server reference
	private CalendarServer server = null;

	// Construct shutdown task
	protected ShutdownTask(CalendarServer calendarServer) {
		server = calendarServer;
	}

	public void run() {
	
		// Print shutdown message
		server.printMessage("Server is shutting down...");
	
		// Stop server and waiting threads
		server.stopped = true;
		server.maintenanceRunning = true;
		if (server.schedulerThread != null)
			server.schedulerThread.interrupt();
		server.stopHandlers();
	
		// Active handlers are not waited for
	
		// Shut down server
		server.shutdown();
	
		// Remove lock file
		if (!ServerUtils.removeLockFile(server.calendarName + ".runlock"))
			server.report(ServerUtils.takeLastError());
	
		// Log shutdown time
		server.report("Server shut down at " + new Date().toString());
	}
}
