/*
 * Holds validated update metadata. Construction throws IllegalArgumentException for a version that
 * is not three dot-separated decimal parts, a digest that is not 64 lowercase hex characters, or a
 * size outside 1 byte to 64 MiB.
 */
package de.cydedex.atvlauncher;

final class UpdateRelease {
  static final long MAX_BYTES = 64L * 1024L * 1024L;

  final String version;
  final String sha256;
  final long bytes;

  UpdateRelease(String version, String sha256, long bytes) {
    versionParts(version);
    if (sha256 == null || !sha256.matches("[a-f0-9]{64}") || bytes <= 0
        || bytes > MAX_BYTES) {
      throw new IllegalArgumentException("Invalid update metadata.");
    }
    this.version = version;
    this.sha256 = sha256;
    this.bytes = bytes;
  }

  boolean newerThan(String currentVersion) {
    int[] candidate = versionParts(version);
    int[] current = versionParts(currentVersion);
    // Parts compare numerically, so 1.10.0 is newer than 1.9.5; an invalid current version throws.
    for (int i = 0; i < candidate.length; i++) {
      if (candidate[i] != current[i]) return candidate[i] > current[i];
    }
    return false;
  }

  private static int[] versionParts(String value) {
    // Allowing at most nine digits keeps parseInt within int range.
    if (value == null || !value.matches("(0|[1-9][0-9]{0,8})(\\.(0|[1-9][0-9]{0,8})){2}")) {
      throw new IllegalArgumentException("Invalid update version.");
    }
    String[] parts = value.split("\\.");
    return new int[] {
        Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])
    };
  }
}
