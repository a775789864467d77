/*
 * Copies one file, or creates one directory, at a target path and replaces whatever was there.
 * copyFile checks the source and deletes an existing target. It then either makes the target
 * directory or streams the bytes through a fixed buffer into a new file, closing both streams even
 * when a step fails. Any failure from the streaming part passes through rethrowUnchecked, so it
 * leaves copyFile as the same exception object and is not wrapped.
 */
package app.fileio;

import kotlin.io.CloseableKt;
import kotlin.io.FileSystemException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;


/**
 * File copy helpers.
 */
public abstract class FileUtils {

    /**
     * Copies the source file to the [target] path, replacing an existing target.
     * A directory source only creates the target directory.
     *
     * If some errors occur during the copying, the function stops its execution and throws an exception.
     */
    public static void copyFile(File source, File target) throws IOException {
        if (!source.exists()) {
            throw new FileCopyException(source, null, "The source file doesn't exist.");
        } else if (target.exists()) {
            // File.delete removes only a plain file or an empty directory, so a non-empty target
            // directory ends the copy here.
            if (!target.delete()) {
                throw new FileCopyException(source, target, "Tried to overwrite the destination, but failed to delete it.");
            }
        }
        if (source.isDirectory()) {
            if (target.mkdirs()) {
                return;
            }
            throw new FileSystemException(source, target, "Failed to create target directory.");
        } else {
            File parentFile = target.getParentFile();
            if (parentFile != null) {
                // The result of mkdirs is ignored; if the parent still does not exist, opening the
                // output stream fails instead.
                parentFile.mkdirs();
            }
            try {
                FileInputStream input = new FileInputStream(source);
                try {
                    FileOutputStream output = new FileOutputStream(target);
                    try {
                        byte[] buffer = new byte[8192];
                        int read = input.read(buffer);
                        // read returns -1 only at end of stream, so a 0-byte read keeps the loop
                        // going; a 20,000-byte file takes reads of 8192, 8192 and 3616 bytes.
                        while (read >= 0) {
                            output.write(buffer, 0, read);
                            read = input.read(buffer);
                        }
                    } catch (Throwable copyError) {
                        try {
                            throw copyError;
                        } catch (Throwable rethrown) {
                            CloseableKt.closeFinally(output, copyError);
                            throw rethrown;
                        }
                    }
                    output.close();
                } catch (Throwable outputError) {
                    try {
                        throw outputError;
                    } finally {
                        CloseableKt.closeFinally(input, outputError);
                    }
                }
                input.close();
            } catch (Throwable error) {
                throw rethrowUnchecked(error);
            }
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
