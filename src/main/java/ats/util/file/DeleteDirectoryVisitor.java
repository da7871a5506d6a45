/*
 * Deletes a whole directory tree when handed to a file-tree walk: each file is removed as it is
 * reached, and each directory only after all of its entries are gone.
 */
package ats.util.file;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * 删除目录树的访问者：先删除文件，目录内容删除完后再删除目录
 */
public class DeleteDirectoryVisitor extends SimpleFileVisitor<Path> {

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        // An error raised while visiting the directory's entries is rethrown, so the walk stops
        // instead of deleting a directory that may still hold files.
        if (exc != null) {
            throw exc;
        }
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
    }
}
