/*
 * Records a type renamed to another type, reporting a TypeRename and checking that the target
 * exists.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.apidump.APIDumpFileComparator;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.report.changes.TypeRename;

public class RenameTypeAPIDiff
  extends RenameAPIDiff<SimpleBasicTypeRecord>
  implements ITypeAPIDiff
{
  /**
   * Built once from the new type record at construction, so each getTypeChange call returns the
   * same instance.
   */
  private final TypeRename _typeChange;

  public RenameTypeAPIDiff(SimpleBasicTypeRecord oldTypeRecord, SimpleBasicTypeRecord newTypeRecord)
  {
    super(oldTypeRecord, newTypeRecord);
    _typeChange = new TypeRename(newTypeRecord);
  }

  public boolean isDisplayKey()
  {
    return getFeature().isDisplayKey();
  }

  public TypeRename getTypeChange()
  {
    return _typeChange;
  }

  /**
   * The rename is only marked invalid when the new dump has no type keyed by the target record. No
   * other property of the type is compared.
   */
  public void validate(APIDumpFileComparator.ComparisonContext context) {
    if (!context.getNewTypes().containsKey(getRenamedFeature()))
    {
      getMatchState().setInvalidReason(
              APIDiffMatchStateProblem.NEW_FEATURE_DOESNT_EXIST);
    }
  }
}
