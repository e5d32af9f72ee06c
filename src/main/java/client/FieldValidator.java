/*
 * Checks text field values and file paths, returning an Optional that holds the caller's error key
 * for the first rule broken, or an empty Optional when the value passes. The combined methods run
 * the single checks in a fixed order and stop at the first failure. Later checks therefore rely on
 * earlier ones: digits only before the zero and overflow checks, and an existing regular file
 * before the read or execute checks. A null value throws instead of returning a key.
 */
package client;

import java.nio.file.Paths;
import java.util.Optional;

public final class FieldValidator {
    private FieldValidator() {}

    public static Optional<String> requireNonEmpty(String value, String errorKey) {
        // Whitespace-only input counts as empty, e.g. "   " returns errorKey.
        return value.trim().isEmpty() ? Optional.of(errorKey) : Optional.empty();
    }

    public static Optional<String> requireUnsignedInt(String value, String nanKey) {
        // Java's \d matches only ASCII 0-9, and + needs at least one digit, so "", "-1", "1.5" and
        // " 7" all return nanKey.
        return value.matches("\\d+") ? Optional.empty() : Optional.of(nanKey);
    }

    public static Optional<String> requirePositive(String value, String zeroKey) {
        // Any run of zeros, such as "00", is zero. It relies on the digit check having run first.
        return value.matches("0+") ? Optional.of(zeroKey) : Optional.empty();
    }

    public static Optional<String> requireNoIntOverflow(String value, String overflowKey) {
        try {
            // Leading zeros are allowed: "0005" parses as 5. "2147483647" passes and "2147483648"
            // fails. Non-digit input also lands in the catch and returns overflowKey, so callers
            // run the digit check first.
            return Long.parseLong(value) > Integer.MAX_VALUE ? Optional.of(overflowKey) : Optional.empty();
        } catch (NumberFormatException e) {
            // too many digits even for a long
            return Optional.of(overflowKey);
        }
    }

    public static Optional<String> requireUnsignedIntField(
        String value, String emptyKey, String nanKey, String overflowKey) {
        Optional<String> err = requireNonEmpty(value, emptyKey); if (err.isPresent()) return err;
        err = requireUnsignedInt(value, nanKey);                 if (err.isPresent()) return err;
        return requireNoIntOverflow(value, overflowKey);
    }

    public static Optional<String> requirePositiveIntField(
        String value, String emptyKey, String nanKey, String zeroKey, String overflowKey) {
        Optional<String> err = requireNonEmpty(value, emptyKey); if (err.isPresent()) return err;
        err = requireUnsignedInt(value, nanKey);                 if (err.isPresent()) return err;
        err = requirePositive(value, zeroKey);                   if (err.isPresent()) return err;
        return requireNoIntOverflow(value, overflowKey);
    }

    public static Optional<String> requireOptionalUnsignedInt(
        String value, String nanKey, String overflowKey) {
        // Only a truly empty string is skipped. Whitespace is not trimmed here, so "  " fails the
        // digit check and returns nanKey.
        if (value.isEmpty()) return Optional.empty();
        if (!value.matches("\\d+")) return Optional.of(nanKey);
        return requireNoIntOverflow(value, overflowKey);
    }

    public static Optional<String> requireIsFile(String path, String invalidKey) {
        // isFile is false both for directories and for paths that do not exist.
        return Paths.get(path).toFile().isFile() ? Optional.empty() : Optional.of(invalidKey);
    }

    public static Optional<String> requireReadable(String path, String unreadableKey) {
        return Paths.get(path).toFile().canRead() ? Optional.empty() : Optional.of(unreadableKey);
    }

    public static Optional<String> requireExecutable(String path, String permissionKey) {
        return Paths.get(path).toFile().canExecute() ? Optional.empty() : Optional.of(permissionKey);
    }

    public static Optional<String> requireReadableFile(
        String path, String emptyKey, String invalidKey, String unreadableKey) {
        // A directory stops at invalidKey, so unreadableKey is only returned for an existing
        // regular file.
        Optional<String> err = requireNonEmpty(path, emptyKey);  if (err.isPresent()) return err;
        err = requireIsFile(path, invalidKey);                   if (err.isPresent()) return err;
        return requireReadable(path, unreadableKey);
    }

    public static Optional<String> requireExecutableFile(
        String path, String emptyKey, String invalidKey, String permissionKey) {
        Optional<String> err = requireNonEmpty(path, emptyKey);  if (err.isPresent()) return err;
        err = requireIsFile(path, invalidKey);                   if (err.isPresent()) return err;
        return requireExecutable(path, permissionKey);
    }
}
