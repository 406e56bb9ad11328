/*
 * Records a method on an owning type. Each parameter string is parsed into a type record before
 * the MethodSignature is built.
 */
package com.elnovio.apidiff.features.simple;

import com.elnovio.apidiff.features.MethodSignature;
import com.elnovio.apidiff.shaded.com.google.common.base.Function;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;

import java.util.Arrays;

public class SimpleMethodRecord extends SimpleOwnedRecord<MethodSignature> {

  public SimpleMethodRecord(SimpleBasicTypeRecord typeRecord, String methodName, String... parameters) {
    // Parameter order is kept, and copying the transformed view into a list right away makes the
    // factory parse each string exactly once.
    super(typeRecord, new MethodSignature(methodName,
            Lists.newArrayList(Iterables.transform(Arrays.asList(parameters), new Function<String, ISimpleTypeRecord>() {
              @Override
              public ISimpleTypeRecord apply(String input) {
                return SimpleTypeRecordFactory.createTypeRecord(input);
              }
            }))));
  }

  public String getName() {
    return getSignature().getName();
  }
}
