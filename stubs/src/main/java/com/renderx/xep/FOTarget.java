// Stand-in for the commercial XSL-FO engine (see README): where a run writes, and in which format.
package com.renderx.xep;

import java.io.OutputStream;

public class FOTarget {
    final OutputStream stream;
    final String format;

    public FOTarget(OutputStream stream, String format) {
        this.stream = stream;
        this.format = format;
    }
}
