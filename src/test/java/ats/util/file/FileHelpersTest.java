package ats.util.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ats.exception.AtsResourceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FilesProvider, GZipProvider and ZipProvider on files made in a temporary folder.
 */
public class FileHelpersTest {

    @TempDir
    Path tmp;

    private Path write(Path file, String text) throws IOException {
        // Parents are created first so nested paths such as sub/deeper can be written in one call.
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void createsFindsAndDeletesDirectoriesAndParsesSuffixes() throws Exception {
        Path dir = tmp.resolve("tree");
        assertFalse(FilesProvider.checkDirectory(dir));
        FilesProvider.createDirectory(dir);
        assertTrue(FilesProvider.checkDirectory(dir));
        write(dir.resolve("a.txt"), "a");
        write(dir.resolve("b.log"), "b");
        write(dir.resolve("sub/deeper/c.txt"), "c");
        // Only a.txt is returned: c.txt under sub/deeper is not matched by the pattern.
        assertEquals(List.of(dir.resolve("a.txt")), FilesProvider.findFile(dir, "*.txt"));

        FilesProvider.deleteDirectory(dir);
        assertFalse(Files.exists(dir));
        write(tmp.resolve("other/x/y.txt"), "y");
        FilesProvider.deleteDirectory(tmp.resolve("other").toString());
        assertFalse(Files.exists(tmp.resolve("other")));
        // Deleting a missing directory through deleteDirectoryEx does not throw.
        FilesProvider.deleteDirectoryEx(tmp.resolve("missing").toString());
        FilesProvider.deleteDirectoryEx(tmp.resolve("missing"));

        Path outside = write(tmp.resolve("outside/kept.txt"), "kept").getParent();
        write(tmp.resolve("linked/own.txt"), "own");
        // The link points outside the tree. Deleting the tree removes the link but keeps the
        // target's content.
        Files.createSymbolicLink(tmp.resolve("linked/link"), outside);
        FilesProvider.deleteDirectory(tmp.resolve("linked"));
        assertFalse(Files.exists(tmp.resolve("linked")));
        assertEquals("kept", read(outside.resolve("kept.txt")));

        // The suffix is the text after the last dot. A name with no dot or with a trailing dot
        // gives null.
        assertEquals("gz", FilesProvider.parseSuffix(tmp.resolve("a.tar.gz")));
        assertNull(FilesProvider.parseSuffix(tmp.resolve("plain")));
        assertNull(FilesProvider.parseSuffix(tmp.resolve("dot.")));
    }

    @Test
    void gzipRoundTripsBytesStreamsAndFiles() throws Exception {
        byte[] data = "gzip me, gzip me, gzip me".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(data, GZipProvider.decompress(GZipProvider.compress(data)));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZipProvider.compress(new ByteArrayInputStream(data), zipped);
        ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
        GZipProvider.decompress(new ByteArrayInputStream(zipped.toByteArray()), unzipped);
        assertArrayEquals(data, unzipped.toByteArray());
        // Bytes that are not gzip data throw AtsResourceException.
        assertThrows(AtsResourceException.class, () -> GZipProvider.decompress(new byte[] {1, 2, 3}));

        Path file = write(tmp.resolve("f.txt"), "file body");
        // The compressed file is the source name with getEXT appended.
        Path gz = tmp.resolve("f.txt" + GZipProvider.getEXT());
        // With false the source is kept. The one-argument forms delete the source, as the next
        // steps show.
        GZipProvider.compress(file, false);
        assertTrue(Files.exists(file));
        Files.delete(file);
        GZipProvider.decompress(gz, false);
        assertTrue(Files.exists(gz));
        assertEquals("file body", read(file));

        GZipProvider.compress(file.toString());
        assertFalse(Files.exists(file));
        GZipProvider.decompress(gz.toString());
        assertFalse(Files.exists(gz));
        assertEquals("file body", read(file));

        GZipProvider.compress(file.toFile());
        GZipProvider.decompress(gz.toFile());
        GZipProvider.compress(file);
        GZipProvider.decompress(gz);
        GZipProvider.compress(file.toString(), false);
        // With true the .gz file is deleted after decompressing.
        GZipProvider.decompress(gz.toFile(), true);
        assertFalse(Files.exists(gz));
        assertEquals("file body", read(file));
        assertThrows(AtsResourceException.class, () -> GZipProvider.compress(tmp.resolve("none").toFile(), true));

        byte[] gzipped = GZipProvider.compress(data);
        Path notes = Files.write(tmp.resolve("notes.txt"), gzipped);
        // The content is valid gzip, so the refusal rests on the file name. The file is left
        // untouched.
        assertThrows(AtsResourceException.class, () -> GZipProvider.decompress(notes.toFile(), false));
        assertArrayEquals(gzipped, Files.readAllBytes(notes));
    }

    @Test
    void zipsFilesAndFoldersWithAndWithoutPassword() throws Exception {
        Path file = write(tmp.resolve("src/data.txt"), "zip body");
        Path folder = tmp.resolve("src/folder");
        write(folder.resolve("one.txt"), "1");
        write(folder.resolve("two/two.txt"), "2");

        Path plain = ZipProvider.zip(file);
        // The archive is written next to the source, with the extension replaced by .zip.
        assertEquals(tmp.resolve("src/data.zip"), plain);
        assertFalse(new ZipFile(plain.toFile()).isEncrypted());
        List<Path> out = ZipProvider.unzip(plain, tmp.resolve("out1"), null);
        assertEquals(List.of(tmp.resolve("out1/data.txt")), out);
        assertEquals("zip body", read(out.get(0)));

        Files.createDirectories(tmp.resolve("dest"));
        Path secret = ZipProvider.zip(file.toString(), tmp.resolve("dest").toString(), "pw");
        assertEquals(tmp.resolve("dest/data.zip"), secret);
        assertTrue(new ZipFile(secret.toFile()).isEncrypted());
        // A wrong password or a missing password both throw IOException.
        assertThrows(IOException.class, () -> ZipProvider.unzip(secret, tmp.resolve("bad"), "wrong"));
        assertThrows(IOException.class, () -> ZipProvider.unzip(secret, tmp.resolve("none"), null));
        assertEquals("zip body", read(ZipProvider.unzip(secret.toString(), tmp.resolve("out2").toString(), "pw")
            .get(0)));
        assertEquals("zip body", read(ZipProvider.unzip(secret, "pw").get(0)));

        Path folderZip = ZipProvider.zip(folder.toString(), "pw2");
        assertEquals(tmp.resolve("src/folder.zip"), folderZip);
        Path given = ZipProvider.zip(folder, tmp.resolve("dest/named.zip"), null);
        assertEquals(tmp.resolve("dest/named.zip"), given);
        Files.move(folder, tmp.resolve("moved"));
        // The folder was moved away, yet extracting beside the archive recreates src/folder. So
        // entries keep the folder name, and the default destination is the archive's directory.
        Set<Path> extracted = ZipProvider.unzip(folderZip.toString(), "pw2").stream().collect(Collectors.toSet());
        assertEquals(Set.of(tmp.resolve("src/folder/one.txt"), tmp.resolve("src/folder/two/two.txt")), extracted);
        assertEquals("2", read(tmp.resolve("src/folder/two/two.txt")));
        // An empty password opens an unencrypted archive.
        assertEquals(2, ZipProvider.unzip(given, tmp.resolve("out3"), "").size());
        Path other = write(tmp.resolve("other/other.txt"), "other");
        assertEquals(tmp.resolve("other/other.zip"), ZipProvider.zip(other, "pw3"));
        assertTrue(new ZipFile(tmp.resolve("other/other.zip").toFile()).isEncrypted());
        Files.delete(other);
        assertEquals("other", read(ZipProvider.unzip(tmp.resolve("other/other.zip").toString(), "pw3").get(0)));

        // A missing source throws IllegalArgumentException and leaves no archive behind.
        assertThrows(IllegalArgumentException.class, () -> ZipProvider.zip(tmp.resolve("src/missing.txt")));
        assertFalse(Files.exists(tmp.resolve("src/missing.zip")));
    }

    @Test
    void secureUnzipKeepsEntriesInsideAndRefusesZipBombs() throws Exception {
        Path evil = tmp.resolve("evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(evil))) {
            zos.putNextEntry(new ZipEntry("safe.txt"));
            zos.write("safe".getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
            // An entry with ../ would land outside the destination. Secure unzip skips it and
            // returns only safe.txt.
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write("escaped".getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        Path dest = tmp.resolve("secure");
        Files.createDirectories(dest);
        assertEquals(List.of(dest.resolve("safe.txt")), ZipProvider.unzipToSecureDir(evil, dest, null));
        assertEquals("safe", read(dest.resolve("safe.txt")));
        assertFalse(Files.exists(tmp.resolve("escaped.txt")));

        Path bomb = tmp.resolve("bomb.zip");
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(bomb))) {
            zos.putNextEntry(new ZipEntry("zeros.bin"));
            // 4 MiB of zeros compresses to a tiny entry. Secure unzip refuses it with IOException
            // and leaves no partial file.
            zos.write(new byte[4 * 1024 * 1024]);
            zos.closeEntry();
        }
        assertThrows(IOException.class, () -> ZipProvider.unzipToSecureDir(bomb, dest, null));
        assertFalse(Files.exists(dest.resolve("zeros.bin")));
    }

    @Test
    void zipsAListOfFiles() throws Exception {
        File first = write(tmp.resolve("l/first.txt"), "first").toFile();
        File second = write(tmp.resolve("l/second.txt"), "second").toFile();
        String dest = tmp.resolve("list.zip").toString();
        // Files are stored by name only, so they come out flat, as lout/second.txt.
        ZipProvider.zipFileList(List.of(first, second), dest);
        assertEquals(2, ZipProvider.unzip(dest, tmp.resolve("lout").toString(), null).size());
        assertEquals("second", read(tmp.resolve("lout/second.txt")));
        try (OutputStream os = Files.newOutputStream(tmp.resolve("notzip.zip"))) {
            os.write(1);
        }
        // A target that exists but is not a zip archive throws AtsResourceException.
        assertThrows(AtsResourceException.class,
            () -> ZipProvider.zipFileList(List.of(first), tmp.resolve("notzip.zip").toString()));
    }
}
