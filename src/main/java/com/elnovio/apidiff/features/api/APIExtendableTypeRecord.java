/*
 * Abstract base for types that can be searched for properties and methods matching a member of the
 * old or new version during a diff. Subclasses supply these lookups and the raw subtype check,
 * while instance-of questions go through the DiffEnvironment via isInstanceOf.
 */
package com.elnovio.apidiff.features.api;

import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.simple.SimpleMethodRecord;
import com.elnovio.apidiff.shaded.com.google.common.base.Supplier;
import com.elnovio.apidiff.util.BiPredicate;

public abstract class APIExtendableTypeRecord extends APITypeRecord {

  /**
   * Returns the basic type represented by this type.
   * @return The basic type represented by this type.
   */
  public abstract APIBasicTypeRecord getBasicType();

  public abstract APIPropertyRecord findPropertyBackwardsCompatibleWithOldProperty(APIPropertyRecord otherProp,
          DiffEnvironment env);

  public abstract APIPropertyRecord findPropertyBackwardsCompatibleWithOldMethod(APIMethodRecord method, 
          DiffEnvironment env);

  /**
   * The predicate receives each candidate and the environment; the predicates returned by
   * typeBackwardsCompatiblePredicate and typeForwardsCompatiblePredicate in APIOwnedRecord have
   * this shape.
   */
  public abstract APIPropertyRecord findProperty(String name, 
                                                 BiPredicate<APIOwnedRecord, DiffEnvironment> biPredicate,
                                                 DiffEnvironment env);

  public abstract APIMethodRecord findMethodBackwardsCompatibleWithOldMethod(APIMethodRecord otherMethod,
          DiffEnvironment env);
  
  public abstract SimpleMethodRecord getMethodWithInCompatibleReturnType(APIMethodRecord otherMethod,
          DiffEnvironment env);

  public abstract APIMethodRecord findMethodForwardsCompatibleWithNewMethod(APIMethodRecord otherMethod,
          DiffEnvironment env);

  public abstract APIPropertyRecord findPropertyForwardsCompatibleWithNewProperty(APIPropertyRecord otherProp,
          DiffEnvironment env);

  
  /**
   * Final, so subclasses implement only isInstanceOfInternal; the environment gets the type pair
   * plus a supplier that runs that check when called, and its answer is returned.
   */
  protected final boolean isInstanceOf(final APIBasicTypeRecord baseType, final DiffEnvironment env) {
    return env.getInstanceOfValue(this, baseType, new Supplier<Boolean>() {
      @Override
      public Boolean get() {
        return isInstanceOfInternal(baseType, env);
      }
    });
  }
  
  protected abstract boolean isInstanceOfInternal(APIBasicTypeRecord baseType, DiffEnvironment env);
}
