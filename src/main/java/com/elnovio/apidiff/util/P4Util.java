/*
 * Wraps the Perforce command-line client so that callers can add, edit and query files. Each
 * instance operation builds a p4 argument list with the configured connection options, runs it in
 * the current directory through CmdLineUtil.exec, and returns the raw text output. The create,
 * edit and existence checks first run fstat and then look for the "... headAction" and "...
 * action" tags in that text to decide which command to issue. Output that contains the client
 * error marker becomes an ScmAdapterException. The static perforceHeadRevision starts its own "p4
 * fstat" process without the connection options and reads its error stream before its output.
 */
package com.elnovio.apidiff.util;

import com.elnovio.apidiff.Defaults;
import com.elnovio.apidiff.shaded.com.google.common.base.Joiner;
import com.elnovio.apidiff.shaded.com.google.common.base.Strings;
import com.elnovio.apidiff.shaded.com.google.common.io.CharStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class P4Util {
  protected static final String CMD_EDIT = "edit";
  protected static final String CMD_ADD = "add";
  protected static final String CMD_DELETE = "delete";
  protected static final String CMD_REVERT = "revert";
  protected static final String CMD_FSTAT = "fstat";
  protected static final String CMD_PRINT = "print";

  private static final String FSTAT_CLIENT_FILE_PREFIX = "... clientFile ";
  private static final String FSTAT_ACTION_PREFIX = "... action ";
  private static final String FSTAT_HEADACTION_PREFIX = "... headAction ";
  private static final String CLIENT_ERROR_MESSAGE = "Perforce client error:";

  /**
   * Connection settings. The path is the executable, and each non-empty value after it becomes a
   * flag pair (-c, -H, -p, -u, -P) ahead of the command, so the empty defaults add nothing.
   */
  private String _p4Path = "p4";
  private String _p4Client = "";
  private String _p4Host = "";
  private String _p4Port = "";
  private String _p4User = "";
  private String _p4Password = "";

  /**
   * A path counts as existing when the depot has a head revision that is not a delete and no
   * delete is pending, or when it is open for add. For example, a file deleted at head but
   * reopened with "... action add" returns true.
   */
  public boolean isExist(String path) throws ScmAdapterException {
    String fstat = performCommand(CMD_FSTAT, path);
    return (existsInDepot(fstat) && !isDeletedAtHead(fstat) && !isActionDelete(fstat))
           || isActionAdd(fstat);
  }

  /**
   * Fails when the depot already holds a live head revision, and, unless allowed, when the file is
   * already on disk.
   */
  public void p4Create(File file, boolean allowFileToExistBeforeAdd) throws ScmAdapterException {
    String fstat = p4Fstat(file);
    if (existsInDepot(fstat) && !isDeletedAtHead(fstat)) {
      throw new ScmAdapterException("File exists in depot: " + file);
    }

    if (!allowFileToExistBeforeAdd && file.exists()) {
      throw new ScmAdapterException("Cannot add a file that already exists: " + file);
    }

    // The add runs before any local file is created, so a failed add throws and leaves nothing new
    // on disk.
    performCommand(CMD_ADD, file);

    // After the add, a missing file is created empty along with its parent directories, and an
    // existing read-only file is made writable.
    try {
      if (!file.exists()) {
        file.getParentFile().mkdirs();
        file.createNewFile();
      } else if (!file.canWrite()) {
        FileUtil.makeWritable(file);
      }
    } catch (IOException e) {
      throw new ScmAdapterException(e);
    }
  }

  public void p4Create(String... p4args) throws ScmAdapterException {
    performCommand(CMD_ADD, p4args);
  }

  /**
   * The file must exist locally. A live depot file is opened for edit, after first reverting a
   * pending delete recorded for this same local path. A file that is absent from the depot or
   * deleted at head is opened for add instead.
   */
  public void p4Edit(File file) throws ScmAdapterException {
    if (!file.exists()) {
      throw new ScmAdapterException("File does not exist on disk: " + file.getAbsolutePath());
    }
    String fstat = p4Fstat(file);

    if (existsInDepot(fstat) && !isDeletedAtHead(fstat)) {
      if (isActionApplied(fstat, file, CMD_DELETE)) {
        performCommand(CMD_REVERT, file);
      }
      performCommand(CMD_EDIT, file);
    } else {
      performCommand(CMD_ADD, file);
    }

    if (!file.canWrite()) {
      try {
        FileUtil.makeWritable(file);
      } catch (IOException e) {
        throw new ScmAdapterException(e);
      }
    }
  }

  /**
   * Requires the fstat clientFile to match this file, so an action recorded for some other path
   * does not count.
   */
  protected boolean isActionApplied(String fstat, File file, String strCmd)
    throws ScmAdapterException {
    return isValidForFile(fstat, file) &&
           fstat.contains(FSTAT_ACTION_PREFIX + strCmd);
  }

  public String localFile(String path) throws ScmAdapterException {
    String fstat = performCommand(CMD_FSTAT, path);
    return localPath(fstat);
  }

  /**
   * Takes the text after the first "... clientFile " up to the end of that line, dropping a
   * trailing carriage return, and turns '/' into '\' where the platform separator is a backslash.
   * Returns null when fstat has no clientFile line.
   */
  protected String localPath(String fstat) {
    int index = fstat.indexOf(FSTAT_CLIENT_FILE_PREFIX);
    if (index != -1) {
      int start = index + FSTAT_CLIENT_FILE_PREFIX.length();
      int end = findEndOfLine(fstat, start);
      String pathFromFstat = fstat.substring(start, end);
      if (File.separatorChar == '\\' && pathFromFstat.indexOf('/') >= 0) {
        pathFromFstat = pathFromFstat.replace('/', '\\');
      }
      return pathFromFstat;
    } else {
      return null;
    }
  }

  /**
   * Compares the canonical path, or the absolute path if canonicalisation fails, with clientFile
   * while ignoring case. Returns false when there is no clientFile.
   */
  protected boolean isValidForFile(String fstat, File file) {
    String localPath = localPath(fstat);
    String absolutePath;
    if (localPath != null) {
      try {
        absolutePath = file.getCanonicalPath();
      } catch (IOException e) {
        absolutePath = file.getAbsolutePath();
      }

      return absolutePath.equalsIgnoreCase(localPath);
    }
    return false;
  }

  protected boolean isDeletedAtHead(String fstat) {
    return fstat.contains(FSTAT_HEADACTION_PREFIX + CMD_DELETE);
  }

  /**
   * Any headAction line means the depot has at least one revision, even a deleted one, which is
   * why callers pair this check with isDeletedAtHead.
   */
  protected boolean existsInDepot(String fstat) {
    return fstat.contains(FSTAT_HEADACTION_PREFIX);
  }

  private boolean isActionAdd(String fstat) {
    return fstat.contains(FSTAT_ACTION_PREFIX + CMD_ADD);
  }

  private boolean isActionDelete(String fstat) {
    return fstat.contains(FSTAT_ACTION_PREFIX + CMD_DELETE);
  }

  /**
   * Returns the index of the next '\n', or one less when a '\r' comes right before it, or the
   * string length when no newline follows.
   */
  private int findEndOfLine(String str, int from) {
    int indexOfNewLine = str.indexOf('\n', from);
    if (indexOfNewLine == -1) {
      return str.length();
    }
    return (str.charAt(indexOfNewLine-1) == '\r')
         ? indexOfNewLine - 1
         : indexOfNewLine;
  }

  protected String p4Fstat(File... files) throws ScmAdapterException {
    return performCommand(CMD_FSTAT, files);
  }

  /**
   * Files are passed as canonical paths, so p4 gets absolute paths regardless of the working
   * directory ".".
   */
  private String performCommand(String strCmd, File... files) throws ScmAdapterException {
    try  {
      String[] args = new String[files.length];
      for (int i = 0; i < files.length; i++) {
        args[i] = files[i].getCanonicalPath();
      }
      return performCommand(strCmd, args);
    } catch (IOException e) {
      throw new ScmAdapterException(e);
    }
  }

  /**
   * Builds "p4 [-c client] [-H host] [-p port] [-u user] [-P password] cmd args". For example,
   * with only client "ws" set, fstat on /a/b runs "p4 -c ws fstat /a/b". Failure is detected only
   * by searching the output for the client error marker.
   */
  protected String performCommand(String strCmd, String... p4args) throws ScmAdapterException {
    List<String> cmdLineList = new ArrayList<String>();
    cmdLineList.add(_p4Path);

    if (!Strings.isNullOrEmpty(_p4Client)) {
      cmdLineList.add("-c");
      cmdLineList.add(_p4Client);
    }

    if (!Strings.isNullOrEmpty(_p4Host)) {
      cmdLineList.add("-H");
      cmdLineList.add(_p4Host);
    }

    if (!Strings.isNullOrEmpty(_p4Port)) {
      cmdLineList.add("-p");
      cmdLineList.add(_p4Port);
    }

    if (!Strings.isNullOrEmpty(_p4User)) {
      cmdLineList.add("-u");
      cmdLineList.add(_p4User);
    }

    if (!Strings.isNullOrEmpty(_p4Password)) {
      cmdLineList.add("-P");
      cmdLineList.add(_p4Password);
    }

    // Ok, now slap the actual operation in there
    cmdLineList.add(strCmd);

    for (String arg: p4args) {
      cmdLineList.add(arg);
    }

    try {

      StringBuilder p4Command = new StringBuilder("\n");
      String cmdOutput = CmdLineUtil.exec(new File("."),
                               cmdLineList.toArray(new String[cmdLineList.size()]));
      p4Command.append("P4 command: ").append(Joiner.on(' ').join(cmdLineList)).append("\n");
      p4Command.append("Cmd output: ").append(cmdOutput);

      // Detect client errors
      if (cmdOutput.contains(CLIENT_ERROR_MESSAGE)) {
        throw new ScmAdapterException("P4 command failed: " + p4Command.toString());
      }

      return cmdOutput;
    } catch (IOException e) {
      throw new ScmAdapterException(e);
    }
  }

  /**
   * Returns the trimmed text after the first stdout line that starts with Defaults.P4_HEAD_REV.
   * Returns null when stderr mentions "no such file", and any other stderr output throws
   * IOException.
   */
  public static String perforceHeadRevision(String file) throws IOException {
    // The path is one argument, so a path with a space stays whole.
    Process proc = Runtime.getRuntime().exec(new String[] {"p4", "fstat", file});
    try {
      String errors = CharStreams.toString(
          new InputStreamReader(proc.getErrorStream(), "UTF-8"));
      if(errors.length() == 0) {
        List<String> lines = CharStreams.readLines(new InputStreamReader(proc.getInputStream(),
            "UTF-8"));
        for(String line : lines) {
          if(line.startsWith(Defaults.P4_HEAD_REV)) {
            return line.substring(Defaults.P4_HEAD_REV.length()).trim();
          }
        }
      } else {
        String noSuchFile = "no such file";
        if(errors.contains(noSuchFile)) {
          return null;
        } else {
          throw new IOException("Perforce errors: " + errors);
        }
      }
      // Reached when the output has no head revision line.
      return null;
    } finally {
      // This also closes the process's streams.
      proc.destroy();
    }
  }
}
