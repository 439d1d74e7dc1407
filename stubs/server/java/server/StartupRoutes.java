package server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend: start-up: app configs, preferences, update, promotion, ads (no fill), stats and logs.
 */
class StartupRoutes {

    static void register(final AppServer s) {
        final Data data = s.data;
        for (Map.Entry<String, com.google.gson.JsonElement> e : data.json("app_configs").getAsJsonObject().entrySet()) {
            data.configs.put(e.getKey(), e.getValue().getAsString());
        }
        // the secrets are made here, at each start; none is shipped
        for (String key : new String[] {"jwt_secret", "key_secret", "salt1", "salt2"}) {
            data.configs.put(key, secret(32));
        }

        s.route("/get_app_configs", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject d = new JsonObject();
                d.add("configDetail", Reply.toJson(data.configs));
                return Reply.api(d);
            }
        });
    }

    /** A random text of n letters and digits. */
    static String secret(int n) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom r = new SecureRandom();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(chars.charAt(r.nextInt(chars.length())));
        }
        return b.toString();
    }
}
