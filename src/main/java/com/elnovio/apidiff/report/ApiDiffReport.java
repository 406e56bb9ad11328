/*
 * Builds the data behind one report: type-change snapshots across a range of API dump versions
 * plus display key diffs between two base dumps. Callers set the app, diff files and from/to base
 * dumps first. generateAdditions or generateAll then keeps only diff records tied to the base
 * dumps, asks the snapshot factory for snapshots over the sorted versions, and compares display
 * keys. In change modes generateAll also records type renames and appends synthetic removals for
 * getters, is-getters and setters of removed Java properties, checked against the Java types in
 * both base dumps. createTitle and createReportType format the header from the title pattern and
 * mode.
 */
package com.elnovio.apidiff.report;

import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.apidump.APIDumpTypeLoader;
import com.elnovio.apidiff.features.MethodSignature;
import com.elnovio.apidiff.features.PropertySignature;
import com.elnovio.apidiff.features.api.APIBasicTypeRecord;
import com.elnovio.apidiff.features.api.APIMethodRecord;
import com.elnovio.apidiff.features.api.APIPropertyRecord;
import com.elnovio.apidiff.features.api.APITypeRecord;
import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.report.changes.MethodChangeWithSignature;
import com.elnovio.apidiff.report.changes.MethodRemove;
import com.elnovio.apidiff.report.changes.OwnedFeatureAdd;
import com.elnovio.apidiff.report.changes.OwnedFeatureChangeWithSignature;
import com.elnovio.apidiff.report.changes.PropertyChangeWithSignature;
import com.elnovio.apidiff.report.changes.ReportMode;
import com.elnovio.apidiff.report.changes.TypeChange;
import com.elnovio.apidiff.report.changes.TypeRename;
import com.elnovio.apidiff.report.changes.VersionTypeChangeSnapshot;
import com.elnovio.apidiff.report.changes.VersionTypeChangeSnapshotSet;
import com.elnovio.apidiff.report.changes.VersionTypeChangeSnapshotSetFactory;
import com.elnovio.apidiff.shaded.com.google.common.base.Function;
import com.elnovio.apidiff.shaded.com.google.common.base.Preconditions;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.util.StringUtil;
import com.elnovio.apidiff.version.Version;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents all the diff info across multiple ApiDiffs
 */
public class ApiDiffReport {
  private String _app;
  private List<APIDiffFile> _apiDiffs;
  private APIDumpFile _fromBaseDump;
  private APIDumpFile _toBaseDump;

  private DisplayKeyDiffs _displayKeyDiffs;
  private VersionTypeChangeSnapshotSet _snapshots;

  /**
   * Old type name to new name; filled only by generateAll in change modes, and paramsMatch reads
   * it, so it must be built before checkJavaPropertyMethods runs.
   */
  private Map<String, String> _oldTypesRenamedToNewTypes;

  private Date _date;
  private String _titlePat;
  private String _appName;

  private ReportMode _reportMode;
  private Map<ReportMode, String> _reportModeToType;

  public ApiDiffReport(String titlePattern, String appName) {
    _date = new Date();

    _titlePat = titlePattern;
    _appName = appName;

    // Default mode until setReportMode changes it; generateAll reads it, generateAdditions ignores
    // it.
    _reportMode = ReportMode.CHANGE_ONLY;
    _reportModeToType = new HashMap<ReportMode, String>();
    _reportModeToType.put(ReportMode.ADD_ONLY, "Additions");
    _reportModeToType.put(ReportMode.CHANGE_ONLY, "Removals and Renames");
    _reportModeToType.put(ReportMode.DEPRECATION_ONLY, "Deprecations");
    _reportModeToType.put(ReportMode.ALL, "All");
  }

  public ReportMode getReportMode() {
    return _reportMode;
  }

  public void setReportMode(ReportMode reportMode) {
    _reportMode = reportMode;
  }

  public String createTitle() {
    // The pattern receives {0} the app name, {1} the from version and {2} the to version; both
    // base dumps must already be set or this throws NullPointerException.
    return MessageFormat.format(_titlePat, _appName, _fromBaseDump.getDumpId().getVersion(), _toBaseDump.getDumpId().getVersion());
  }

