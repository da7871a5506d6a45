/*
 * Static file helpers on java.nio.file: existence checks, directory creation, recursive deletion
 * through Files.walkFileTree, extension parsing and glob listing. The Ex deletion variants catch
 * IOException and only log it, so callers get no failure signal.
 */
package ats.util.file;

import ats.util.logger.LoggerProvider;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;

/**
 * FilesProvider 文件和文件夹工具类
 */
public final class FilesProvider {

    private static final Logger LOGGER =
            LoggerProvider.getClassLogger(FilesProvider.class);

    private FilesProvider() {
    }

    /**
     * @param directoryPath  文件夹
     * @return boolean 文件夹是否存在
     */
    public static boolean checkDirectory(Path directoryPath) {
        // True for files as well as directories; symbolic links are followed.
        return Files.exists(directoryPath);
    }
    public static void createDirectory(Path directoryPath) throws IOException {
        // Creates one level only, and throws if the parent is missing or the path exists.
        Files.createDirectory(directoryPath);
    }


    public static void deleteDirectory(String directory)
            throws IOException {
        deleteDirectory(Paths.get(directory));
    }

    /**
     * @param directory 文件夹路径
     */
    public static void deleteDirectory(Path directory)
            throws IOException {
        DeleteDirectoryVisitor walk = new DeleteDirectoryVisitor();
        // Without FOLLOW_LINKS, symbolic links in the tree are not descended into.
        EnumSet<FileVisitOption> options = EnumSet.noneOf(FileVisitOption.class);

        Files.walkFileTree(directory, options, Integer.MAX_VALUE, walk);
    }

    public static void deleteDirectoryEx(String directory) {
        try {
            deleteDirectory(directory);
        } catch (IOException ex) {
            LOGGER.error("DeleteDirectory failed: DeleteDirectory{},",
                    directory);
        }
    }
    public static void deleteDirectoryEx(Path directory) {
        try {
            deleteDirectory(directory);
        } catch (IOException ex) {
            LOGGER.error("DeleteDirectory failed: DeleteDirectory{}, ",
                    directory);
        }
    }

    public static String parseSuffix(Path file) {
        assert !Files.isDirectory(file);

        Path name = file.getFileName();
        // A root path such as "/" has no file name.
        if (name == null) {
            return null;
        }
        String fileName = name.toString();
        int dot = fileName.lastIndexOf('.');
        // Needs a dot that is not the last character: "a.tar.gz" gives "gz" and ".bashrc" gives
        // "bashrc", while "name." and "name" give null.
        if (dot > -1 && dot < (fileName.length() - 1)) {
            return fileName.substring(dot + 1);
        } else {
            return null;
        }
    }

    /**
     * @param directoryPath 文件夹路径
     * @param filePath 文件路径
     * @return list<Path> 文件路径集合
     */
    public static List<Path> findFile(Path directoryPath, String filePath) {
        List<Path> fileList = new ArrayList<>();
        // filePath is a glob such as "*.log", matched against direct children only;
        // try-with-resources closes the stream.
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directoryPath, filePath)) {
            for (Path entry : entries) {
                fileList.add(entry);
            }
        } catch (IOException ex) {
            // Entries gathered before a failure are still returned, so an empty list may mean no
            // match or an unreadable directory.
            LOGGER.error("findFile:newDirectoryStream {} failed", directoryPath.getFileName());
        }
        return fileList;
    }
}
