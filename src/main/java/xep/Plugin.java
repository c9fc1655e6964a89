/*
 * Plugin entry point for jEdit. On start it adds the jars listed in the xep-classpath property and
 * sets the formatter's configuration system property from xep-config. It then creates the shared
 * settings, logger and formatter, held in static fields that the panel reads to start runs and
 * show logs. On stop the formatter thread is halted.
 */
package xep;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import org.gjt.sp.jedit.EditPlugin;
import org.gjt.sp.jedit.GUIUtilities;
import org.gjt.sp.jedit.jEdit;

public class Plugin extends EditPlugin {
    static Formatter formatter;
    static Logger logger;
    static Settings settings;

    /**
     * Start the UI for the jEdit plugin.
     */
    public void start() {
        load_xep_jars();

        System.setProperty("com.renderx.xep.CONFIG", jEdit.getProperty("xep-config"));

        settings = new Settings();
        logger = new Logger();
        formatter = new Formatter(settings, logger);
    }

    /**
     * Called by jEdit when it exits or unloads the plugin: a running formatter thread is stopped.
     */
    public void stop() {
        formatter.stop();
    }

    public void createMenuItems(Vector menuItems) {
	    menuItems.addElement(GUIUtilities.loadMenu("xep-menu"));
    }

    /**
     * Load the RenderX Jar files.
     */
    private void load_xep_jars() {

        // xep-classpath is split on the platform path separator, and a jar jEdit already knows is
        // not added again.
        StringTokenizer paths = new StringTokenizer(jEdit.getProperty("xep-classpath"), File.pathSeparator);
        try {

            while (paths.hasMoreTokens()) {
                String path = paths.nextToken().trim();
                if (jEdit.getPluginJAR(path) == null) {
                    jEdit.addPluginJAR(path);

                }
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

}
