/*
 * Describes a block type by a return type and an ordered, mutable list of parameter types. Its
 * rendering, hash and equality all depend on both.
 */
package com.elnovio.apidiff.features.simple;

import java.util.ArrayList;
import java.util.List;

public class SimpleBlockTypeRecord implements ISimpleTypeRecord {
  private List<ISimpleTypeRecord> _paramTypes = new ArrayList<ISimpleTypeRecord>();
  private ISimpleTypeRecord _returnType;

  public SimpleBlockTypeRecord(ISimpleTypeRecord returnType) {
    _returnType = returnType;
  }

  /**
   * Returns the live list, and SimpleTypeRecordFactory fills parameters through it, so adding to
   * it changes this record's hash and equality.
   */
  public List<ISimpleTypeRecord> getParamTypes() {
    return _paramTypes;
  }

  public ISimpleTypeRecord getReturnType() {
    return _returnType;
  }

  public void setReturnType(ISimpleTypeRecord returnType) {
    this._returnType = returnType;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder().append("block(");
    for (int i = 0; i < _paramTypes.size(); i++) {
      if (i != 0) {
        sb.append(",");
      }
      // Each parameter gets a leading space, so parameters int and String with a return type
      // rendered as R give block( int, String ):R, and no parameters give block( ):R.
      sb.append(" ").append(_paramTypes.get(i).toString());
    }
    sb.append(" ):").append(_returnType.toString());
    return sb.toString();
  }

  public int hashCode() {
    int result = this.getClass().hashCode();
    result = 31 * result + _returnType.hashCode();
    result = 31 * result + _paramTypes.hashCode();
    return result;
  }

  public boolean equals(Object o) {
    return this == o || (
            o != null && this.getClass().equals(o.getClass()) &&
                    _returnType.equals(((SimpleBlockTypeRecord) o)._returnType) &&
                    _paramTypes.equals(((SimpleBlockTypeRecord) o)._paramTypes));
  }
}
