/*
 * Tests that APIDiffFile parses an apidiffs file into typed records and writes the same text back.
 * CONTENT shows the layout: header comments, then records of a command line, a comma-separated
 * association line, lines starting with # or @, a public description, and a blank line between
 * records.
 */
package com.elnovio.apidiff.file;

import static com.elnovio.apidiff.Fixtures.*;
import static org.junit.Assert.*;

import com.elnovio.apidiff.records.RemoveMethodAPIDiff;
import com.elnovio.apidiff.records.RenamePropertyAPIDiff;
import com.elnovio.apidiff.shaded.net.sf.cotta.TFileFactory;
import com.elnovio.apidiff.version.ProductVersion;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class APIDiffFileTest {
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private static final String CONTENT = "# Exceptions of cc\n"
      + "# second header line\n\n"
      + "remove gw.api.Foo:bar(int, java.util.List<java.lang.String>)\n"
      + "cc1.1.0,pl9.1.0\n"
      + "#why it went\n"
      + "@FIXME\n"
      + "Use gw.api.Foo:baz instead.\n\n"
      + "rename gw.api.Foo:Old gw.api.Foo:New\n"
      + "ccBranch\n\n";

  @Test
  public void parsesRecordsAndWritesThemBackUnchanged() throws Exception {
    File file = write(_tmp.newFile("apidiffs.txt"), CONTENT);
    APIDiffFile diffs = new APIDiffFile(TFileFactory.file(file));

    assertEquals(2, diffs.getApiDiffs().size());
    assertTrue(diffs.getApiDiffs().get(0) instanceof RemoveMethodAPIDiff);
    // The # and @ lines are not part of the public description.
    assertEquals("Use gw.api.Foo:baz instead.", diffs.getApiDiffs().get(0).getPublicDescription());
    // The association pl9.1.0 is found by its product prefix pl.
    assertEquals(new ProductVersion("pl9.1.0"), diffs.getApiDiffs().get(0).getAssociatedDump("pl"));
    assertTrue(diffs.getApiDiffs().get(1) instanceof RenamePropertyAPIDiff);
    // toString reproduces the file exactly, headers and blank lines included.
    assertEquals(CONTENT, diffs.toString());
    // Since the text matches, the parsed file does not differ from disk.
    assertFalse(diffs.isDifferentFromDisk());
  }

  @Test
  public void ignoringBranchesDropsBranchAssociations() throws Exception {
    // With the second argument true, the rename's only association, ccBranch, is dropped.
    APIDiffFile diffs = new APIDiffFile(TFileFactory.file(write(_tmp.newFile("apidiffs.txt"), CONTENT)), true);
    assertTrue(diffs.getApiDiffs().get(1).getAssociatedDumps().isEmpty());
  }

  @Test(expected = IllegalArgumentException.class)
  public void rejectsAnUnknownCommand() throws Exception {
    // add is not a command an apidiffs file accepts, so parsing throws IllegalArgumentException.
    new APIDiffFile(TFileFactory.file(write(_tmp.newFile("apidiffs.txt"), "add gw.api.Foo\n")));
  }
}
