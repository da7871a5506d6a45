/*
 * Compresses a file or folder into a zip archive, optionally password-protected, and extracts
 * archives either fully or entry by entry with checks. The unzip overloads and unzipToSecureDir
 * open the archive and reject it if it is not a valid zip. They then create the destination
 * directory, extract, and return the paths of non-directory entries resolved against the given
 * destination. The zip overloads funnel into zip(Path, Path, String), which picks the output path
 * from the source name and optional destination, then hands a default parameter set to zipCore for
 * writing. The class holds no mutable state and cannot be instantiated.
 */
package ats.util.file;

import ats.exception.AtsResourceException;
import ats.util.logger.LoggerProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Helpers to compress and extract zip archives.
 */
public final class ZipProvider {
  private static final Logger LOGGER = LoggerProvider.getClassLogger(ZipProvider.class);

  /**
   * Upper bound on an entry's uncompressed size in bytes: 200 MiB, i.e. 209,715,200, which still
   * fits in an int before widening to long.
   */
  private static final long MAX_FILE_SIZE = 200 * 1024 * 1024;
  /**
   * Limit on the ratio of uncompressed size to compressed size per entry, not a byte count; an
   * entry of 1,000,000 bytes stored in 1,000 bytes has ratio 1000 and is rejected.
   */
  private static final int MAX_COMPRESSED_SIZE = 500;
  private ZipProvider() {
    super();
  }

  public static List<Path> unzip(final String zip, final String dest, final String pwStr) throws IOException {
    Path zipPath = Paths.get(zip);
    Path destPath = Paths.get(dest);
    return unzip(zipPath, destPath, pwStr);
  }

  /**
   * These overloads extract into the archive's parent directory instead of a given destination.
   */
  public static List<Path> unzip(final String zip, final String pwStr) throws IOException {
    Path zipPath = Paths.get(zip);
    Path parentDir = zipPath.getParent();
    return unzip(zipPath, parentDir, pwStr);
  }

  public static List<Path> unzip(final Path zip, final String pwStr) throws IOException {
    return unzip(zip, zip.getParent(), pwStr);
  }

  /**
   * Both null and empty passwords open the archive without a password. The validity check runs
   * before the destination is created, so a bad archive leaves no new directory behind. The
   * returned paths are built from destDir rather than its canonical form and exclude directory
   * entries; null is returned when zip4j reports no headers.
   */
  public static List<Path> unzip(final Path zip, final Path destDir, final String pwStr) throws IOException {
    final ZipFile zFile;
    if (StringUtils.isEmpty(pwStr)) {
      zFile = new ZipFile(zip.toFile(), null);
    } else {
      zFile = new ZipFile(zip.toFile(), pwStr.toCharArray());
    }

    if (!zFile.isValidZipFile()) {
      throw new ZipException("Invailed compress file");
    }

    if (!Files.exists(destDir)) {
      Files.createDirectories(destDir);
    }
    // Extraction targets the canonical form of destDir, with relative segments and symbolic links
    // resolved.
    zFile.extractAll(destDir.toFile().getCanonicalPath());

    List<FileHeader> headerList = zFile.getFileHeaders();
    if (null == headerList) {
      return null;
    }
    List<Path> extractedPathList = new ArrayList<>();
    for (FileHeader fileHeader : headerList) {
      if (!fileHeader.isDirectory()) {
        extractedPathList.add(destDir.resolve(fileHeader.getFileName()));
      }
    }
    return extractedPathList;
  }

  /**
   * Unzip to destination directory, only extracting entries that stay inside the dest directory.
   *
   * @param zip
   *          The zip archive file.
   * @param destDir
   *          The destination directory.
   * @param pwStr
   *          The password of archive.
   * @return The path of unzip files.
   * @throws IOException
   *           Exception of IO.
   */
  public static List<Path> unzipToSecureDir(final Path zip, final Path destDir, final String pwStr) throws IOException {
    final ZipFile zFile;
    if (StringUtils.isEmpty(pwStr)) {
      zFile = new ZipFile(zip.toFile(), null);
    } else {
      zFile = new ZipFile(zip.toFile(), pwStr.toCharArray());
    }

    if (!zFile.isValidZipFile()) {
      throw new ZipException("Invailed compress file");
    }

    if (!Files.exists(destDir)) {
      Files.createDirectories(destDir);
    }
    // The canonical path carries a trailing separator so the prefix test in isInSecureDir cannot
    // accept a sibling such as /tmp/outside for /tmp/out; if it cannot be resolved, null comes
    // back and extraction is aborted here.
    String destCanonicalDir = getCanonicalDir(destDir);
    if (null == destCanonicalDir) {
      throw new ZipException("Invailed dest directory.");
    }

    List<FileHeader> headerList = zFile.getFileHeaders();
    if (null == headerList) {
      return null;
    }
    return buildList(headerList, destCanonicalDir, zFile, destDir);
  }

