/*
 * Builds an add-only report configuration from optional string options, then runs it through a
 * chain of report generators that ends in a console writer. createConfiguration turns the version
 * strings into Version objects, resolves the dump repository and loads the config. generateReports
 * then wires a dump loader, a dump generator and a single-product generator under a branch/version
 * generator, and hands the configuration to that outer generator. A caller builds the
 * configuration first and then passes it to generateReports.
 */
package com.elnovio.apidiff.api;

import com.elnovio.apidiff.apidump.APIDumpRepository;
import com.elnovio.apidiff.apidump.APIDumpRepositoryFactory;
import com.elnovio.apidiff.config.ConfigMap;
import com.elnovio.apidiff.report.BranchVersionProductReportGenerator;
import com.elnovio.apidiff.report.ConsoleReportWriter;
import com.elnovio.apidiff.report.DumpGenerator;
import com.elnovio.apidiff.report.DumpLoader;
import com.elnovio.apidiff.report.ReportCreator;
import com.elnovio.apidiff.report.SingleProductReportGenerator;
import com.elnovio.apidiff.report.SingleVersionAdditionsReportGenerator;
import com.elnovio.apidiff.report.changes.ReportMode;
import com.elnovio.apidiff.util.FileUtil;
import com.elnovio.apidiff.version.Version;

import java.util.Collections;

@SuppressWarnings("unused")
public class ApiAdditionsReportGenerator {
  public ReportConfiguration createConfiguration(String appCodeOpt, String branchOpt, String fromVersionOpt,
                               String toVersionOpt, String repositoryOpt, String configLocationOpt) {

    ReportConfiguration configuration = new ReportConfiguration();
    Version fromVersion, toVersion;
    APIDumpRepository repository;
    ConfigMap config = null;
    // A null option gives a null bound instead of a Version, so either end of the range may be
    // left open.
    fromVersion = fromVersionOpt == null ? null : new Version(fromVersionOpt);
    toVersion = toVersionOpt == null ? null : new Version(toVersionOpt);
    repository = APIDumpRepositoryFactory.getFactory(repositoryOpt);
    try {
      config = FileUtil.lookupConfig(configLocationOpt);
    } catch (Exception e) {
      // Any failure while looking up the config is rethrown unchecked, so this method declares no
      // exceptions and returns no partial configuration.
      throw new RuntimeException(e);
    }

    // Overrides are never left null here; an empty immutable map stands in when no overrides are
    // given.
    configuration.setOverrides(Collections.<String, String>emptyMap());
    configuration.setAppCode(appCodeOpt);
    configuration.setFromVersion(fromVersion);
    configuration.setToVersion(toVersion);
    configuration.setRepository(repository);
    configuration.setConfig(config);
    configuration.setBranch(branchOpt);
    // The mode is fixed to ADD_ONLY whatever options are passed.
    configuration.setReportMode(ReportMode.ADD_ONLY);

    return configuration;
  }

  public void generateReports(ReportConfiguration configuration) {
    SingleVersionAdditionsReportGenerator additions = new SingleVersionAdditionsReportGenerator();
    ConsoleReportWriter consoleWriter = new ConsoleReportWriter(additions);
    DumpLoader dumpLoader = new DumpLoader();
    DumpGenerator dumpGenerator = new DumpGenerator(dumpLoader);
    SingleProductReportGenerator singleReportGenerator = new SingleProductReportGenerator(dumpGenerator, consoleWriter);
    // The generators nest from the inside out, and each one takes the next inner one through its
    // constructor.
    ReportCreator versionProductReportGenerator = new BranchVersionProductReportGenerator(singleReportGenerator);
    // Only the outermost creator is called; the inner generators are reached through it.
    versionProductReportGenerator.createReport(configuration);
  }
}
