/*
 * Runs external commands with stderr merged into stdout while a background thread copies that
 * output into a caller's stream. exec() blocks until both the copier and the process finish, then
 * destroys the process; the String variant gathers the output in memory first.
 */
package com.elnovio.apidiff.util;

import com.elnovio.apidiff.shaded.com.google.common.base.Objects;
import com.elnovio.apidiff.shaded.com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CmdLineUtil
{

  public static String exec(File workDir, String... command)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    exec(workDir, out, command);
    // The bytes are decoded with the platform default charset.
    return new String(out.toByteArray());
  }

  public static void exec(File workDir, OutputStream out, String... command)
    throws IOException
  {
    Process process = createAndStartProcess(workDir, out, command);
    try 
    {
      // Waiting through the wrapper joins the copier first, so all output is already in out before
      // destroy() runs.
      process.waitFor();
    }
    catch (InterruptedException e)
    {
      // the caller sees the interrupt; the process is destroyed below
      Thread.currentThread().interrupt();
    }
    process.destroy();
  }

  public static Process createAndStartProcess(File workDir, OutputStream out, String... command)
    throws IOException
  {
    // Merging errors into the output lets one thread drain everything, so the child cannot stall
    // on a full stderr pipe.
    final Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
    final Thread thread = consumeStream(process.getInputStream(), out);
    return new Process()
    {
      @Override
      public OutputStream getOutputStream()
      {
        return process.getOutputStream();
      }

      @Override
      public InputStream getInputStream()
      {
        return process.getInputStream();
      }

      @Override
      public InputStream getErrorStream()
      {
        // With the error stream merged, this stream yields no data.
        return process.getErrorStream();
      }

      @Override
      public int waitFor() throws InterruptedException
      {
        // Joining before waiting means callers see complete output once waitFor() returns.
        thread.join();
        return process.waitFor();
      }

      @Override
      public int exitValue()
      {
        return process.exitValue();
      }

      @Override
      public void destroy()
      {
        process.destroy();
      }
    };
  }

  private static Thread consumeStream(final InputStream in, final OutputStream out)
  {
    final Thread thread = new Thread() {
      @Override
      public void run() 
      {
        try
        {
          ByteStreams.copy(in, out);
        }
        catch (IOException e)
        {
          // A failure whose message is "Stream closed" is dropped silently; any other copy error
          // is printed.
          if (!Objects.equal(e.getMessage(), "Stream closed"))
          {
            e.printStackTrace();
          }
        }
      }
    };
    thread.start();
    return thread;
  }

  private CmdLineUtil()
  {
  }
}
