/*
 * Represents a method of an owning type, with inherited name and return type, parameter types
 * parsed from strings, and optional method-level generic variables. The parameters' string forms
 * build the SimpleMethodRecord signature, which is also the key for finding the same method in
 * parent types. Parameter compatibility is checked pairwise, with one retry per parameter after
 * generic variables are erased to their bounds.
 */
package com.elnovio.apidiff.features.api;

import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleMethodRecord;
import com.elnovio.apidiff.shaded.com.google.common.base.Optional;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class APIMethodRecord extends APIOwnedRecord implements APIParameterizable {

  /**
   * Order follows the constructor's parameter strings, each turned into a type record by
   * APITypeRecordFactory.
   */
  private final List<APITypeRecord> _parameters = new ArrayList<APITypeRecord>();
  /**
   * Created by the first addGenericVariable call; null means the method declares no generics of
   * its own.
   */
  private List<APIGenericVariableRecord> _genericVariables;

  public APIMethodRecord(APIBasicTypeRecord owningType, String name, APITypeRecord type, String... parameters) {
    this(owningType, name, type, false, parameters);
  }

  public APIMethodRecord(APIBasicTypeRecord owningType, String name, APITypeRecord type, boolean isStatic, String... parameters) {
    this(owningType, name, type, isStatic, false, parameters);
  }

  @Override
  public Collection<APIMethodRecord> getRecordsForParentOwner() {
    // Looks up the parent types' methods under this method's signature, built by genSimple from
    // owner, name and parameter strings.
    return getOwningType().getParentMethods().get(genSimple().getSignature());
  }

  public List<APITypeRecord> getParameters() {
    return _parameters;
  }

  public APIMethodRecord(APIBasicTypeRecord owningType, String name, APITypeRecord type, boolean isStatic, boolean isDeprecated, String... parameters) {
    super(owningType, name, type, isStatic, isDeprecated);
    for (String parameter : parameters) {
      _parameters.add(APITypeRecordFactory.createTypeRecord(parameter));
    }
  }

  @Override
  public SimpleMethodRecord genSimple() {
    // The return type is not passed on, so it plays no part in the signature.
    String[] params = new String[_parameters.size()];
    for (int i = 0; i < _parameters.size(); i++) {
      params[i] = _parameters.get(i).toString();
    }
    return new SimpleMethodRecord(getOwningType().genSimple(), getName(), params);
  }

  /**
   * Each new parameter (this record's) must be the same as or wider than the old one at its
   * position, and a count mismatch fails at once. A failing pair is retried in an environment
   * binding both methods' generic variables to their bounds; a failure there returns false.
   */
  public boolean areParametersBackwardCompatibleWithGivenParameters(APIMethodRecord oldMethod, DiffEnvironment env) {
    List<APITypeRecord> oldParameters = oldMethod.getParameters();
    if (oldParameters.size() != _parameters.size()) {
      return false;
    }

    for (int i = 0; i < oldParameters.size(); i++) {
      APITypeRecord oldParameter = oldParameters.get(i);
      APITypeRecord newParameter = _parameters.get(i);
      
      boolean compatible = newParameter.isSameOrWideningOfType(oldParameter, env);
      if (!compatible) {
        Optional<DiffEnvironment> genericErasedEnv = createGenericErasedEnv(oldMethod, env);
        if (genericErasedEnv.isPresent()) {
          compatible = newParameter.isSameOrWideningOfType(oldParameter, genericErasedEnv.get());
        }
      }
      
      if (!compatible) {
        return false;
      }
    }
    return true;
  }

  @Override
  public final boolean isTypeBackwardCompatibleWithOldType(APIOwnedRecord otherOwnedRecord, DiffEnvironment env) {
    // Besides the inherited check, any new return type is accepted when the old method returned
    // void, since callers of a void method never used its result.
    return super.isTypeBackwardCompatibleWithOldType(otherOwnedRecord, env) 
            || (otherOwnedRecord.getType().isSameAsType(APIVoidTypeRecord.TYPE, env));
  }

  @Override
  public void replacePlaceholdersWithFullTypes(Map<ISimpleTypeRecord, APIBasicTypeRecord> typesBySimpleRep) {
    super.replacePlaceholdersWithFullTypes(typesBySimpleRep);
    // Basic parameter types are swapped for resolved versions; other kinds resolve their contents
    // in place.
    for (int i = 0; i < _parameters.size(); i++) {
      if (_parameters.get(i) instanceof APIBasicTypeRecord) {
        _parameters.set(i, APITypeRecord.findMoreAppropriateTypeIfAvailable(_parameters.get(i), typesBySimpleRep));
      } else {
        _parameters.get(i).replacePlaceholdersWithFullTypes(typesBySimpleRep);
      }
    }
  }

  @Override
  public void addBasicTypesToList(Set<APIBasicTypeRecord> hashSet) {
    super.addBasicTypesToList(hashSet);
    for (APITypeRecord param : _parameters) {
      param.addBasicTypesToList(hashSet);
    }
  }

  @Override
  public List<APIGenericVariableRecord> getGenericVariables() {
    if (_genericVariables == null) {
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(_genericVariables);
  }
  
  @Override
  public void addGenericVariable(APIGenericVariableRecord var) {
    if (_genericVariables == null) {
      _genericVariables = Lists.newArrayList();
    }
    _genericVariables.add(var);
  }
  
}
