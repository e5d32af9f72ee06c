package client;

/**
 * A dotted version number such as "1.8", "17" or "1.0.2". Versions compare part by part as
 * numbers, a missing part counting as 0, so "1.0" equals "1.0.0".
 */
public class Version implements Comparable<Version> {
    private final String version;

    public Version(String version) {
        if (version == null || !version.matches("\\d+(\\.\\d+)*"))
            throw new IllegalArgumentException(String.format("Invalid version format: %s", version));
        this.version = version;
    }

    public String get() {
        return this.version;
    }

    @Override
    public int compareTo(Version that) {
        String[] thisParts = this.version.split("\\.");
        String[] thatParts = that.version.split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            long thisPart = i < thisParts.length ? Long.parseLong(thisParts[i]) : 0;
            long thatPart = i < thatParts.length ? Long.parseLong(thatParts[i]) : 0;
            if (thisPart != thatPart)
                return thisPart < thatPart ? -1 : 1;
        }
        return 0;
    }
}
