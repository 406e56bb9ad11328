// Stand-in for the product runtime's logging set-up (the runtime is a host program this machine lacks).
package com.elnovio.logging;

import java.util.Properties;

public class LoggerFactory {
  private static Properties _configuration = new Properties();

  public static void configure(Properties configuration) {
    _configuration = configuration;
  }

  public static Properties getConfiguration() {
    return _configuration;
  }
}
