/*
 * Classifies a type info class name by the suffix of its fully qualified name. The leading dot in
 * each suffix means only a whole simple class name matches. Checks run in order, and a name
 * matching none falls to OtherTypeInfo. A null name throws NullPointerException.
 */
package com.elnovio.apidiff.apidump;

public class APIDumpTypeLoaderFactory {

  public static APIDumpTypeLoader createAPIDiffTypeLoader(String typeInfoClass) {

    // Two different type info classes both count as Java types.
    if (typeInfoClass.endsWith(".JavaTypeInfo") || typeInfoClass.endsWith(".BeanInfoTypeInfoAdapter")) {
      return APIDumpTypeLoader.JavaTypeLoader;
    }
    else if (typeInfoClass.endsWith(".GScriptClassTypeInfo")) {
      return APIDumpTypeLoader.GosuTypeLoader;
    }
    else if (typeInfoClass.endsWith(".EntityTypeInfo")) {
      return APIDumpTypeLoader.EntityTypeLoader;
    }
    else if (typeInfoClass.endsWith(".TypekeyTypeInfo")) {
      return APIDumpTypeLoader.TypekeyTypeLoader;
    }
    else if (typeInfoClass.endsWith(".DomainPermissionsTypeInfo")) {
      return APIDumpTypeLoader.DomainPermissionsTypeLoader;
    }
    else if (typeInfoClass.endsWith(".SystemPermissionsTypeInfo")) {
      return APIDumpTypeLoader.SystemPermissionsTypeLoader;
    }
    else {
      return APIDumpTypeLoader.OtherTypeInfo;
    }
  }
}
