/*
 * Immutable pair of user id and name. getKey joins them as id:name, so user 10 "Work" gives
 * "10:Work".
 */
package app.setup;

public final class UserProfile {
    public final int userId;
    public final String name;

    public UserProfile(String name, int userId) {
        this.userId = userId;
        this.name = name;
    }

    public String getKey() { return userId + ":" + name; }
    @Override public String toString() { return name + " (user " + userId + ")"; }
}
