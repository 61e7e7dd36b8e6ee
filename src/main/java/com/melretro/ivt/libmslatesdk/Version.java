/*
 * Holds a dot-separated numeric version. It compares part by part as integers and counts missing
 * trailing parts as zero.
 */
package com.melretro.ivt.libmslatesdk;

public class Version implements Comparable<Version> {
    private String value;

    public Version(final String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version can not be null");
        }
        // Requires at least one digit group. Empty strings, signs, and leading, trailing or
        // doubled dots are rejected.
        if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format");
        }
        this.value = version;
    }

    @Override
    public int compareTo(Version that) {
        if (that == null) {
            // A null argument compares as equal.
            return 0;
        }
        String[] thisParts = value.split("\\.");
        String[] thatParts = that.value.split("\\.");
        // For example, "1.0.6" against "1.0.10" reaches i = 2, and since 6 < 10 the result is -1.
        // "1.0" against "1.0.0" pads the third part with 0 and returns 0.
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            // A part too large for int makes Integer.parseInt throw NumberFormatException.
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
            if (thisPart < thatPart) {
                return -1;
            }
            if (thisPart > thatPart) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object that) {
        // Equality follows compareTo, so "1.0" equals "1.0.0".
        return this == that || that != null && this.getClass() == that.getClass() && this.compareTo((Version) that) == 0;
    }
}
