/*
 * Represents void as a single shared instance. It contains no basic types, and there is nothing in
 * it to replace.
 */
package com.elnovio.apidiff.features.api;

import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleVoidTypeRecord;

import java.util.Map;
import java.util.Set;

public class APIVoidTypeRecord extends APITypeRecord {

  public static final APIVoidTypeRecord TYPE = new APIVoidTypeRecord();
  
  private APIVoidTypeRecord() {
    // Singleton
  }
  
  @Override
  protected boolean isSameAsTypeInternal(APITypeRecord otherType, DiffEnvironment env, RelationshipType relationshipType) {
    // Identity comparison suffices because only TYPE exists, so void matches only void under every
    // relationship kind.
    return this == otherType;
  }

  @Override
  public void replacePlaceholdersWithFullTypes(Map<ISimpleTypeRecord, APIBasicTypeRecord> typesBySimple) {
    //no-op
  }

  @Override
  public void addBasicTypesToList(Set<APIBasicTypeRecord> hashSet) {
    //no-op
  }

  @Override
  public SimpleVoidTypeRecord genSimple() {
    return SimpleVoidTypeRecord.TYPE;
  }
}
