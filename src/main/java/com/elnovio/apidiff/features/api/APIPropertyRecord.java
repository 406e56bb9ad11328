/*
 * Represents a property owned by a basic type; the shorter constructors default the static and
 * deprecated flags to false. Its simple form carries only the owning type and name.
 */
package com.elnovio.apidiff.features.api;

import com.elnovio.apidiff.features.simple.SimplePropertyRecord;

import java.util.Collection;

public class APIPropertyRecord extends APIOwnedRecord {

  public APIPropertyRecord(APIBasicTypeRecord owningType, String name, APITypeRecord type) {
    this(owningType, name, type, false);
  }

  public APIPropertyRecord(APIBasicTypeRecord owningType, String name, APITypeRecord type, boolean aStatic) {
    super(owningType, name, type, aStatic, false);
  }

  public APIPropertyRecord(APIBasicTypeRecord owningType, String name, APITypeRecord type, boolean aStatic, boolean isDeprecated) {
    super(owningType, name, type, aStatic, isDeprecated);
  }

  @Override
  public SimplePropertyRecord genSimple() {
    return new SimplePropertyRecord(getOwningType().genSimple(), getName());
  }

  @Override
  public Collection<APIPropertyRecord> getRecordsForParentOwner() {
    // Uses the simple signature as the key into the owning type's parent properties, so type
    // differences play no part in the match.
    return getOwningType().getParentProperties().get(genSimple().getSignature());
  }

}
