/*
 * Tests run ExecuteUpdate as a separate JVM in a temporary folder, forcing its os.name and giving
 * environment variables to an update.jar that packUpdateJar builds from SampleUpdate. start
 * launches that JVM with output sent to updater.log, and log reads the file back for assertions.
 * SampleUpdate reports how it ran through its exit code and marker files, and the tests then check
 * whether update.jar was removed or kept. The lock test holds previewer.lock itself and counts
 * open handles through Linux's /proc.
 */
package com.amazon.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

 class ExecuteUpdateTest {

     @TempDir
     Path dir;

     /**
      * What update.jar runs: prints UPDATE_LINE, leaves update.ran behind, writes update.complete
      * when UPDATE_COMPLETE is set and exits with UPDATE_EXIT.
      */
     public static class SampleUpdate {
         public static void main(String[] args) throws IOException {
             System.out.println(System.getenv("UPDATE_LINE"));
             // Relative paths resolve against the working directory, which start sets to the test
             // folder, so the markers land next to update.jar.
             new File("update.ran").createNewFile();
             if (System.getenv("UPDATE_COMPLETE") != null) {
                 new File("update.complete").createNewFile();
             }
             // UPDATE_EXIT must be set, since Integer.parseInt throws on null; runUpdate always
             // passes it.
             System.exit(Integer.parseInt(System.getenv("UPDATE_EXIT")));
         }
     }

     @Test
     void appliesUpdateAndDeletesJarWhenFailedOrCompleted() throws Exception {
         // Exit 1 without the completion marker counts as failed, exit 0 with it as completed, and
         // both delete the jar; exit 0 without it leaves the jar for a later run.
         String log = runUpdate(dir.resolve("failed"), "1", false);
         assertTrue(log.contains("line from update 1"), log);
         assertFalse(Files.exists(dir.resolve("failed/update.jar")));

         runUpdate(dir.resolve("completed"), "0", true);
         assertFalse(Files.exists(dir.resolve("completed/update.jar")));

         runUpdate(dir.resolve("unfinished"), "0", false);
         assertTrue(Files.exists(dir.resolve("unfinished/update.jar")));
     }

     @Test
     void runsNothingWithoutUpdateJarOrOnOtherOs() throws Exception {
         // The folder holds no update.jar here, so the log must report that and no command may be
         // built.
         Process proc = start(dir, "Mac OS X");
         assertTrue(proc.waitFor(30, TimeUnit.SECONDS));
         String log = log(dir);
         assertTrue(log.contains("update.jar does not exits"), log);
         assertFalse(log.contains("Command String"), log);

         packUpdateJar(dir);
         // With a jar present but os.name set to Linux, the jar is never run and stays in place.
         proc = start(dir, "Linux");
         assertTrue(proc.waitFor(30, TimeUnit.SECONDS));
         assertFalse(Files.exists(dir.resolve("update.ran")));
         assertTrue(Files.exists(dir.resolve("update.jar")));
     }

     @Test
     void waitsWhileAnotherProcessHoldsTheLockThenExits() throws Exception {
         packUpdateJar(dir);
         FileLock lock = UpdaterUtils.getFileLock(dir.resolve("previewer.lock").toString(), false);
         Process proc = start(dir, "Mac OS X");
         // The pause gives the child time to reach the lock, which it cannot take while the test
         // holds it.
         Thread.sleep(1000);
         assertTrue(proc.isAlive());
         assertEquals(1, openHandles(dir.resolve("previewer.lock")), "only the test's own lock keeps the file open");

         lock.release();
         // Once released, the child must exit without running the update, even on the macOS
         // branch.
         assertTrue(proc.waitFor(12, TimeUnit.SECONDS));
         assertFalse(Files.exists(dir.resolve("update.ran")));
         assertTrue(Files.exists(dir.resolve("update.jar")));
     }

     @Test
     void failedLockReleaseDeletesLockFile() throws Exception {
         FileLock lock = UpdaterUtils.getFileLock(UpdaterUtils.PREVIEWR_LOCK_FILE, false);
         // Closing the channel first makes FileLock.release throw ClosedChannelException, so the
         // file is removed on releaseLock's failure path; this uses the test's own working
         // directory.
         lock.channel().close();
         new ExecuteUpdate().releaseLock(lock);
         assertFalse(new File(UpdaterUtils.PREVIEWR_LOCK_FILE).exists());
     }

     /** Runs the updater on macOS's branch in a new folder holding update.jar and returns its log. */
     private String runUpdate(Path folder, String exit, boolean complete) throws Exception {
         Files.createDirectories(folder);
         packUpdateJar(folder);
         // A null value is skipped by start, so UPDATE_COMPLETE is absent rather than empty.
         Process proc = start(folder, "Mac OS X", "UPDATE_EXIT", exit, "UPDATE_LINE", "line from update " + exit,
                 "UPDATE_COMPLETE", complete ? "yes" : null);
         assertTrue(proc.waitFor(30, TimeUnit.SECONDS));
         // The updater itself must exit 0 even when the update exits 1.
         assertEquals(0, proc.exitValue());
         assertTrue(Files.exists(folder.resolve("update.ran")));
         return log(folder);
     }

     /** Starts the updater in folder with the given os.name and NAME, VALUE pairs of environment. */
     private Process start(Path folder, String os, String... env) throws IOException {
         // The child uses the running JDK and the compiled classes under target/classes, so those
         // must be built before the tests run.
         ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                 "-Dos.name=" + os, "-cp", new File("target/classes").getAbsolutePath(),
                 ExecuteUpdate.class.getName());
         for (int i = 0; i < env.length; i += 2) {
             if (env[i + 1] != null) {
                 builder.environment().put(env[i], env[i + 1]);
             }
         }
         // Stderr is merged into stdout, and the working directory is the folder, so relative
         // paths in both processes meet there.
         return builder.directory(folder.toFile()).redirectErrorStream(true)
                 .redirectOutput(folder.resolve("updater.log").toFile()).start();
     }

     /** Counts the handles that processes hold open on file, read from Linux's /proc. */
     private static int openHandles(Path file) throws IOException {
         String target = file.toFile().getCanonicalPath();
         int count = 0;
         // Only numeric /proc entries are processes; fd folders that cannot be listed return null
         // and count as no handles.
         for (File proc : new File("/proc").listFiles((parent, name) -> name.matches("\\d+"))) {
             File[] fds = new File(proc, "fd").listFiles();
             for (File fd : fds == null ? new File[0] : fds) {
                 count += fd.getCanonicalPath().equals(target) ? 1 : 0;
             }
         }
         return count;
     }

     private static String log(Path folder) throws IOException {
         return new String(Files.readAllBytes(folder.resolve("updater.log")), "UTF-8");
     }

     /** Packs SampleUpdate into folder/update.jar with it as the manifest's Main-Class. */
     private static void packUpdateJar(Path folder) throws Exception {
         Manifest manifest = new Manifest();
         manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
         manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, SampleUpdate.class.getName());
         // A class name like a.b.C$D becomes the entry a/b/C$D.class; only this one class is
         // packed, as it needs nothing beyond the JDK.
         String entry = SampleUpdate.class.getName().replace('.', '/') + ".class";
         try (JarOutputStream jar = new JarOutputStream(
                 new FileOutputStream(folder.resolve("update.jar").toFile()), manifest)) {
             jar.putNextEntry(new JarEntry(entry));
             // Turning the resource URI into a Path works only while test classes sit in a
             // directory, not inside a jar.
             Files.copy(Paths.get(SampleUpdate.class.getResource("/" + entry).toURI()), jar);
         }
     }
 }
