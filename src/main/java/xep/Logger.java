/*
 * Collects formatter messages in an in-memory byte buffer for the panel's timer to poll: available
 * reports unread bytes, and messages returns the text written since the previous call and advances
 * the offset.
 */
package xep;

import com.renderx.xep.lib.DefaultLogger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

class Logger extends DefaultLogger {
    private ByteArrayOutputStream log;
    private int lastlen = 0;

    Logger() {
        this(new ByteArrayOutputStream());
    }

    private Logger(ByteArrayOutputStream log) {
        super(new OutputStreamWriter(log));
        this.log = log;
    }

    boolean available() {
        return log.size() != lastlen;
    }

    synchronized String messages() {
        byte buf[] = log.toByteArray();
        String messages = new String(buf, lastlen, buf.length - lastlen);
        lastlen = buf.length;
        return messages;
    }
}
