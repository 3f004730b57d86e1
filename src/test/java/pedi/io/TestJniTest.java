/*
 * Compiles a C source from stubs/native into a shared library in a temporary folder. It then runs
 * pedi.io.Test in a child JVM with that folder on java.library.path and checks the start and end
 * of its output. buildNative is shared with WrapperTest.
 */
package pedi.io;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.ChildJvm;

/** pedi.io.Test loads the native library pedi_io_Test: the stand-in stubs/native/pedi_io_Test.c is built with gcc. */
public class TestJniTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Builds stubs/native/<name>.c into dir/lib<name>.so with the JDK's JNI headers. */
  public static void buildNative(String name, File dir) throws Exception
  {
    // The JNI headers are taken from java.home/include and its linux subfolder, so a Linux JDK
    // that ships include is required.
    String include = new File(System.getProperty("java.home"), "include").getPath();
    // -shared with -fPIC makes a loadable object, and the lib prefix with a .so suffix is the name
    // System.loadLibrary looks for on Linux.
    Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-O2", "-I" + include, "-I" + include + "/linux",
        "-o", new File(dir, "lib" + name + ".so").getPath(), "stubs/native/" + name + ".c", "-lm").inheritIO().start();
    // A failed compile fails here with gcc's exit code, not later when the library is loaded.
    assertEquals(0, gcc.waitFor());
  }

  @Test public void printsEachValueWithItsNativeIterate() throws Exception
  {
    buildNative("pedi_io_Test", tmp.getRoot());
    String out = ChildJvm.out(Arrays.asList("-Djava.library.path=" + tmp.getRoot()), Collections.<String, String>emptyMap(),
        tmp.getRoot(), "", "pedi.io.Test");
    assertTrue(out, out.startsWith("Hello, World!\nHello from C!\n1.0:2.0 \n2.0:4.0 \n"));
    assertTrue(out, out.endsWith("5.0:10.0 \n"));
  }
}
