/*
 * Immutable record of the sign-in choices: a mutable Builder is filled as each sign-in step runs,
 * and build freezes its values into final fields.
 */
package net.obretro.tv.auth;

/**
 * What the sign-in steps collected. Action 1 is login, 2 registration and 3 login with a token of
 * the given type.
 */
public final class UserInput {

    public final int action;
    public final String email;
    public final String password;
    public final String type;
    public final String token;

    /**
     * Copies the builder's values, so setter calls on the builder after build do not change a
     * UserInput already built.
     */
    private UserInput(Builder builder) {
        action = builder.action;
        email = builder.email;
        password = builder.password;
        type = builder.type;
        token = builder.token;
    }

    /**
     * Filled step by step; build takes a snapshot.
     */
    public static class Builder {
        /**
         * 0 until setAction runs; SignInFragment sets 1 or 2 from its action ids.
         */
        private int action;
        private String email;
        private String password;
        private String type;
        private String token;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setAction(int action) {
            this.action = action;
        }

        public void setToken(String token) {
            this.token = token;
        }

        /**
         * True only for action 2, so login with a token (3) counts as not registration.
         */
        public boolean isRegistration() {
            return action == 2;
        }

        public UserInput build() {
            return new UserInput(this);
        }
    }
}
