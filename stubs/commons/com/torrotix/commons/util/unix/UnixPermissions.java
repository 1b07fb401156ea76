// Stand-in for the maker's helper com.torrotix.commons.util.unix.UnixPermissions (not served by any
// registry), written from its callers.
package com.torrotix.commons.util.unix;

import java.util.Objects;

/**
 * The Unix permissions of a file: mode bits, owner and group.
 */
public class UnixPermissions {

    private final int mode;
    private final String user;
    private final String group;

    public UnixPermissions(int mode, String user, String group) {
        this.mode = mode;
        this.user = user;
        this.group = group;
    }

    /**
     * @param mode the mode in octal digits, e.g. "755" or "0644" (up to 07777).
     * @param user the owner name.
     * @param group the group name.
     * @throws ModeParseException if the mode is not octal or out of range.
     */
    public static UnixPermissions createFromOctal(String mode, String user, String group)
            throws ModeParseException {
        if (mode == null || !mode.matches("[0-7]{1,4}")) {
            throw new ModeParseException("Invalid octal mode: " + mode);
        }
        return new UnixPermissions(Integer.parseInt(mode, 8), user, group);
    }

    /**
     * @return the mode in octal digits, at least three, e.g. "755".
     */
    public String getOctalMode() {
        return String.format("%03o", mode);
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UnixPermissions)) {
            return false;
        }
        UnixPermissions other = (UnixPermissions) o;
        return mode == other.mode && Objects.equals(user, other.user) && Objects.equals(group, other.group);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mode, user, group);
    }

    @Override
    public String toString() {
        return getOctalMode() + ":" + user + ":" + group;
    }
}
