/*
 * Builds the dockable panel where a user picks a stylesheet, a result file and an external viewer,
 * starts a formatting run and watches its log. Pressing the format button copies the fields into
 * the shared Plugin.settings, disables the button, and starts a 100 ms Swing timer and then
 * Plugin.formatter. On each tick the timer appends new logger output to the text area. Once the
 * formatter thread has ended, it re-enables the button and, if preview is on and the result file
 * exists, launches the viewer on it. FileComponent pairs a path field with a browse button that
 * opens a filtered file chooser.
 */
package xep;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.NoSuchElementException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;

import junit.framework.TestCase;

import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.jEdit;

/**
 * Main jEdit dockable panel of the frame components.
*/
public class Frame extends JPanel implements ActionListener {
    /**
     * Mirrors Plugin.settings.preview both ways: it starts from that value and writes it back on
     * every toggle and on every format run.
     */
    private JCheckBox preview;
    /**
     * A new timer is made for each format run, and the listener stops it once the formatter thread
     * ends.
     */
    private Timer timer;	 //polls the formatter thread and its log
    private JTextArea log;
    /**
     * Disabled while a run is in progress, so this button cannot start a second run until the
     * timer sees the thread end.
     */
    private JButton format;
    private FileComponent stylesheet;
    private FileComponent result;
    private FileComponent viewer;

    /**
     * NEEDED for Unit Test
     */
    public Frame() {
    }

    /**********************
     * Unit Test
     **********************/
    public final static class Test extends TestCase {
        /**
         * Built with the no-argument constructor, which needs no jEdit view and leaves every field
         * null; replext uses none of them.
         */
        Frame frm = new Frame();

        public void test_replext_withExt() {
            assertEquals("hammer.pdf", frm.replext("hammer.xml", "pdf"));
        }
        public void test_replext_withoutExt() {
            assertEquals("hammer.pdf", frm.replext("hammer", "pdf"));
        }
        public void test_replext_null() {
            assertEquals(".pdf", frm.replext("", "pdf"));
        }
    }

    /**
     * Stores the view in the shared settings first, because the formatter reads the buffer to
     * format from it.
     */
    public Frame(View view) {

        Plugin.settings.view = view;

        String browseLabel = initLabel("xep-ui.button.browse");
        JLabel stylesheetLabel = new JLabel(initLabel("xep-ui.stylesheet.label"));
        // The current buffer's path seeds each file chooser's starting directory and the default
        // result name.
        String currentFile = view.getBuffer().getPath();
        stylesheet = new FileComponent(this, new String[]{ "xsl" }, "Open", browseLabel, currentFile);

        log = new JTextArea();
        log.setEditable(false);
        JScrollPane logPanel = new JScrollPane();
            logPanel.setViewportView(log);
            logPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        preview = new JCheckBox(initLabel("xep-ui.preview.checkbox"));
        preview.setActionCommand("PREVIEW");
        preview.addActionListener(this);
        preview.setSelected(Plugin.settings.preview);
        // Null types make the chooser's filter accept every file.
        viewer = new FileComponent(this, null, "Open", browseLabel, currentFile);
        viewer.path.setText(Plugin.settings.viewer);
        JLabel resultLabel = new JLabel(initLabel("xep-ui.result.label"));
        result = new FileComponent(this, new String[]{ "pdf" }, "Save", browseLabel, currentFile);
        // Default result is the buffer path with its extension swapped; for example, /docs/book.fo
        // becomes /docs/book.pdf.
        result.path.setText(replext(currentFile, "pdf"));
        format = new JButton(initLabel("xep-ui.button.transform"));
        format.setActionCommand("FORMAT");
        format.addActionListener(this);

        // One column of four rows: the stylesheet row at y 0, the log spanning rows 1 to 7 and
        // taking all extra height, the result row at 8, and the button at 9 anchored bottom right.
        setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            JPanel stylesheetPanel = new JPanel();
                stylesheetPanel.setLayout(new GridBagLayout());
                GridBagConstraints stylesheetCons = new GridBagConstraints();

                stylesheetCons.anchor = GridBagConstraints.WEST;
                stylesheetCons.weightx = 0.0;
                stylesheetCons.insets = new Insets(0, 0, 0, 5);
                stylesheetPanel.add(stylesheetLabel, stylesheetCons);
                stylesheetCons.gridx = 1;
                stylesheetCons.weightx = 1.0;
                stylesheetCons.insets = new Insets(0, 0, 0, 0);
                stylesheetCons.fill = GridBagConstraints.BOTH;
                stylesheetPanel.add(stylesheet, stylesheetCons);

            JPanel resultPanel = new JPanel();
                resultPanel.setLayout( new GridBagLayout());
                GridBagConstraints resultCons = new GridBagConstraints();

                // Two rows: the preview checkbox beside the viewer path, then the result label
                // beside the result path; only the second column grows.
                resultCons.anchor = GridBagConstraints.WEST;
                resultCons.weightx = 0.0;
                resultCons.insets = new Insets(0, 0, 0, 5);
                resultPanel.add(preview, resultCons);
                resultCons.fill = GridBagConstraints.BOTH;
                resultCons.gridx = 1;
                resultCons.weightx = 1.0;
                resultCons.insets = new Insets(0, 0, 0, 0);
                resultPanel.add(viewer, resultCons);
                resultCons.gridx = 0;
                resultCons.gridy = 1;
                resultCons.weightx = 0.0;
                resultCons.insets = new Insets(5, 0, 0, 5);
                resultPanel.add(resultLabel, resultCons);
                resultCons.gridx = 1;
                resultCons.fill = GridBagConstraints.BOTH;
                resultCons.weightx = 1.0;
                resultCons.insets = new Insets(5, 0, 0, 0);
                resultPanel.add(result, resultCons);

            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(10, 5, 0, 5);
            add(stylesheetPanel, c);

            c.gridy = 1;
            c.gridwidth = 1;
            c.gridheight = 7;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;
            add(logPanel, c);

            c.gridy = 8;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(resultPanel, c);

            c.gridy = 9;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.anchor = GridBagConstraints.SOUTHEAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(20, 5, 10, 5);
            add(format, c);
    }

