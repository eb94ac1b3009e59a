package daemon;

/**
 * What check_symbols returns as JSON: a symbols path and whether the version is there.
 */
public class PathExistsResult {
    private final String path;
    private final boolean exists;

    public PathExistsResult(String path, boolean exists) {
        this.path = path;
        this.exists = exists;
    }
}
