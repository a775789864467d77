package app.fileio;

import kotlin.io.FileSystemException;

import java.io.File;

/**
 * Thrown when a file copy cannot be carried out.
 */
public final class FileCopyException extends FileSystemException {

    /**
     * Either file may be null; copyFile passes a null destination when the source is missing.
     */
    public FileCopyException(File source, File destination, String message) {
        super(source, destination, message);
    }
}
