/*
 * Builds one additions-only report for the pair of dumps currently set on the configuration and
 * adds it to the configuration's report set. Both base dumps and the app code must already be set.
 */
package com.elnovio.apidiff.report;

import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.report.changes.ReportMode;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Collections;

/**
 * A {@link NestedDecoratorBase} that limits changes to addition of features only.
 */
public class SingleVersionAdditionsReportGenerator
    extends NestedDecoratorBase
{
  

  // Note: this version does not propagate to any nested handler
  public SingleVersionAdditionsReportGenerator()
  {
    // Null nested handler: this generator is a leaf.
    super( null );
  }

  @Override 
  public void processReport(final SingleReportConfiguration configuration) {
    UpgradeDiffLogger.TEST.debug("Invoking singleVersionAdditionsReportGenerator");
    // Both are null until SingleProductReportGenerator sets them, and a null here fails at
    // getDumpId below.
    APIDumpFile baseFrom = configuration.getBaseFrom();
    APIDumpFile baseTo = configuration.getBaseTo();

    String appCode = configuration.getAppCode();
    String title = MessageFormat.format(
        "Upgrade differences(additions) in {0} from {1} to {2}",
        configuration.getProductName(), baseFrom.getDumpId()
            .getVersion(), baseTo.getDumpId().getVersion());
    ApiDiffReport report = new ApiDiffReport(title, appCode.toUpperCase());
    report.setApp(appCode);
    report.setFromBaseDump(baseFrom);
    report.setToBaseDump(baseTo);
    // Additions-only reports use no API diff entries.
    report.setApiDiffs(Collections.EMPTY_LIST);
    // ADD_ONLY makes ReportMode.isAddMode true and isChangeMode and isDeprecationMode false for
    // this report.
    report.setReportMode(ReportMode.ADD_ONLY);
    
    // Additions are computed across exactly the two dumps, from first and then to.
    report.generateAdditions( Lists.newArrayList(baseFrom, baseTo));
    configuration.addReport(report);
  }

}
