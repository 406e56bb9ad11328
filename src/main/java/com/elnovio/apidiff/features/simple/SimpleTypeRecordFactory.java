/*
 * Plugs the simple record classes into TypeRecordFactory by implementing its gen hooks for basic,
 * array, block, parameterized and void types.
 */
package com.elnovio.apidiff.features.simple;

import com.elnovio.apidiff.features.TypeRecordFactory;

import java.util.List;

public class SimpleTypeRecordFactory extends TypeRecordFactory<ISimpleTypeRecord> {

  public static ISimpleTypeRecord createTypeRecord(String data) {
    // Creates a new factory on every call and returns whatever its makeTypeRecord builds from the
    // text.
    return new SimpleTypeRecordFactory().makeTypeRecord(data);
  }

  @Override
  protected SimpleBasicTypeRecord genBasicType(String typeName) {
    return new SimpleBasicTypeRecord(typeName);
  }

  @Override
  protected ISimpleTypeRecord genBlockParameter(ISimpleTypeRecord blockReturnType, List<ISimpleTypeRecord> paramTypes) {
    SimpleBlockTypeRecord typeRecord = new SimpleBlockTypeRecord(blockReturnType);

    for (ISimpleTypeRecord typeParameter : paramTypes) {
      typeRecord.getParamTypes().add(typeParameter);
    }
    return typeRecord;
  }

  @Override
  protected ISimpleTypeRecord genArrayType(ISimpleTypeRecord type) {
    return new SimpleArrayTypeRecord(type);
  }

  @Override
  protected ISimpleTypeRecord genParameterizedType(ISimpleTypeRecord basicType, List<ISimpleTypeRecord> parameterizedTypes) {
    // The cast requires the base type to be a SimpleBasicTypeRecord; any other record here throws
    // ClassCastException.
    SimpleParameterizedTypeRecord param = new SimpleParameterizedTypeRecord((SimpleBasicTypeRecord) basicType);
    for (ISimpleTypeRecord innerParam : parameterizedTypes) {
      param.getTypeParameters().add(innerParam);
    }
    return param;
  }

  @Override
  protected SimpleVoidTypeRecord genVoidType() {
    // Returns the shared TYPE constant instead of a new instance.
    return SimpleVoidTypeRecord.TYPE;
  }
}
