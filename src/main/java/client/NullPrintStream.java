package client;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that drops everything written to it.
 */
public class NullPrintStream extends PrintStream {
    public NullPrintStream() {
        super(OutputStream.nullOutputStream());
    }
}
