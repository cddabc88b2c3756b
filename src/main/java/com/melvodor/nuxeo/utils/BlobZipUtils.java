/*
 * Converts a Blob into a single-entry zip archive and back, writing each result to a new temporary
 * blob created through Blobs.createBlobWithExtension. zipBlob names the entry after the source
 * filename and the archive after its base name plus .zip. unzipBlob reads only the first entry and
 * derives the new blob's filename, file extension and MIME type from that entry's name. The
 * private helpers handle these filename and MIME derivations, with fixed fallbacks when a name is
 * absent.
 */
package com.melvodor.nuxeo.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;

/**
 * Utility helpers to zip and unzip Nuxeo {@link Blob}s while preserving filenames.
 */
public final class BlobZipUtils {

    private static final String ZIP_EXTENSION = ".zip";

    private BlobZipUtils() {
    }

    /**
     * Zips the given source blob into a temporary blob, keeping the original filename for the zipped archive
     * (with {@code .zip} extension) and the original filename for the single entry inside the archive.
     *
     * @param source the blob to zip, must not be {@code null}
     * @return a new temporary {@link Blob} with MIME type {@code application/zip} and the zipped content
     * @throws IOException if zipping fails for any reason (in which case the temporary blob is deleted)
     */
    public static Blob zipBlob(Blob source) throws IOException {
        if (source == null) {
            throw new IllegalArgumentException("Source blob must not be null");
        }
        String originalFilename = source.getFilename();
        // A missing or blank filename gives the entry the name content.
        String entryName = originalFilename == null || originalFilename.isBlank()
                ? "content"
                : originalFilename;
        String zippedFilename = buildZippedFilename(originalFilename);

        Blob targetBlob = Blobs.createBlobWithExtension(ZIP_EXTENSION);
        File targetFile = targetBlob.getFile();
        // Resources close in reverse order: the source stream, then the ZipOutputStream, which
        // writes the archive's closing directory, then the file stream. The archive is complete
        // only after the try block ends.
        try (OutputStream fos = Files.newOutputStream(targetFile.toPath());
             ZipOutputStream zos = new ZipOutputStream(fos);
             InputStream sourceStream = source.getStream()) {
            ZipEntry entry = new ZipEntry(entryName);
            zos.putNextEntry(entry);
            IOUtils.copy(sourceStream, zos);
            zos.closeEntry();
        } catch (IOException | RuntimeException e) {
            // A partly written file is removed before the original exception is rethrown.
            Files.deleteIfExists(targetFile.toPath());
            throw e;
        }

        // Name and MIME type are set only once the archive has been written without error.
        targetBlob.setFilename(zippedFilename);
        targetBlob.setMimeType(MimeTypes.ZIP);
        return targetBlob;
    }

    /**
     * Unzips the given zipped blob into a temporary blob, using the first entry's name and MIME type.
     *
     * @param zippedSource the blob to unzip, must not be {@code null}
     * @return a new temporary {@link Blob} containing the first zip entry's content
     * @throws IOException if no entry is found or extraction fails
     */
    public static Blob unzipBlob(Blob zippedSource) throws IOException {
        if (zippedSource == null) {
            throw new IllegalArgumentException("Source blob must not be null");
        }

        try (ZipInputStream zis = new ZipInputStream(zippedSource.getStream())) {
            // Only the first entry is extracted; any further entries are ignored.
            ZipEntry entry = zis.getNextEntry();
            if (entry == null) {
                throw new IOException("Zip blob contains no entries: " + zippedSource.getFilename());
            }

            String entryName = entry.getName();
            String extension = extractExtension(entryName);

            // The temporary file takes the entry's extension when it has one, e.g. data.csv gives
            // .csv.
            Blob targetBlob = extension != null
                    ? Blobs.createBlobWithExtension("." + extension)
                    : Blobs.createBlobWithExtension(null);
            File targetFile = targetBlob.getFile();
            try (OutputStream fos = Files.newOutputStream(targetFile.toPath())) {
                // Copying from the ZipInputStream stops at the end of the current entry, not at
                // the end of the archive.
                IOUtils.copy(zis, fos);
            }
            zis.closeEntry();

            // The filename is the entry name as stored, including any directory prefix.
            targetBlob.setFilename(entryName);
            targetBlob.setMimeType(detectMimeType(entryName));
            return targetBlob;
        }
    }

    private static String extractExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int dotIndex = filename.lastIndexOf('.');
        // A leading dot or a trailing dot gives no extension: .bashrc and name. both give null.
        return (dotIndex > 0 && dotIndex < filename.length() - 1) ? filename.substring(dotIndex + 1) : null;
    }

    private static String detectMimeType(String filename) {
        String probed = URLConnection.guessContentTypeFromName(filename);
        // Uses the JDK's filename-based lookup and falls back to application/octet-stream when it
        // finds no match.
        return probed != null ? probed : "application/octet-stream";
    }

    private static String buildZippedFilename(String originalFilename) {
        if (originalFilename == null || originalFilename.isBlank()) {
            return "content" + ZIP_EXTENSION;
        }
        int dotIndex = originalFilename.lastIndexOf('.');
        // Only the last extension is replaced: report.pdf gives report.zip and archive.tar.gz
        // gives archive.tar.zip. A leading dot does not count, so .hidden gives .hidden.zip.
        String base = dotIndex > 0 ? originalFilename.substring(0, dotIndex) : originalFilename;
        return base + ZIP_EXTENSION;
    }
}
