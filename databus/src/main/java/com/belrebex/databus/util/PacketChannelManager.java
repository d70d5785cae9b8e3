/*
 * Keeps a map from each PacketChannel to the time in milliseconds of its last update. A daemon
 * Timer sweeps the map after DELAY and then every PERIOD. Each sweep removes channels that are
 * closed or idle longer than EXPIRED_TIME, calls closeLater on them, and appends the before and
 * removed counts to the log file. update, remove and the sweep all lock the same map, so they
 * never interleave.
 */
package com.belrebex.databus.util;

import com.belrebex.databus.handler.PacketChannel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks the last communication time of each packet channel. Channels that
 * are closed or have not communicated for longer than the expired time are
 * periodically removed and closed, and the counts are written to a log file.
 */
public class PacketChannelManager {
    /**
     * a map contains all of current channels and their last communication time.
     */
    private Map channels = null;

    /**
     * use to check the communcation time with all channels.
     */
    private Timer timer = null;

    /**
     * runtime statics result
     */
    private String logFileName = "channels.log";

    /**
     * delay time of first check.
     */
    private static final int DELAY;

    /**
     * period time of check.
     */
    private static final int PERIOD;

    /**
     * expired time.
     */
    private static final long EXPIRED_TIME;

    static {
        // Each setting is read from a system property in milliseconds; the defaults are 300000 (5
        // minutes) for delay and period and 1800000 (30 minutes) for expiry, matching the fallback
        // ints.
        String delay = System.getProperty("databus.delay", "300000");
        int iDelay = 5 * 60 * 1000;
        String period = System.getProperty("databus.period", "300000");
        int iPeriod = 5 * 60 * 1000;
        String expiredTime = System.getProperty("databus.expiredTime",
                "1800000");
        int iExpiredTime = 30 * 60 * 1000;
        // Parsed in order, so a bad value stops the rest: with databus.period set to "abc", delay
        // keeps its parsed value while period and expiry keep their fallbacks. Expiry is parsed as
        // an int, so it cannot exceed Integer.MAX_VALUE milliseconds.
        try {
            iDelay = Integer.parseInt(delay);
            iPeriod = Integer.parseInt(period);
            iExpiredTime = Integer.parseInt(expiredTime);
        } catch (Exception ex) {
        } finally {
            DELAY = iDelay;
            PERIOD = iPeriod;
            EXPIRED_TIME = iExpiredTime;
        }
    }

    /**
     * Scheduling starts here, one timer thread per instance; the daemon flag keeps that thread
     * from holding the JVM open. schedule is fixed-delay, so each sweep starts PERIOD after the
     * previous one actually began.
     */
    public PacketChannelManager(String logFileName) {
        this.logFileName = logFileName;
        channels = new HashMap();
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                // The lock is held for the whole sweep, including the file write, so update and
                // remove block until it ends.
                synchronized (channels) {
                    Iterator it = channels.keySet().iterator();
                    long currentTime = 0;
                    // Counted before any removal so the log can report both the size before and
                    // the number removed.
                    int total = channels.size();
                    while (it.hasNext()) {
                        try {
                            currentTime = System.currentTimeMillis();
                            PacketChannel channel = (PacketChannel) it.next();
                            if (channel == null) {
                                it.remove();
                                continue;
                            }
                            long lastOperateTime = ((Long) channels
                                    .get(channel)).longValue();
                            // Example with EXPIRED_TIME 1800000: last update at 1000000 and now
                            // 2900000 gives 1900000, which is greater, so the channel is dropped;
                            // a gap exactly equal to the limit is kept.
                            if (channel.isClosed()
                                    || currentTime - lastOperateTime > EXPIRED_TIME) {
                                // Removing through the iterator avoids
                                // ConcurrentModificationException, and it happens before
                                // closeLater, so the entry is gone even if closing throws.
                                it.remove();
                                channel.closeLater();
                            }
                        } catch (Throwable t) {
                        }
                    }
                    // Example: 10 entries before and 7 after writes 10 total and 3 removed.
                    int after = channels.size();
                    writeToFile(total, total - after);
                }
            }
        }, DELAY, PERIOD);
    }

    /**
     * Update the last communication time of the channel.
     */
    public void update(PacketChannel channel) {
        if (channel == null) {
            return;
        }
        // The time is taken before locking, so a wait for the sweep does not age the stamp.
        long time = System.currentTimeMillis();
        synchronized (channels) {
            // Adds a new channel or overwrites the earlier time of a known one.
            channels.put(channel, new Long(time));
        }
    }

    /**
     * remove the channel.
     */
    public synchronized void remove(PacketChannel channel) {
        // Only forgets the channel; unlike the sweep it does not close it.
        if (channel == null) {
            return;
        }
        synchronized (channels) {
            channels.remove(channel);
        }
    }

    /**
     * Write the statics result to file.
     */
    private void writeToFile(int total, int removed) {
        // A relative name resolves against the process working directory.
        File file = new File(logFileName);
        boolean isFileExist = file.exists();
        FileWriter fileWriter = null;
        try {
            // Appends to an existing file; the header row is written only when the file is first
            // created.
            if (isFileExist) {
                fileWriter = new FileWriter(file, true);
            } else {
                fileWriter = new FileWriter(file);
                fileWriter.write(" Time\t\t\tTotal\t\tRemoved\n");
            }
            Date date = new Date();
            // Month/day and 24-hour time, with no year.
            DateFormat format = new SimpleDateFormat("MM/dd HH:mm");
            fileWriter.write(format.format(date));
            fileWriter.write("\t\t");
            fileWriter.write(String.valueOf(total));
            fileWriter.write("\t\t");
            fileWriter.write(String.valueOf(removed));
            fileWriter.write("\n");
        } catch (Exception ex) {
            // Errors go to standard error and are not rethrown, so a failed write never stops the
            // sweep.
            ex.printStackTrace();
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
