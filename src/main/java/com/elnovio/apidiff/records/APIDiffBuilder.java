/*
 * Collects the lines that make up one diff entry and turns them into an APIDiff. The constructor
 * parses the feature line through APIDiffFactory at once, so an unparseable line fails before
 * anything else is appended. Later calls gather comments, versions and annotations in buffers, and
 * create() copies them onto that one record and returns it.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.version.ProductVersion;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * APIDiffBuilder constructs an APIDiff
 */
public class APIDiffBuilder {
  private APIDiff _record;
  private StringBuilder _devComment;
  private StringBuilder _publicDescription;
  /**
   * A sorted set, so versions that compare equal are kept once and are added to the record in
   * sorted order.
   */
  private SortedSet<ProductVersion> _associatedDumps;
  private APIDiffFile _sourceFile;
  /**
   * Insertion-ordered, so annotations are rendered in the order they were appended.
   */
  private final Map<ApiDiffAnnotation, String> _annotations = Maps.newLinkedHashMap();

  public APIDiffBuilder(String featureLine, int lineNumber) {
    _record = APIDiffFactory.createExceptionRecord(featureLine, lineNumber);
    _devComment = new StringBuilder();
    _publicDescription = new StringBuilder();
    _associatedDumps = new TreeSet<ProductVersion>();
  }

  public APIDiffBuilder(String featureLine) {
    this(featureLine, 0);
  }

  public APIDiffBuilder(String featureLine, int lineNumber, APIDiffFile sourceFile) {
    this(featureLine, lineNumber);
    _sourceFile = sourceFile;
  }

  public APIDiffBuilder appendDevComment(String devComment) {
    if (_devComment.length() > 0) {
      // Dev comment pieces are joined with the platform line separator; the first piece gets no
      // separator.
      _devComment.append(System.getProperty("line.separator"));
    }
    _devComment.append(devComment);
    return this;
  }

  public APIDiffBuilder appendPublicDescription(String publicDescription) {
    if (_publicDescription.length() > 0) {
      // Description pieces are joined by a space followed by the line separator.
      _publicDescription.append(" ").append(System.getProperty("line.separator"));
    }
    _publicDescription.append(publicDescription);
    return this;
  }

  /**
   * Empty buffers leave the record's comment and description null rather than set to empty
   * strings.
   */
  public APIDiff create() {
    _record.setAnnotations(_annotations);
    if (_devComment.length() > 0) {
      _record.setDevComment(_devComment.toString());
    }
    if (_publicDescription.length() > 0) {
      _record.setPublicDescription(_publicDescription.toString());
    }
    for (ProductVersion dumpId : _associatedDumps) {
      _record.addAssociatedDump(dumpId);
    }
    if (_sourceFile != null) {
      _record.setSourceFile(_sourceFile.getSourceFile());
    }
    return _record;
  }

  public APIDiffBuilder addAssociatedBuildLine(String dumpIdList) {
    // All spaces are removed before splitting on commas, so "a, b" yields the ids "a" and "b".
    final List<String> buildList = Arrays.asList(dumpIdList.replace(" ", "").split(","));
    for (String id : buildList) {
      _associatedDumps.add(new ProductVersion(id));
    }
    return this;
  }

  public APIDiffBuilder addAssociatedBuild(ProductVersion associatedDump) {
    _associatedDumps.add(associatedDump);
    return this;
  }

  public APIDiffBuilder appendAnnotation(String line) {
    if (!line.startsWith("@")) {
      throw new IllegalArgumentException("Cannot parse: " + line);
    }
    final int spaceIdx = line.indexOf(" ");
    final String name;
    final String value;
    if (spaceIdx > -1) {
      name = line.substring(0, spaceIdx);
      value = line.substring(spaceIdx + 1);
    } else {
      name = line;
      value = null;
    }
    ApiDiffAnnotation annotation = Iterables.find(Arrays.asList(ApiDiffAnnotation.values()), new Predicate<ApiDiffAnnotation>() {
      @Override
      public boolean apply(ApiDiffAnnotation annotation) {
        // Matching is exact and case-sensitive against the at sign followed by the keyword.
        return ("@" + annotation.getValue()).equals(name);
      }
    }, null);

    if (annotation == null) {
      throw new IllegalArgumentException("'" + name + "' annotation not found");
    }
    return appendAnnotation(annotation, value);
  }

  public APIDiffBuilder appendAnnotation(ApiDiffAnnotation annotation, String value) {
    // Each annotation may appear once per entry; a repeat throws instead of overwriting the
    // earlier value.
    if (_annotations.containsKey(annotation)) {
      throw new IllegalArgumentException("Duplicated annotation: '" + annotation.getValue() + "'");
    }
    _annotations.put(annotation, value);
    return this;
  }
}