    /**
     * Get property with error checking.
     */
    String initLabel(String propName) {
        // jEdit returns null for an unknown property, so this turns a missing label into an
        // exception that names the property.
        String label = jEdit.getProperty(propName);
        if (label == null) {
            throw new NoSuchElementException("Property with name " + propName + " not found.");
        }
        return label;
    }

    /**
     * Replace extension of the file with the given extension, or add it, if the file doesn't have an extension.
     */
    String replext(String file, String extension) {
        // Only a dot after the last separator counts as an extension. For /a.b/c, dot 2 is before
        // sep 4, so the result is /a.b/c.pdf; for c.xml, dot 1 is past sep -1, so the result is
        // c.pdf.
        int dot = file.lastIndexOf(".");
        int sep = file.lastIndexOf(File.separator);
        if (dot > sep)
            file = file.substring(0, dot);
        return file + "." + extension;
    }

    /**
     * Handle events from buttons and other UI elements.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("PREVIEW")) {
            Plugin.settings.preview = preview.isSelected();
        }
        else if (command.equals("FORMAT")) {
            format.setEnabled(false);
            log.setText("");
            Plugin.settings.result  = result.path.getText();
            Plugin.settings.stylesheet = stylesheet.path.getText();
            // An empty stylesheet field means the buffer is formatted without an XSLT step.
            Plugin.settings.transform = !Plugin.settings.stylesheet.equals("");
            Plugin.settings.viewer = viewer.path.getText();
            Plugin.settings.preview = preview.isSelected();
            // The timer fires on the event thread, so its first tick cannot run until this handler
            // has also started the formatter; an earlier tick would see isAlive false and end the
            // run at once.
            timer = new Timer(100, new TimerListener());
            timer.start();
            Plugin.formatter.start();
        }
    }

    /**
     * Run a user interface component for displaying UI with a button linked to a file
     * chooser.
     */
    static class FileComponent extends JPanel implements ActionListener {
        /**
         * Replaced by a chooser rooted at the typed path's directory whenever the field is
         * non-empty when browse is pressed.
         */
        JFileChooser filechooser;
        Component parentComponent;
        String buttonText;
        /**
         * Frame reads the chosen path straight from this field, and an approved browse dialog
         * writes the absolute path of its selection here.
         */
        JTextField path;
        /**
         * Accepted extensions without the dot, or null to accept any file.
         */
        String[] types;

