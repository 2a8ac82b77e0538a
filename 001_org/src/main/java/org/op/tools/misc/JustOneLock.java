/*
 * Detects whether another copy of the application already runs by taking an OS file lock on
 * "<appName>.tmp" in the user directory. isAppActive opens the file, stores the file, channel and
 * lock in fields, and on success registers a shutdown hook. That hook later releases the lock and
 * deletes the file. Any failure to lock, including an unexpected exception, is reported as another
 * instance being active.
 */
package org.op.tools.misc;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.op.tools.application.OsTools;

public class JustOneLock {

	private final String appName;

    private File lockFile;
    
    private FileChannel lockChannel;
    
    /**
     * Held until the application shuts down
     */
    private FileLock fileLock;

    public JustOneLock(String appName) {
    	this.appName = appName;
    }

    /**
     * Ignores every failure, including fields that are still null when setup stopped early.
     */
    private void releaseLock()
    {
        try
        {
            fileLock.release();
        } catch (Exception e)
        {
        }

        try
        {
            lockChannel.close();
        } catch (Exception e)
        {
        }

    }

    public boolean isAppActive()
    {
        try
        {
            lockFile = new File(OsTools.getUserDir(), appName + ".tmp");
            RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
            lockChannel = raf.getChannel();

            try
            {
                // tryLock returns null when another process holds the lock. It throws the caught
                // exception when this JVM already holds one, for example on a second call.
                fileLock = lockChannel.tryLock();
            } catch (OverlappingFileLockException e)
            {
                // already locked
                releaseLock();

                return true;
            }

            if (fileLock == null)
            {
                releaseLock();
                return true;
            } else
            {
                // The lock stays held for the JVM's whole life and is released only when the hook
                // runs at exit.
                Runtime.getRuntime().addShutdownHook(
                        new Thread()
                        {
                            @Override
                            public final void run()
                            {
                            	releaseLock();
                                try
                                {
                                    lockFile.delete();
                                } catch (Exception e)
                                {
                                }

                            }
                        }
                );

                // False means this instance now owns the lock and should keep running.
                return false;
            }

        } catch (Exception e)
        {
        	releaseLock();
            return true;
        }
    }
}