  /**
   * Walks the headers in archive order and extracts each file entry individually after the size
   * and ratio checks. A failing check throws at once, so entries earlier in the list stay
   * extracted. Entries whose resolved path leaves the destination are skipped without an error and
   * left out of the result.
   */
  private static List<Path> buildList(final List<FileHeader> headerList, final String destCanonicalDir,
      final ZipFile zFile, final Path destDir) throws ZipException {
    List<Path> extractedPathList = new ArrayList<>();
    for (FileHeader fileHeader : headerList) {
      if (fileHeader.isDirectory()) {
        continue;
      }
      if (MAX_FILE_SIZE < fileHeader.getUncompressedSize()) {
        LOGGER.error("File size is bigger than allow, File name: {}, Sise: {}. ",
            fileHeader.getFileName(), fileHeader.getUncompressedSize());
        throw new ZipException("File size is bigger than allow.");
      }
      // A zero compressed size would divide by zero, so such entries skip the ratio test. The
      // quotient uses integer division: 1,000,000 / 3,000 gives 333, which passes.
      if (0 != fileHeader.getCompressedSize()
          && MAX_COMPRESSED_SIZE < (int) (fileHeader.getUncompressedSize() / fileHeader.getCompressedSize())) {
        LOGGER.error("File compressedsize is bigger than allow, File name: {}, CompressedSize: {}. ",
            fileHeader.getFileName(), fileHeader.getUncompressedSize() / fileHeader.getCompressedSize());
        throw new ZipException("File compressedsize is bigger than allow.");
      }
      if (isInSecureDir(destCanonicalDir, fileHeader)) {
        zFile.extractFile(fileHeader, destCanonicalDir);
        if (!fileHeader.isDirectory()) {
          extractedPathList.add(destDir.resolve(fileHeader.getFileName()));
        }
      }
    }
    return extractedPathList;
  }

  public static Path zip(final Path source) {

    return zip(source, (String) null);
  }

  public static Path zip(final String source) {
    return zip(Paths.get(source), (String) null);
  }

  public static Path zip(final Path source, final String pwStr) {

    return zip(source, null, pwStr);
  }

  public static Path zip(final String source, final String pwStr) {
    return zip(Paths.get(source), null, pwStr);
  }

  /**
   * dest must be non-empty, but the assert checks that only when assertions are enabled. Both
   * branches end up equivalent, since downstream an empty password is treated the same as null.
   */
  public static Path zip(final String source, final String dest, final String pwStr) {
    assert !StringUtils.isEmpty(dest);
    if (StringUtils.isEmpty(pwStr)) {

      return zip(Paths.get(source), Paths.get(dest), null);
    } else {
      return zip(Paths.get(source), Paths.get(dest), pwStr);
    }
  }

  public static Path zip(final Path source, final Path dest, final String pwStr) {
    final Path result;
    // Without a destination the archive goes next to the source; with one, the destination may
    // name either a directory or the archive file itself.
    if (dest == null) {
      result = buildDestinationZipFilePath(source);
    } else {
      result = buildDestinationZipFilePath(source, dest);
    }

    // The default parameters have encryption on, but zipCore resets that flag from the password.
    return zipCore(source, result, buildeZipParamters(), pwStr);
  }

  /**
   * Writes the given files into destZipFile with DEFLATE at normal level and no encryption; zip4j
   * failures are rethrown as AtsResourceException.
   */
  public static void zipFileList(final List<File> filesToAdd, final String destZipFile) throws AtsResourceException {
    ZipParameters zipParameters = new ZipParameters();
    zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
    zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
    try {
      ZipFile zipFile = new ZipFile(destZipFile);
      zipFile.addFiles(new ArrayList<>(filesToAdd), zipParameters);
    } catch (ZipException e) {
      throw new AtsResourceException("compress fail", e);
    }
  }

