/*
 * Turns a property pairing into either a rename or a move, and validates it with the shared
 * owned-feature checks. Signatures here are built from property names alone. The old owner is
 * translated through the type map before being compared with the new owner.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.apidump.APIDumpFileComparator;
import com.elnovio.apidiff.features.PropertySignature;
import com.elnovio.apidiff.features.api.APIOwnedRecord;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimplePropertyRecord;
import com.elnovio.apidiff.report.changes.PropertyChangeWithSignature;
import com.elnovio.apidiff.report.changes.PropertyMove;
import com.elnovio.apidiff.report.changes.PropertyRename;

import java.util.HashMap;

public class RenamePropertyAPIDiff
        extends RenameOwnedAPIDiff<SimplePropertyRecord>
        implements IPropertyAPIDiff
{
  public RenamePropertyAPIDiff(SimplePropertyRecord oldFeature, SimplePropertyRecord newFeature)
  {
    super(oldFeature, newFeature);
  }

  /**
   * Example: old owner A maps to A2. A new property on A2 gives a rename, and one on B gives a
   * move to B.
   */
  public PropertyChangeWithSignature getChange(HashMap<SimpleBasicTypeRecord, SimpleBasicTypeRecord> oldTypesToNewTypes)
  {
    SimplePropertyRecord oldPropertyRecord = getFeature();
    SimplePropertyRecord newPropertyRecord = getRenamedFeature();

    // Without a map entry, the old owner is compared directly with the new owner.
    boolean newOwningTypeMatchesOldOwningType;
    if (oldTypesToNewTypes.containsKey(oldPropertyRecord.getOwningType()))
    {
      newOwningTypeMatchesOldOwningType =
              oldTypesToNewTypes.get(oldPropertyRecord.getOwningType()).equals(newPropertyRecord.getOwningType());
    }
    else
    {
      newOwningTypeMatchesOldOwningType =
              oldPropertyRecord.getOwningType().equals(newPropertyRecord.getOwningType());
    }

    // Both branches key the change by a signature from the old name. A rename carries only the new
    // name.
    if (newOwningTypeMatchesOldOwningType)
    {
      PropertySignature renamedFeature =
              new PropertySignature(newPropertyRecord.getName());
      return new PropertyChangeWithSignature(new PropertySignature(oldPropertyRecord.getName()),
                                             new PropertyRename(renamedFeature));
    }
    else
    {
      // A move carries the new name and a fresh type record made from the new owner's name only.
      return new PropertyChangeWithSignature(new PropertySignature(oldPropertyRecord.getName()),
                                             new PropertyMove(new PropertySignature(newPropertyRecord.getName()),
                                                              new SimpleBasicTypeRecord(newPropertyRecord.getOwningType().getName())));
    }
  }

  /**
   * Unlike methods, properties get no checks beyond the shared helper.
   */
  public void validate(APIDumpFileComparator.ComparisonContext context)
  {
    // Both records come from the context by their simple records. A missing new record is flagged
    // by the helper rather than failing here.
    APIOwnedRecord oldOwnedRecord = context.getOldOwnedRecords().get(getFeature());
    APIOwnedRecord newOwnedRecord = context.getNewOwnedRecords().get(getRenamedFeature());

    verifyRenameDestinationHelper(context.getMapOldToNewTypes(), oldOwnedRecord, newOwnedRecord);
  }
}
