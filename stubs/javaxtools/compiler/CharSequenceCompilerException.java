// Replacement for outside code (javaxtools.compiler): thrown when in-memory compilation fails.
package javaxtools.compiler;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

/**
 * Failure carrying a message and the collected compiler diagnostics.
 */
public class CharSequenceCompilerException extends Exception {
  private static final long serialVersionUID = 1L;
  private final DiagnosticCollector<JavaFileObject> diagnostics;

  public CharSequenceCompilerException(String message, DiagnosticCollector<JavaFileObject> diagnostics) {
    super(message);
    this.diagnostics = diagnostics;
  }

  public DiagnosticCollector<JavaFileObject> getDiagnostics() {
    return diagnostics;
  }
}
