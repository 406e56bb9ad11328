/*
 * Loads one API dump per configured version of the configuration's product from its repository,
 * then sets them as the configuration's dumps in version order. Any load failure aborts the step
 * with a RuntimeException. Each version is echoed to standard output as it loads.
 */
package com.elnovio.apidiff.report;

import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.version.ProductVersion;
import com.elnovio.apidiff.version.Version;

import java.util.List;

public class DumpLoader extends NestedDecoratorBase {

  public DumpLoader() {
    super(null);
  }
  
  @Override
  public void processReport(SingleReportConfiguration configuration) {
    if (_preDecorator != null) {
      _preDecorator.processReport(configuration);
    }
    
    UpgradeDiffLogger.TEST.info("Loading dumps... ");
    List<APIDumpFile> dumps = Lists.newArrayList();
    
    for (Version ver : configuration.getVersions()) {
      System.out.print(ver.toString()); System.out.print(" ");
      APIDumpFile dump = null;
      
      try {
        dump = new APIDumpFile(configuration.getRepository().loadDump(
            new ProductVersion(configuration.getProduct(), ver)
            ));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      
      dumps.add(dump);
    }
    
    UpgradeDiffLogger.TEST.info("done.");
    
    // The dump list matches getVersions index by index.
    configuration.setDumps(dumps);
  }
}
