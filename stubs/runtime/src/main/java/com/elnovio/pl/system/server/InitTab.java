// Stand-in for the product runtime's server start (the runtime is a host program this machine lacks).
package com.elnovio.pl.system.server;

/** Holds the run level the server was started at. */
public class InitTab {
  private static final InitTab INSTANCE = new InitTab();
  private Runlevel _runLevel = Runlevel.SHUTDOWN;

  public static InitTab getInstance() {
    return INSTANCE;
  }

  public void setRunLevel(Runlevel runLevel) {
    _runLevel = runLevel;
  }

  public Runlevel getRunLevel() {
    return _runLevel;
  }
}
