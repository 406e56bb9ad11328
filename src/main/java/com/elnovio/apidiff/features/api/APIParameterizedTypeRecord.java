/*
 * Models a generic type use as a basic type plus an ordered list of type arguments. Comparison
 * first requires the arguments to match pairwise with strict sameness. It then compares the two
 * basic types under an environment that maps each side's generic variable names to its own
 * arguments. Member and property lookups are handed to the basic type, with this side's binding
 * added to the environment. Placeholder replacement swaps basic types for full instances from a
 * map and recurses into other argument kinds.
 */
package com.elnovio.apidiff.features.api;

import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleMethodRecord;
import com.elnovio.apidiff.features.simple.SimpleParameterizedTypeRecord;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.util.BiPredicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class APIParameterizedTypeRecord extends APIExtendableTypeRecord {
  
  /**
   * Starts as whatever the factory parsed and may be swapped for a fuller instance by
   * replacePlaceholdersWithFullTypes.
   */
  private APIBasicTypeRecord _basicType;
  /**
   * Positionally aligned with the basic type's generic variables; that alignment is what
   * createGenericVarsBinding relies on.
   */
  private List<APITypeRecord> _paramTypes;

  public APIParameterizedTypeRecord(APIBasicTypeRecord typeRecord) {
    _paramTypes = new ArrayList<>();
    _basicType = typeRecord;
  }
  
  @Override
  public APIBasicTypeRecord getBasicType() {
    return _basicType;
  }

  /**
   * Returns the live list, which the factory fills by adding to it directly.
   */
  public List<APITypeRecord> getTypeParameters() {
    return _paramTypes;
  }

  @Override
  protected boolean isSameAsTypeInternal(APITypeRecord otherType, DiffEnvironment env, RelationshipType relationshipType) {
    // A parameterized type compared with a raw basic type is judged on its base alone, so its
    // arguments are ignored in that case.
    if( otherType.getClass() != getClass() ) {
      // Just in case we're being compared to a basic type
      if( otherType instanceof APIBasicTypeRecord ) {
        return _basicType.isSameAsTypeInternal(otherType, env, relationshipType);
      }
      return false;
    }
    APIParameterizedTypeRecord paramOtherType = (APIParameterizedTypeRecord) otherType;
    // A differing argument count fails early, before the pairwise loop could index past the
    // shorter list.
    if( paramOtherType._paramTypes.size() != _paramTypes.size() ) {
      return false;
    }
    for (int i = 0; i < paramOtherType._paramTypes.size(); i++) {
      APITypeRecord otherInnerType = paramOtherType._paramTypes.get(i);
      APITypeRecord thisInnerType = _paramTypes.get(i);
      // We do the full equality check on the type parameters, even if we're in get/set compatibility since those always must be identical
      if( !thisInnerType.isSameAsType(otherInnerType, env) ) {
        return false;
      }
    }
    
    // Each side gets its own binding so that a variable such as T on either side resolves to that
    // side's argument.
    Map<String, APITypeRecord> varBinding = createGenericVarsBinding();
    Map<String, APITypeRecord> otherVarBinding = paramOtherType.createGenericVarsBinding();

    DiffEnvironment newEnv = env.withNewBinding( varBinding, otherVarBinding );
    return _basicType.isSameAsTypeInternal(paramOtherType._basicType, newEnv, relationshipType);
  }

  /**
   * Pairs generic variable names with arguments by position, and only when the counts agree;
   * otherwise the result is empty. For example, Map with variables K and V and arguments String
   * and Integer gives K to String and V to Integer, while Map with one argument gives an empty
   * map.
   */
  private Map<String, APITypeRecord> createGenericVarsBinding() {
    Map<String, APITypeRecord> binding = Maps.newHashMap();
    if( _paramTypes.size() == _basicType.getGenericVariables().size() ) {
      for (int i = 0; i < _paramTypes.size(); i++) {
        binding.put(_basicType.getGenericVariables().get(i).getName(), _paramTypes.get(i));
      }
    }
    return binding;
  }

  @Override
  public void replacePlaceholdersWithFullTypes(Map<ISimpleTypeRecord, APIBasicTypeRecord> typesBySimple) {
    // If the simple form has no entry in the map, the current basic type is kept. The cast holds
    // because the result is either a map value or the original basic type.
    _basicType = (APIBasicTypeRecord) findMoreAppropriateTypeIfAvailable(_basicType, typesBySimple);
    for (int i = 0; i < _paramTypes.size(); i++) {
      APITypeRecord param = _paramTypes.get(i);
      // Basic arguments are replaced in the list by lookup, while nested kinds such as arrays or
      // other parameterized types update themselves recursively.
      if( param instanceof APIBasicTypeRecord ) {
        _paramTypes.set(i, findMoreAppropriateTypeIfAvailable(param, typesBySimple));
      } else {
        param.replacePlaceholdersWithFullTypes(typesBySimple);
      }
    }
  }

  @Override
  public void addBasicTypesToList(Set<APIBasicTypeRecord> hashSet) {
    _basicType.addBasicTypesToList(hashSet);
    for (APITypeRecord param : _paramTypes) {
      param.addBasicTypesToList(hashSet);
    }
  }

  @Override
  public SimpleParameterizedTypeRecord genSimple() {
    SimpleParameterizedTypeRecord record = new SimpleParameterizedTypeRecord(_basicType.genSimple());
    for (APITypeRecord param : _paramTypes) {
      record.getTypeParameters().add(param.genSimple());
    }
    return record;
  }

  @Override
  public APIPropertyRecord findPropertyBackwardsCompatibleWithOldProperty(APIPropertyRecord oldProp, DiffEnvironment env) {
    // Each lookup delegates to the basic type, with this side's variable binding added and an
    // empty binding for the other side.
    return _basicType.findPropertyBackwardsCompatibleWithOldProperty(oldProp, createBindedEnv(env));
  }

  @Override
  public APIPropertyRecord findPropertyBackwardsCompatibleWithOldMethod(APIMethodRecord oldMethod, DiffEnvironment env) {
    return _basicType.findPropertyBackwardsCompatibleWithOldMethod(oldMethod, createBindedEnv(env));
  }

  @Override
  public APIPropertyRecord findProperty(String propertyName, BiPredicate<APIOwnedRecord, DiffEnvironment> predicate, DiffEnvironment env) {
    return _basicType.findProperty(propertyName, predicate, createBindedEnv(env));
  }

  @Override
  public APIMethodRecord findMethodBackwardsCompatibleWithOldMethod(APIMethodRecord oldMethod, DiffEnvironment env) {
    return _basicType.findMethodBackwardsCompatibleWithOldMethod(oldMethod, createBindedEnv(env));
  }

  @Override
  public APIMethodRecord findMethodForwardsCompatibleWithNewMethod(APIMethodRecord newMethod, DiffEnvironment env) {
    return _basicType.findMethodForwardsCompatibleWithNewMethod(newMethod, createBindedEnv(env));
  }

  @Override
  public APIPropertyRecord findPropertyForwardsCompatibleWithNewProperty(APIPropertyRecord newProp, DiffEnvironment env) {
    return _basicType.findPropertyForwardsCompatibleWithNewProperty(newProp, createBindedEnv(env));
  }

  @Override
  protected boolean isInstanceOfInternal(APIBasicTypeRecord baseType, DiffEnvironment env) { 
    // The instance check looks only at the basic type, so the type arguments play no part in it.
    return _basicType.isInstanceOf(baseType, env); 
  }

  @Override
  public SimpleMethodRecord getMethodWithInCompatibleReturnType(APIMethodRecord oldMethod, DiffEnvironment env) {
    return _basicType.getMethodWithInCompatibleReturnType(oldMethod, createBindedEnv(env));
  }

  private DiffEnvironment createBindedEnv(DiffEnvironment env) {
    // Bindings are rebuilt on every call rather than cached, so they always reflect the current
    // arguments.
    return env.withNewBinding(createGenericVarsBinding(), Collections.<String, APITypeRecord>emptyMap());
  }
}
