/*
 * Decides whether a method acts as a property accessor. propertyName strips an is, get or set
 * prefix, keeping the remainder when it starts with an uppercase letter, $ or _. It also keeps the
 * remainder when the owning class carries the simple-property annotation, which is found through
 * reflection once per instance and cached. predicate derives the property's type from the method's
 * shape. It returns a forwards-compatibility predicate for set names, a backwards one otherwise,
 * and an always-false predicate when the shape does not fit.
 */
package com.elnovio.apidiff.features.api;

import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.shaded.com.google.common.annotations.VisibleForTesting;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.typereps.TypeName;
import com.elnovio.apidiff.util.BiPredicate;

import java.lang.annotation.Annotation;

/**
 * Figures out if a method is actually a property
 */
class PropertyForMethodResolver {
  static final String DEFAULT_ANNOTATION = "gw.lang.SimplePropertyProcessing";

  private final TypeName typeName;
  /**
   * Stays null until first needed, so the class is loaded at most once per resolver.
   */
  private Boolean simplePropertyProcessing = null;
  /**
   * Static, so a change through the test setter affects every resolver.
   */
  private static String simpleProcessingAnnotationName = DEFAULT_ANNOTATION;

  private static final String[] PREFIXES = {"is", "get", "set"};

  PropertyForMethodResolver(TypeName typeName) {
    this.typeName = typeName;
  }

  String propertyName(APIMethodRecord method) {
    // Prefixes are tried in order and the first valid one wins; for example, getName yields Name,
    // while plain get yields null.
    for (String prefix : PREFIXES) {
      String propertyName = validPropertyName(method.getName(), prefix);
      if (propertyName != null) {
        return propertyName;
      }
    }
    return null;
  }

  BiPredicate<APIOwnedRecord, DiffEnvironment> predicate(APIMethodRecord method) {
    APITypeRecord type = propertyType(method);
    if (type != null) {
      // The placeholder property has a null name and only carries the type into the compatibility
      // predicate.
      APIPropertyRecord property = new APIPropertyRecord(method.getOwningType(), null, type);
      return nameIndicatesSetter(method)
              ? property.typeForwardsCompatiblePredicate()
              : property.typeBackwardsCompatiblePredicate();
    }
    return alwaysFalse();
  }

  private static BiPredicate<APIOwnedRecord, DiffEnvironment> alwaysFalse() {
    return new BiPredicate<APIOwnedRecord, DiffEnvironment>() {
      @Override
      public boolean test(APIOwnedRecord record, DiffEnvironment env) {
        return false;
      }
    };
  }

  private String validPropertyName(String methodName, String prefix) {
    String propName = propertyName(methodName, prefix);
    return propName != null && isValidPropertyName(propName) ? propName : null;
  }

  private APITypeRecord propertyType(APIMethodRecord method) {
    if (nameIndicatesSetter(method)) {
      // A set-named method needs one parameter and a void return; otherwise it gets no type and so
      // the always-false predicate.
      return isSetter(method) ? Iterables.getOnlyElement(method.getParameters()) : null;
    }
    // Any other name with no parameters counts as a getter, and its return type is the property
    // type.
    return isGetter(method) ? method.getType() : null;
  }

  private boolean nameIndicatesSetter(APIMethodRecord method) {
    return method.getName().startsWith("set");
  }

  private boolean isGetter(APIMethodRecord method) {
    return method.getParameters().isEmpty();
  }

  private boolean isSetter(APIMethodRecord method) {
    return method.getParameters().size() == 1 && method.getType() instanceof APIVoidTypeRecord;
  }

  private String propertyName(String methodName, String prefix) {
    return hasPrefix(methodName, prefix) ? methodName.substring(prefix.length()) : null;
  }

  private boolean hasPrefix(String string, String prefix) {
    // The name must be strictly longer than the prefix, so the remainder is never empty and
    // charAt(0) is always in range.
    return string.length() > prefix.length() && string.startsWith(prefix);
  }

  private boolean isValidPropertyName(String propName) {
    // Because of short-circuiting, the class is loaded only when the first character fails the
    // check.
    return isValidFirstCharacter(propName.charAt(0)) || isSimplePropertyProcessing();
  }

  private boolean isValidFirstCharacter(char ch) {
    return Character.isUpperCase(ch) || ch == '$' || ch == '_';
  }

  private boolean isSimplePropertyProcessing() {
    if (simplePropertyProcessing == null) {
      simplePropertyProcessing = isAnnotatedWithSimplePropertyProcessing();
    }
    return simplePropertyProcessing;
  }

  private boolean isAnnotatedWithSimplePropertyProcessing() {
    Class<?> classForType = classForType();
    // Be verbose here since in the case of an error we will do an incorrect check of compatibility and it could take a bit
    // to track down the problem
    if (classForType == null) {
      // Loading failure is logged, and the check then proceeds as if the annotation were absent.
      UpgradeDiffLogger.TEST.warn("Unable to load class " + typeName + ", assuming no @SimplePropertyProcessing");
    }
    return classForType != null && hasAnnotation(classForType, simpleProcessingAnnotationName);
  }

  private Class<?> classForType() {
    try {
      // Loads the class without running its static initializers, using this class's own class
      // loader.
      return Class.forName(typeName.toString(), false, getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  private boolean hasAnnotation(Class<?> type, String name) {
    for (Annotation annotation : type.getDeclaredAnnotations()) {
      // Matches on the annotation's fully qualified name rather than on class identity.
      if (annotation.annotationType().getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  @VisibleForTesting
  static void setSimpleProcessingAnnotationName(String annotationName) {
    simpleProcessingAnnotationName = annotationName;
  }
}
