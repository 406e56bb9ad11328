/*
 * Represents a type by its written name plus a kind and a normalized form, and equality and
 * hashing use only the kind and the normalized form. Instances come from create(), which returns
 * shared constants for primitives, their wrappers, Object and String, and otherwise classifies the
 * name by its dots and prefixes. The written name is kept only for toString().
 */
package com.elnovio.apidiff.typereps;

import com.elnovio.apidiff.shaded.com.google.common.base.Objects;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableMap;

public class TypeName
{
  public enum Kind
  {
    TYPEKEY, ENTITY, DISPLAYKEY, PRIMITIVE, BASIC
  }

  public static final TypeName BYTE = new TypeName("byte");
  public static final TypeName SHORT = new TypeName("short");
  public static final TypeName INT = new TypeName("int");
  public static final TypeName LONG = new TypeName("long");
  public static final TypeName FLOAT = new TypeName("float");
  public static final TypeName DOUBLE = new TypeName("double");
  public static final TypeName CHAR = new TypeName("char");
  public static final TypeName BOOLEAN = new TypeName("boolean");

  /**
   * Wrappers are built with the one-argument constructor, so they carry PRIMITIVE kind and an
   * unchanged normalized form, not BASIC kind like OBJECT and STRING.
   */
  public static final TypeName BYTE_WRAP = new TypeName(Byte.class.getName());
  public static final TypeName SHORT_WRAP = new TypeName(Short.class.getName());
  public static final TypeName INT_WRAP = new TypeName(Integer.class.getName());
  public static final TypeName LONG_WRAP = new TypeName(Long.class.getName());
  public static final TypeName FLOAT_WRAP = new TypeName(Float.class.getName());
  public static final TypeName DOUBLE_WRAP = new TypeName(Double.class.getName());
  public static final TypeName CHAR_WRAP = new TypeName(Character.class.getName());
  public static final TypeName BOOLEAN_WRAP = new TypeName(Boolean.class.getName());

  /**
   * This normalized form matches what create() would derive for the same name by uppercasing its
   * last segment.
   */
  public static final TypeName OBJECT = new TypeName(Kind.BASIC, "java.lang.Object", "java.lang.OBJECT");
  public static final TypeName STRING = new TypeName(Kind.BASIC, "java.lang.String", "java.lang.STRING");

  /**
   * Keyed by each constant's written name, so create("int") or create("java.lang.Integer") returns
   * the shared instance instead of a new one.
   */
  public static final ImmutableMap<String, TypeName> CACHED;
  static
  {
    ImmutableMap.Builder<String, TypeName> builder = ImmutableMap.builder();
    for (TypeName name :
      new TypeName[] {
        BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, CHAR, BOOLEAN,
        BYTE_WRAP, SHORT_WRAP, INT_WRAP, LONG_WRAP, FLOAT_WRAP, DOUBLE_WRAP, CHAR_WRAP, BOOLEAN_WRAP,
        OBJECT, STRING
      })
    {
      builder.put(name.toString(), name);
    }
    CACHED = builder.build();
  }

  public static TypeName create(String typeName)
  {
    if (CACHED.containsKey(typeName))
    {
      return CACHED.get(typeName);
    }
    // A name with no dot, such as "void", is kept as PRIMITIVE with itself as its normalized form.
    if (typeName.indexOf('.') == -1)
    {
      return new TypeName(Kind.PRIMITIVE, typeName, typeName);
    }
    // The prefix checks are case-sensitive, so "ENTITY.Foo" misses all three and falls through to
    // BASIC.
    if (typeName.startsWith("entity."))
    {
      return new TypeName(Kind.ENTITY, typeName, typeName.toUpperCase());
    }
    if (typeName.startsWith("displaykey."))
    {
      return new TypeName(Kind.DISPLAYKEY, typeName, typeName.toUpperCase());
    }
    if (typeName.startsWith("typekey."))
    {
      return new TypeName(Kind.TYPEKEY, typeName, typeName.toUpperCase());
    }
    int pos = typeName.lastIndexOf('.');
    if (pos != -1)
    {
      // Only the simple name is uppercased, so "java.util.List" normalizes to "java.util.LIST" and
      // "java.util.list" compares equal to it.
      String normalized = typeName.substring(0, pos+1) + typeName.substring(pos+1).toUpperCase();
      return new TypeName(Kind.BASIC, typeName, normalized);
    }
    throw new IllegalStateException( "Could not parse type name representation: " + typeName);
  }

  private final Kind _kind;
  private final String _name;
  private final String _normalized;

  private TypeName(String name)
  {
    this(Kind.PRIMITIVE, name, name);
  }

  private TypeName(Kind kind, String name, String normalized)
  {
    _kind = kind;
    _name = name;
    _normalized = normalized;
  }

  @Override
  public String toString()
  {
    return _name;
  }

  public Kind getKind()
  {
    return _kind;
  }

  /**
   * Primitive-kind names, wrappers included, never count; BASIC names count only under the three
   * listed package prefixes.
   */
  public boolean isElnovioType()
  {
    return _kind == Kind.BASIC && (_name.startsWith("com.elnovio.") || _name.startsWith("gw.") || _name.startsWith("soap."))
           || _kind == Kind.ENTITY
           || _kind == Kind.DISPLAYKEY
           || _kind == Kind.TYPEKEY;
  }

  @Override
  public boolean equals( Object o )
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    TypeName typeName = (TypeName) o;

    // The written name is ignored here, so two instances that differ only in the case of their
    // last segment are equal yet print differently.
    return Objects.equal(_kind, typeName._kind) &&
            Objects.equal(_normalized, typeName._normalized);

  }

  @Override
  public int hashCode()
  {
    // Built from the same two fields as equals(), so equal instances always produce equal hash
    // codes.
    int result = _kind != null ? _kind.hashCode() : 0;
    result = 31 * result + (_normalized != null ? _normalized.hashCode() : 0);
    return result;
  }
}
