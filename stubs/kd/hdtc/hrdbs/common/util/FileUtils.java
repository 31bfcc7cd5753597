/*
 * Stand-in for the HR data-base library's file utilities: folders, files and zips on the local
 * disk.
 */
package kd.hdtc.hrdbs.common.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    public static File checkAndCreateDir(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Creates the file in the folder, a path relative to the working directory where the folder
     * is "".
     */
    public static File createFile(String dirPath, String fileName) throws IOException {
        File file = Paths.get(dirPath, fileName).toFile();
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        file.createNewFile();
        return file;
    }

    public static void writeStr2File(String dirPath, String fileName, String content) throws IOException {
        Files.write(Paths.get(dirPath, fileName), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Zips the files below srcDir into targetDir/zipName.zip, with their paths below srcDir kept
     * or dropped, and returns the zip's full path.
     */
    public static String dirToZip(String srcDir, String targetDir, String zipName, boolean keepDirStructure)
        throws IOException {
        Path src = Paths.get(srcDir);
        Path zip = Paths.get(targetDir, zipName + ".zip");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(src)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Path file : files) {
                String name = keepDirStructure ? src.relativize(file).toString().replace(File.separatorChar, '/')
                    : file.getFileName().toString();
                addEntry(out, name, file);
            }
        }
        return zip.toAbsolutePath().toString();
    }

    public static void compressToZip(String srcFilePath, String zipFilePath) throws IOException {
        Path src = Paths.get(srcFilePath);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(Paths.get(zipFilePath)))) {
            addEntry(out, src.getFileName().toString(), src);
        }
    }

    private static void addEntry(ZipOutputStream out, String name, Path file) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        Files.copy(file, (OutputStream) out);
        out.closeEntry();
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteLocalFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteLocalFile(child);
            }
        }
        file.delete();
    }
}
