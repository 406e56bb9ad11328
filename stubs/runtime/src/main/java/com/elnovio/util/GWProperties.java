// Stand-in for the product runtime's GWProperties (the runtime is a host program this machine lacks).
package com.elnovio.util;

import java.util.Properties;

public class GWProperties {
  private static final GWProperties INSTANCE = new GWProperties();
  private final Properties _properties = new Properties();

  public static GWProperties instance() {
    return INSTANCE;
  }

  public void setProperty(String name, String value) {
    _properties.setProperty(name, value);
  }

  public String getProperty(String name) {
    return _properties.getProperty(name);
  }
}
