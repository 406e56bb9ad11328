/*
 * Exercises the tool's Perforce-backed jobs end to end: saving and loading dumps in the depot
 * repository, reading a head revision, a breakage check that rewrites and opens apidiffs.txt for
 * edit, and a report that reads branch records from the depot. Each test writes plain files under
 * the folder that P4STUB_DEPOT_ROOT names; the tests treat that folder as //depot/, so //depot/a/b
 * is that folder plus a/b. The @Before method empties the folder first, so no test sees another's
 * files.
 */
package com.elnovio.apidiff.util;

import static com.elnovio.apidiff.Fixtures.*;
import static org.junit.Assert.*;

import com.elnovio.apidiff.api.APIBreaks;
import com.elnovio.apidiff.api.ReportConfiguration;
import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.apidump.APIDumpRepository;
import com.elnovio.apidiff.apidump.APIDumpRepositoryFactory;
import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.report.ConsoleReportWriter;
import com.elnovio.apidiff.report.DumpLoader;
import com.elnovio.apidiff.report.ProductReportGenerator;
import com.elnovio.apidiff.report.SingleProductReportGenerator;
import com.elnovio.apidiff.report.SingleVersionAdditionsReportGenerator;
import com.elnovio.apidiff.shaded.com.google.common.io.ByteStreams;
import com.elnovio.apidiff.version.ProductVersion;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs on //depot/ paths, through the p4 stand-in that the build puts first on PATH.
 */
public class P4DepotTest {
  private static final String REPOSITORY = "//depot/tools/apidiff/repository";
  private static final String FOO = type("gw.api.Foo", method("bar", "int"));
  /**
   * If P4STUB_DEPOT_ROOT is unset, getenv gives null and the File constructor throws
   * NullPointerException, so every test fails at construction.
   */
  private final File _depot = new File(System.getenv("P4STUB_DEPOT_ROOT"));

  @Before
  public void emptyDepot() throws Exception {
    FileUtil.deleteRecursive(_depot);
    // The root is recreated after deletion so that later writes and p4 calls find it.
    _depot.mkdirs();
  }

  @Test
  public void savesAndLoadsADumpInTheDepot() throws Exception {
    // The format "2" yields the v2 folder and the -v2 suffix on the jar name checked below.
    APIDumpRepository repository = APIDumpRepositoryFactory.getFactory(REPOSITORY, "2");
    ProductVersion version = new ProductVersion("cc", "1.0.0");
    assertFalse(repository.hasDump(version));
    repository.saveDump(version, ByteStreams.newInputStreamSupplier(dump("cc", "1.0.0", "9.0.0", FOO).getBytes("UTF-8")));

    // A fresh save leaves the file opened for add rather than submitted, so fstat reports "action
    // add".
    assertTrue(new P4Util().performCommand("fstat", REPOSITORY + "/v2/apidump-cc-1.0.0-v2.jar").contains("... action add"));
    assertTrue(repository.hasDump(version));
    assertEquals(version, new APIDumpFile(repository.loadDump(version)).getDumpId());
  }

  @Test
  public void readsTheHeadRevisionOfAPathWithASpace() throws Exception {
    // The space in "a dir" checks that the path reaches p4 as one argument; a newly written file
    // is expected at revision 1.
    assertEquals("1", P4Util.perforceHeadRevision(write(new File(_depot, "a dir/file.txt"), "x").getPath()));
  }

