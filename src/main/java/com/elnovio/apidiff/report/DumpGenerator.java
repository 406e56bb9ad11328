/*
 * Runs any pre-step first, then creates a branch dump through InternalJavaDumpGenerator. It
 * appends that dump to the configuration's dumps and the to version to its versions, so both lists
 * gain one entry together. Checked exceptions are rethrown as RuntimeException.
 */
package com.elnovio.apidiff.report;

import com.elnovio.apidiff.api.InternalJavaDumpGenerator;
import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;

public class DumpGenerator extends NestedDecoratorBase {

  @Override
  public void processReport(SingleReportConfiguration configuration) {
    if (_preDecorator != null) {
      _preDecorator.processReport(configuration);
    }
    
    UpgradeDiffLogger.TEST.debug("Calling the dumpgenerator");
    try {
      APIDumpFile dump = new InternalJavaDumpGenerator().createBranchDump("Branch", "Branch");
      configuration.getDumps().add(dump);
      configuration.getVersions().add(configuration.getToVersion());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public DumpGenerator(NestedDecorator preExecute) {
    super(preExecute);
  }
}
