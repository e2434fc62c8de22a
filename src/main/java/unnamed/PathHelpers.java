/*
 * Static wrappers for building paths, writing bytes to a file and creating two file-system
 * exception types.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class PathHelpers {
    public static Path relativePath(String[] parts) {
        // The parts are joined after a leading "..", so {"a", "b"} becomes ../a/b on a Unix-style
        // file system.
        return Paths.get("..", parts);
    }

    public static FileSystemException fileSystemException() {
        // The returned exception has no causes of its own. Each failure must be added with
        // addSuppressed for the message to hold.
        return new FileSystemException("Failed to delete one or more files. See suppressed exceptions for details.");
    }

    public static FileSystemLoopException fileSystemLoopException(String file) {
        return new FileSystemLoopException(file);
    }

    public static Path pathFromFileSystem(FileSystem fileSystem, String[] parts) {
        return fileSystem.getPath("", parts);
    }

    public static Path pathOf(String[] parts) {
        return Paths.get("", parts);
    }

    public static void init() {

    }

    /**
     * With no options, Files.write creates the file or truncates an existing one. Passing any
     * options replaces that default.
     */
    public static void writeBytes(Path path, byte[] bytes, OpenOption[] options) throws IOException {
        Files.write(path, bytes, options);
    }
}
