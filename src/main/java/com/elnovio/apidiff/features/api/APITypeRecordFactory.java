/*
 * Supplies API record classes to the generic type-string parser in TypeRecordFactory, where each
 * gen hook builds one record kind.
 */
package com.elnovio.apidiff.features.api;

import com.elnovio.apidiff.features.TypeRecordFactory;

import java.util.List;

public class APITypeRecordFactory extends TypeRecordFactory<APITypeRecord> {
  
  /**
   * A null string yields null, and each call uses a fresh factory instance.
   */
  public static APITypeRecord createTypeRecord(String data) {
    if (data != null) {
      return new APITypeRecordFactory().makeTypeRecord(data);
    }
    return null;
  }

  @Override
  protected APIBasicTypeRecord genBasicType(String typeName) {
    return new APIBasicTypeRecord(typeName);
  }

  @Override
  protected APITypeRecord genBlockParameter(APITypeRecord blockReturnType, List<APITypeRecord> paramTypes) {
    // Parameter types are copied in order into the block record's own list.
    APIBlockTypeRecord type = new APIBlockTypeRecord(blockReturnType);
    for (APITypeRecord paramType : paramTypes) {
      type.getParamTypes().add(paramType);
    }
    return type;
  }

  @Override
  protected APITypeRecord genArrayType(APITypeRecord type) {
    return new APIArrayTypeRecord(type);
  }

  @Override
  protected APITypeRecord genParameterizedType(APITypeRecord basicType, List<APITypeRecord> parameterizedTypes) {
    // The base is cast to APIBasicTypeRecord, so any other kind of base would throw
    // ClassCastException.
    APIParameterizedTypeRecord param = new APIParameterizedTypeRecord((APIBasicTypeRecord) basicType);
    for (APITypeRecord innerParam : parameterizedTypes) {
      param.getTypeParameters().add(innerParam);
    }
    return param;
  }

  @Override
  protected APIVoidTypeRecord genVoidType() {
    // Every void occurrence shares the same singleton.
    return APIVoidTypeRecord.TYPE;
  }
}
