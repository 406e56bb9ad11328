/*
 * Models an array whose element is another type record, and hands comparison, placeholder
 * replacement, basic-type collection and simple-record generation to that element record. Two
 * array records match only when both are this exact class and their element records match under
 * the same environment and relationship type. Equality and hash also rest only on the element
 * record.
 */
package com.elnovio.apidiff.features.api;

import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleArrayTypeRecord;

import java.util.Map;
import java.util.Set;

/**
 * Represents an API array type (e.g. ICancellation[]).
 */
public class APIArrayTypeRecord extends APITypeRecord
{
  /**
   * Can be replaced by replacePlaceholdersWithFullTypes after construction, which changes the
   * results of equals and hashCode.
   */
  private APITypeRecord _type;

  public APIArrayTypeRecord( APITypeRecord typeRecord )
  {
    _type = typeRecord;
  }

  @SuppressWarnings( "UnusedDeclaration" )
  public APITypeRecord getType()
  {
    return _type;
  }

  @Override
  protected boolean isSameAsTypeInternal( APITypeRecord otherType, DiffEnvironment env, APITypeRecord.RelationshipType relationshipType )
  {
    // The class check runs before the cast, so a record that is not an array returns false instead
    // of throwing.
    return otherType.getClass().equals( this.getClass() ) &&
            _type.isSameAsTypeInternal( ((APIArrayTypeRecord) otherType)._type, env, relationshipType );
  }

  @Override
  public void replacePlaceholdersWithFullTypes( Map<ISimpleTypeRecord, APIBasicTypeRecord> typesBySimple )
  {
    // A basic element is swapped for the result of findMoreAppropriateTypeIfAvailable. Other
    // element records, such as inner arrays, update themselves in place.
    if( _type instanceof APIBasicTypeRecord )
    {
      _type = findMoreAppropriateTypeIfAvailable( _type, typesBySimple );
    }
    else
    {
      _type.replacePlaceholdersWithFullTypes( typesBySimple );
    }
  }

  @Override
  public void addBasicTypesToList( Set<APIBasicTypeRecord> hashSet )
  {
    _type.addBasicTypesToList( hashSet );
  }

  @Override
  public SimpleArrayTypeRecord genSimple()
  {
    return new SimpleArrayTypeRecord( _type.genSimple() );
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o )
    { return true; }
    if( o == null || getClass() != o.getClass() )
    { return false; }

    APIArrayTypeRecord that = (APIArrayTypeRecord) o;

    if( _type != null ? !_type.equals( that._type ) : that._type != null )
    { return false; }

    return true;
  }

  @Override
  public int hashCode()
  {
    return _type != null ? _type.hashCode() : 0;
  }
}
