// Stand-in for the app's API server, written for the tests and the start (see ApiServer).
// The state the requests build, kept in memory: users, cookie sessions, favourites, purchases,
// subscriptions, watch positions, promo codes, used receipts and the watch-stat counters.
package net.obretro.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

final class Store {

    static final class User {
        final int id;
        final String email;
        final String nickname;
        final String password;                                  // null for Google accounts
        final List<Integer> favorites = new ArrayList<>();      // latest first
        final List<Integer> favoritesTv = new ArrayList<>();    // latest first
        final List<Integer> bought = new ArrayList<>();         // films, latest purchase first
        final Map<Integer, Long> rentals = new HashMap<>();     // film -> rented until (ms)
        final Set<Integer> owned = new HashSet<>();             // films bought forever
        final Map<Integer, Long> subscriptions = new HashMap<>(); // subscription id -> active until (ms)
        final Map<Integer, Integer> positions = new HashMap<>();  // stream id -> last position (s)
        final Set<String> promoCodes = new HashSet<>();         // codes this user activated

        User(int id, String email, String nickname, String password) {
            this.id = id;
            this.email = email;
            this.nickname = nickname;
            this.password = password;
        }

        boolean subscribed(int subscriptionId) {
            Long until = subscriptions.get(subscriptionId);
            return until != null && until > System.currentTimeMillis();
        }

        boolean rented(int videoId) {
            Long until = rentals.get(videoId);
            return until != null && until > System.currentTimeMillis();
        }

        /** Extends a subscription by `days` from now or from its current end, whichever is later. */
        long subscribe(int subscriptionId, int days) {
            long from = Math.max(System.currentTimeMillis(), subscribed(subscriptionId) ? subscriptions.get(subscriptionId) : 0L);
            long until = from + TimeUnit.DAYS.toMillis(days);
            subscriptions.put(subscriptionId, until);
            return until;
        }

        void markBought(int videoId) {
            bought.remove(Integer.valueOf(videoId));
            bought.add(0, videoId);
        }
    }

    static final class StatSession {
        final int streamId;
        final User user;

        StatSession(int streamId, User user) {
            this.streamId = streamId;
            this.user = user;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> sessions = new HashMap<>();
    final Map<String, User> googleAccounts = new HashMap<>();
    final Map<String, JSONObject> promoCodes = new HashMap<>();   // upper-case code -> promo
    final Set<String> promoDevices = new HashSet<>();             // devices that activated their device code
    final Map<String, Integer> receipts = new HashMap<>();        // receipt key -> user id
    final Map<String, StatSession> statSessions = new HashMap<>();
    final Map<Integer, Map<String, Integer>> tracking = new HashMap<>(); // stream id -> event -> count
    private int nextUserId = 2001;
    private int nextOrderId = 700001;

    Store(Catalogue cat) throws JSONException {
        for (JSONObject u : Catalogue.list(cat.root.getJSONArray("users"))) {
            User user = new User(u.getInt("user_id"), u.getString("email"), u.getString("nickname"), u.getString("password"));
            for (int id : Catalogue.ints(u.optJSONArray("favorites"))) user.favorites.add(id);
            for (int id : Catalogue.ints(u.optJSONArray("favorites_tv"))) user.favoritesTv.add(id);
            for (int id : Catalogue.ints(u.optJSONArray("bought_dto"))) {
                user.owned.add(id);
                user.bought.add(id);
            }
            users.put(user.id, user);
        }
        for (JSONObject p : Catalogue.list(cat.root.getJSONArray("promo_codes"))) {
            promoCodes.put(p.getString("code").toUpperCase(), new JSONObject(p.toString()));
        }
    }

    User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    User byLogin(String login) {
        User u = byEmail(login);
        if (u != null) return u;
        for (User other : users.values()) {
            if (other.nickname.equalsIgnoreCase(login.trim())) return other;
        }
        return null;
    }

    User addUser(String email, String nickname, String password) {
        User u = new User(nextUserId++, email.trim(), nickname, password);
        users.put(u.id, u);
        return u;
    }

    String newSession(User u) {
        String token = randomHex(16);
        sessions.put(token, u);
        return token;
    }

    int nextOrderId() {
        return nextOrderId++;
    }

    void track(int streamId, String event) {
        if (!tracking.containsKey(streamId)) tracking.put(streamId, new HashMap<String, Integer>());
        Map<String, Integer> counts = tracking.get(streamId);
        counts.put(event, counts.containsKey(event) ? counts.get(event) + 1 : 1);
    }

    int trackingCount(int streamId, String event) {
        Map<String, Integer> counts = tracking.get(streamId);
        if (counts == null) return 0;
        if (event != null) return counts.containsKey(event) ? counts.get(event) : 0;
        int n = 0;
        for (int c : counts.values()) n += c;
        return n;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
