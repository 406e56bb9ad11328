/*
 * Writes HTML upgrade reports from two cc dumps and an apidiffs file and checks their content.
 * report builds an ApiDiffReport whose title pattern takes the product name and the two versions
 * in {0}, {1} and {2}, as the asserted title shows. The first test writes one report per
 * ReportMode into one folder, plus an additions report and a link file, and reads the pages back;
 * the second follows a type through two renames over three dumps.
 */
package com.elnovio.apidiff.report;

import static com.elnovio.apidiff.Fixtures.*;
import static org.junit.Assert.*;

import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.report.changes.ReportMode;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableMap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.net.sf.cotta.TFileFactory;
import com.elnovio.apidiff.version.Version;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApiDiffReportTest {
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /**
   * A property rename, a type rename and a removal with a public description, all associated with
   * cc2.0.0.
   */
  private static final String APIDIFFS = "rename gw.api.Foo:Old gw.api.Foo:New\ncc2.0.0\n\n"
      + "rename gw.api.Bill gw.api.Statement\ncc2.0.0\n\n"
      + "remove gw.api.Foo:gone()\ncc2.0.0\nUse bar instead.\n";

  private ApiDiffReport report(ReportMode mode, APIDumpFile from, APIDumpFile to, String apidiffsText) throws Exception {
    File apidiffs = write(_tmp.newFile(), apidiffsText);
    ApiDiffReport report = new ApiDiffReport("Upgrade of {0} from {1} to {2}", "CC");
    report.setApp("cc");
    report.setFromBaseDump(from);
    report.setToBaseDump(to);
    report.setApiDiffs(Collections.singletonList(new APIDiffFile(TFileFactory.file(apidiffs))));
    report.setReportMode(mode);
    return report;
  }

  @Test
  public void writesTheHtmlReportOfEachMode() throws Exception {
    APIDumpFile from = load(dump("cc", "1.0.0", "9.0.0",
        type("gw.api.Foo", method("bar", "void", "int"), method("gone", "void"), property("Old", "int")),
        type("gw.api.Bill", method("settle", "void")),
        "<displaykey name='displaykey.Msg.Hello' value='Hello big world'/>"));
    APIDumpFile to = load(dump("cc", "2.0.0", "9.0.0",
        type("gw.api.Foo", method("bar", "void", "int"), property("New", "int"), method("fresh", "java.lang.String")),
        type("gw.api.Statement", method("settle", "void")),
        "<displaykey name='displaykey.Msg.Hello' value='Hello small world'/>"));
    // The folder for CC from 1.0.0 to 2.0.0, as ReportUtil names it.
    File dir = new File(_tmp.getRoot(), ReportUtil.outputPath("CC", new Version("1.0.0"), new Version("2.0.0")));

    for (ReportMode mode : ReportMode.values()) {
      ApiDiffReport report = report(mode, from, to, APIDIFFS);
      // All dumps of the range are passed in, from first to last.
      report.generateAll(Lists.newArrayList(from, to));
      ReportUtil.writeReport(report, dir);
    }
    ApiDiffReport additions = report(ReportMode.ADD_ONLY, from, to, APIDIFFS);
    additions.generateAdditions(Lists.newArrayList(from, to));
    ReportUtil.writeReport(additions, new File(dir, "additions"));
    // Maps a report path, relative to the root, to the label shown for it in the list page.
    ReportUtil.writeLinkFile(ImmutableMap.of("CC/Report_all.html", "CC all"), _tmp.getRoot());

    String changes = read(new File(dir, "Report_change_only.html"));
    assertTrue(changes, changes.contains("Upgrade of CC from 1.0.0 to 2.0.0"));
    assertTrue(changes, changes.contains("gone") && changes.contains("Use bar instead."));
    assertTrue(changes, changes.contains("renamed to property") && changes.contains("New"));
    // The removed property's getters go with it, but Foo never had a setter.
    assertTrue(changes, changes.contains("getOld") && !changes.contains("setOld"));
    // The word that left the display key value is marked as removed.
    assertTrue(changes, changes.contains("<span class=\"remove\">big</span>"));
    // In the To row the changed word is new text, not struck through.
    assertTrue(changes, changes.contains("<span class=\"add\">small</span>"));
    // The additions report holds the new method fresh.
    assertTrue(read(new File(dir, "additions/Report_add_only.html")).contains("fresh"));
    // The deprecation-only report leaves out the removal of gone.
    assertFalse(read(new File(dir, "Report_deprecation_only.html")).contains("gone"));
    String all = read(new File(dir, "Report_all.html"));
    // The all report shows the type rename with the new name in bold.
    assertTrue(all, all.contains("fresh") && all.contains("renamed to <b>gw.api.Statement</b>"));
    // A method that the renamed type kept is no addition.
    assertFalse(all, all.contains("settle"));
    // The renamed property is not deprecated in the new dump.
    assertFalse(all, all.contains("<td>deprecated</td>"));
    // index.html holds the frame that the list page's links open reports in.
    assertTrue(read(new File(dir, "index.html")).contains("reportFrame"));
    assertTrue(new File(dir, "Html.xslt").isFile() && new File(dir, "upgradediff_report_overview.html").isFile());
    assertTrue(read(new File(_tmp.getRoot(), "upgradediff_report_list.html")).contains("target=\"reportFrame\">CC all"));
  }

  @Test
  public void followsATypeRenamedTwiceInModeAll() throws Exception {
    APIDumpFile v1 = load(dump("cc", "1.0.0", "9.0.0", type("gw.api.A", method("settle", "void"))));
    APIDumpFile v2 = load(dump("cc", "2.0.0", "9.0.0", type("gw.api.B", method("settle", "void"))));
    APIDumpFile v3 = load(dump("cc", "3.0.0", "9.0.0", type("gw.api.C", method("settle", "void"))));
    // Each rename is associated with the version that made it, while the report's ends are only v1
    // and v3.
    ApiDiffReport report = report(ReportMode.ALL, v1, v3, "rename gw.api.A gw.api.B\ncc2.0.0\n\nrename gw.api.B gw.api.C\ncc3.0.0\n\n");
    report.generateAll(Lists.newArrayList(v1, v2, v3));
    ReportUtil.writeReport(report, _tmp.getRoot());

    // The report shows the final name C, having followed A to B at v2 and B to C at v3.
    assertTrue(read(new File(_tmp.getRoot(), "Report_all.html")).contains("renamed to <b>gw.api.C</b>"));
  }
}