  public String createReportType() {
    // Returns null for any mode other than the four put here.
    return _reportModeToType.get(_reportMode);
  }

  public Date getDate() {
    return _date;
  }

  public String getApp() {
    return _app;
  }

  public void setApp(String app) {
    _app = app;
  }

  public void setApiDiffs(List<APIDiffFile> apiDiffs) {
    _apiDiffs = apiDiffs;
  }

  public void setFromBaseDump(APIDumpFile fromBaseDump) {
    _fromBaseDump = fromBaseDump;
  }

  public void setToBaseDump(APIDumpFile toBaseDump) {
    _toBaseDump = toBaseDump;
  }

  public DisplayKeyDiffs getDisplayKeyDiffs() {
    return _displayKeyDiffs;
  }

  public VersionTypeChangeSnapshotSet getSnapshots() {
    return _snapshots;
  }

  /**
   * Generates the snapshots of all additions across the given dump files.
   */
  public void generateAdditions(List<APIDumpFile> dumpFiles) {
    // Sorts the caller's list in place; versions are sorted separately below as well.
    Collections.sort(dumpFiles);
    List<Version> versions = Lists.newArrayList(Lists.transform(dumpFiles, new Function<APIDumpFile, Version>() {
      @Override
      public Version apply(APIDumpFile input) {
        return input.getDumpId().getVersion();
      }
    }));
    Collections.sort(versions);

    try {
      // Always uses ADD_ONLY whatever _reportMode is; checked exceptions from the factory are
      // rethrown wrapped in RuntimeException.
      _snapshots = VersionTypeChangeSnapshotSetFactory.makeAllSnapshotsSet(_app, versions, dumpFiles, diffFilter(), ReportMode.ADD_ONLY);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    _displayKeyDiffs = new DisplayKeyDiffs();
    // Display keys are compared only between the two base dumps, not the dumps in between.
    _displayKeyDiffs.checkDiffs(_fromBaseDump, _toBaseDump);
  }

  /**
   * Generates the snapshots of all changes between _fromBaseDump and _toBaseDump in the current report mode.
   */
  public void generateAll(List<APIDumpFile> dumps) {
    Collections.sort(dumps);
    List<APIDumpFile> dumpFiles = Lists.newArrayList(Iterables.filter(dumps, new Predicate<APIDumpFile>() {
      @Override
      public boolean apply(APIDumpFile input) {
        // Inclusive range: with from 1.0 and to 2.0, dumps 1.0, 1.5 and 2.0 are kept while 0.9 and
        // 2.1 are dropped.
        return  input.getDumpId().getVersion().compareTo(_fromBaseDump.getDumpId().getVersion()) >= 0 &&
                input.getDumpId().getVersion().compareTo(_toBaseDump.getDumpId().getVersion()) <= 0;
      }
    }));

    List<Version> versions = Lists.newArrayList(Lists.transform(dumpFiles, new Function<APIDumpFile, Version>() {
      @Override
      public Version apply(APIDumpFile input) {
        return input.getDumpId().getVersion();
      }
    }));
    Collections.sort(versions);

    try {
      _snapshots = VersionTypeChangeSnapshotSetFactory.makeAllSnapshotsSet(_app, versions, dumpFiles, diffFilter(), _reportMode);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    _displayKeyDiffs = new DisplayKeyDiffs();
    _displayKeyDiffs.checkDiffs(_fromBaseDump, _toBaseDump);

    // Other modes return here, so _oldTypesRenamedToNewTypes is never built for them.
    if (!ReportMode.isChangeMode(_reportMode)) {
      // Post processing only applies to change modes
      return;
    }

    _oldTypesRenamedToNewTypes = new HashMap<String, String>();
    // Keyed by the snapshot's own (old) type name; if two snapshots share a name, the later rename
    // wins.
    for(VersionTypeChangeSnapshot snapshot : _snapshots.getSnapshots()) {
      TypeChange typeChange = snapshot.getTypeChange();
      if (typeChange instanceof TypeRename) {
        TypeRename rename = (TypeRename)typeChange;
        _oldTypesRenamedToNewTypes.put(snapshot.getTypeSignature().getName(),
                rename.getRenamedSignature().getName());
      }
    }

    checkJavaPropertyMethods();
  }

  /**
   * Select only those api diff records relevant to this report.
   *
   * @return list of api diffs filtered from the currently set diff files
   */
  private List<APIDiff> diffFilter() {
    // Fails fast if setApiDiffs was never called, before any filtering.
    Preconditions.checkNotNull(_apiDiffs);

    int totalDiffCounter = 0;
    List<APIDiff> filteredDiffs = Lists.newArrayList();
    for (APIDiffFile apidiffsFile : _apiDiffs) {
      // Counts every record before filtering, only for the log line below.
      totalDiffCounter += apidiffsFile.getApiDiffs().size();
      List<APIDiff> diffList = apidiffsFile.getApiDiffs(new Predicate<APIDiff>() {
        public boolean apply(APIDiff apiDiff) {
          //TODO filter by to/from tags, not dumps
          return apiDiff.getAssociatedDump(_fromBaseDump, _toBaseDump) != null;
        }
      });
      filteredDiffs.addAll(diffList);
    }
    UpgradeDiffLogger.TEST.info("Found {} matching API diff records out of {} total", filteredDiffs.size(), totalDiffCounter);
    return filteredDiffs;
  }

  /**
   * For each snapshot whose type is a Java type in the from dump, adds removals for accessor
   * methods of its removed properties; the to record may be null when the type has no Java record
   * in the to dump.
   */
  private void checkJavaPropertyMethods() {
    // If a java type property is removed, then also remove the corresponding
    // getters/setters that would be removed as a consequence.

    Map<String, APIBasicTypeRecord> fromByName = getTypesByName(_fromBaseDump);
    Map<String, APIBasicTypeRecord> toByName = getTypesByName(_toBaseDump);

    for (VersionTypeChangeSnapshot snapshot : _snapshots.getSnapshots()) {
      String name = snapshot.getTypeSignature().getName();

      APIBasicTypeRecord from = fromByName.get(name);
      if (from != null) {
        addJavaPropertyMethods(snapshot, from, toByName.get(name));
      }
    }
  }

  /**
   * Only types loaded by the Java type loader are indexed, keyed by simple name; any failure
   * reading the dump, including errors, surfaces as a RuntimeException.
   */
  private Map<String, APIBasicTypeRecord> getTypesByName(APIDumpFile file) {
    Map<String, APIBasicTypeRecord> typesByName = new HashMap<String, APIBasicTypeRecord>();
    try {
      Map<SimpleBasicTypeRecord, APIBasicTypeRecord> types = file.getTypesBySimpleRepresentation();
      for (Map.Entry<SimpleBasicTypeRecord, APIBasicTypeRecord> entry : types.entrySet()) {
        APIBasicTypeRecord api = entry.getValue();
        if (APIDumpTypeLoader.JavaTypeLoader.equals(api.getTypeLoader())) {
          typesByName.put(entry.getKey().getName(), api);
        }
      }
      return typesByName;
    } catch (Throwable t) {
      throw new RuntimeException("Failed to read base apidump file", t);
    }
  }

  /**
   * Mutates the snapshot's own change list rather than returning new changes.
   */
  private void addJavaPropertyMethods(VersionTypeChangeSnapshot snapshot, APIBasicTypeRecord from, APIBasicTypeRecord to) {
    List<OwnedFeatureChangeWithSignature> changes = snapshot.getOwnedFeatureChanges();

    Set<MethodSignature> existingMethods = new HashSet<MethodSignature>();

    // Methods that already have a recorded change, so generated removals never duplicate them.
    for (MethodChangeWithSignature change : Iterables.filter(changes, MethodChangeWithSignature.class)) {
      existingMethods.add(change.getSignature());
    }

    List<OwnedFeatureChangeWithSignature> generated = null;

    for (PropertyChangeWithSignature change : Iterables.filter(changes, PropertyChangeWithSignature.class)) {
      // Added properties cannot take accessors away, so only other kinds of property change are
      // expanded.
      if (change.getChange() instanceof OwnedFeatureAdd) {
        continue;
      }

      PropertySignature sig = Preconditions.checkNotNull(change.getSignature());

      String propName = Preconditions.checkNotNull(sig.getName());

      APIPropertyRecord prop = null;
      try {
        // checkNotNull throws NullPointerException when the base type lacks the property, and the
        // catch skips it.
        prop = Preconditions.checkNotNull(from.getProperty(propName), change.getChange() + " Cannot find " + propName + " in list " + from.getProperties() + " for snapshot " + snapshot);
      } catch (NullPointerException e) {
        // Skip properties that cannot be found in the base type
        continue;
      }

      // For property "active" the candidates are getActive(), isActive() and setActive(T), where T
      // is the property's type.
      String base = StringUtil.capitalize(propName);
      List<MethodSignature> methods = new ArrayList<MethodSignature>(3);
      methods.add(new MethodSignature("get" + base, new ArrayList<ISimpleTypeRecord>()));
      methods.add(new MethodSignature("is" + base, new ArrayList<ISimpleTypeRecord>()));
      methods.add(new MethodSignature("set" + base, Arrays.asList(prop.getType().genSimple())));

      // Drop methods that the base type never had, and those that already have a change recorded
      // for this type
      Iterator<MethodSignature> iter = methods.iterator();
      while (iter.hasNext()) {
        MethodSignature method = iter.next();
        // A candidate survives only if the from type declares it and no change is recorded for it
        // yet.
        if (existingMethods.contains(method) || !methodStillExists(method, from)) {
          iter.remove();
        }
      }

      // With no to record, every surviving candidate is reported as removed.
      if (to != null) {
        // Remove methods that won't be removed when the property is removed

        Iterator<MethodSignature> methodIter = methods.iterator();
        while (methodIter.hasNext()) {
          // Accessors still present in the to type are dropped, e.g. if getActive() remains there
          // it is not reported.
          if (methodStillExists(methodIter.next(), to)) {
            methodIter.remove();
          }
        }
      }

      if (!methods.isEmpty()) {
        if (generated == null) {
          generated = new ArrayList<OwnedFeatureChangeWithSignature>();
        }

        // One MethodRemove instance is shared by all generated changes for this property, pointing
        // readers to it.
        MethodRemove removal = new MethodRemove("See property " + propName);
        for (MethodSignature method : methods) {
          generated.add(new MethodChangeWithSignature(method, removal));
        }
      }
    }

    // Append the generated methods at the *end* of the list
    if (generated != null) {
      // Appended after the existing changes in their current order, without re-sorting.
      changes.addAll(generated);
    }
  }

  /**
   * Matches on method name and parameter type strings only; return types are not compared.
   */
  private boolean methodStillExists(MethodSignature sig, APIBasicTypeRecord api) {
    String name = sig.getName();

    List<APIMethodRecord> methods = api.getMethods();
    for (APIMethodRecord method : methods) {
      if (name.equals(method.getName()) && paramsMatch(sig.getParameters(), method.getParameters())) {
        return true;
      }
    }
    return false;
  }

  private boolean paramsMatch(List<ISimpleTypeRecord> expected, List<APITypeRecord> actual) {
    int count = expected.size();
    // Differing arity never matches, so setActive(T) cannot match a no-argument method.
    if (count != actual.size()) {
      return false;
    }
    for (int i = 0; i < count; i++) {
      String paramType = expected.get(i).toString();

      // Expected types are translated through the rename map, so a parameter of old type "a.Old"
      // compares as "a.New" when that type was renamed.
      if (_oldTypesRenamedToNewTypes.containsKey(paramType)) {
        paramType = _oldTypesRenamedToNewTypes.get(paramType);
      }

      if (!paramType.equals(actual.get(i).toString())) {
        return false;
      }
    }
    return true;
  }
}
