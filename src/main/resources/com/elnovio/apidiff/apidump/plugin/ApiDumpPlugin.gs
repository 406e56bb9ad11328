package com.elnovio.apidiff.internal

uses com.elnovio.apidiff.api.InternalJavaDumpGenerator
uses java.io.File
uses java.util.Map

/**
 * Registered by ApiDumpPlugin.gwp to run when the server starts: dumps the API of the running
 * product to the output file and writes the state file, which the waiting dump generator reads.
 */
class ApiDumpPlugin {
  var _outputFile : File
  var _stateFile : File

  construct(params : Map<String, String>) {
    _outputFile = new File(params.get("outputFile"))
    _stateFile = new File(params.get("stateFile"))
  }

  function start() {
    try {
      new InternalJavaDumpGenerator().createBranchDumpFile(_outputFile, _stateFile)
    } catch (e : Throwable) {
      e.printStackTrace()
      InternalJavaDumpGenerator.createStatusFile(_stateFile, false)
    }
  }
}
