/*
 * Compares display-key values between two API dumps. checkDiffs builds fresh maps of trimmed from
 * and to values keyed by name, plus a list of keys present in both dumps whose trimmed values
 * differ. The getters read those collections, so they fail before checkDiffs runs and after reset.
 * Any failure during comparison is rethrown as a RuntimeException.
 */
package com.elnovio.apidiff.report;

import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.features.api.APIBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisplayKeyDiffs {
  private Map<String, String> _fromValues;
  private Map<String, String> _toValues;
  private List<String> _keysWithDiffs;
  
  /**
   * Clears and drops all three collections; calling reset before checkDiffs, or twice in a row,
   * throws because the fields are null.
   */
  public void reset() {
    _fromValues.clear();
    _fromValues = null;
    
    _toValues.clear();
    _toValues = null;
    
    _keysWithDiffs.clear();
    _keysWithDiffs = null;
  }
  
  public String getFromValue(String displayKey) {
    return _fromValues.get(displayKey);
  }
  
  public String getToValue(String displayKey) {
    return _toValues.get(displayKey);
  }
  
  public List<String> getKeysWithDiffs() {
    return _keysWithDiffs;
  }

  public void checkDiffs(APIDumpFile from, APIDumpFile to) {
    _fromValues = new HashMap<String, String>();
    _toValues = new HashMap<String, String>();
    _keysWithDiffs = new ArrayList<String>();

    try {
      Map<SimpleBasicTypeRecord, APIBasicTypeRecord> fromTypes = from.getTypesBySimpleRepresentation();
      Map<SimpleBasicTypeRecord, APIBasicTypeRecord> toTypes = to.getTypesBySimpleRepresentation();

      for (SimpleBasicTypeRecord rec : fromTypes.keySet()) {
        if (rec.isDisplayKey()) {
          String fromValue = fromTypes.get(rec).getDisplayKeyValue().trim();
          _fromValues.put(rec.getName(), fromValue);

          // Keys found only in from are recorded but never listed as differing. " OK" and "OK "
          // trim to equal values and are not listed either.
          if (toTypes.containsKey(rec)) {
            String toValue = toTypes.get(rec).getDisplayKeyValue().trim();

            if (!fromValue.equals(toValue)) {
              _keysWithDiffs.add(rec.getName());
            }
          }
        }
      }

      for (SimpleBasicTypeRecord rec : toTypes.keySet()) {
        if (rec.isDisplayKey()) {
          _toValues.put(rec.getName(), toTypes.get(rec).getDisplayKeyValue().trim()); 
        }
      }
    } catch (Throwable t) {
      throw new RuntimeException("Failed to diff display key values", t);
    }
  }
}
