/*
 * Starts the plugin against a static mock of jEdit. getProperty answers from the plugin's
 * xep.props plus a test classpath and configuration. addPluginJAR records each path in a set, and
 * getPluginJAR answers only for recorded paths, so start can see which jars are already loaded.
 * Each test then checks jar registration, drives the panel's Format button with a shell script as
 * viewer, or stops a running formatter. Plugin.settings and Plugin.formatter are static, so their
 * state carries over between tests.
 */
package xep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.gjt.sp.jedit.PluginJAR;
import org.gjt.sp.jedit.jEdit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedStatic;

/**
 * Starts the plugin and drives its panel as jEdit would, with jEdit's properties answered from the
 * plugin's own xep.props and the user's xep-classpath and xep-config.
 */
public class PluginTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    MockedStatic<jEdit> jedit = mockStatic(jEdit.class);
    Set<String> registered = new HashSet<>();
    Plugin plugin = new Plugin();

    @Before
    public void start() throws Exception {
        Properties props = new Properties();
        props.load(getClass().getResourceAsStream("/xep.props"));
        // The same jar is listed twice, the second time with a leading space; the verify below
        // checks only that "/opt/a.jar" is added exactly once.
        props.setProperty("xep-classpath", "/opt/a.jar" + File.pathSeparator + " /opt/a.jar");
        props.setProperty("xep-config", new File("stubs/xep.xconf").getAbsolutePath());
        jedit.when(() -> jEdit.getProperty(anyString())).thenAnswer(call -> props.getProperty(call.getArgument(0)));
        jedit.when(() -> jEdit.addPluginJAR(anyString())).thenAnswer(call -> registered.add(call.getArgument(0)));
        // Returns a mock only after addPluginJAR has recorded the path, and null before that.
        jedit.when(() -> jEdit.getPluginJAR(anyString()))
            .thenAnswer(call -> registered.contains(call.getArgument(0)) ? mock(PluginJAR.class) : null);
        plugin.start();
    }

    @After
    public void close() {
        jedit.close();
    }

    /** The components of a type in the panel, in the order they were added. */
    static <T> List<T> find(Container parent, Class<T> type, List<T> found) {
        // Walks depth-first and adds a match before its children, so the indexes used below follow
        // the panel's add order. Every child is cast to Container, which all Swing components are.
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            find((Container) child, type, found);
        }
        return found;
    }

    @Test
    public void startRegistersEachJarOnceAndSetsTheConfiguration() {
        jedit.verify(() -> jEdit.addPluginJAR("/opt/a.jar"), times(1));
        assertEquals(new File("stubs/xep.xconf").getAbsolutePath(), System.getProperty("com.renderx.xep.CONFIG"));
    }

    @Test
    public void formatFromThePanelStartsTheViewerOnlyWithPreview() throws Exception {
        File viewed = new File(dir.getRoot(), "viewed");
        File viewer = dir.newFile("viewer");
        // The viewer is a shell script that writes its first argument into viewed, so the test can
        // see whether it started and which file it was given; it needs /bin/sh.
        Files.writeString(viewer.toPath(), "#!/bin/sh\necho \"$1\" > " + viewed + "\n");
        viewer.setExecutable(true);
        Plugin.settings.viewer = viewer.getPath();
        Plugin.settings.preview = false;
        String pdf = dir.getRoot() + "/doc.pdf";
        Frame frame = new Frame(FormatterTest.view(dir.getRoot() + "/doc.fo", FormatterTest.fo("<fo:block>Panel</fo:block>")));
        // The third text field holds the result path, derived from the buffer's doc.fo as doc.pdf
        // in the same folder.
        assertEquals(pdf, find(frame, JTextField.class, new ArrayList<>()).get(2).getText());
        JCheckBox preview = find(frame, JCheckBox.class, new ArrayList<>()).get(0);
        List<JButton> buttons = find(frame, JButton.class, new ArrayList<>());
        JButton format = buttons.get(buttons.size() - 1);
        assertEquals("Format", format.getText());

        frame.actionPerformed(new ActionEvent(format, 0, "FORMAT"));
        // The button is disabled while a run is going and enabled again when it ends;
        // waitForFormat relies on this.
        assertFalse(format.isEnabled());
        waitForFormat(format);
        assertTrue(FormatterTest.pdfText(new File(pdf)).contains("Panel"));
        // Gives a viewer that should not start 300 ms to write anything before its absence is
        // asserted.
        Thread.sleep(300);
        assertFalse(viewed.exists());

        // Preview was set to false above, so this click turns it on.
        preview.doClick();
        frame.actionPerformed(new ActionEvent(format, 0, "FORMAT"));
        waitForFormat(format);
        // Waits up to 100 × 20 ms = 2 s for the script's output, since the viewer runs in its own
        // process.
        for (int i = 0; i < 100 && viewed.length() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(pdf, Files.readString(viewed.toPath()).trim());
    }

    static void waitForFormat(JButton format) throws InterruptedException {
        // Waits up to 500 × 20 ms = 10 s for the run to end.
        for (int i = 0; i < 500 && !format.isEnabled(); i++) {
            Thread.sleep(20);
        }
        assertTrue(format.isEnabled());
    }

    @Test
    public void stopEndsARunningFormatter() {
        // An empty flow is still a well-formed document, so the formatter has a real run to stop.
        Plugin.settings.view = FormatterTest.view(dir.getRoot() + "/doc.fo", FormatterTest.fo(""));
        Plugin.settings.result = dir.getRoot() + "/doc.pdf";
        Plugin.formatter.start();
        plugin.stop();
        // Checked right after stop returns, so stop must wait for the formatter to end rather than
        // just signal it.
        assertFalse(Plugin.formatter.isAlive());
    }
}
