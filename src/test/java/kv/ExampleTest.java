/*
 * Runs kv.Example in a child JVM with this test's class path inside target/kvrun, then checks its
 * merged output for the closing line and its exit code.
 */
package kv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** kv.Example run the way Test expects it, on the engine's stand-in, to its end. */
public class ExampleTest {

  @Test public void exampleRunsToItsEnd() throws Exception {
    File dir = new File("target/kvrun");
    File err = new File(dir, "ctests/Example.err");
    // The library path is relative to target/kvrun. Stdout and stderr both go to
    // ctests/Example.err, so that folder must already exist or start fails.
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Djava.library.path=../obj/tlinux64", "-cp", System.getProperty("java.class.path"), "kv.Example")
        .directory(dir).redirectErrorStream(true).redirectOutput(err);
    pb.environment().put("ARCH", "linux64");
    Process p = pb.start();
    assertTrue("Example did not end in time", p.waitFor(5, TimeUnit.MINUTES));
    String out = new String(Files.readAllBytes(err.toPath()));
    assertTrue(out, out.contains("*** done with examples"));
    assertEquals(out, 0, p.exitValue());
  }
}
