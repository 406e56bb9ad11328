package com.elnovio.apidiff.shaded.net.sf.cotta.system;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Some file content. 
 */
public interface FileContent {

    /**
     * Get an output stream for writing file content into.
     * @return the output stream
     */
    public OutputStream outputStream();

    /**
     * Get an input stream for reading file content from.
     * @return the input stream
     */
    public InputStream inputStream();

    /**
     * Get a file channel for reading file content from.
     * @return the file channel
     */
    public FileChannel inputChannel();

    /**
     * Get the date/time when the file content was last modified.
     * @return millis since elapsed epoch
     */
    public long lastModified();

}
