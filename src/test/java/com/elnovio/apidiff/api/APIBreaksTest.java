/*
 * Tests APIBreaks, which compares a branch dump against base dumps saved in a temporary repository
 * and checks the differences against the records of an apidiffs file. setUp writes a configuration
 * naming cc 1.0.0 and 1.1.0 and saves a dump for each, and 1.1.0 adds qux(int) to gw.api.Foo, so a
 * branch built from FOO_10 has lost that method. Each test builds an APIBreaks through its chained
 * setters and writes an apidiffs file. It then either expects the check to pass or uses failureOf
 * to catch the AssertionError and assert on its message.
 */
package com.elnovio.apidiff.api;

import static com.elnovio.apidiff.Fixtures.*;
import static org.junit.Assert.*;

import com.elnovio.apidiff.apidump.APIDumpFile;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleMethodRecord;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class APIBreaksTest {
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private static final String FOO_10 = type("gw.api.Foo", method("bar", "java.lang.String"), property("Baz", "int"));
  /**
   * Same as FOO_10 plus a qux method returning void and taking an int, which feature lines print
   * as qux(int).
   */
  private static final String FOO_11 = type("gw.api.Foo", method("bar", "java.lang.String"), property("Baz", "int"),
      method("qux", "void", "int"));

  private String _config;
  private String _repository;

  @Before
  public void setUp() throws Exception {
    // The versions listed here are the ones of the two dumps saved below; write returns the file,
    // so its path can be kept for every APIBreaks built in the tests.
    _config = write(new File(_tmp.getRoot(), "basedumpMap.xml"),
        config("main", null, "cc:1.0.0:9.0.0", "cc:1.1.0:9.1.0")).getPath();
    _repository = new File(_tmp.getRoot(), "repository").getPath();
    saveDump(_repository, "cc", "1.0.0", dump("cc", "1.0.0", "9.0.0", FOO_10));
    saveDump(_repository, "cc", "1.1.0", dump("cc", "1.1.0", "9.1.0", FOO_11));
  }

  /**
   * Loads the given type text as a cc dump whose version is Branch and compares it over the 1.0.0
   * to 1.1.0 range; records found for this dump carry the association ccBranch, as the later
   * assertions show.
   */
  private APIBreaks breaks(String branch) throws Exception {
    return new APIBreaks("cc", _config).forVersions("1.0.0", "1.1.0").repository(_repository)
        .branchDump(load(dump("cc", "Branch", "Branch", branch)));
  }

  @Test
  public void passesWhenTheBranchKeepsEveryFeature() throws Exception {
    // The branch has every feature of 1.1.0, so a file holding only a header comment line passes.
    breaks(FOO_11).assertNoAPIBreakage(write(_tmp.newFile("apidiffs.txt"), "# header\n"));
  }

  /**
   * Like Runnable but allowed to throw checked exceptions, so lambdas calling the assert methods
   * of APIBreaks can be handed to failureOf.
   */
  private interface Check {
    void run() throws Exception;
  }

  /** The message of the AssertionError that the check fails with. */
  private static String failureOf(Check check) throws Exception {
    try {
      check.run();
    } catch (AssertionError e) {
      return e.getMessage();
    }
    // Reached only when run returns normally; it sits outside the try, so this AssertionError is
    // not caught and returned as a message.
    throw new AssertionError("the check passed");
  }

  private static String assertFails(APIBreaks breaks, File apidiffs) throws Exception {
    return failureOf(() -> breaks.assertNoAPIBreakage(apidiffs));
  }

  @Test
  public void failsOnAnUnrecordedRemoval() throws Exception {
    String message = assertFails(breaks(FOO_10), write(_tmp.newFile("apidiffs.txt"), "# header\n"));
    // The unrecorded break is reported in the same command line format that the apidiffs file
    // uses.
    assertTrue(message, message.contains("remove gw.api.Foo:qux(int)"));
  }

  @Test
  public void failsOnARecordedRemovalOfAFeatureThatStays() throws Exception {
    // The record is associated with cc1.1.0, yet the branch still has qux, so no break matches it
    // and the check reports it as unused.
    String message = assertFails(breaks(FOO_11), write(_tmp.newFile("apidiffs.txt"), "remove gw.api.Foo:qux(int)\ncc1.1.0\nGone.\n"));
    assertTrue(message, message.contains("unused records"));
  }

  @Test
  public void failsOnDuplicateRecordsAndOnARenameToAMissingFeature() throws Exception {
    String record = "remove gw.api.Foo:qux(int)\nccBranch\nGone.\n\n";
    // The same record twice, both associated with the branch, is a duplicate that the check cannot
    // resolve.
    String message = assertFails(breaks(FOO_10), write(_tmp.newFile("duplicates.txt"), record + record));
    assertTrue(message, message.contains("unresolvable duplicate records"));
    // quux(int) exists in neither dump, so the rename points at a feature that is not there.
    message = assertFails(breaks(FOO_10), write(_tmp.newFile("rename.txt"), "rename gw.api.Foo:qux(int) gw.api.Foo:quux(int)\nccBranch\n"));
    assertTrue(message, message.contains("rename records with invalid destinations"));
  }

  @Test
  public void fixAssociatesTheRecordedRemovalAndCleanDropsTheUnusedRecord() throws Exception {
    // The first record has no association line and the second names a method that is in no dump.
    File apidiffs = write(_tmp.newFile("apidiffs.txt"),
        "remove gw.api.Foo:qux(int)\nUse bar.\n\nremove gw.api.Foo:never()\ncc1.1.0\nNever there.\n");
    // With fix(true) and clean(true) the check rewrites the file on disk but still fails, with a
    // message saying the file was opened for edit.
    String message = assertFails(breaks(FOO_10).fix(true).clean(true), apidiffs);
    assertTrue(message, message.contains("opened for edit"));
    // ccBranch was inserted under the qux record, and the never() record was dropped together with
    // its separator.
    assertEquals("remove gw.api.Foo:qux(int)\nccBranch\nUse bar.\n\n", read(apidiffs));
    // The rewritten file passes a plain check against the same branch.
    breaks(FOO_10).assertNoAPIBreakage(apidiffs);
  }

  @Test
  public void publicDescriptionCheckFailsOnARemovalWithoutDescription() throws Exception {
    // This check is run with no versions, repository or branch dump set.
    APIBreaks breaks = new APIBreaks("cc", _config);
    File apidiffs = write(_tmp.newFile("apidiffs.txt"), "remove gw.api.Foo:qux(int)\ncc1.1.0\n");
    String message = failureOf(() -> breaks.assertPublicDescriptionsOk(apidiffs, true));
    assertTrue(message, message.contains("missing a public description"));
    // Adding a description line under the same record lets the check pass; write returns the file,
    // so it goes straight in.
    breaks.assertPublicDescriptionsOk(write(apidiffs, "remove gw.api.Foo:qux(int)\ncc1.1.0\nUse bar.\n"), true);
  }

  @Test
  public void publicDescriptionCheckFailsOnARenameWithDescriptionAndOnOtherAppsRecords() throws Exception {
    APIBreaks breaks = new APIBreaks("cc", _config).printDifferences(false);
    // A rename record that carries a description line is reported as needing changes.
    File apidiffs = write(_tmp.newFile("apidiffs.txt"), "rename gw.api.Foo:Old gw.api.Foo:New\ncc1.1.0\nNot allowed.\n");
    String message = failureOf(() -> breaks.assertPublicDescriptionsOk(apidiffs, false));
    assertTrue(message, message.contains("requires changes"));
    // The association names ab, which is not the cc product this APIBreaks was made for.
    write(apidiffs, "remove gw.api.Foo:qux(int)\nab1.1.0\nUse bar.\n");
    message = failureOf(() -> breaks.assertPublicDescriptionsOk(apidiffs, true));
    assertTrue(message, message.contains("records for other applications"));
  }

  @Test
  public void branchCheckDumpsTheRunningProduct() throws Exception {
    // Replaces the saved 1.1.0 dump with one holding only gw.api.contact.Contact, so the result
    // depends on what the produced branch dump contains.
    saveDump(_repository, "cc", "1.1.0", dump("cc", "1.1.0", "9.1.0",
        type("gw.api.contact.Contact", method("getName", "java.lang.String"), method("getFax", "java.lang.String"))));
    File cache = new File(_tmp.getRoot(), "cache");
    // forBranch with a development version and dumpBranch(cache) make the check produce the branch
    // dump itself rather than take one from branchDump.
    APIBreaks breaks = new APIBreaks("cc", _config).forBranch("main", "1.2.0.dev.3").repository(_repository).dumpBranch(cache);
    String message = assertFails(breaks, write(_tmp.newFile("apidiffs.txt"), ""));
    // getFax is missing from the produced dump, so its removal is reported with the branch
    // association, while getName is kept.
    assertTrue(message, message.contains("remove gw.api.contact.Contact:getFax()\nccBranch"));
    assertFalse(message, message.contains("getName"));
    // The produced dump is kept in the cache folder as cc-dump.xml.
    assertTrue(read(new File(cache, "cc-dump.xml")).contains("addPhoneNumber"));
  }

  @Test
  public void platformCheckKeepsRecordsSharedByAllProducts() throws Exception {
    // A separate configuration for pl that lists a cc dump and an ab dump.
    String config = write(new File(_tmp.getRoot(), "pl.xml"), config("main", null, "cc:1.0.0:9.0.0", "ab:1.0.0:9.1.0")).getPath();
    String shared = method("shared", "void");
    saveDump(_repository, "cc", "1.0.0", dump("cc", "1.0.0", "9.0.0", type("gw.api.Foo", shared, method("ccOnly", "void"))));
    // shared is in both product dumps, ccOnly only in the cc one.
    saveDump(_repository, "ab", "1.0.0", dump("ab", "1.0.0", "9.1.0", type("gw.api.Foo", shared)));
    Map<String, String> versions = new HashMap<>();
    versions.put("cc", "1.1.0");
    versions.put("ab", "1.1.0");
    // The pl branch dump has gw.api.Foo with no members, so both methods are gone from it.
    APIBreaks breaks = new APIBreaks("pl", config).forBranch("main", versions).repository(_repository)
        .branchDump(load(dump("pl", "Branch", "Branch", type("gw.api.Foo"))));
    String message = assertFails(breaks, write(_tmp.newFile("apidiffs.txt"), ""));
    // The removal of a method found in every product's dump is reported, while ccOnly, found in cc
    // alone, is left out.
    assertTrue(message, message.contains("remove gw.api.Foo:shared()"));
    assertFalse(message, message.contains("ccOnly"));
  }

  @Test
  public void deliversTheBranchDumpOfTheRunningProduct() throws Exception {
    // The output root is the temporary folder, and the three strings after it appear in the name
    // of the delivered file.
    new APIBreaks("cc", _config).deliverUpgradeDiffFile("main", _tmp.getRoot().getPath(), "42", "lin", "1.2.0");
    // The delivered dump lands in the v1.1 folder with branch, the passed strings and the product
    // in its name.
    File delivered = new File(_tmp.getRoot(), "v1.1/dump-main-42-lin-cc-1.2.0.xml");
    APIDumpFile dump = new APIDumpFile(com.elnovio.apidiff.shaded.com.google.common.io.Files.newInputStreamSupplier(delivered));
    assertEquals("cc", dump.getDumpId().getApp());
    assertTrue(dump.containsFeature(new SimpleMethodRecord(new SimpleBasicTypeRecord("gw.api.contact.ContactBook"), "find", "java.lang.String")));
  }
}
