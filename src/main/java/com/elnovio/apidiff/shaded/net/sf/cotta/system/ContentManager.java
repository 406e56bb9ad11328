package com.elnovio.apidiff.shaded.net.sf.cotta.system;

/**
 * An instance which creates FileContent.
 */
public interface ContentManager<F extends FileContent> {

    /**
     * Create file content.
     * @return file content
     */
    public F createFileContent();

}
