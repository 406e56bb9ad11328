/*
 * Splits a report's type-change snapshots into per-category lists by name prefix so report
 * generators can render each category separately. initialize must run before any of the maps are
 * read. It takes the snapshot set and display key diffs from an ApiDiffReport, then sortSnapshots
 * routes each snapshot to the API, entities, type keys or permissions list, or into a name-keyed
 * map for display keys, and sorts every list by type name. Display keys that only have diffs get a
 * null entry so they still show up.
 */
package com.elnovio.apidiff.report;

import com.elnovio.apidiff.report.changes.OwnedFeatureChangeWithSignature;
import com.elnovio.apidiff.report.changes.VersionTypeChangeSnapshot;
import com.elnovio.apidiff.report.changes.VersionTypeChangeSnapshotSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sorts the report's snapshots into categories for the report generators
 */
public class ApiDiffGeneratorBase {

  protected static final String API = "API";
  protected static final String DISPLAY_KEYS = "Display Keys";
  protected static final String ENTITIES = "Entities";
  protected static final String TYPE_KEYS = "Type Keys";
  protected static final String PERMISSIONS = "Permissions";

  protected static final String ALL = "All";

  /**
   * The constructor gives each entry an empty list; sortSnapshots never adds to the DISPLAY_KEYS
   * list, since display keys go into _displayKeys instead.
   */
  protected static String [] CATEGORIES = {API, ENTITIES, DISPLAY_KEYS, TYPE_KEYS, PERMISSIONS};

  protected static final String DK_PREFIX = "displaykey.";
  protected static final String ENTITY_PREFIX = "entity.";
  protected static final String PERM_PREFIX = "perm.";
  protected static final String TK_PREFIX = "typekey.";

  protected VersionTypeChangeSnapshotSet _snapshotSet;
  /**
   * TreeMap keyed by the full display key name, so iteration follows natural string order; a null
   * value marks a key that has diffs but no snapshot.
   */
  protected Map<String, VersionTypeChangeSnapshot> _displayKeys;
  protected Map<String, List<VersionTypeChangeSnapshot>> _snapshots = new HashMap<String, List<VersionTypeChangeSnapshot>>();
  /**
   * Maps each category to the singular noun for what it holds, e.g. ENTITIES maps to "type".
   */
  protected Map<String, String> _categoryType;
  protected DisplayKeyDiffs _diffs;

  public ApiDiffGeneratorBase() {
    //init Map with types
    for (String category: CATEGORIES) {
      _snapshots.put(category, new ArrayList<VersionTypeChangeSnapshot>());
    }
    _categoryType = new HashMap<String, String>();
    _categoryType.put(API, "type");
    _categoryType.put(ENTITIES, "type");
    _categoryType.put(DISPLAY_KEYS, "display key");
    _categoryType.put(TYPE_KEYS, "type key");
    _categoryType.put(PERMISSIONS, "permission");

    _displayKeys = new TreeMap<String, VersionTypeChangeSnapshot>();
  }

  //initializes from the report's snapshots and display key diffs
  protected void initialize(ApiDiffReport report) {
    _snapshotSet = report.getSnapshots();
    _diffs = report.getDisplayKeyDiffs();
    // sortSnapshots reads both fields just assigned, so they must be set first.
    sortSnapshots();
  }

  //decide which category to put the snapshots in
  protected void sortSnapshots() {
    for (VersionTypeChangeSnapshot snapshot: _snapshotSet.getSnapshots()) {
      String name = snapshot.getTypeSignature().getName();
      // Prefixes are tested in this order, and a name matching none, such as "foo.Bar", falls to
      // API; a repeated display key name overwrites the earlier snapshot in the map.
      if (name.startsWith(DK_PREFIX)) {
        _displayKeys.put(name, snapshot);
      } else if (name.startsWith(ENTITY_PREFIX)) {
        _snapshots.get(ENTITIES).add(snapshot);
      } else if (name.startsWith(PERM_PREFIX)) {
        _snapshots.get(PERMISSIONS).add(snapshot);
      } else if (name.startsWith(TK_PREFIX)) {
        _snapshots.get(TYPE_KEYS).add(snapshot);
      } else {
        _snapshots.get(API).add(snapshot);
      }
    }

    //sort snapshots
    Comparator<VersionTypeChangeSnapshot> snapshotComparator = new SnapshotByName();
    // Sorting runs once all snapshots are placed; String.compareTo is case-sensitive, so "Zeta"
    // sorts before "alpha".
    for (List<VersionTypeChangeSnapshot> snapshots: _snapshots.values()) {
      Collections.sort(snapshots, snapshotComparator);
    }

    //Populate display key Map from diffs
    List<String> displayKeyDiffs = _diffs.getKeysWithDiffs();
    //if there are any display key diffs that haven't been accounted for yet, add them here to ensure proper rendering
    for (String displayKey: displayKeyDiffs) {
      // Keys that already have a snapshot keep it; only diff-only keys get a null placeholder.
      if (!_displayKeys.containsKey(displayKey)) {
        _displayKeys.put(displayKey, null);
      }
    }
  }

  /**
   * Compares full signature strings ignoring case, unlike SnapshotByName, which is case-sensitive.
   */
  protected class OwnedFeatureByName implements Comparator<OwnedFeatureChangeWithSignature> {
    @Override
    public int compare(OwnedFeatureChangeWithSignature o1, OwnedFeatureChangeWithSignature o2) {
      return o1.getSignature().toString().compareToIgnoreCase(o2.getSignature().toString());
    }
  }

  protected class SnapshotByName implements Comparator<VersionTypeChangeSnapshot> {
    @Override
    public int compare(VersionTypeChangeSnapshot o1, VersionTypeChangeSnapshot o2) {
      return o1.getTypeSignature().getName().compareTo(o2.getTypeSignature().getName());
    }
  }
}
