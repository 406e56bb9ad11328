package com.elnovio.apidiff.shaded.org.slf4j;

/**
 * Implementations of this interface are used to create
 * {@link Logger} instances from a LoggerContext.
 *
 */
public interface ILoggerFactory {

	/**
	 * Return an appropriate {@link Logger} instance as specified by the 
	 * <code>name</code> parameter.
	 * 
	 * <p>Null-valued name arguments are considered invalid.</p>
	 * 
	 * <p>Certain extremely simple logging systems, e.g. NOP, may always
	 * return the same logger instance regardless of the requested name.  
	 * 
	 * @param name the name of the Logger to return
	 */
	public Logger getLogger(String name);
}
