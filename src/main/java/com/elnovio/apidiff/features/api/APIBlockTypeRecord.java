/*
 * Describes a type made of a return type and an ordered list of parameter types, and compares two
 * such types for API compatibility. The argument must be of exactly the same class; then the
 * return type is checked under the requested relationship and each parameter under the inverted
 * one. Placeholder resolution, basic-type collection and conversion to a SimpleBlockTypeRecord all
 * handle the return type first and then the parameters in order.
 */
package com.elnovio.apidiff.features.api;

import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleBlockTypeRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class APIBlockTypeRecord extends APITypeRecord {

  /**
   * Filled by callers through getParamTypes after construction; order matters because comparison
   * pairs parameters by index.
   */
  private final List<APITypeRecord> _paramTypes = new ArrayList<APITypeRecord>();
  private APITypeRecord _returnType;

  public APIBlockTypeRecord(APITypeRecord returnTypeRecord) {
    _returnType = returnTypeRecord;
  }
  
  public List<APITypeRecord> getParamTypes() {
    return _paramTypes;
  }
  
  public APITypeRecord getReturnType() {
    return _returnType;
  }
  
  @Override
  protected boolean isSameAsTypeInternal(APITypeRecord newType, DiffEnvironment env, RelationshipType relationshipType) {
    // Exact class match, so an instance of a subclass is never treated as the same kind of type.
    if (newType.getClass() != this.getClass()) {
      return false;
    }
    
    APIBlockTypeRecord oldBlockType = (APIBlockTypeRecord) newType;
    // The return type keeps the caller's relationship unchanged; a differing parameter count ends
    // the check with false.
    if (_returnType.isSameAsTypeInternal(oldBlockType._returnType, env, relationshipType) 
    		&& (oldBlockType._paramTypes.size() == _paramTypes.size())) {
      
      // parameters are contravariant, so the relationship is inverted for them
      RelationshipType paramRelType;
      switch(relationshipType) {
        case SAME_OR_NARROWING:
          paramRelType = RelationshipType.SAME_OR_WIDENING;
          break;
        case SAME_OR_WIDENING:
          paramRelType = RelationshipType.SAME_OR_NARROWING;
          break;
        case SAME:
          paramRelType = RelationshipType.SAME;
          break;
        default:
          throw new IllegalArgumentException("Unsupported: " + relationshipType);
      }
      
      // Parameters are paired by position, with this record's parameter as receiver and the
      // argument's passed in; under SAME_OR_NARROWING, for example, every pair is checked with
      // SAME_OR_WIDENING.
      for (int i = 0; i < oldBlockType._paramTypes.size(); i++) {
        APITypeRecord oldInnerType = oldBlockType._paramTypes.get(i);
        APITypeRecord newInnerType = _paramTypes.get(i);
        if (!newInnerType.isSameAsTypeInternal(oldInnerType, env, paramRelType)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public void replacePlaceholdersWithFullTypes(Map<ISimpleTypeRecord, APIBasicTypeRecord> typesBySimple) {
    // A basic return type is swapped for its resolved counterpart; any other kind of type resolves
    // its own contents in place.
    if (_returnType instanceof APIBasicTypeRecord) {
      _returnType = findMoreAppropriateTypeIfAvailable(_returnType, typesBySimple);
    } else {
      _returnType.replacePlaceholdersWithFullTypes(typesBySimple);
    }

    for (int i = 0; i < _paramTypes.size(); i++) {
      APITypeRecord param = _paramTypes.get(i);
      if (param instanceof APIBasicTypeRecord) {
        _paramTypes.set(i, findMoreAppropriateTypeIfAvailable(param, typesBySimple));
      } else {
        param.replacePlaceholdersWithFullTypes(typesBySimple);
      }
    }
  }
  
  @Override
  public void addBasicTypesToList(Set<APIBasicTypeRecord> hashSet) {
    _returnType.addBasicTypesToList(hashSet);
    for (APITypeRecord param : _paramTypes) {
      param.addBasicTypesToList(hashSet);
    }
  }

  @Override
  public SimpleBlockTypeRecord genSimple() {
    SimpleBlockTypeRecord record = new SimpleBlockTypeRecord(_returnType.genSimple());
    for (APITypeRecord param : _paramTypes) {
      record.getParamTypes().add(param.genSimple());
    }
    return record;
  }
}
