// Replacement for outside code (javaxtools.compiler): compiles Java source held in a string with the
// JDK's javax.tools compiler, against the running class path, and loads the class in a child loader.
package javaxtools.compiler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles a source string with the system javac, adds the running class path to the options, and
 * keeps every class file written in one in-memory map keyed by class name; a child loader defines
 * classes only from that map, and compile then checks the loaded class against each given type.
 */
public class CharSequenceCompiler<T> {
  private final Map<String, ByteArrayOutputStream> classBytes = new HashMap<String, ByteArrayOutputStream>();
  private final ClassLoader loader;
  private final List<String> options = new ArrayList<String>();

  public CharSequenceCompiler(ClassLoader parent, Iterable<String> javacOptions) {
    for (String o : javacOptions) options.add(o);
    options.addAll(Arrays.asList("-classpath", System.getProperty("java.class.path")));
    loader = new ClassLoader(parent) {
      @Override
      protected Class<?> findClass(String name) throws ClassNotFoundException {
        ByteArrayOutputStream bytes = classBytes.get(name);
        if (bytes == null) throw new ClassNotFoundException(name);
        byte[] b = bytes.toByteArray();
        return defineClass(name, b, 0, b.length);
      }
    };
  }

  @SuppressWarnings("unchecked")
  public synchronized Class<T> compile(String qualifiedClassName, CharSequence source,
      DiagnosticCollector<JavaFileObject> diagnostics, Class<?>... types) throws CharSequenceCompilerException {
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    if (compiler == null) throw new IllegalStateException("No Java compiler available (a JDK is needed)");
    JavaFileObject sourceFile = new SimpleJavaFileObject(
        URI.create("string:///" + qualifiedClassName.replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE) {
      @Override
      public CharSequence getCharContent(boolean ignoreEncodingErrors) { return source; }
    };
    JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>(
        compiler.getStandardFileManager(diagnostics, null, null)) {
      @Override
      public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
        return new SimpleJavaFileObject(URI.create("bytes:///" + className.replace('.', '/') + kind.extension), kind) {
          @Override
          public OutputStream openOutputStream() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            classBytes.put(className, out);
            return out;
          }
        };
      }
    };
    if (!compiler.getTask(null, fileManager, diagnostics, options, null, Arrays.asList(sourceFile)).call())
      throw new CharSequenceCompilerException("Compilation failed: " + qualifiedClassName, diagnostics);
    try {
      Class<?> c = loader.loadClass(qualifiedClassName);
      for (Class<?> type : types)
        if (!type.isAssignableFrom(c)) throw new ClassCastException(c + " is not a " + type);
      return (Class<T>) c;
    } catch (ClassNotFoundException e) {
      throw new CharSequenceCompilerException(e.toString(), diagnostics);
    }
  }
}