        FileComponent(Component parentComponent, String[] exts, String buttonText, String label, String currentFile) {
            this.parentComponent = parentComponent;
            this.buttonText = buttonText;
            this.types = exts;
            filechooser = new JFileChooser(new File(currentFile).getParent());
            path = new JTextField();
            JButton browse = new JButton(label);
            browse.addActionListener(this);

            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            c.gridx = 0;
            c.gridwidth = 8;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.BOTH;
            add(path, c);
            c.gridx = 8;
            c.gridwidth = 1;
            c.weightx = 0.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(0, 5, 0, 0);
            add(browse, c);
        }

        /**
         * Each press resets the filters before adding one built from types, so repeated presses do
         * not stack filters.
         */
        public void actionPerformed(ActionEvent e) {
            String currentFile = path.getText();
            if (!currentFile.equals("")) {
                filechooser = new JFileChooser(new File(currentFile).getParent());
            }
            filechooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            filechooser.resetChoosableFileFilters();
            filechooser.addChoosableFileFilter(new FileFilter(types));
            // buttonText labels the approve button; only an approved dialog changes the path
            // field.
            if (filechooser.showDialog(parentComponent, buttonText) == JFileChooser.APPROVE_OPTION) {
                path.setText(filechooser.getSelectedFile().getAbsolutePath());
            }
        }

        static class FileFilter extends javax.swing.filechooser.FileFilter {
            String[] types;

            FileFilter(String[] types) {
                this.types = types;
            }

            /**
             * Directories always pass so the user can navigate. Files pass when types is null or
             * when the text after their last dot matches an entry ignoring case: Report.PDF
             * matches pdf, while README, having no dot, is rejected.
             */
            public boolean accept(File f) {
                if (f == null) {
                    return false;
                }
                if (f.isDirectory()) {
                    return true;
                }
                if (types == null) {
                    return true;
                }
                int dot = f.getName().lastIndexOf(".");
                if (dot == -1) {
                    return false;
                }
                String ext = f.getName().substring(dot + 1);
                for (int i = 0; i < types.length; i++) {
                    if (ext.equalsIgnoreCase(types[i])) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * For types {pdf} this gives PDF Files (*.pdf; ), and for {xsl, xslt} it gives
             * XSL/XSLT Files (*.xsl; *.xslt; ).
             */
            public String getDescription() {
                String description = "";
                if (types == null) {
                    return "All files(*.*)";
                }
                for (int i = 0; i < types.length; i++) {
                    description += (i > 0? "/": "") + types[i].toUpperCase();
                }
                description += " Files (";
                for (int i = 0; i < types.length; i++) {
                    description += "*." + types[i].toLowerCase() + "; ";
                }
                description += ")";
                return description;
            }

        }

    }

    /**
     * A Swing timer calls this on the event thread every 100 ms during a run, so it can append to
     * the log area directly.
     */
    class TimerListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
            // messages() advances its own read offset, so each tick appends only text logged since
            // the previous tick.
            if (Plugin.logger.available()) {
				String message = Plugin.logger.messages();
				log.append(message);
			}
			if (!Plugin.formatter.isAlive()) {
				timer.stop();
				format.setEnabled(true);
				// render deletes the result when formatting fails, so a failed run opens no viewer
				// unless an older file with that name is still present.
				if (Plugin.settings.preview && new File(Plugin.settings.result).exists()) {
				    try {
				        // The viewer command and result path are passed as separate array
				        // elements, so a path with spaces stays one argument.
				        Runtime.getRuntime().exec(new String[]{ Plugin.settings.viewer, Plugin.settings.result });
				    }
				    catch (Exception ex) {
				        JOptionPane.showMessageDialog(Frame.this, "Cannot launch external viewer '" + 
				                                Plugin.settings.viewer + "': " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				    }
			    }
			}
		}
	}

}
