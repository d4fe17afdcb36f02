package at.grid.themis.ontology;

import java.util.logging.Logger;

/**
 * The logger shared by the model. It is the logger named "themis", so a host that configures that
 * logger (Android's LogUtils adds its handler there) receives the model's records.
 */
public final class ThemisLogger {

    public static final Logger logger = Logger.getLogger("themis");

    private ThemisLogger() {
    }
}
