/*
 * Mutable state shared by the panel and the formatter, holding one run's choices.
 */
package xep;

import org.gjt.sp.jedit.View;

class Settings {
    View view;
    String stylesheet = "";
    String result = "";
    String viewer = "acroread";
    String format = "pdf";
    boolean transform = false;
    boolean preview = true;
}
