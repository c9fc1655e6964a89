package xep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.View;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Formats jEdit buffers through Formatter and Logger, as the plugin joins them, with the stand-in
 * engine of stubs/.
 */
public class FormatterTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    Settings settings = new Settings();
    Logger logger = new Logger();
    /**
     * The formatter keeps these two objects, so a change to settings after construction is still
     * seen by the next start.
     */
    Formatter formatter = new Formatter(settings, logger);

    @Before
    public void configure() {
        // The engine reads its configuration file from this system property, so it must be set
        // before any run.
        System.setProperty("com.renderx.xep.CONFIG", new File("stubs/xep.xconf").getAbsolutePath());
    }

    /**
     * Wraps the body in a minimal XSL-FO document: one page master named 'p' and a flow into its
     * region body, so callers pass only block content.
     */
    static String fo(String body) {
        return "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
            + "<fo:simple-page-master master-name='p'><fo:region-body/></fo:simple-page-master>"
            + "</fo:layout-master-set><fo:page-sequence master-reference='p'>"
            + "<fo:flow flow-name='xsl-region-body'>" + body + "</fo:flow></fo:page-sequence></fo:root>";
    }

    /** A jEdit view whose buffer holds text and is saved at path. */
    static View view(String path, String text) {
        View view = mock(View.class);
        Buffer buffer = mock(Buffer.class);
        when(view.getBuffer()).thenReturn(buffer);
        when(buffer.getPath()).thenReturn(path);
        when(buffer.getLength()).thenReturn(text.length());
        // Only the exact range 0 to length is stubbed; a read of any other range gets Mockito's
        // default null.
        when(buffer.getText(0, text.length())).thenReturn(text);
        return view;
    }

    static String pdfText(File pdf) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    /**
     * Polls every 20 ms with no time limit, so a run that never ends hangs the test. The third
     * test calls this twice on one formatter and expects the second log to begin with its own
     * failure line, so the earlier lines must no longer be in messages().
     */
    String format(String text, String result) throws Exception {
        // The buffer is saved as doc.xml in the temporary folder, and the result path is given
        // separately.
        settings.view = view(dir.getRoot() + "/doc.xml", text);
        settings.result = result;
        formatter.start();
        while (formatter.isAlive()) {
            Thread.sleep(20);
        }
        return logger.messages();
    }

    @Test
    public void foBufferBecomesPdfAndLogsTheRun() throws Exception {
        File pdf = new File(dir.getRoot(), "doc.pdf");
        String log = format(fo("<fo:block>Hammer and anvil</fo:block>"), pdf.getPath());
        assertTrue(pdfText(pdf).contains("Hammer and anvil"));
        // The page count line is written after the engine's run, so it shows the whole run
        // finished.
        assertTrue(log, log.contains("1 page(s) written"));
        // Once messages() has been read, nothing is left available.
        assertFalse(logger.available());
    }

    @Test
    public void xmlBufferIsTransformedByTheStylesheet() throws Exception {
        File xsl = dir.newFile("doc.xsl");
        Files.writeString(xsl.toPath(), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'>" + fo("<fo:block>Tool: <xsl:value-of select='tool'/></fo:block>")
            + "</xsl:template></xsl:stylesheet>");
        // With transform on, the buffer first passes through this stylesheet, whose root template
        // turns the tool element into an FO block.
        settings.stylesheet = xsl.getPath();
        settings.transform = true;
        File pdf = new File(dir.getRoot(), "doc.pdf");
        format("<tool>chisel</tool>", pdf.getPath());
        assertTrue(pdfText(pdf).contains("Tool: chisel"));
    }

    @Test
    public void failedRunsLogTheCauseAndLeaveNoResult() throws Exception {
        File pdf = new File(dir.getRoot(), "doc.pdf");
        // The unclosed block makes the XML malformed. The log begins with the engine's "formatting
        // " line followed by a file: URI, and it also carries the failure line.
        String log = format(fo("<fo:block>unclosed"), pdf.getPath());
        assertTrue(log, log.startsWith("formatting file:") && log.contains("formatting failed"));
        // A failed run leaves no PDF behind.
        assertFalse(pdf.exists());

        // A result that cannot be opened fails before the engine runs.
        log = format(fo("<fo:block>x</fo:block>"), dir.getRoot() + "/missing/doc.pdf");
        // The failure line comes first here, with no "formatting file:" line before it.
        assertEquals("formatting failed: ", log.split("\n")[0]);
    }
}
