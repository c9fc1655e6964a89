// Stand-in for the commercial XSL-FO engine (see README): writes the engine's messages to a writer,
// one line each, flushed at once so that whoever reads the writer's target sees it during the run.
package com.renderx.xep.lib;

import java.io.PrintWriter;
import java.io.Writer;

public class DefaultLogger {
    private final PrintWriter out;

    public DefaultLogger(Writer writer) {
        out = new PrintWriter(writer);
    }

    public synchronized void write(String message) {
        out.println(message);
        out.flush();
    }

    public void exception(String message, Exception e) {
        write(message);
        write(e.toString());
    }
}