  private static String getCanonicalDir(final Path destDir) {
    try {
      return destDir.toFile().getCanonicalPath() + File.separator;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Resolves the entry name against the destination and canonicalizes it, so '..' segments and
   * symbolic links count: with destination /tmp/out/ the entry ../x becomes /tmp/x and is refused.
   * Any IOException while resolving also counts as outside.
   */
  private static boolean isInSecureDir(final String destCanonicalPath, final FileHeader fileHeader) {
    File zipedFilefile = new File(destCanonicalPath + fileHeader.getFileName());
    String zipedFileCanonicalPath;
    try {
      zipedFileCanonicalPath = zipedFilefile.getCanonicalPath();
    } catch (IOException e) {
      return false;
    }
    return zipedFileCanonicalPath.startsWith(destCanonicalPath);
  }

  private static Path buildDestinationZipFilePath(final Path source) {
    final String zipName;
    if (Files.isDirectory(source)) {
      zipName = buildZipNameByDirectory(source);
    } else {
      zipName = buildZipNameByFile(source);
    }

    return source.resolveSibling(zipName);
  }

  /**
   * Creates the needed directory first. If dest is then an existing directory, the archive is
   * named from the source and placed inside it. Otherwise dest itself is the archive path, so a
   * nonexistent /out/archive is used as a file whose parent /out gets created.
   */
  private static Path buildDestinationZipFilePath(final Path source, final Path dest) {
    assert dest != null;
    createDestDirectoryIfNecessary(dest);
    if (Files.isDirectory(dest)) {
      final String zipName;
      if (Files.isDirectory(source)) {
        zipName = buildZipNameByDirectory(source);
      } else {
        zipName = buildZipNameByFile(source);
      }
      return dest.resolve(zipName);
    } else {
      return dest;
    }
  }

  private static String buildZipNameByDirectory(final Path source) {
    assert Files.isDirectory(source);
    final StringBuilder fileNameBuilder = new StringBuilder();
    fileNameBuilder.append(source.getFileName());
    fileNameBuilder.append(".zip");

    return fileNameBuilder.toString();
  }

  /**
   * Drops everything from the last dot onward before appending .zip: report.tar.gz becomes
   * report.tar.zip and data becomes data.zip. A path with no file-name component returns null.
   */
  private static String buildZipNameByFile(final Path source) {
    assert !Files.isDirectory(source);
    Path name = source.getFileName();
    if (name == null) {
      return null;
    }
    String fileName = name.toString();
    int dotIndex = fileName.lastIndexOf(".");
    if (dotIndex >= 0) {
      fileName = fileName.substring(0, dotIndex);
    }

    final StringBuilder fileNameBuilder = new StringBuilder();
    fileNameBuilder.append(fileName);
    fileNameBuilder.append(".zip");
    return fileNameBuilder.toString();
  }

  /**
   * An existing directory is used as is; any other path is taken as a file path and its parent is
   * created, and a path with no parent throws IllegalArgumentException. Creation failures are also
   * rethrown as IllegalArgumentException.
   */
  private static void createDestDirectoryIfNecessary(final Path dest) {
    final Path dir;
    if (Files.isDirectory(dest)) {
      dir = dest;
    } else {
      dir = dest.getParent();
      if (dir == null) {
        throw new IllegalArgumentException("dest: " + dest.toString() + "'s parent is null");
      }
    }

    if (!Files.exists(dir)) {
      try {
        Files.createDirectories(dir);
      } catch (IOException ex) {
        throw new IllegalArgumentException(ex);
      }
    }
  }

  private static ZipParameters buildeZipParamters() {
    final ZipParameters parameters = new ZipParameters();
    parameters.setCompressionMethod(CompressionMethod.DEFLATE);
    parameters.setCompressionLevel(CompressionLevel.NORMAL);
    parameters.setEncryptFiles(true);
    parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);

    return parameters;
  }

  /**
   * Mutates the passed parameters so encryption matches whether a password was given; the
   * ZIP_STANDARD method only takes effect when it was. A directory source is added as a folder,
   * anything else as a single file. ZipException is logged and rethrown unchecked; on success the
   * destination path is returned unchanged.
   */
  private static Path zipCore(final Path source, final Path dest, final ZipParameters parameters, final String pwStr) {
    assert !Files.isDirectory(dest);
    parameters.setEncryptFiles(!StringUtils.isEmpty(pwStr));
    try {
      final ZipFile zipFile;
      if (StringUtils.isEmpty(pwStr)) {
        zipFile = new ZipFile(dest.toFile(), null);
      } else {
        zipFile = new ZipFile(dest.toFile(), pwStr.toCharArray());
      }

      if (Files.isDirectory(source)) {
        zipFile.addFolder(source.toFile(), parameters);
      } else {
        zipFile.addFile(source.toFile(), parameters);
      }
    } catch (ZipException e) {
      LOGGER.error("zip core  failed", e);
      throw new IllegalArgumentException(e);
    }

    return dest;
  }
}
