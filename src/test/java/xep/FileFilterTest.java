/*
 * Checks the filter behind the file choosers: directories always pass, a listed extension matches
 * in any case but only as the last suffix, a null list accepts every file, and the description
 * lowercases each extension and ends each one with "; ".
 */
package xep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The filters of the Browse... choosers.
 */
public class FileFilterTest {
    Frame.FileComponent.FileFilter pdf = new Frame.FileComponent.FileFilter(new String[]{ "pdf" });
    Frame.FileComponent.FileFilter all = new Frame.FileComponent.FileFilter(null);

    @Test
    public void acceptsDirectoriesAndItsExtensionsInAnyCase() {
        assertTrue(pdf.accept(new File(System.getProperty("java.io.tmpdir"))));
        assertTrue(pdf.accept(new File("A.PDF")));
        assertFalse(pdf.accept(new File("a.pdf.xml")));
        // A name that is only the extension, with nothing before it, is rejected.
        assertFalse(pdf.accept(new File("pdf")));
        assertTrue(all.accept(new File("viewer")));
    }

    @Test
    public void describesItsExtensions() {
        assertEquals("PDF Files (*.pdf; )", pdf.getDescription());
        assertEquals("XSL/FO Files (*.xsl; *.fo; )", new Frame.FileComponent.FileFilter(new String[]{ "xsl", "FO" }).getDescription());
        assertEquals("All files(*.*)", all.getDescription());
    }
}
