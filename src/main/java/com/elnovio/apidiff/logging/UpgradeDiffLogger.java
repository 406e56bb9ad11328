package com.elnovio.apidiff.logging;

import com.elnovio.apidiff.shaded.org.slf4j.Logger;
import com.elnovio.apidiff.shaded.org.slf4j.LoggerFactory;

/**
 * A facade for a Simple Logging facade
 */
public class UpgradeDiffLogger {

    private static final String LOGGER_NAME = "UpgradeDiff";

    /**
     * Every caller shares the single SLF4J logger named by LOGGER_NAME.
     */
    public static Logger TEST = LoggerFactory.getLogger(LOGGER_NAME);
}
