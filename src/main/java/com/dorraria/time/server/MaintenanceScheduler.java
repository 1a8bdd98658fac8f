package com.dorraria.time.server;

import com.dorraria.time.common.License;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The maintenance scheduler.
 * The calendar maintenance will run regularly.
 */
class MaintenanceScheduler implements Runnable {
    private CalendarServer server;


    protected MaintenanceScheduler(CalendarServer server) {
        this.server = server;
    }

    /**
     * Checks every minute the maintenance condition and starts the
     * maintenance when so requested.
     */
    public void run() {
        // Checks once a minute. On an invalid license, the scheduler reports, wakes the selector
        // so serving ends, and stops this thread.
        try {
            Calendar nextRun = nextMaintenanceTime();
            while (true) {
                Calendar now = new GregorianCalendar();
                // Time now after maintenance time?
                if (now.after(nextRun)) {
                    // If license is expired, stop the server.
                    License l = License.load(this, server.calendarPath, false, false);
                    if (!l.isValid()) {
                        server.report("License has expired. Shutting down the server.");
                        server.wakeSelector();
                        return;
                    }

                    // The next time is computed only after maintenance finishes, so the same slot
                    // cannot trigger a second run.
                    server.runMaintenance(true);
                    nextRun = nextMaintenanceTime();

                    // Force full garbage collection.
                    System.gc();
                }
                // A run can start up to one minute after the scheduled time.
                Thread.sleep(60000);
            }
        } catch (InterruptedException ie) {
        }
    }

    protected Calendar nextMaintenanceTime() {
        Calendar c = new GregorianCalendar();
        Calendar now = new GregorianCalendar();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). For example, on a Wednesday (4) with
        // maintenanceDay 1, the result is 7 - 4 + 1 = 3 days later, on Sunday.
        int currentDay = c.get(Calendar.DAY_OF_WEEK);
        if (currentDay <= server.maintenanceDay)
            c.add(Calendar.DATE, server.maintenanceDay - currentDay);
        else
            c.add(Calendar.DATE, 7 - currentDay + server.maintenanceDay);
        c.set(Calendar.HOUR_OF_DAY, server.maintenanceTime.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, server.maintenanceTime.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // On the maintenance day itself, once the time has passed, the run moves to the same day
        // next week.
        if (c.before(now)) {
            c.add(Calendar.DATE, 7);
        }
        return c;
    }

}
