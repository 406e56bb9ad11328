package com.elnovio.apidiff.report;

import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.version.Version;

import java.util.Collections;
import java.util.List;

/**
 * A {@link NestingDecoratorBase} that propagates nested calls for only a single product.
 */
public class SingleProductReportGenerator
    extends NestingDecoratorBase
    implements NestedDecorator {

  /**
   * Runs the pre-decorator once. Then, for every ordered pair of versions that passes the from/to
   * filters, it sets that pair on the configuration and runs the nested step.
   */
  public SingleProductReportGenerator(final NestedDecorator preExecute,
      final NestedDecorator postExecute)
  {
    super(preExecute, postExecute);
  }


  @Override
  public void processReport(final SingleReportConfiguration configuration) {
    UpgradeDiffLogger.TEST.debug("In singleReportGenerator");
    List<Version> versions = configuration.getVersions();
    // Sorts the configuration's own list in place. Dumps are fetched by the same index, so the
    // dumps list must already line up with the sorted version order.
    Collections.sort(versions);
    // operation that should be done before nested processing
    _preDecorator.processReport(configuration);

    final Version fromVersion = configuration.getFromVersion();
    final Version toVersion = configuration.getToVersion();
    final List<APIDumpFile> dumps = configuration.getDumps();

    // Pairs have i < j, so "from" always sorts before "to". Four versions with no filters give 6
    // pairs, and a null from or to version means no filter on that side.
    for (int i = 0; i < versions.size(); ++i) {
      final Version from = versions.get(i);
      // only report on the specified from version
      if ((fromVersion != null) && (!from.equals(fromVersion))) {
        continue;
      }
      for (int j = i + 1; j < versions.size(); ++j) {
        final Version to = versions.get(j);
        // only report on the specified to version
        if ((toVersion != null) && (!to.equals(toVersion))) {
          continue;
        }
        final APIDumpFile baseFrom = dumps.get(i);
        final APIDumpFile baseTo = dumps.get(j);
        UpgradeDiffLogger.TEST.info("  " + from + " -> " + to);
        // The pair is stored on the shared configuration and overwritten on each pass. Nested
        // handlers read it from there.
        configuration.setBaseFrom(baseFrom);
        configuration.setBaseTo(baseTo);
        UpgradeDiffLogger.TEST.info("  generating...");
        // operation that should be done within the nested processing
        super.executeInIteration(configuration);
        UpgradeDiffLogger.TEST.info(" done.");
      }
    }
  }
}
