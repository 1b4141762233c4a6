// Part of the replacement of the app's HTTP/XMPP server: stand-in for an SLF4J binding (outside code), which
// slf4j-api 1.5.3 (used by Vysper) needs at start; it drops Vysper's log lines.
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;
import org.slf4j.spi.LoggerFactoryBinder;

public class StaticLoggerBinder implements LoggerFactoryBinder {

    public static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    private final ILoggerFactory factory = new ILoggerFactory() {
        public Logger getLogger(String name) {
            return NOPLogger.NOP_LOGGER;
        }
    };

    public ILoggerFactory getLoggerFactory() {
        return factory;
    }

    /**
     * Gives the name of the anonymous factory class declared above, whereas the binder in
     * slf4j-nop gives the name of NOPLoggerFactory; either way, every logger it hands out is the
     * no-op logger.
     */
    public String getLoggerFactoryClassStr() {
        return factory.getClass().getName();
    }
}
