/*
 * Implemented by records that declare generic type variables of their own.
 */
package com.elnovio.apidiff.features.api;

import java.util.List;

public interface APIParameterizable {

  public List<APIGenericVariableRecord> getGenericVariables();

  public void addGenericVariable(APIGenericVariableRecord var);

}
