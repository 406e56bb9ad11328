/*
 * Parses a feature line made of remove or rename followed by one or two feature specs into the
 * matching APIDiff subclass. Six patterns are built from three fragments for a type, a property
 * (owner:name) and a method (owner:name(args)), and createExceptionRecord tries them in a fixed
 * order, returning the first record that matches. Owner names go through SimpleTypeRecordFactory
 * and are cast to SimpleBasicTypeRecord, so a factory result of another kind throws
 * ClassCastException.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.RecordUtil;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleMethodRecord;
import com.elnovio.apidiff.features.simple.SimplePropertyRecord;
import com.elnovio.apidiff.features.simple.SimpleTypeRecordFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APIDiffFactory {
  /**
   * A single token with no colon or whitespace, such as a.b.C.
   */
  private static final String FEATURE_TYPE_PATTERN =
      "([^:\\s]+)";

  /**
   * Owner, colon, then a name with no parenthesis or whitespace; "a.b.C:size" gives owner "a.b.C"
   * and name "size".
   */
  private static final String FEATURE_PROPERTY_PATTERN =
     "([^:]+):([^\\(\\s]*)";

  /**
   * Owner, colon, name, then everything inside the outer parentheses as the raw argument list;
   * "a.C:put(int, String)" gives groups "a.C", "put" and "int, String".
   */
  private static final String FEATURE_METHOD_PATTERN =
     "([^:]*):([^\\(]*)\\((.*)\\)";

  private static final Pattern RENAME_TYPE_PATTERN = Pattern.compile(
      "^rename " +
      FEATURE_TYPE_PATTERN + "\\s+" + FEATURE_TYPE_PATTERN +
      "$");

  private static final Pattern RENAME_PROPERTY_PATTERN = Pattern.compile(
      "^rename " +
      FEATURE_PROPERTY_PATTERN + "\\s+" + FEATURE_PROPERTY_PATTERN +
      "$");

  private static final Pattern RENAME_METHOD_PATTERN = Pattern.compile(
      "^rename " +
      FEATURE_METHOD_PATTERN + "\\s+" + FEATURE_METHOD_PATTERN +
      "$");


  /**
   * The lack of a closing anchor makes no difference, since every pattern is used with matches(),
   * which must cover the whole line.
   */
  private static final Pattern REMOVE_TYPE_PATTERN = Pattern.compile(
      "^remove " +
      FEATURE_TYPE_PATTERN +
      "");

  private static final Pattern REMOVE_PROPERTY_PATTERN = Pattern.compile(
      "^remove " +
      FEATURE_PROPERTY_PATTERN +
      "$");

  private static final Pattern REMOVE_METHOD_PATTERN = Pattern.compile(
      "^remove " +
      FEATURE_METHOD_PATTERN +
      "$");


  public static APIDiff createExceptionRecord(String featureLine, int lineNumber) {
    // Order is remove type, property, method, then the same three for rename. "remove a.C:f(int)"
    // fails the type pattern on its colon and the property pattern on its parenthesis, so it
    // reaches the method case.
    APIDiff record = makeRemoveTypeRecord(featureLine);
    if (record == null) {
      record = makeRemovePropertyRecord(featureLine);
    }
    if(record == null) {
      record = makeRemoveMethodRecord(featureLine);
    }
    if (record == null)
    {
      record = makeRenameTypeRecord(featureLine);
    }
    if(record == null) {
      record = makeRenamePropertyRecord(featureLine);
    }
    if(record == null)
    {
      record = makeRenameMethodRecord(featureLine);
    }

    if(record == null)
    {
      // A line matching none of the six patterns is rejected; the line number is used here only
      // for the message.
      throw new IllegalArgumentException("Could not parse record[" + lineNumber + "]: \"" + featureLine + "\"");
    }

    // The line number is set only after a successful parse.
    record.setLineNumber(lineNumber);
    return record;
  }

  private static APIDiff makeRenameMethodRecord(String featureLine) {
    Matcher renameMethodMatcher = RENAME_METHOD_PATTERN.matcher(featureLine);
    if(renameMethodMatcher.matches())
    {
      // Groups 1 to 3 describe the old method and groups 4 to 6 the new one.
      return new RenameMethodAPIDiff(
          new SimpleMethodRecord((SimpleBasicTypeRecord) SimpleTypeRecordFactory.createTypeRecord(renameMethodMatcher.group(1)),
              renameMethodMatcher.group(2),
              RecordUtil.splitArgumentList(renameMethodMatcher.group(3))),
          new SimpleMethodRecord((SimpleBasicTypeRecord) SimpleTypeRecordFactory.createTypeRecord(renameMethodMatcher.group(4)),
              renameMethodMatcher.group(5),
              RecordUtil.splitArgumentList(renameMethodMatcher.group(6)))
      );
    }
    return null;
  }

  private static APIDiff makeRenamePropertyRecord(String featureLine) {
    Matcher renamePropMatcher = RENAME_PROPERTY_PATTERN.matcher(featureLine);
    if (renamePropMatcher.matches())
    {
      return new RenamePropertyAPIDiff(
          new SimplePropertyRecord((SimpleBasicTypeRecord) SimpleTypeRecordFactory.createTypeRecord(renamePropMatcher.group(1)),
              renamePropMatcher.group(2)),
          new SimplePropertyRecord((SimpleBasicTypeRecord) SimpleTypeRecordFactory.createTypeRecord(renamePropMatcher.group(3)),
              renamePropMatcher.group(4))
      );
    }
    return null;
  }

  private static APIDiff makeRenameTypeRecord(String featureLine) {
    Matcher renameTypeMatcher = RENAME_TYPE_PATTERN.matcher(featureLine);
    if (renameTypeMatcher.matches())
    {
      return new RenameTypeAPIDiff(
          (SimpleBasicTypeRecord) SimpleTypeRecordFactory.createTypeRecord(renameTypeMatcher.group(1)),
          (SimpleBasicTypeRecord) SimpleTypeRecordFactory.createTypeRecord(renameTypeMatcher.group(2)));
    }
    return null;
  }

  private static APIDiff makeRemoveMethodRecord(String featureLine) {
    Matcher removeMethodMatcher = REMOVE_METHOD_PATTERN.matcher(featureLine);
    if(removeMethodMatcher.matches())
    {
      return new RemoveMethodAPIDiff(new SimpleMethodRecord(
          (SimpleBasicTypeRecord) SimpleTypeRecordFactory.createTypeRecord(removeMethodMatcher.group(1)),
          removeMethodMatcher.group(2),
          RecordUtil.splitArgumentList(removeMethodMatcher.group(3))));
    }
    return null;
  }

  private static APIDiff makeRemovePropertyRecord(String featureLine) {
    Matcher removePropMatcher = REMOVE_PROPERTY_PATTERN.matcher(featureLine);
    if (removePropMatcher.matches()) {
      return new RemovePropertyAPIDiff(
          new SimplePropertyRecord(
              (SimpleBasicTypeRecord) SimpleTypeRecordFactory.createTypeRecord(removePropMatcher.group(1)),
              removePropMatcher.group(2)));
    }
    return null;
  }

  private static APIDiff makeRemoveTypeRecord(String featureLine) {
    Matcher removeTypeMatcher = REMOVE_TYPE_PATTERN.matcher(featureLine);
    if (removeTypeMatcher.matches())
    {
      return new RemoveTypeAPIDiff(
          (SimpleBasicTypeRecord) SimpleTypeRecordFactory.createTypeRecord(removeTypeMatcher.group(1)));
    }
    return null;
  }

}
