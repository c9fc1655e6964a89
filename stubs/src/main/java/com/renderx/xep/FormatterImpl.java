// Stand-in for the commercial XSL-FO engine (see README): the engine, an Apache FOP factory built
// from the configuration file named by the system property com.renderx.xep.CONFIG.
package com.renderx.xep;

import com.renderx.xep.lib.ConfigurationException;
import com.renderx.xep.lib.DefaultLogger;

import java.io.File;

import org.apache.fop.apps.FopFactory;

public class FormatterImpl {
    final FopFactory factory;
    final DefaultLogger logger;

    public FormatterImpl(DefaultLogger logger) throws ConfigurationException {
        this.logger = logger;
        String config = System.getProperty("com.renderx.xep.CONFIG");
        try {
            factory = FopFactory.newInstance(new File(config));
        }
        catch (Exception e) {
            throw new ConfigurationException("cannot read configuration " + config + ": " + e.getMessage());
        }
    }

    /**
     * FOP holds nothing open between runs, so there is nothing to release.
     */
    public void cleanup() {
    }
}
