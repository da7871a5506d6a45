/*
 * Gzip compression and decompression for byte arrays, streams and files. Every variant ends in
 * compress(InputStream, OutputStream) or decompress(InputStream, OutputStream), which copy in
 * BUFFER-sized chunks. File variants write a sibling file with ".gz" added or removed and delete
 * the source afterwards unless delete is false. Stream and file failures are reported as
 * AtsResourceException.
 */
package ats.util.file;

import ats.exception.AtsResourceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Gzip 文件工具类
 */
public final class GZipProvider {

    /**
     * Copy buffer size; each loop pass moves at most this many bytes.
     */
    public static final int BUFFER = 1024;
    public static final String EXT = ".gz";

    private GZipProvider() {
    }

    public static byte[] compress(byte[] data)
            throws AtsResourceException {
        // In-memory streams, so closing them has no effect on the collected bytes.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // compress(InputStream, OutputStream) closes baos via the GZIPOutputStream; a closed
            // ByteArrayOutputStream keeps its bytes, so toByteArray returns the finished gzip
            // data.
            compress(bais, baos);
            byte[] output = baos.toByteArray();

            baos.flush();

            return output;
        } catch (AtsResourceException | IOException ex) {
            throw new AtsResourceException("compress fail");
        }
    }

    public static void compress(Path file) throws AtsResourceException {
        // Deletes the source after compressing by default.
        compress(file.toFile(), true);
    }

    public static void compress(Path file, boolean delete)
            throws AtsResourceException {
        compress(file.toFile(), delete);
    }

    public static void compress(File file) throws AtsResourceException {
        compress(file, true);
    }

    public static void compress(File file, boolean delete)
            throws AtsResourceException {
        try {
            // Output is the full path plus ".gz", e.g. logs/a.txt becomes logs/a.txt.gz; an
            // existing file of that name is truncated.
            try (InputStream is = Files.newInputStream(file.toPath());
                 OutputStream os = Files.newOutputStream(Paths.get(file.getPath() + EXT))) {
                compress(is, os);
            }
            // Runs only after both streams are closed, so a failed compression leaves the source
            // in place and the .gz is complete before the source is removed.
            if (delete) {
                Files.delete(file.toPath());
            }
        } catch (IOException ex) {
            throw new AtsResourceException("compress fail", ex);
        }
    }

    public static void compress(InputStream is, OutputStream os)
            throws AtsResourceException {
        // Closing gos also closes os; the input stream stays open for the caller.
        try (GZIPOutputStream gos = new GZIPOutputStream(os)) {
            byte[] data = new byte[BUFFER];
            while (true) {
                // A read can return fewer than BUFFER bytes, so only count bytes are written; -1
                // ends the input.
                int count = is.read(data, 0, BUFFER);
                if (count == -1) {
                    break;
                }
                gos.write(data, 0, count);
            }

            // Writes the remaining compressed data and the gzip trailer.
            gos.finish();
            gos.flush();
        } catch (IOException ex) {
            throw new AtsResourceException("compress fail");
        }
    }

    public static void compress(String path) throws AtsResourceException {
        compress(path, true);
    }

    public static void compress(String path, boolean delete)
            throws AtsResourceException {
        File file = new File(path);
        compress(file, delete);
    }

    public static byte[] decompress(byte[] data)
            throws AtsResourceException, IOException {
        // Unlike compress(byte[]), an IOException is passed through rather than wrapped.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            decompress(bais, baos);
            data = baos.toByteArray();
            baos.flush();
            return data;
        }
    }

    public static void decompress(File file)
            throws AtsResourceException {
        decompress(file, true);
    }

    public static void decompress(File file, boolean delete)
            throws AtsResourceException {
        // The case-sensitive check rejects names such as a.GZ before any file is opened.
        if (!file.getPath().endsWith(EXT)) {
            throw new AtsResourceException("decompress fail");
        }
        try {
            // Output is the path with the trailing ".gz" removed, e.g. a.txt.gz becomes a.txt,
            // truncating any existing file.
            try (InputStream is = Files.newInputStream(file.toPath());
                 OutputStream os = Files.newOutputStream(Paths.get(StringUtils.removeEnd(file.getPath(), EXT)))) {
                decompress(is, os);
            }
            if (delete) {
                Files.delete(file.toPath());
            }
        } catch (IOException ex) {
            throw new AtsResourceException("decompress fail", ex);
        }
    }

    public static void decompress(Path file) throws AtsResourceException {
        decompress(file.toFile(), true);
    }

    public static void decompress(Path file, boolean delete)
            throws AtsResourceException {
        decompress(file.toFile(), delete);
    }

    public static void decompress(InputStream is, OutputStream os)
            throws AtsResourceException {
        // The constructor reads the gzip header, so non-gzip input fails here and is rethrown as
        // AtsResourceException; closing gis also closes is, while os stays open.
        try (GZIPInputStream gis = new GZIPInputStream(is)) {
            byte[] data = new byte[BUFFER];
            while (true) {
                int count = gis.read(data, 0, BUFFER);
                if (count == -1) {
                    break;
                }
                os.write(data, 0, count);
            }
        } catch (IOException ex) {
            throw new AtsResourceException("decompress fail");
        }
    }

    public static void decompress(String path) throws AtsResourceException {
        decompress(path, true);
    }

    public static void decompress(String path, boolean delete)
            throws AtsResourceException {
        File file = new File(path);
        decompress(file, delete);
    }

    /**
     * @return EXT ".gz"
     */
    public static String getEXT() {
        return EXT;
    }
}
