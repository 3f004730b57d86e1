package testutil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Runs a program's main in a new JVM on the test class path, with the given working directory and stdin. */
public class ChildJvm
{
  public static String out(File dir, String stdin, String className, String... args) throws Exception
  {
    return out(Collections.<String>emptyList(), Collections.<String, String>emptyMap(), dir, stdin, className, args);
  }

  /** Same, with extra JVM options (e.g. -Djava.library.path=...) and environment variables (e.g. PATH) for the child. */
  public static String out(List<String> jvmOptions, Map<String, String> env, File dir, String stdin, String className, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath()));
    cmd.addAll(jvmOptions);
    cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), className));
    cmd.addAll(Arrays.asList(args));
    File err = File.createTempFile("stderr", ".txt");
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectError(err);
    pb.environment().putAll(env);
    Process p = pb.start();
    p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
    p.getOutputStream().close();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int code = p.waitFor();
    String errText = Files.readString(err.toPath());
    err.delete();
    if (code != 0) throw new AssertionError(className + " exited with " + code + "\n" + out + errText);
    return out;
  }
}
