#!/bin/sh
# Stand-in for an Emerald installation's launcher of product cc (the product's build and server are
# a host program this machine lacks). dev-start starts the stand-in server on lib/ and the jars of the
# dependencies that modules/configuration/pom.xml names, taken from repository/; dev-stop stops it.
# Other arguments (-Dgw.cc.env=h2mem) are accepted and ignored.
cd "$(dirname "$0")/.." || exit 1
for arg in "$@"; do
  case "$arg" in
    dev-start)
      deps=$(awk -F '[<>]' '
        /<dependency>/ { g = ""; a = ""; v = "" }
        $2 == "groupId" { g = $3 } $2 == "artifactId" { a = $3 } $2 == "version" { v = $3 }
        /<\/dependency>/ { gsub(/\./, "/", g); printf "repository/%s/%s/%s/%s-%s.jar:", g, a, v, a, v }
      ' modules/configuration/pom.xml)
      exec java -Delnovio.product=cc -cp "$(ls lib/*.jar | tr '\n' ':')$deps" com.elnovio.pl.system.server.DevServer \
        modules/configuration/config/plugin/registry server.stop ;;
    dev-stop)
      # The server takes the stop file away as it stops; wait for that, 10 seconds at most.
      touch server.stop
      tries=0
      while [ -e server.stop ] && [ $tries -lt 50 ]; do sleep 0.2; tries=$((tries + 1)); done
      exit 0 ;;
  esac
done
echo "gwcc: no command given" >&2
exit 1
