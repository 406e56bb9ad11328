/*
 * Holds one recorded API change: the feature it concerns, the product versions tied to it,
 * free-text comments, annotations and the place it was read from. Subclasses supply the command
 * word, and toString renders the record in its text form: the command and feature line, then the
 * sorted associated versions, the developer comment, one line per annotation and the public
 * description. Associated versions sit in a map keyed by app name, and getAssociatedDump(from, to)
 * searches that map for the version that falls between two dumps. The match and duplicate state
 * objects are created once and handed out for callers to change.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.apidump.APIDumpFileComparator;
import com.elnovio.apidiff.features.simple.ISimplePrimaryRecord;
import com.elnovio.apidiff.file.APIDiffUtil;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.shaded.net.sf.cotta.TFile;
import com.elnovio.apidiff.version.NameProductVersionPredicate;
import com.elnovio.apidiff.version.ProductVersion;
import com.elnovio.apidiff.version.Version;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * APIDiff represents all information about an API change
 * <br>
 * invariant: feature != null
 * <br>
 */
public abstract class APIDiff<F extends ISimplePrimaryRecord> {
  private final F _feature;
  /**
   * Keyed by ProductVersion.getApp(), so a record holds at most one version per application name.
   */
  private HashMap<String, ProductVersion> _associatedDumps;
  private APIDiffMatchState _matchState;
  private APIDiffDuplicateState _duplicateState;
  private String _publicDescription;
  private TFile _sourceFile;
  private String _devComment;
  private int _lineNumber;
  /**
   * Starts as the immutable empty map, so toString prints no annotation lines until setAnnotations
   * is called.
   */
  private Map<ApiDiffAnnotation, String> _annotations = Collections.emptyMap();

  protected APIDiff(F feature) {
    _feature = feature;
    _associatedDumps = new HashMap<String, ProductVersion>();
    _matchState = new APIDiffMatchState();
    _duplicateState = new APIDiffDuplicateState();
  }

  /**
   * Compares class, feature, line number, both comments, associated dumps and source file;
   * annotations and the match and duplicate states are not part of equality.
   */
  public boolean equals(Object other) {
    return other != null &&
        getClass().equals(other.getClass()) &&
        getFeature().equals(((APIDiff) other).getFeature()) &&
        _lineNumber == ((APIDiff) other)._lineNumber &&
        ((_devComment == ((APIDiff) other)._devComment) ||
            (_devComment != null && _devComment.equals(((APIDiff) other)._devComment))) &&
        ((_publicDescription == ((APIDiff) other)._publicDescription) ||
            (_publicDescription != null && _publicDescription.equals(((APIDiff) other)._publicDescription))) &&
        ((_associatedDumps == ((APIDiff) other)._associatedDumps) ||
            (_associatedDumps != null && _associatedDumps.equals(((APIDiff) other)._associatedDumps))) &&
        ((_sourceFile == ((APIDiff) other)._sourceFile) ||
            (_sourceFile != null && _sourceFile.equals(((APIDiff) other)._sourceFile)));

  }

  /**
   * Uses only fields that equals also compares, so equal records get equal hashes; feature and
   * source file are left out of the hash.
   */
  public int hashCode() {
    int result;
    result = _associatedDumps != null ? _associatedDumps.hashCode() : 0;
    result = 31 * result + (_publicDescription != null ? _publicDescription.hashCode() : 0);
    result = 31 * result + (_devComment != null ? _devComment.hashCode() : 0);
    result = 31 * result + _lineNumber;
    return result;
  }

  /**
   * Does nothing here; subclasses may override it to check the record against a comparison
   * context.
   */
  public void validate(APIDumpFileComparator.ComparisonContext context) {
  }

  public final String getDevComment() {
    return _devComment;
  }

  public final String getPublicDescription() {
    return _publicDescription;
  }

  public final int getLineNumber() {
    return _lineNumber;
  }

  public final void setLineNumber(int lineNumber) {
    _lineNumber = lineNumber;
  }

  public final Collection<ProductVersion> getAssociatedDumps() {
    return _associatedDumps.values();
  }

