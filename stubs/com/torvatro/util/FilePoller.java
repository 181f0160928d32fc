// Stand-in for the host server's FilePoller, which can't be had: a daemon thread that checks a
// file's modification time every interval and tells the listener when it changes.
package com.torvatro.util;

import java.io.File;

public class FilePoller implements Runnable
{
    private final File file;
    private final FileUpdate listener;
    private final long interval;
    private final Thread thread;
    private volatile boolean running = true;

    public FilePoller(File file, FileUpdate listener, long intervalMs)
    {
        this.file = file;
        this.listener = listener;
        this.interval = intervalMs;
        thread = new Thread(this, "FilePoller " + file.getName());
        thread.setDaemon(true);
        thread.start();
    }

    public void run()
    {
        long lastModified = file.lastModified();
        while (running) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            long modified = file.lastModified();
            if (running && modified != lastModified) {
                lastModified = modified;
                listener.fileUpdated(file);
            }
        }
    }

    public void stop()
    {
        running = false;
        thread.interrupt();
    }
}
