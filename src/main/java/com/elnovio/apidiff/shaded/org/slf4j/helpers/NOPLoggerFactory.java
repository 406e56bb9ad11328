/*
 * Hands out the one shared NOPLogger for every requested name, ignoring the name itself.
 */
package com.elnovio.apidiff.shaded.org.slf4j.helpers;

import com.elnovio.apidiff.shaded.org.slf4j.ILoggerFactory;
import com.elnovio.apidiff.shaded.org.slf4j.Logger;

public class NOPLoggerFactory implements ILoggerFactory {

    public Logger getLogger(String name) {
        return NOPLogger.NOP_LOGGER;
    }

}
