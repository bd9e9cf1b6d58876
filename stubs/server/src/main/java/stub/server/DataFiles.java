// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// Finds and reads the data files the stand-in ships in stubs/server/data.
package stub.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/** The data directory: system property stub.server.data, else stubs/server/data found from the working directory. */
public final class DataFiles {

    public static final String DATA_PROPERTY = "stub.server.data";

    private final Path root;

    public DataFiles(Path root) {
        if (!Files.isDirectory(root)) {
            throw new IllegalArgumentException("No data directory " + root.toAbsolutePath());
        }
        this.root = root.toAbsolutePath().normalize();
    }

    /** Looks in the working directory and its parents for stubs/server/data (or data when run from stubs/server). */
    public static DataFiles locate() {
        String configured = System.getProperty(DATA_PROPERTY);
        if (configured != null && !configured.isEmpty()) {
            return new DataFiles(Paths.get(configured));
        }
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null) {
            Path candidate = dir.resolve("stubs").resolve("server").resolve("data");
            if (Files.isDirectory(candidate)) {
                return new DataFiles(candidate);
            }
            if (dir.endsWith(Paths.get("stubs", "server")) && Files.isDirectory(dir.resolve("data"))) {
                return new DataFiles(dir.resolve("data"));
            }
            dir = dir.getParent();
        }
        throw new IllegalStateException("stubs/server/data not found from " + Paths.get("").toAbsolutePath()
                + "; set -D" + DATA_PROPERTY + "=<dir>");
    }

    public Path root() {
        return root;
    }

    /** A file below the data directory, or null for a name that leaves it or does not exist. */
    public Path file(String relative) {
        Path path = root.resolve(relative).normalize();
        if (!path.startsWith(root) || !Files.isRegularFile(path)) {
            return null;
        }
        return path;
    }

    public Object readJson(String relative) {
        Path path = file(relative);
        if (path == null) {
            throw new IllegalStateException("Missing data file " + root.resolve(relative));
        }
        try {
            return Json.parse(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(relative + ": " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> readObject(String relative) {
        return (Map<String, Object>) readJson(relative);
    }

    /** The list under {@code key} of a data file's object (each data file is an object whose "_comment" says what it is). */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> readList(String relative, String key) {
        Object list = readObject(relative).get(key);
        if (!(list instanceof List)) {
            throw new IllegalStateException(relative + ": no list \"" + key + "\"");
        }
        return (List<Map<String, Object>>) list;
    }
}