  @Test
  public void checksBreakageWithTheDefaultConfigAndRepository() throws Exception {
    // The map entry cc:1.0.0:9.0.0 matches the product, version and platform version of the dump
    // saved next.
    write(new File(_depot, "tools/apidiff/etc/basedumpMap.xml"), config("main", null, "cc:1.0.0:9.0.0"));
    saveDump(REPOSITORY, "cc", "1.0.0", dump("cc", "1.0.0", "9.0.0", FOO));
    // The record lacks a version line, so the fix run below must insert one.
    File apidiffs = write(new File(_depot, "app-cc/cc-test/apidiff/apidiffs.txt"), "remove gw.api.Foo:bar()\nUse baz.\n");

    // The branch dump's Foo lacks bar(), so it breaks against 1.0.0; fix(true) makes the check
    // rewrite the record.
    APIBreaks breaks = new APIBreaks("cc").forVersions("1.0.0").fix(true)
        .branchDump(load(dump("cc", "Branch", "Branch", type("gw.api.Foo"))));
    try {
      breaks.assertNoAPIBreakage(apidiffs);
      // fail() throws an AssertionError with a null message, which the catch also takes; the
      // contains call then throws NullPointerException, so the test still fails.
      fail();
    } catch (AssertionError e) {
      assertTrue(e.getMessage(), e.getMessage().contains("opened for edit"));
    }
    // The fix inserts "ccBranch" between the feature line and the explanation and ends the record
    // with a blank line.
    assertEquals("remove gw.api.Foo:bar()\nccBranch\nUse baz.\n\n", read(apidiffs));
    assertTrue(new P4Util().localFile("//depot/app-cc/cc-test/apidiff/apidiffs.txt"), new P4Util().p4Fstat(apidiffs).contains("... action edit"));
    // With the record now naming the branch version, the same check without fix must pass.
    new APIBreaks("cc").forVersions("1.0.0").branchDump(load(dump("cc", "Branch", "Branch", type("gw.api.Foo"))))
        .assertNoAPIBreakage(apidiffs);
  }

  @Test
  public void reportsLoadTheBranchRecordsFromTheDepot() throws Exception {
    // The cc record below lives at apps/cc/apidiff, so the report is expected to put the product
    // code in place of @XX@.
    write(new File(_depot, "branches/main/branch.properties"),
        "apidiff.files.app=apps/@XX@/apidiff\napidiff.files.platform=platform/apidiff\n");
    write(new File(_depot, "branches/main/platform/apidiff/apidiffs.txt"), "remove gw.api.Pl\npl9.1.0\nGone.\n");
    write(new File(_depot, "branches/main/apps/cc/apidiff/apidiffs.txt"), "remove gw.api.Foo:bar()\ncc1.1.0\nGone.\n");
    saveDump(REPOSITORY, "cc", "1.0.0", dump("cc", "1.0.0", "9.0.0", FOO));
    // Version 1.1.0 adds gw.api.Added, which the report must list as a new type.
    saveDump(REPOSITORY, "cc", "1.1.0", dump("cc", "1.1.0", "9.1.0", FOO, type("gw.api.Added")));
    // The branch attribute must point at branches/main, where branch.properties was written.
    String map = config("main", null, "cc:1.0.0:9.0.0", "cc:1.1.0:9.1.0").replace("branch='main'", "branch='branches/main'");
    ReportConfiguration configuration = new ReportConfiguration();
    configuration.setConfig(FileUtil.lookupConfig(write(new File(_depot, "map.xml"), map).getPath()));
    configuration.setRepository(APIDumpRepositoryFactory.getFactory(REPOSITORY));
    configuration.setOverrides(Collections.<String, String>emptyMap());
    List<APIDiffFile> apiDiffs = new ArrayList<>();
    // The report fills this list, so its contents are checked after createReport.
    configuration.setApiDiffs(apiDiffs);
    StringWriter out = new StringWriter();

    new ProductReportGenerator(null, new SingleProductReportGenerator(new DumpLoader(),
        new ConsoleReportWriter(new SingleVersionAdditionsReportGenerator(), new PrintWriter(out)))).createReport(configuration);

    // Two records are expected, the platform one first and then the cc one.
    assertEquals(2, apiDiffs.size());
    assertEquals("remove gw.api.Pl", apiDiffs.get(0).getApiDiffs().get(0).getFullFeatureLine());
    assertEquals("remove gw.api.Foo:bar()", apiDiffs.get(1).getApiDiffs().get(0).getFullFeatureLine());
    assertTrue(out.toString(), out.toString().contains("gw.api.Added (new type)"));
  }
}
