package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
        for (String key : new String[] {"jwt_secret", "key_secret", "salt1", "salt2", "sms_sign_key"}) {
            data.configs.put(key, secret(32));
        }
        // the public half of an RSA pair made here, as PEM: the app encrypts user ids with it
        try {
            java.security.KeyPairGenerator rsa = java.security.KeyPairGenerator.getInstance("RSA");
            rsa.initialize(1024);
            data.configs.put("rsa_public_key", "-----BEGIN PUBLIC KEY-----\n" + java.util.Base64.getEncoder()
                    .encodeToString(rsa.generateKeyPair().getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        s.route("/get_app_configs", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject d = new JsonObject();
                d.add("configDetail", Reply.toJson(data.configs));
                return Reply.api(d);
            }
        });

        // the update's package, which its reply names: a zip holding its version
        JsonObject offered = data.json("app_update").getAsJsonObject();
        java.io.ByteArrayOutputStream apk = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(apk)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("version.txt"));
            zip.write(offered.get("versionDesc").getAsString().getBytes(Data.UTF8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        data.file("/GoodBooks/" + offered.get("url").getAsString(), apk.toByteArray(), "application/vnd.android.package-archive");

        // an update when the data set's version is newer than the app's (its version code, "5.56.1" as 5561)
        s.route("/get_app_update", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject update = data.json("app_update").getAsJsonObject();
                JsonObject d = new JsonObject();
                boolean newer = update.get("versionCode").getAsInt() > Integer.parseInt(call.param("", "version").replace(".", ""));
                d.addProperty("isExist", newer);
                if (newer) {
                    update.addProperty("url", Books.url(call, update.get("url").getAsString()));
                    d.add("versionInfo", update);
                }
                return Reply.api(d);
            }
        });

        // the reader's preference (man 1, woman 2, …) and favourite categories, kept by user or device
        s.route("/update_perf_id", new AppServer.Handler() {
            public Reply handle(Call call) {
                data.prefs.put(who(call) + ".perfId", call.param("", "PerfId"));
                return Reply.api(new JsonObject());
            }
        });
        s.route("/get_month_perfer", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject d = new JsonObject();
                String perf = data.prefs.get(who(call) + ".perfId");
                d.addProperty("bigTagType", perf == null || perf.isEmpty() ? 0 : Integer.parseInt(perf));
                return Reply.api(d);
            }
        });
        s.route("/set_user_fav_cates", new AppServer.Handler() {
            public Reply handle(Call call) {
                data.prefs.put(who(call) + ".cats", call.param("", "Cats"));
                return Reply.api(new JsonObject());
            }
        });
        s.route("/get_user_fav_cates", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject d = new JsonObject();
                d.addProperty("cats", data.prefs.containsKey(who(call) + ".cats") ? data.prefs.get(who(call) + ".cats") : "");
                return Reply.api(d);
            }
        });

        // books for the chosen preference: those of each category, by tag type
        s.route("/get_hobby_recommend_books", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonArray tagBooks = new JsonArray();
                for (JsonObject c : Catalog.list(data, "categories")) {
                    JsonObject t = new JsonObject();
                    t.add("title", c.get("name"));
                    t.addProperty("tagType", c.get("id").getAsInt());
                    t.addProperty("showBooks", true);
                    t.add("books", Books.summaries(data, call, Books.having(data, "categoryId", c.get("id").getAsString())));
                    tagBooks.add(t);
                }
                JsonObject d = new JsonObject();
                d.add("tagBooks", tagBooks);
                return Reply.api(d);
            }
        });

        // the token the web pages are given for a user: one a user, made at the first ask
        s.route("/get_token_for_uid", new AppServer.Handler() {
            public Reply handle(Call call) {
                User user = data.users.get(call.param("", "userId"));
                if (user == null) {
                    return Reply.api(201, "请先登录", 0, null);
                }
                if (!data.prefs.containsKey(user.id + ".token")) {
                    data.prefs.put(user.id + ".token", secret(32));
                }
                JsonObject d = new JsonObject();
                d.addProperty("token", data.prefs.get(user.id + ".token"));
                d.addProperty("createTime", System.currentTimeMillis());
                return Reply.api(d);
            }
        });

        // pages and settings the data set has none of: empty lists, no promotion
        s.route("/get_open_screen_info", list("screens"));
        s.route("/get_found_configs", list("configs"));
        s.route("/get_dialog_activity", list("acivities"));
        s.route(new String[] {"/get_rich_config_info", "/get_global_server_config"}, new AppServer.Handler() {
            public Reply handle(Call call) {
                return Reply.api(new JsonObject());
            }
        });
        s.route(new String[] {"/get_promotion_book", "/get_activity_config"}, new AppServer.Handler() {
            public Reply handle(Call call) {
                return Reply.api(null);
            }
        });
        s.route("/GoodBooks/testservices/IsShowAlipayByIP.aspx", new AppServer.Handler() {
            public Reply handle(Call call) {
                Map<String, String> extend = new java.util.HashMap<String, String>();
                extend.put("isShowSearch", "true");
                return Reply.wrapper("1", "", null, extend);
            }
        });
        s.route("/GoodBooks/GetXpath", new AppServer.Handler() {
            public Reply handle(Call call) {
                return Reply.wrapper(new JsonArray());
            }
        });
        // the books for the user's audience (tagId, the hobby: 1 men, 2 women, 22 published), the bestsellers first
        s.route("/get_app_widget_config_info", new AppServer.Handler() {
            public Reply handle(Call call) {
                java.util.List<JsonObject> books = Books.all(data);
                StoreRoutes.order(data, books, 1);
                JsonObject d = new JsonObject();
                d.add("books", Books.summaries(data, call, StoreRoutes.audience(books, call.intParam("tagId", 0))));
                return Reply.api(d);
            }
        });
        // the region of the caller's address (the map service's reply)
        s.route("/ws/location/v1/ip", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject adInfo = new JsonObject();
                // The region code is fixed here whatever the caller's address, whereas the IP
                // location service this route imitates works the region out from the address it is
                // asked about.
                adInfo.addProperty("adcode", 110000);
                JsonObject result = new JsonObject();
                result.add("ad_info", adInfo);
                JsonObject o = new JsonObject();
                o.addProperty("status", 0);
                o.add("result", result);
                return Reply.json(o);
            }
        });

        // ads: the server has none to give (no fill)
        s.route(new String[] {"/get_show_advert_configs", "/get_content_advert_self"}, new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject d = new JsonObject();
                d.addProperty("isOpen", false);
                d.addProperty("isShow", false);
                d.add("configs", new JsonArray());
                d.add("operateAds", new JsonArray());
                return Reply.api(d);
            }
        });
        s.route(new String[] {"/get_advert_content", "/get_baidu_ad_info"}, new AppServer.Handler() {
            public Reply handle(Call call) {
                return Reply.api(new JsonObject());
            }
        });
        s.route("/android/YOUR_AD_APP_ID/YOUR_AD_APP_KEY", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject o = new JsonObject();
                o.add("items", new JsonArray());
                return Reply.json(o);
            }
        });

        // stats and logs: kept in data.uploads and counted by data.calls
        s.route(new String[] {"/stat", "/api_logs"}, new AppServer.Handler() {
            public Reply handle(Call call) {
                data.uploads.add(call.path + " " + call.text());
                JsonObject o = new JsonObject();
                o.addProperty("success", true);
                o.addProperty("code", 200);
                return Reply.json(o);
            }
        });
    }

    /** Whose preference a call sets: the user, else the device. */
    static String who(Call call) {
        String user = call.param("", "UserId");
        return !user.isEmpty() ? user : !call.userId().isEmpty() ? call.userId() : call.param("", "deviceId");
    }

    /** A reply whose data holds one empty list. */
    static AppServer.Handler list(final String name) {
        return new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject d = new JsonObject();
                d.add(name, new JsonArray());
                return Reply.api(d);
            }
        };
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
