// Stand-in for the commercial XSL-FO engine (see README): the engine's configuration cannot be read.
package com.renderx.xep.lib;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
