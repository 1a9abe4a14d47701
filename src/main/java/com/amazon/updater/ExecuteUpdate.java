package com.amazon.updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

 public class ExecuteUpdate {

     private final Logger LOG = Logger.getLogger(ExecuteUpdate.class.getName());
     /**
      * Milliseconds between lock retries, so 5000 waits 5 s.
      */
     private final int UPDATE_LOCK_RETRY_INTERVAL = 5000;

     /**
      * Main method that will run the update
      */
     public static void main(String[] args) {

         // kick off the execution
         new ExecuteUpdate().execute();
     }

     private void execute() {

         // first aquire lock
         FileLock lock = UpdaterUtils.getFileLock(UpdaterUtils.PREVIEWR_LOCK_FILE, false);

         // if lock is aquired move on to start the update
         if (lock != null) {
             LOG.info("Aquired lock. starting update");
             startUpdate();
             releaseLock(lock);
         } else { // if lock cannot be taken wait until it is free, don't start a parallel update
             // Polls every 5 s for a shared lock. Once one is obtained it is released at once and
             // the loop ends, so this branch never runs an update itself.
             while (lock == null) {
                 lock = UpdaterUtils.getFileLock(UpdaterUtils.PREVIEWR_LOCK_FILE, true);
                 if (lock == null) {
                     try {
                         Thread.sleep(UPDATE_LOCK_RETRY_INTERVAL);
                     } catch (InterruptedException ie) {
                         LOG.log(Level.INFO, "Exception while sleeping for lock", ie);
                         return;
                     }
                 } else {
                     releaseLock(lock);
                 }
             }
         }
     }

     /**
      * Releases the update lock and closes its file
      */
     void releaseLock(FileLock lock) {
         try {
             lock.release();
             lock.channel().close();
         } catch (Exception e) {
             LOG.log(Level.INFO, "Error while releaseing lock ", e);
             // If release fails, the lock file itself is deleted, and getFileLock creates it again
             // on the next attempt.
             UpdaterUtils.deleteFile(UpdaterUtils.PREVIEWR_LOCK_FILE);
         }
     }

     /**
      * Runs update.jar in a separate process and removes the update file afterwards
      * when the update failed or completed.
      */
     private void startUpdate() {

         // check if update files are available
         File file = new File(UpdaterUtils.UPDATE_FILE_NAME);
         if (!file.exists()) {
             LOG.info("update.jar does not exits. Returning");
             return;
         }

         // get the command string appropriate for the OS
         List<String> command = getExecutionString();
         LOG.info("Command String: " + command);

         // command is empty it means os is not supported
         if (command.isEmpty()) {
             return;
         }
         LOG.info("building process builder");
         ProcessBuilder procBuilder = new ProcessBuilder(command);
         Process proc = null;
         int exitValue = -1;
         try {
             LOG.info("starting update");
             proc = procBuilder.start();

             // this will proess the out and err stream and log the data
             logOutput(proc);
             exitValue = proc.waitFor();
         } catch (IOException e) {
             LOG.log(Level.SEVERE, "exception while running update ", e);
             // Returning early on an exception leaves update.jar in place.
             return;
         } catch (InterruptedException e) {
             LOG.log(Level.SEVERE, " interrupted while waiting for update process to complete", e);
             return;
         }

         // a non-zero exit code means the update failed
         if (exitValue != 0) {
             LOG.warning("update did not completed successfully. Deleting the update file");
             boolean result = new File(UpdaterUtils.UPDATE_FILE_NAME).delete();
             LOG.info("update file deleted " + result);
         } else {

             // also check the file
             file = new File(UpdaterUtils.UPDATE_COMPLETE_FILE);
             if (file.exists()) {
                 LOG.info("Update completed succesfully. update.jar file is created. Deleting the update files");
                 boolean result = new File(UpdaterUtils.UPDATE_FILE_NAME).delete();
                 LOG.info("update file deleted " + result);
             }
         }
     }

     /**
      * Will return the right command string based on the OS
      */
     private List<String> getExecutionString() {
         String os = System.getProperty("os.name").toLowerCase();
         // Paths are relative to the working directory, the same base UPDATE_FILE_NAME is built
         // from. Windows runs the bundled JRE, and macOS relies on java being on the shell's PATH.
         if (os.indexOf("windows") >= 0) {
             return Arrays.asList("./jre/bin/java", "-jar", "update.jar");
         }
         if (os.indexOf("mac os x") >= 0) {
             return Arrays.asList("bash", "-c", "java -jar update.jar");
         }

         // An empty list tells startUpdate the OS is unsupported.
         return new ArrayList<String>();
     }

     /**
      * Log both out and err from the process
      */
     private void logOutput(Process proc) {

         final BufferedReader errReader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
         final BufferedReader ipReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

         // The thread is a daemon, so its endless read loop does not keep the JVM alive after the
         // update finishes.
         UpdaterUtils.createAndRunDaemonThread(new Runnable() {

             @Override
             public void run() {
         while (true) {
           try {
               if (errReader.ready()) {
                   LOG.info(errReader.readLine());
               }
               if (ipReader.ready()) {
                   LOG.info(ipReader.readLine());
               }
           } catch (IOException e) {
             LOG.log(Level.WARNING, "", e);
           }
         }
             }
         });
     }
 }
