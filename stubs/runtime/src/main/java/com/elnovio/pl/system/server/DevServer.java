// Stand-in for the product's development server (a host program this machine lacks), which the
// stand-in installations' server scripts start.
package com.elnovio.pl.system.server;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the plugins registered in a plugin-registry folder, then runs until a stop file appears.
 * The real server compiles and starts the Gosu plugin classes; this one knows the API dump plugin
 * alone and does what its source does: it dumps the running product's API through the tool's
 * InternalJavaDumpGenerator, which must be on the class path, and marks the state failed if that
 * throws.
 * <p/>
 * Arguments: the registry folder, the stop file.
 */
public class DevServer {
  static final String API_DUMP_PLUGIN = "com.elnovio.apidiff.internal.ApiDumpPlugin";
  static final String GENERATOR = "com.elnovio.apidiff.api.InternalJavaDumpGenerator";

  public static void main(String[] args) throws Exception {
    File registry = new File(args[0]);
    File stopFile = new File(args[1]);
    InitTab.getInstance().setRunLevel(Runlevel.NODAEMONS);
    File[] entries = registry.listFiles();
    for (File entry : entries == null ? new File[0] : entries) {
      if (entry.getName().endsWith(".gwp")) {
        startPlugin(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(entry));
      }
    }
    System.out.println("Server started");
    while (!stopFile.exists()) {
      Thread.sleep(200);
    }
    stopFile.delete();
    System.out.println("Server stopped");
  }

  private static void startPlugin(Document registration) {
    Element root = registration.getDocumentElement();
    String pluginClass = ((Element) root.getElementsByTagName("class").item(0)).getAttribute("name");
    if (!pluginClass.equals(API_DUMP_PLUGIN)) {
      return;
    }
    Map<String, String> params = new HashMap<>();
    NodeList nodes = root.getElementsByTagName("param");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element param = (Element) nodes.item(i);
      params.put(param.getAttribute("name"), param.getAttribute("value"));
    }
    File stateFile = new File(params.get("stateFile"));
    try {
      Class<?> generator = Class.forName(GENERATOR);
      generator.getMethod("createBranchDumpFile", File.class, File.class)
          .invoke(generator.getConstructor().newInstance(), new File(params.get("outputFile")), stateFile);
    } catch (Throwable t) {
      t.printStackTrace();
      try {
        Class.forName(GENERATOR).getMethod("createStatusFile", File.class, boolean.class).invoke(null, stateFile, false);
      } catch (Throwable again) {
        again.printStackTrace();
      }
    }
  }
}
