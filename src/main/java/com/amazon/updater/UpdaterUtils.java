/*
 * Resolves the lock, update jar and completion marker paths under the working directory and offers
 * small helpers around them. getFileLock opens the file and tries a non-blocking lock over its
 * whole range, returning null on conflict or any exception. A returned lock belongs to the caller,
 * who must release it and close its channel.
 */
package com.amazon.updater;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.Level;
import java.util.logging.Logger;

 public class UpdaterUtils {

     private static final Logger LOG = Logger.getLogger(UpdaterUtils.class.getName());

     private static final String DOWNLOAD_DIR = System.getProperty("user.dir") + File.separator;
     public static final String PREVIEWR_LOCK_FILE = DOWNLOAD_DIR + "previewer.lock";
     public static final String UPDATE_FILE_NAME = DOWNLOAD_DIR + "update.jar";
     public static final String UPDATE_COMPLETE_FILE = DOWNLOAD_DIR + "update.complete";

     /**
      * Synchronized only serializes callers within this JVM; isShared true asks for a shared lock,
      * false for an exclusive one.
      */
     public static synchronized FileLock getFileLock(String fileName, boolean isShared) {
         FileLock lock = null;
         File file = new File(fileName);

         try {
             // Mode "rw" creates the file if it is missing. The file stays open while the lock is
             // held because closing its channel would release the lock; without a lock it is closed.
             RandomAccessFile rFile = new RandomAccessFile(file, "rw");
             FileChannel channel = rFile.getChannel();
             lock = channel.tryLock(0, Long.MAX_VALUE, isShared);
             if (lock == null) {
                 rFile.close();
             }
         } catch (Exception e) {
             LOG.log(Level.WARNING, "Exception while aquiring file lock for file ", e);
         }
         return lock;
     }

     public static boolean deleteFile(String fileName) {
         File file = new File(fileName);
         // File.delete also returns false when the file is already missing, so that case logs
         // SEVERE too.
         if (!file.delete()) {
             LOG.log(Level.SEVERE, "Error while deleting file ");
             return false;
         }
         return true;
     }

     public static Thread createAndRunDaemonThread(Runnable runnable) {
         Thread thread = null;

         // A null runnable starts nothing and yields null.
         if (runnable != null) {
             thread = new Thread(runnable);
             // As a daemon, the thread does not keep the JVM alive once main returns.
             thread.setDaemon(true);
             thread.start();
         }
         return thread;
     }
 }
