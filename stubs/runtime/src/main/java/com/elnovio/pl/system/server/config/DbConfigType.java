// Stand-in for the product runtime's database types (the runtime is a host program this machine lacks).
package com.elnovio.pl.system.server.config;

public enum DbConfigType {
  h2
}
