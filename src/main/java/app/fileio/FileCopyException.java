package app.fileio;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.q0_2;

import java.io.File;

/**
 * Thrown when a file copy cannot be carried out.
 */
public final class FileCopyException extends q0_2 {

    public FileCopyException(File source, File destination, String message) {
        super(source, destination, message);
    }
}
