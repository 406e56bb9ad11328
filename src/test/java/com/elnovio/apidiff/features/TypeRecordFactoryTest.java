/*
 * Tests how SimpleTypeRecordFactory parses type strings into record classes. roundTrip checks the
 * record's class and that parsing its toString gives an equal record, so printing and parsing
 * agree; the asserted strings show the printed spacing, a space after each comma in type arguments
 * and spaces inside block parentheses.
 */
package com.elnovio.apidiff.features;

import static org.junit.Assert.*;

import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleArrayTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleBlockTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleParameterizedTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleTypeRecordFactory;
import com.elnovio.apidiff.features.simple.SimpleVoidTypeRecord;

import org.junit.Test;

public class TypeRecordFactoryTest {

  private static ISimpleTypeRecord roundTrip(String type, Class<?> expected) {
    ISimpleTypeRecord record = SimpleTypeRecordFactory.createTypeRecord(type);
    assertEquals(expected, record.getClass());
    assertEquals(record, SimpleTypeRecordFactory.createTypeRecord(record.toString()));
    return record;
  }

  @Test
  public void parsesTypesThatPrintBackToEqualRecords() {
    assertEquals("java.util.Map<java.lang.String, java.util.List<int[]>>",
        roundTrip("java.util.Map<java.lang.String,java.util.List<int[]>>", SimpleParameterizedTypeRecord.class).toString());
    assertEquals("gw.api.Foo<T>[]", roundTrip("gw.api.Foo<T>[]", SimpleArrayTypeRecord.class).toString());
    assertEquals("block( int, java.lang.String ):void", roundTrip("block(int, java.lang.String):void", SimpleBlockTypeRecord.class).toString());
    // void always parses to the one shared SimpleVoidTypeRecord.TYPE instance.
    assertSame(SimpleVoidTypeRecord.TYPE, roundTrip("void", SimpleVoidTypeRecord.class));
  }

  @Test
  public void typeArgumentsMakeRecordsDiffer() {
    // Records of the same raw type differ when their type arguments differ.
    assertNotEquals(SimpleTypeRecordFactory.createTypeRecord("java.util.List<java.lang.String>"),
        SimpleTypeRecordFactory.createTypeRecord("java.util.List<int>"));
  }

  @Test
  public void anIntersectionIsObject() {
    // An intersection of bounds prints as java.lang.Object.
    assertEquals("java.lang.Object", SimpleTypeRecordFactory.createTypeRecord("java.lang.Comparable & java.io.Serializable").toString());
  }

  @Test(expected = IllegalStateException.class)
  public void rejectsUnbalancedBrackets() {
    // One closing bracket too many makes the factory throw IllegalStateException.
    SimpleTypeRecordFactory.createTypeRecord("java.util.List<int>>");
  }
}
