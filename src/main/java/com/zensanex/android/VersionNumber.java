/*
 * Holds a two-part version of the form "main.sub" and compares it numerically, part by part. Both
 * parts stay 0 unless a valid string is parsed.
 */
package com.zensanex.android;

class VersionNumber {
    int main = 0;
    int sub = 0;

    void setFromString(String version) {
        String[] parts = version.split("\\.");
        // A string without exactly one dot, such as "1.2.3", is ignored and the current values
        // stay. Non-numeric parts throw NumberFormatException.
        if (parts.length != 2) return;
        main = Integer.valueOf(parts[0], 10);
        sub = Integer.valueOf(parts[1], 10); }

    boolean comesBefore(VersionNumber than) {
        // The comparison is numeric, so 1.9 comes before 1.10.
        return main == than.main ? sub < than.sub : main < than.main; }

    VersionNumber() {}

    VersionNumber(String n) {
        setFromString(n);
    }

    static VersionNumber fromString(String version) {
        VersionNumber vn = new VersionNumber();
        vn.setFromString(version);
        return vn; }

    @Override
    public String toString() { return main + "." + sub; }

    }
