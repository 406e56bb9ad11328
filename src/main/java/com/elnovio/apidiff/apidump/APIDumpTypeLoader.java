/*
 * Kinds of type loader an API dump entry is classified into; OtherTypeInfo is the catch-all.
 */
package com.elnovio.apidiff.apidump;

public enum APIDumpTypeLoader {

  JavaTypeLoader,
  GosuTypeLoader,
  EntityTypeLoader,
  TypekeyTypeLoader,
  DomainPermissionsTypeLoader,
  SystemPermissionsTypeLoader,
  OtherTypeInfo;
}