  /**
   * Returns the associated dump for which the versions from and to define a version range that includes
   * a given version.
   *
   * @param fromDump specifies the lower end of the version range to test
   * @param toDump   specifies the upper end of the version range to test
   * @return the matching associated dump, or null if none is found
   */
  public ProductVersion getAssociatedDump(APIDumpFile fromDump, APIDumpFile toDump) {
    // First we look for an association to the platform: regardless of the app name ...
    ProductVersion plVersion = getAssociatedDump(ProductVersion.PL);
    // The platform entry wins whenever it lies in the platform version range, even if an app entry
    // would also match.
    if (plVersion != null) {
      if (inRange(plVersion.getVersion(), fromDump.getPlatformVersion(), toDump.getPlatformVersion())) {
        return plVersion;
      }
    }

    // ... if there is no such association, then we look for an association with the application.
    if (fromDump.getDumpId().getApp().equals(toDump.getDumpId().getApp())) {
      // Only reached when both dumps belong to the same app, because the map is searched under
      // that single app name.
      ProductVersion appVersion = getAssociatedDump(fromDump.getDumpId().getApp());
      if (appVersion != null) {
        if (inRange(appVersion.getVersion(), fromDump.getDumpId().getVersion(), toDump.getDumpId().getVersion())) {
          return appVersion;
        }
      }
    }
    return null;
  }

  /**
   * The lower bound is exclusive and the upper bound inclusive; a null lower bound is open, but a
   * null upper bound makes every check false. With from 1.0 and to 2.0, 1.0 is out, 1.5 and 2.0
   * are in, and 2.1 is out.
   */
  private boolean inRange(Version checked, Version from, Version to) {
    return (from == null || from.compareTo(checked) < 0) && (to != null && checked.compareTo(to) <= 0);
  }

  public final void addAssociatedDump(ProductVersion dumpId) {
    // A second version for the same app replaces the first in the map; with assertions enabled the
    // assert then fails, quoting the record text.
    ProductVersion dup = _associatedDumps.put(dumpId.getApp(), dumpId);
    assert dup == null : "Duplicate line in apidiffs.txt: " + toString();
  }

  public void removeAssociatedDumps(Predicate<ProductVersion> predicate) {
    // filterValues returns a live view, so clearing it deletes the matching entries from the
    // backing map.
    Maps.filterValues(_associatedDumps, predicate).clear();
  }

  public final String getAssociatedDumpString() {
    // Copying into a TreeSet puts the versions in their natural order, so the output does not
    // depend on HashMap iteration order.
    return APIDiffUtil.join(new TreeSet<ProductVersion>(_associatedDumps.values()).toArray(), ',');
  }

  public final void setDevComment(String comment) {
    _devComment = comment;
  }

  public final void setPublicDescription(String description) {
    _publicDescription = description;
  }

  public String getFeatureLine() {
    return getFeature().toString();
  }

  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getCommand());
    sb.append(' ');
    sb.append(getFeatureLine()).append("\n");
    if (_associatedDumps.size() > 0) {
      sb.append(getAssociatedDumpString()).append("\n");
    }
    if (_devComment != null && _devComment.length() > 0) {
      // Dev comments are written as comment lines; a leading hash is added only if the stored text
      // lacks one.
      if (!_devComment.startsWith("#")) {
        sb.append("#");
      }
      sb.append(_devComment).append("\n");
    }
    for (Map.Entry<ApiDiffAnnotation, String> kv : _annotations.entrySet()) {
      sb.append("@").append(kv.getKey().getValue());
      if (kv.getValue() != null) {
        sb.append(" ").append(kv.getValue());
      }
      sb.append("\n");
    }
    if (_publicDescription != null && _publicDescription.length() > 0) {
      sb.append(_publicDescription).append("\n");
    }
    return sb.toString();
  }

  /**
   * The keyword that opens the rendered text, such as add for AddAPIDiff.
   */
  protected abstract String getCommand();

  public void setSourceFile(TFile sourceFile) {
    _sourceFile = sourceFile;
  }

  public TFile getSourceFile() {
    return _sourceFile;
  }

  public String getFullFeatureLine() {
    return getCommand() + " " + getFeatureLine();
  }

  public APIDiffMatchState getMatchState() {
    return _matchState;
  }

  public final F getFeature() {
    return _feature;
  }

  public APIDiffDuplicateState getDuplicateState() {
    return _duplicateState;
  }

  public ProductVersion getAssociatedDump(String appName) {
    return _associatedDumps.get(appName);
  }


  public void removeAssociatedDump(String appName) {
    removeAssociatedDumps(new NameProductVersionPredicate(appName));
  }

  public Map<ApiDiffAnnotation, String> getAnnotations() {
    return _annotations;
  }

  public void setAnnotations(final Map<ApiDiffAnnotation, String> annotations) {
    _annotations = annotations;
  }
}
