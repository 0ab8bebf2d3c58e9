/*
 * Stand-in for the maker's helper library (com.hh.frame.common), which no registry serves:
 * only the members this project calls, logging through java.util.logging.
 */
package com.hh.frame.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LM {

    public enum Model {
        DB_OBJ
    }

    /** Logs msg, formatted with args when there are any, at FINE level; never throws. */
    public static void debug(String model, String msg, Object... args) {
        Logger logger = Logger.getLogger(model);
        if (!logger.isLoggable(Level.FINE)) {
            return;
        }
        String text = msg;
        if (args != null && args.length > 0) {
            try {
                text = String.format(msg, args);
            } catch (RuntimeException e) {
                text = msg;
            }
        }
        logger.fine(text);
    }
}
