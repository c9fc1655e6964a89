/*
 * Runs one formatting job on a background thread. It reads the text of the current editor buffer
 * and, when a stylesheet is set, applies it as an XSLT step before formatting. The output goes to
 * the result file named in the shared settings. start launches render on a new thread, the panel's
 * timer polls isAlive to see when the job has ended, and stop halts it. Errors go to the shared
 * logger, and on failure the partly written result file is deleted.
 */
package xep;

import com.renderx.sax.XMLReaderFactory;
import com.renderx.xep.FOTarget;
import com.renderx.xep.FOTransformer;
import com.renderx.xep.FormatterImpl;
import com.renderx.xep.lib.ConfigurationException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;

import org.gjt.sp.jedit.Buffer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class Formatter {
    private Settings settings;
    Logger logger;
    /**
     * Null until start is called and again after stop; isAlive treats null as not running.
     */
    private Thread thread;

    Formatter(Settings settings, Logger logger) {
        this.settings = settings;
        this.logger = logger;
    }

    void start() {
        thread = new Thread() {
            public void run() {
                try {
                    render();
                }
                catch (Exception ex) {
                    logger.exception("formatting failed: ", ex);
                }
            }
        };
        thread.start();
    }

    void stop() {
        if (thread != null) {
            thread.stop();
        }
        thread = null;
    }

    boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    void render() 
        throws IOException, SAXException, TransformerException, ConfigurationException {
    
        FOTransformer transformer;

        // Opened before the try, so a path that cannot be opened throws out of render to the
        // thread's catch, and no file is deleted.
        OutputStream result = new BufferedOutputStream(new FileOutputStream(settings.result));
        try {
            FormatterImpl formatter = new FormatterImpl(logger);
            try {

                FOTarget target = new FOTarget(result, settings.format);

                Buffer buffer = settings.view.getBuffer();
                // Parses the buffer's current, possibly unsaved, text rather than the file on
                // disk; the system id set next lets relative references resolve against the
                // buffer's path.
                SAXSource source = new SAXSource(XMLReaderFactory.createXMLReader(),
                                                new InputSource(new StringReader(buffer.getText(0, buffer.getLength()))));
                source.setSystemId(new File(settings.view.getBuffer().getPath()).toURL().toString());
    
                // The panel sets transform only when the stylesheet field is non-empty; otherwise
                // the transformer is built without a stylesheet.
                if (settings.transform) {
                    Source stylesheet = new SAXSource(XMLReaderFactory.createXMLReader(),
                                                    new InputSource(new File(settings.stylesheet).toURL().toString()));
                    transformer = new FOTransformer(stylesheet,formatter);
                }
                else {
                    transformer = new FOTransformer(formatter);
                }

                // install the plugin's logger into the transformer
                transformer.setLogger(logger); 
                transformer.transform(source, target);
            }
            finally {
                // Runs whether or not transform throws, so the formatter is cleaned up before the
                // outer catch closes and deletes the result.
                formatter.cleanup();
            }
            result.close();
        }
        catch (Exception e) {
            logger.exception("formatting failed", e);
            try {
                result.close();
                new File(settings.result).delete();
            }
            catch (Exception ex) {
            }
        }
    }
}
