// Stand-in for the product runtime's run levels (the runtime is a host program this machine lacks).
package com.elnovio.pl.system.server;

public enum Runlevel {
  SHUTDOWN, NODAEMONS, ELNOVIO_STARTUP
}
