// Stand-in code, not the real servers: the in-memory account store shared by the fake
// accounts host (www.studyportal.example) and the fake books host (www.exam-books.example).
package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UserStore {
    /** One account. The password is kept in plain text because it is the AES key source. */
    public static final class User {
        public final String name;
        public final String password;
        public final String nickName;
        public final String email;
        public volatile String surplusScore;

        User(String name, String password, String nickName, String email, String surplusScore) {
            this.name = name;
            this.password = password;
            this.nickName = nickName;
            this.email = email;
            this.surplusScore = surplusScore;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();

    UserStore() {
        add("defaultuser", "defaultpwd", "默认用户", "defaultuser@studyportal.example");
    }

    /** Adds a user; false if the name is empty or taken. */
    public boolean add(String name, String password, String nickName, String email) {
        if (name == null || name.isEmpty()) return false;
        return users.putIfAbsent(name, new User(name, password == null ? "" : password,
                nickName == null ? "" : nickName, email == null ? "" : email, "0")) == null;
    }

    public User get(String name) {
        return name == null ? null : users.get(name);
    }
}
