/*
 * Holds a generic type variable's name and its bounding types, which are added one at a time
 * through addBoundingType.
 */
package com.elnovio.apidiff.features.api;

import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class APIGenericVariableRecord {

  private final String _name;
  private final List<APITypeRecord> _boundingTypes = Lists.newArrayList();

  public APIGenericVariableRecord(String name) {
    _name = name;
  }

  public String getName() {
    return _name;
  }

  public List<APITypeRecord> getBoundingTypes() {
    return _boundingTypes;
  }

  public void addBoundingType(APITypeRecord type) {
    _boundingTypes.add(type);
  }

  /**
   * Each bound is replaced in place by the lookup result, whether or not it is a basic type;
   * non-basic bounds are not asked to resolve their own contents here.
   */
  public void replacePlaceholdersWithFullTypes(Map<ISimpleTypeRecord, APIBasicTypeRecord> typesBySimple) {
    for (int i = 0; i < _boundingTypes.size(); i++) {
      APITypeRecord oldType = _boundingTypes.get(i);
      APITypeRecord newType = APITypeRecord.findMoreAppropriateTypeIfAvailable(oldType, typesBySimple);
      _boundingTypes.set(i, newType);
    }
  }

}
