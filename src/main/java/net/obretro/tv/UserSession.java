/*
 * Holds the signed-in User in one static slot, where a non-null user means logged in; setUser
 * skips the assignment when LangUtils.equals reports the new user equal to the current one.
 */
package net.obretro.tv;

import net.obretro.model.User;
import net.obretro.utils.LangUtils;

public final class UserSession {
    private static final UserSession instance = new UserSession();

    private User user;

    private UserSession() {
        // no instance
    }

    public static User getUser() {
        return instance.user;
    }

    public static void setUser(User user) {
        if (!LangUtils.equals(instance.user, user)) {
            instance.user = user;
        }
    }

    public static boolean isLoggedIn() {
        return instance.user != null;
    }
}
