/*
 * Models one named Java type in an API dump, holding its own properties, methods, generic
 * variables, supertype and interfaces, and answers compatibility questions used when diffing an
 * old API against a new one. Records are first built as placeholders linked by name, then
 * replacePlaceholdersWithFullTypes swaps those links for full records taken from a shared map.
 * Lookups such as findProperty and findMethodBackwardsCompatibleWithOldMethod search this type
 * first and then walk the parents depth-first, supertype before interfaces. Type comparison
 * normalises primitives to their boxed classes, follows the recorded hierarchy for Elnovio types
 * and loads real classes through the DiffEnvironment for all other types.
 */
package com.elnovio.apidiff.features.api;

import com.elnovio.apidiff.apidump.APIDumpTypeLoader;
import com.elnovio.apidiff.features.ClassLoadingFactory;
import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.MethodSignature;
import com.elnovio.apidiff.features.PropertySignature;
import com.elnovio.apidiff.features.simple.ISimplePrimaryRecord;
import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleMethodRecord;
import com.elnovio.apidiff.features.simple.SimplePropertyRecord;
import com.elnovio.apidiff.file.APIDiffUtil;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.records.RemoveMethodAPIDiff;
import com.elnovio.apidiff.records.RemovePropertyAPIDiff;
import com.elnovio.apidiff.shaded.com.google.common.base.Function;
import com.elnovio.apidiff.shaded.com.google.common.base.Objects;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicates;
import com.elnovio.apidiff.shaded.com.google.common.collect.ArrayListMultimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimap;
import com.elnovio.apidiff.typereps.TypeName;
import com.elnovio.apidiff.util.BiPredicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class APIBasicTypeRecord extends APIExtendableTypeRecord implements APIParameterizable {
  /**
   * Keyed by property name, so a type holds at most one property per name; createProperty enforces
   * this.
   */
  private final Map<String, APIPropertyRecord> _properties = new HashMap<>();
  /**
   * A list rather than a map, because overloads share a name and createMethod adds without
   * checking duplicates.
   */
  private final List<APIMethodRecord> _methods = new ArrayList<>();
  private final boolean _placeholder;
  private final PropertyForMethodResolver _propertyForMethodResolver;
  private String _displayKeyValue;
  private APIExtendableTypeRecord _superType;
  private List<APIExtendableTypeRecord> _interfaces = Lists.newArrayList();
  /**
   * Lazily filled cache of the direct parents' methods by signature; see getParentMethods for when
   * it is built.
   */
  private Multimap<MethodSignature, APIMethodRecord> _parentMethods = ArrayListMultimap.create();
  private Multimap<PropertySignature, APIPropertyRecord> _parentProperties = ArrayListMultimap.create();
  private List<APIGenericVariableRecord> _genericVariables = Lists.newArrayList();

  /**
   * Maps each primitive name to a record for its wrapper class, so "int" and "java.lang.Integer"
   * compare equal and load the same class.
   */
  private static final Map<TypeName, APIBasicTypeRecord>   BOXED_TYPES;
  /**
   * The root of every default hierarchy; it has no supertype, which ends the parent walks. It is
   * declared before the static block so that it is already set when the boxed records are built.
   */
  public static final  APIBasicTypeRecord                  OBJECT_TYPE = new APIBasicTypeRecord("java.lang.Object", true, null);
  private              TypeName                            _typeName;
  private              APIDumpTypeLoader                   _typeLoader;
  private              boolean                             _deprecated;

  static {
    BOXED_TYPES = Maps.newHashMap();
    BOXED_TYPES.put(TypeName.create("byte"), new APIBasicTypeRecord(Byte.class.getName(), true));
    BOXED_TYPES.put(TypeName.create("short"), new APIBasicTypeRecord(Short.class.getName(), true));
    BOXED_TYPES.put(TypeName.create("int"), new APIBasicTypeRecord(Integer.class.getName(), true));
    BOXED_TYPES.put(TypeName.create("long"), new APIBasicTypeRecord(Long.class.getName(), true));
    BOXED_TYPES.put(TypeName.create("float"), new APIBasicTypeRecord(Float.class.getName(), true));
    BOXED_TYPES.put(TypeName.create("double"), new APIBasicTypeRecord(Double.class.getName(), true));
    BOXED_TYPES.put(TypeName.create("char"), new APIBasicTypeRecord(Character.class.getName(), true));
    BOXED_TYPES.put(TypeName.create("boolean"), new APIBasicTypeRecord(Boolean.class.getName(), true));

    for (APIBasicTypeRecord record : BOXED_TYPES.values()) {
      // Each boxed record already got OBJECT_TYPE from the two-argument constructor; this loop
      // sets it again explicitly.
      record.setSuperType(OBJECT_TYPE);
    }
  }

  public APIBasicTypeRecord(String name) {
    this(name, true);
  }

  /**
   * New records start with OBJECT_TYPE as supertype unless the three-argument constructor is given
   * another one, including null.
   */
  public APIBasicTypeRecord(String name, boolean placeholder) {
    this(name, placeholder, OBJECT_TYPE);
  }

  public APIBasicTypeRecord(String name, boolean placeholder, APIExtendableTypeRecord superType) {
    //the name must be a plain type name, without generic, array or other decorations
    assert !name.contains("<");
    assert !name.contains("?");
    assert !name.contains("[");
    assert !name.contains("(");
    assert !name.contains(":");

    _placeholder = placeholder;
    _superType = superType;
    _typeName = TypeName.create(name);
    // The resolver is bound to this type's name and is used by
    // findPropertyBackwardsCompatibleWithOldMethod to map an old accessor method to a property
    // name.
    _propertyForMethodResolver = new PropertyForMethodResolver(_typeName);
  }

  public APIBasicTypeRecord(String name, boolean placeholder, APIExtendableTypeRecord superType,
                            APIDumpTypeLoader typeLoader) {
    this(name, placeholder, superType);
    _typeLoader = typeLoader;
  }

  @Override
  public APIBasicTypeRecord getBasicType() {
    return this;
  }

  @SuppressWarnings({"RedundantIfStatement"})
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || !getClass().equals(o.getClass())) {
      return false;
    }

    if (!_typeName.equals(((APIBasicTypeRecord) o)._typeName)) {
      return false;
    }

    return true;
  }

  public int hashCode() {
    int result;
    // Mixes in the class hash so hashing stays consistent with the exact-class check in equals.
    result = getClass().hashCode();
    result = 31 * result + _typeName.hashCode();
    return result;
  }

  /*
  Returns the superType, followed by the interfaces of this type.
  */
  private Iterable<APIExtendableTypeRecord> getParentTypes() {
    if (_superType == null) {
      return _interfaces;
    }
    // The supertype always comes first, which fixes the search order of every parent walk in this
    // class.
    return Iterables.concat(Collections.singleton(_superType), _interfaces);
  }

  public SimpleBasicTypeRecord genSimple() {
    return new SimpleBasicTypeRecord(_typeName.toString());
  }

  @Override
  public void addBasicTypesToList(Set<APIBasicTypeRecord> hashSet) {
    // The recursion into members and parents runs only when add reports a new element, which stops
    // cycles and repeated visits; because equality is by name, a second record with the same name
    // is never entered.
    if (hashSet.add(this)) {
      for (APIPropertyRecord record : _properties.values()) {
        record.addBasicTypesToList(hashSet);
      }
      for (APIMethodRecord record : _methods) {
        record.addBasicTypesToList(hashSet);
      }
      for (APIExtendableTypeRecord record : getParentTypes()) {
        record.addBasicTypesToList(hashSet);
      }
    }
  }

  public void replacePlaceholdersWithFullTypes(Map<ISimpleTypeRecord, APIBasicTypeRecord> typesBySimple) {
    // Order of work: supertype, generic variables, methods, properties, and interfaces last; each
    // step looks up replacements in the same map.
    replaceSupertypePlaceholdersWithFullTypes(typesBySimple);
    for (final APIGenericVariableRecord variable : getGenericVariables()) {
      variable.replacePlaceholdersWithFullTypes(typesBySimple);
    }
    for (APIMethodRecord method : getMethods()) {
      method.replacePlaceholdersWithFullTypes(typesBySimple);
    }
    for (APIPropertyRecord prop : getProperties()) {
      prop.replacePlaceholdersWithFullTypes(typesBySimple);
    }
    replaceInterfacePlaceholdersWithFullTypes(typesBySimple);
  }

  public APIPropertyRecord createProperty(String propertyName, APITypeRecord type) {
    return createProperty(propertyName, type, false, false);
  }

  public APIPropertyRecord createProperty(String propertyName, APITypeRecord type, boolean isStatic, boolean isDeprecated) {
    final APIPropertyRecord record = new APIPropertyRecord(this, propertyName, type, isStatic, isDeprecated);
    // The record is built before the check, but on a duplicate name the exception leaves the map
    // unchanged and the new record is dropped.
    if (_properties.containsKey(propertyName)) {
      throw new IllegalArgumentException("Duplicated property name: " + propertyName);
    }
    _properties.put(record.getName(), record);
    return record;
  }

  public Collection<APIPropertyRecord> getProperties() {
    return _properties.values();
  }

  public APIPropertyRecord getProperty(String propName) {
    // Lookup tries three keys in turn: the exact name, the name plus a trailing underscore, then
    // the name with one trailing underscore removed. For example "class" also finds "class_", and
    // "default_" also finds "default".
    APIPropertyRecord prop = _properties.get(propName);
    if (prop != null) {
      return prop;
    }
    //second chance
    prop = _properties.get(propName + "_");
    if (prop != null) {
      return prop;
    }

    if (propName.endsWith("_")) {
      prop = _properties.get(propName.substring(0, propName.length() - 1));
      if (prop != null) {
        return prop;
      }
    }

    return null;
  }

  @Override
  public APIPropertyRecord findPropertyBackwardsCompatibleWithOldProperty(APIPropertyRecord oldProp, final DiffEnvironment env) {
    // Matches by the old property's name and accepts the candidate only if the old property's type
    // predicate holds for it.
    return findProperty(oldProp.getName(), oldProp.typeBackwardsCompatiblePredicate(), env);
  }

  @Override
  public APIPropertyRecord findPropertyBackwardsCompatibleWithOldMethod(APIMethodRecord oldMethod, DiffEnvironment env) {
    final String propertyName = _propertyForMethodResolver.propertyName(oldMethod);
    // Returns null without searching when the resolver yields no property name for the old method.
    return propertyName == null ? null : findProperty(propertyName, _propertyForMethodResolver.predicate(oldMethod), env);
  }

  //may return null
  @Override public APIPropertyRecord findProperty(final String propertyName, final BiPredicate<APIOwnedRecord, DiffEnvironment> predicate,
                                                  final DiffEnvironment env) {
    //first check if this type has it
    final APIPropertyRecord foundProperty = getProperty(propertyName);
    if (foundProperty != null) {
      //it also has to be type compatible
      return predicate.test(foundProperty, env) ? foundProperty : null;
    }
    //otherwise check all in inheritance hierarchy
    return Iterables.find(
        Iterables.transform(directSuperTypes(), new Function<APIExtendableTypeRecord, APIPropertyRecord>() {
          @Override
          public APIPropertyRecord apply(APIExtendableTypeRecord input) {
            return input.findProperty(propertyName, predicate, env);
          }
        }),
        Predicates.notNull(),
        null
    );
  }

  private Iterable<APIExtendableTypeRecord> directSuperTypes() {
    return Iterables.concat(APIDiffUtil.iterableValue(getSuperType()), getInterfaces());
  }

  @SuppressWarnings({"ConstantConditions"})
  public APIMethodRecord findMethodBackwardsCompatibleWithOldMethod(APIMethodRecord oldMethod, DiffEnvironment env) {
    // The first match in declaration order wins, so among several compatible overloads the one
    // added earliest is returned.
    for (APIMethodRecord possibleNewMethod : _methods) {
      //check name, parameters and return type
      if (oldMethod.getName().equals(possibleNewMethod.getName()) &&
          possibleNewMethod.areParametersBackwardCompatibleWithGivenParameters(oldMethod, env) &&
          possibleNewMethod.isTypeBackwardCompatibleWithOldType(oldMethod, env)) {
        return possibleNewMethod;
      }
    }
    //if not found, check parent types
    for (APIExtendableTypeRecord superType : getParentTypes()) {
      APIMethodRecord foundMethod = superType.findMethodBackwardsCompatibleWithOldMethod(oldMethod, env);
      if (foundMethod != null) {
        return foundMethod;
      }
    }
    return null;
  }

  @SuppressWarnings({"ConstantConditions"})
  public APIMethodRecord findMethodForwardsCompatibleWithNewMethod(APIMethodRecord newMethod, DiffEnvironment env) {
    // Mirrors the backwards search with the roles swapped: the receiver holds old methods and the
    // return type must be forward compatible with the new one; the parameter check is the same
    // call in both directions.
    for (APIMethodRecord possibleOldMethod : _methods) {
      //check name, parameters and return type
      if (newMethod.getName().equals(possibleOldMethod.getName()) &&
          possibleOldMethod.areParametersBackwardCompatibleWithGivenParameters(newMethod, env) &&
          possibleOldMethod.isTypeForwardCompatibleWithNewType(newMethod, env)) {
        return possibleOldMethod;
      }
    }
    //if not found, check parent types
    for (APIExtendableTypeRecord superType : getParentTypes()) {
      final APIMethodRecord foundMethod = superType.findMethodForwardsCompatibleWithNewMethod(newMethod, env);
      if (foundMethod != null) {
        return foundMethod;
      }
    }
    return null;
  }

  public APIMethodRecord createMethod(String methodName, APITypeRecord type, String... params) {
    return createMethod(methodName, type, false, false, params);
  }

  public APIMethodRecord createMethod(String methodName, APITypeRecord type, boolean aStatic, boolean isDeprecated,
                                      String... params) {
    // Overloads and exact duplicates are both accepted; the method is appended and keeps its
    // position for the first-match searches.
    APIMethodRecord method = new APIMethodRecord(this, methodName, type, aStatic, isDeprecated, params);
    _methods.add(method);
    return method;
  }

  public List<APIMethodRecord> getMethods() {
    // Returns the live list, so callers can add or remove methods directly.
    return _methods;
  }

  public boolean isPlaceholder() {
    return _placeholder;
  }

  public void setDisplayKeyValue(String displayKeyValue) {
    _displayKeyValue = displayKeyValue;
  }

  public String getDisplayKeyValue() {
    return _displayKeyValue;
  }

  public APIExtendableTypeRecord getSuperType() {
    return _superType;
  }

  public void setSuperType(APIExtendableTypeRecord superType) {
    _superType = superType;
  }

  public void addInterface(APIExtendableTypeRecord typeRecord) {
    this._interfaces.add(typeRecord);
  }

  public List<APIExtendableTypeRecord> getInterfaces() {
    // Returns the live list; replaceInterfacePlaceholdersWithFullTypes also updates it in place.
    return _interfaces;
  }

  public boolean isElnovioPlaceholder() {
    // True only when this is a placeholder and also a Elnovio type.
    return _placeholder && _typeName.isElnovioType();
  }

  private APITypeRecord resolvePlaceholder(APIBasicTypeRecord original, Map<String, APITypeRecord> map) {
    // Full records are returned unchanged; a placeholder is looked up by its name and falls back
    // to itself when the map has no binding.
    if (!original._placeholder) {
      return original;
    }
    final APITypeRecord resolved = map.get(original.getName());
    return Objects.firstNonNull(resolved, original);
  }

  @Override
  protected boolean isInstanceOfInternal(APIBasicTypeRecord baseType, DiffEnvironment env) {
    if (_typeName.equals(baseType._typeName)) {
      return true;
    }

    // Elnovio types are checked only through the recorded hierarchy. Other types are checked by
    // loading both classes, and a non-Elnovio type is never an instance of a Elnovio base.
    if (_typeName.isElnovioType()) {
      // The interfaces are tried only after the supertype chain fails; each isInstanceOf call
      // recurses up its own hierarchy.
      if (getSuperType() != null && getSuperType().isInstanceOf(baseType, env)) {
        return true;
      } else {
        for (final APIExtendableTypeRecord intType : getInterfaces()) {
          if (intType.isInstanceOf(baseType, env)) {
            return true;
          }
        }
      }
    } else if (!baseType._typeName.isElnovioType()) {
      final Optional<Class> thisClass = resolveClass(this, env);
      final Optional<Class> baseClass = resolveClass(baseType, env);
      // Both names are boxed before loading, so a primitive "int" is checked as java.lang.Integer;
      // if either class cannot be loaded the answer is false.
      return thisClass.isPresent() && baseClass.isPresent() && isAssignableFrom(baseClass.get(), thisClass.get());
    }

    return false;
  }

  @Override
  protected boolean isSameAsTypeInternal(APITypeRecord otherType, DiffEnvironment env,
                                         APITypeRecord.RelationshipType relationshipType) {

    // A parameterized type is compared by its raw basic type alone, so List<String> and List match
    // here whatever their arguments are.
    if (otherType instanceof APIParameterizedTypeRecord) {
      //compare against the basic type of the parameterized type
      return isSameAsTypeInternal(((APIParameterizedTypeRecord) otherType).getBasicType(), env, relationshipType);
    }

    // The classes must match exactly, so any record that is not precisely this class is never the
    // same type.
    if (otherType.getClass() != getClass()) {
      return false;
    }

    final APIBasicTypeRecord otherBasicType = ((APIBasicTypeRecord) otherType);

    //resolving placeholders may return different types to compare
    final APITypeRecord resolvedThis = resolvePlaceholder(this, env.getThisBindedPlaceholders());
    final APITypeRecord resolvedOther = resolvePlaceholder(otherBasicType, env.getOtherBindedPlaceholders());

    // Reference equality means neither side had a binding in the environment, so the plain records
    // are compared directly.
    if (resolvedThis == this && resolvedOther == otherType) {
      //they are basic types
      if (_typeName.isElnovioType() && otherBasicType._typeName.isElnovioType()) {
        //may match to many
        for (APIBasicTypeRecord mappedOtherType : env.getOtherTypes(otherBasicType)) {
          if (isSameAsType(mappedOtherType, relationshipType, env)) {
            return true;
          }
        }
        return false;
      } else {
        return isSameAsType(otherBasicType, relationshipType, env);
      }
    } else {
      // At least one side was bound to another record, possibly not a basic type, so the
      // comparison starts again from the resolved records.
      return resolvedThis.isSameAsTypeInternal(resolvedOther, env, relationshipType);
    }
  }

  private boolean isSameAsType(APIBasicTypeRecord otherType, APITypeRecord.RelationshipType relationshipType, DiffEnvironment env) {
    switch (relationshipType) {
      case SAME: {
        // SAME compares names after boxing, so "int" and "java.lang.Integer" are the same but
        // "int" and "long" are not.
        final APIBasicTypeRecord resolvedThis = resolveBoxedType(this);
        final APIBasicTypeRecord resolvedOther = resolveBoxedType(otherType);
        return resolvedThis._typeName.equals(resolvedOther._typeName);
      }
      case SAME_OR_NARROWING:
        // Narrowing means this type may stand where the other is expected, so this must be an
        // instance of the other.
        return isInstanceOf(otherType, env);
      case SAME_OR_WIDENING:
        return otherType.isInstanceOf(this, env);
      default:
        // Any relationship value not handled above ends here with an IllegalArgumentException.
        throw new IllegalArgumentException("Unsupported: " + relationshipType);
    }
  }

  private APIBasicTypeRecord resolveBoxedType(APIBasicTypeRecord typeRecord) {
    final APIBasicTypeRecord resolved = BOXED_TYPES.get(typeRecord._typeName);
    // Names that are not primitive keys come back as the same record.
    return Objects.firstNonNull(resolved, typeRecord);
  }

  private Optional<Class> resolveClass(APIBasicTypeRecord apiBasicTypeRecord, DiffEnvironment env) {
    final APIBasicTypeRecord resolvedType = resolveBoxedType(apiBasicTypeRecord);
    final ClassLoadingFactory classLoadingFactory = env.getClassLoadingFactory();
    return classLoadingFactory.attemptToLoadClass(resolvedType._typeName.toString());
  }

  private boolean isAssignableFrom(Class<?> baseClass, Class<?> thisClass) {
    // Real class assignability is checked first; the widening table below only adds boxed integer
    // pairs that assignability misses.
    if (baseClass.isAssignableFrom(thisClass)) {
      return true;
    }

    // Positions in WIDENING run from narrowest to widest. The pair passes when the base sits at or
    // after this type: base Long (3) and this Integer (2) passes, while base Short (1) and this
    // Integer (2) fails. Classes outside the list, such as Float, always fail here.
    final int posBase = WIDENING.indexOf(baseClass);
    final int posThis = WIDENING.indexOf(thisClass);
    if (posBase == -1 || posThis == -1) {
      return false;
    } else if (posBase < posThis) {
      return false;
    }
    return true;
  }

  /**
   * Only the four integral wrappers, in order of increasing width; float, double and char take no
   * part.
   */
  private static List<Class<?>> WIDENING = Lists.newArrayList(Byte.class, Short.class, Integer.class, Long.class);

  public final String getName() {
    return _typeName.toString();
  }

  private void replaceInterfacePlaceholdersWithFullTypes(Map<ISimpleTypeRecord, APIBasicTypeRecord> typeMap) {
    for (int i = 0; i < _interfaces.size(); i++) {
      final APIExtendableTypeRecord interfaceType = _interfaces.get(i);
      //recursively replace until we get the basic type
      if (interfaceType instanceof APIBasicTypeRecord) {
        // The map is keyed by the simple record made from the interface's name, so a placeholder
        // is replaced by the full record of the same name. A name missing from the map keeps the
        // placeholder with no message, unlike the supertype case.
        final APIExtendableTypeRecord fullInterfaceType = typeMap.get(((APIBasicTypeRecord) interfaceType).genSimple());
        if (fullInterfaceType != null) {
          _interfaces.set(i, fullInterfaceType);
        }
      } else {
        // Interfaces that are not basic types, such as parameterized ones, stay in the list and
        // have their own contents resolved in place.
        interfaceType.replacePlaceholdersWithFullTypes(typeMap);
      }
    }
  }

  private void replaceSupertypePlaceholdersWithFullTypes(Map<ISimpleTypeRecord, APIBasicTypeRecord> types) {
    if (_superType != null) {
      if (_superType instanceof APIBasicTypeRecord) {
        APIBasicTypeRecord fullSuperType = types.get(((APIBasicTypeRecord) _superType).genSimple());
        if (fullSuperType == null) {
          // A missing supertype is only traced and the placeholder stays, so later hierarchy walks
          // still reach it and whatever parent it has.
          UpgradeDiffLogger.TEST.trace("Type '{}' failed to find super type '{}'", _typeName.toString(), _superType.toString());
        } else {
          _superType = fullSuperType;
        }
      } else {
        _superType.replacePlaceholdersWithFullTypes(types);
      }
    }
  }

  /**
   * @return the type loader of this type, may be null
   */
  public APIDumpTypeLoader getTypeLoader() {
    return _typeLoader;
  }

  @Override
  public SimpleMethodRecord getMethodWithInCompatibleReturnType(APIMethodRecord oldMethod, DiffEnvironment env) {
    // Assertions only; with assertions disabled, null arguments fail later with a
    // NullPointerException on first use.
    assert (oldMethod != null) : "OldMethod should not be null";
    assert (env != null) : "DifEnvironment should not be null";
    for (APIMethodRecord possibleNewMethod : _methods) {
      //Checking the method return type
      if (oldMethod.getName().equals(possibleNewMethod.getName()) &&
          possibleNewMethod.areParametersBackwardCompatibleWithGivenParameters(oldMethod, env)) {
        SimpleMethodRecord returnedMethodRecord = oldMethod.genSimple();
        // The first own method with the same name and compatible parameters decides the answer: a
        // compatible return type gives null immediately and the parents are not searched.
        if (possibleNewMethod.isTypeBackwardCompatibleWithOldType(oldMethod, env)) {
          return null;
        }
        // The message names the old return type and the new one, and it is attached to a simple
        // record made from the old method, not from the new one.
        String message = "Previous return type (" + oldMethod.getType() + ") " +
            "is not compatible with the current return type (" + possibleNewMethod.getType() + ")";
        returnedMethodRecord.setDetailMessage(message);
        return returnedMethodRecord;
      }
    }
    //if not found, check parent types
    for (final APIExtendableTypeRecord parentType : getParentTypes()) {
      final SimpleMethodRecord method = parentType.getMethodWithInCompatibleReturnType(oldMethod, env);
      if (method != null) {
        return method;
      }
    }
    return null;
  }

  @Override
  public APIPropertyRecord findPropertyForwardsCompatibleWithNewProperty(APIPropertyRecord newProp, DiffEnvironment env) {
    // Uses the same underscore-tolerant name lookup as getProperty; a property found here shadows
    // the parents, so an incompatible type yields null rather than a parent match.
    APIPropertyRecord foundProp = getProperty(newProp.getName());
    if (foundProp != null) {
      if (foundProp.isTypeForwardCompatibleWithNewType(newProp, env)) {
        return foundProp;
      }
      return null;
    }

    //if not found, check parent types
    for (final APIExtendableTypeRecord parentType : getParentTypes()) {
      final APIPropertyRecord property = parentType.findPropertyForwardsCompatibleWithNewProperty(newProp, env);
      if (property != null) {
        return property;
      }
    }
    return null;
  }

  /**
   * This method will find a *parent with diff* for the old record
   *
   * @param featureToDiff
   * @param oldRecord
   * @return APIDiff
   */
  public APIDiff findParentWithDiffProperty(Map<ISimplePrimaryRecord, APIDiff> featureToDiff, APIPropertyRecord oldRecord) {
    SimplePropertyRecord simpleOldRecord = oldRecord.genSimple();

    // Looks only at direct parents' properties that have the same signature as the old property,
    // in the order the parents were walked.
    Collection<APIPropertyRecord> records = getParentProperties().get(simpleOldRecord.getSignature());
    for (APIPropertyRecord record : records) {
      APIDiff diff = featureToDiff.get(record.genSimple());
      if (diff != null) {
        return diff;
      }
    }

    // When no parent property with that signature has a recorded diff, the old property is
    // reported as removed.
    return new RemovePropertyAPIDiff(oldRecord.genSimple());
  }

  /**
   * This method will find a *parent with diff* for the old record
   *
   * @param featureToDiff
   * @param oldRecord
   * @return APIDiff
   */
  public APIDiff findParentWithDiffMethod(Map<ISimplePrimaryRecord, APIDiff> featureToDiff, APIMethodRecord oldRecord) {
    SimpleMethodRecord simpleOldRecord = oldRecord.genSimple();

    // Uses the same rule as the property version: the first direct-parent method with a matching
    // signature and a recorded diff supplies the result; otherwise a removal diff for the old
    // method is made.
    Collection<APIMethodRecord> records = getParentMethods().get(simpleOldRecord.getSignature());
    for (APIMethodRecord record : records) {
      APIDiff diff = featureToDiff.get(record.genSimple());
      if (diff != null) {
        return diff;
      }
    }

    return new RemoveMethodAPIDiff(oldRecord.genSimple());
  }

  Multimap<MethodSignature, APIMethodRecord> getParentMethods() {
    // The cache is filled on the first call and then reused, so the supertype and interfaces,
    // including placeholder replacement, should be final before then. If the parents have no
    // methods the map stays empty and is rebuilt on every call.
    if( _parentMethods.isEmpty() ) {
      for (APIExtendableTypeRecord iFace : getParentTypes()) {
        // Only each direct parent's own methods are collected, through its basic type;
        // grandparents' methods are not included.
        for (APIMethodRecord method : iFace.getBasicType().getMethods()) {
          _parentMethods.put(method.genSimple().getSignature(), method);
        }
      }
    }
    return _parentMethods;
  }

  Multimap<PropertySignature, APIPropertyRecord> getParentProperties() {
    // Built the same way as getParentMethods, with the same first-call timing and the same rebuild
    // on every call while the map stays empty.
    if( _parentProperties.isEmpty() ) {
      for (APIExtendableTypeRecord iFace : getParentTypes()) {
        for (APIPropertyRecord property : iFace.getBasicType().getProperties()) {
          _parentProperties.put(property.genSimple().getSignature(), property);
        }
      }
    }
    return _parentProperties;
  }

  public boolean isDeprecated() {
    return _deprecated;
  }

  public void setDeprecated(final boolean deprecated) {
    _deprecated = deprecated;
  }

  @Override public List<APIGenericVariableRecord> getGenericVariables() {
    return _genericVariables;
  }

  @Override public void addGenericVariable(final APIGenericVariableRecord record) {
    // Variables are appended in call order, and replacePlaceholdersWithFullTypes later walks them
    // in that order.
    _genericVariables.add(record);
  }
}
