/*
 * Loads a text file of API diff records into memory, lets callers filter, remove and sort them,
 * and writes them back only when the records differ from what is on disk. The constructor does all
 * parsing: leading # lines become the header comment, and each block separated by blank lines
 * becomes one APIDiff built by APIDiffBuilder. Each comparison with disk rereads the file with the
 * same branch setting, so edits live only in the list until saveChanges.
 */
package com.elnovio.apidiff.file;

import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.records.APIDiffBuilder;
import com.elnovio.apidiff.shaded.com.google.common.base.Charsets;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.com.google.common.io.ByteStreams;
import com.elnovio.apidiff.shaded.net.sf.cotta.TFile;
import com.elnovio.apidiff.util.FileUtil;
import com.elnovio.apidiff.util.P4Util;
import com.elnovio.apidiff.util.ScmAdapterException;
import com.elnovio.apidiff.version.ProductVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class APIDiffFile implements Iterable<APIDiff> {
  private TFile _sourceFile;
  private String _headerComment;
  /**
   * Holds records in file order until sortRecords runs; the iterator and subclasses see this same
   * list.
   */
  protected List<APIDiff> _apiDiffs = new ArrayList<APIDiff>();

  // This matches only globally associated builds like ci1.7.0 or ciBranch, not workspace.online and such.
  private static final String ASSOCIATED_DUMPS_REGEX = "^(?:[a-z]{2}(?:\\d+\\.\\d+\\.\\d+|Branch))(?:\\s*,\\s*[a-z]{2}(?:\\d+\\.\\d+\\.\\d+|Branch))*$";
  /**
   * When set, branch associations are stripped from every record after parsing, and every reread
   * of the file uses the same setting.
   */
  private final boolean _ignoreBranches;

  public APIDiffFile(TFile sourceFile) throws IOException {
    this(sourceFile, false);
  }

  public APIDiffFile(TFile sourceFile, boolean ignoreBranches) throws IOException {
    _sourceFile = sourceFile;
    _ignoreBranches = ignoreBranches;
    parseApiDiffs();
  }

  protected void parseApiDiffs() throws IOException {
    // Input is always read as UTF-8, whatever the platform default is. The file is read whole and
    // closed before parsing.
    Reader in;
    try (InputStream stream = _sourceFile.inputStream()) {
      in = new StringReader(new String(ByteStreams.toByteArray(stream), Charsets.UTF_8));
    }

    LineNumberReader reader = new LineNumberReader(new BufferedReader(in));

    StringBuilder headerComment = new StringBuilder();
    // The header is the unbroken run of # lines at the top, trimmed and joined with newlines. The
    // first other line, even a blank one, ends the header and passes to the record loop.
    String line = reader.readLine();
    if (line != null) {
      do {
        line = line.trim();
        if (!line.startsWith("#")) {
          break;
        }
        if (headerComment.length() > 0) {
          headerComment.append("\n");
        }
        headerComment.append(line);
      } while (null != (line = reader.readLine()));
    }

    APIDiffBuilder currentRecordBuilder = null;
    if (line != null) {
      do {
        // Lines are trimmed, so indentation never affects how they are classified below.
        line = line.trim();

        // A blank line closes the record in progress, and a run of blank lines never yields an
        // empty record.
        if (line.length() == 0) {
          if (currentRecordBuilder != null) {
            _apiDiffs.add(currentRecordBuilder.create());
            currentRecordBuilder = null;
          }
          continue;
        }

        // The first nonblank line of a block starts a record, with getLineNumber giving the number
        // of the line just read. A parse failure is rethrown with the file path prefixed.
        if (currentRecordBuilder == null) {
          try {
            currentRecordBuilder = new APIDiffBuilder(line, reader.getLineNumber(), this);
          } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("File: " + _sourceFile.path() + ":" + e.getMessage(), e);
          }
        } else if (line.matches(ASSOCIATED_DUMPS_REGEX)) {
          // This test comes before the # and @ checks, so a line like ab1.2.3, cdBranch counts as
          // an associated-build line, while unmatched text falls through to the public
          // description.
          currentRecordBuilder.addAssociatedBuildLine(line);
        } else if (line.startsWith("#")) {
          currentRecordBuilder.appendDevComment(line);
        } else if (line.startsWith("@")) {
          currentRecordBuilder.appendAnnotation(line);
        } else {
          currentRecordBuilder.appendPublicDescription(line);
        }
      } while (null != (line = reader.readLine()));
    }

    if (headerComment.length() > 0) {
      _headerComment = headerComment.toString();
    }
    // The last record needs no trailing blank line because it is added here.
    if (currentRecordBuilder != null) {
      _apiDiffs.add(currentRecordBuilder.create());
    }

    if (_ignoreBranches) {
      for (APIDiff apiDiff : _apiDiffs) {
        apiDiff.removeAssociatedDumps(new Predicate<ProductVersion>() {

          @Override
          public boolean apply(ProductVersion productVersion) {
            // Selects branch versions, so those associations are the ones removed.
            return productVersion.getVersion().isBranch();
          }
        });
      }
    }
  }

  public List<APIDiff> getApiDiffs() {
    return _apiDiffs;
  }

  /**
   * Returns a new list, so removing from it leaves this file unchanged, unlike the list from
   * getApiDiffs().
   */
  public List<APIDiff> getApiDiffs(Predicate<APIDiff> filter) {
    return Lists.newArrayList(Iterables.filter(_apiDiffs, filter));
  }

  public String getHeaderComment() {
    return _headerComment;
  }

  public TFile getSourceFile() {
    return _sourceFile;
  }

  /**
   * The hash uses only the record list, not the path or the header.
   */
  @Override
  public final int hashCode() {
    return _apiDiffs.hashCode();
  }

  public boolean isDifferentFromDisk() {
    try {
      // Only records are compared, so a change to the header alone counts as no difference. Each
      // call rereads the file, and read errors surface as unchecked exceptions.
      return !_apiDiffs.equals(new APIDiffFile(_sourceFile, _ignoreBranches)._apiDiffs);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString() {
    StringBuilder output = new StringBuilder();

    if (_headerComment != null) {
      output.append(_headerComment).append("\n\n");
    }

    for (APIDiff record : _apiDiffs) {
      output.append(record.toString()).append("\n");
    }
    return output.toString();
  }

  public void removeApiDiffs(Predicate<APIDiff> filter) {
    // Changes only the in-memory list; nothing reaches disk until saveChanges.
    Iterables.removeIf(_apiDiffs, filter);
  }

  public void printDifferences() throws IOException {
    StringBuilder sb = new StringBuilder()
            .append("APIBreakTest.testAPIBreakage will handle the following problems automatically when run with \"-DapiBreakTest.fix=true\"\n")
            .append("These changes are listed here for debugging purposes only.\n")
            .append(_sourceFile.path()).append("\n")
            .append("*** START AUTOMATIC RECORD REMOVALS ****\n");

    // Comparison uses record equality, so an edited record shows up twice: in its old form under
    // removals and in its new form under additions.
    APIDiffFile other = new APIDiffFile(_sourceFile, _ignoreBranches);

    for (APIDiff oldDiff : other._apiDiffs) {
      if (!_apiDiffs.contains(oldDiff)) {
        sb.append(oldDiff.toString()).append("\n");
      }
    }
    sb.append("*** END AUTOMATIC RECORD REMOVALS ****\n");

    sb.append("*** START AUTOMATIC RECORD ADDITIONS ****\n");

    for (APIDiff newDiff : _apiDiffs) {
      if (!other._apiDiffs.contains(newDiff)) {
        sb.append(newDiff.toString()).append("\n");
      }
    }
    sb.append("*** END AUTOMATIC RECORD ADDITIONS ****\n");

    UpgradeDiffLogger.TEST.info(sb.toString());
  }

  public void sortRecords() {
    // Sorts in place, and because list equality depends on order, a reorder alone makes the next
    // save write the file.
    Collections.sort(_apiDiffs, new Comparator<APIDiff>() {

      @Override
      public int compare(APIDiff o1, APIDiff o2) {
        return o1.getFullFeatureLine().compareTo(o2.getFullFeatureLine());
      }
    });
  }

  public boolean saveChanges() throws IOException {
    // The disk comparison comes first, so an unchanged file is neither checked out nor rewritten.
    boolean saved = isDifferentFromDisk();
    if (saved) {
      UpgradeDiffLogger.TEST.info("Contents of " + _sourceFile.path() + " differ from the current state of the exception file.  Saving content to disk.");
      // A checkout is attempted only for files on the physical file system.
      if (FileUtil.fileIsOnPhysicalFileSystem(_sourceFile)) {
        try {
          // check out the file from P4 so that the change can be saved.
          new P4Util().p4Edit(_sourceFile.toJavaFile());
        } catch (ScmAdapterException ex) {
          // Do not propagate the exception; the file is still written below.
          UpgradeDiffLogger.TEST.info("Failed to 'p4 edit' file, reason: ");
          ex.printStackTrace();
        }
      }
      // Writes the toString form: the header and a blank line, then each record followed by a
      // newline.
      _sourceFile.save(toString());
    } else {
      UpgradeDiffLogger.TEST.info("Contents of " + _sourceFile.path() + " are same as the current state of the exception file.  Not saving to disk.");
    }
    return saved;
  }

  @Override
  public Iterator<APIDiff> iterator() {
    return _apiDiffs.iterator();
  }
}
