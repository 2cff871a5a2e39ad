// Stand-in code, not the real server: www.studyportal.example, the accounts host
// (public key, register, login, user info, logout, genuine-copy check).
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Map;

final class AccountsHandler implements HttpHandler {
    private final UserStore users;
    private final KeyPair rsa = StubCrypto.newRsaKeyPair();
    private final String pem = StubCrypto.pem(rsa);

    AccountsHandler(UserStore users) {
        this.users = users;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Http.Req r = new Http.Req(ex);
        if (!r.path.equals("/index.php") && !r.path.equals("/")) {
            Http.notFound(ex);
            return;
        }
        switch (r.route()) {
            case "passportctrl/get_public_key":
                plain(r, Http.obj("status", 0, "msg", "", "public_key", pem));
                return;
            case "passportctrl/register":
                register(r);
                return;
            case "passportctrl/login":
                login(r);
                return;
            case "passportctrl/get_user_info":
                userInfo(r);
                return;
            case "passportctrl/logout":
                plain(r, Http.obj("status", 0, "msg", ""));
                return;
            case "chargectrl/recharge":
                // Genuine-copy (licence) verification: the stand-in never validates a code.
                plain(r, Http.obj("status", 1, "msg", "验证码无效"));
                return;
            default:
                Http.notFound(ex);
        }
    }

    private void register(Http.Req r) throws IOException {
        JsonObject info;
        try {
            info = JsonParser.parseString(StubCrypto.rsaDecrypt(rsa.getPrivate(), r.param("data"))).getAsJsonObject();
        } catch (Exception e) {
            plain(r, Http.obj("status", 1, "msg", "注册信息解密失败"));
            return;
        }
        String name = str(info, "user_name");
        if (name.isEmpty()) name = r.param("user_name");
        String pwd = str(info, "pwd");
        if (name.isEmpty() || pwd.isEmpty()) {
            plain(r, Http.obj("status", 1, "msg", "用户名或密码不能为空"));
        } else if (!users.add(name, pwd, str(info, "nick_name"), str(info, "email"))) {
            plain(r, Http.obj("status", 1, "msg", "用户名已存在"));
        } else {
            plain(r, Http.obj("status", 0, "msg", ""));
        }
    }

    private void login(Http.Req r) throws IOException {
        UserStore.User u = users.get(r.param("user_name"));
        boolean ok = false;
        if (u != null) {
            try {
                JsonObject info = JsonParser.parseString(StubCrypto.aesDecrypt(u.password, r.param("data"))).getAsJsonObject();
                ok = u.password.equals(str(info, "pwd")) && (str(info, "user_name").isEmpty() || u.name.equals(str(info, "user_name")));
            } catch (Exception e) {
                ok = false; // wrong key gives garbage, which is a wrong password
            }
        }
        plain(r, ok ? Http.obj("status", 0, "msg", "") : Http.obj("status", 1, "msg", "用户名或密码错误"));
    }

    private void userInfo(Http.Req r) throws IOException {
        UserStore.User u = users.get(r.param("user_name"));
        if (u == null) { // no key to encrypt with: a plain refusal, which the client ignores
            plain(r, Http.obj("status", 1, "msg", "用户不存在"));
            return;
        }
        Map<String, Object> data = Http.obj("status", 0, "msg", "", "user_name", u.name, "nick_name", u.nickName,
                "email", u.email, "surplus_score", u.surplusScore);
        try {
            Http.json(r.ex, Http.obj("encrypt_method", 2, "encrypt_key_type", 3, "user_name", u.name,
                    "device_id", r.param("device_id"), "data", StubCrypto.aesEncrypt(u.password, Http.GSON.toJson(data))));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Unencrypted envelope; data is the JSON text as a string. */
    private static void plain(Http.Req r, Map<String, Object> data) throws IOException {
        Http.json(r.ex, Http.obj("encrypt_method", 0, "encrypt_key_type", 0, "user_name", r.param("user_name"),
                "device_id", r.param("device_id"), "data", Http.GSON.toJson(data)));
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }
}
