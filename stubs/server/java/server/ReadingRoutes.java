package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the stand-in for the app's backend: reading: chapter lists, chapter content, book files and keys, fonts.
 * It serves the data set's files under /GoodBooks: covers (plain one-colour PNGs made here) and
 * cartoon pages (shaded ones), a mp3 book's chapters (silent MP3 frames) and a file book's file, encrypted
 * with a key made at the start as util.old.BookKeyUtil reads it.
 */
class ReadingRoutes {

    static void register(final AppServer s) {
        final Data data = s.data;
        final Map<String, String> keys = new HashMap<String, String>();
        for (JsonObject b : Books.all(data)) {
            String id = b.get("id").getAsString();
            data.file("/GoodBooks/" + b.get("img").getAsString(), png(60, 80, color(id)), "image/png");
            for (JsonObject c : Books.chapters(b)) {
                if (c.has("pages")) {
                    JsonArray pages = c.getAsJsonArray("pages");
                    for (int i = 0; i < pages.size(); i++) {
                        data.file("/GoodBooks/" + pages.get(i).getAsString(), png(60, 80, color(c.get("id").getAsString() + i), 0x3F), "image/png");
                    }
                }
                if (c.has("audio")) {
                    data.file("/GoodBooks/" + c.get("audio").getAsString(), silentMp3(40), "audio/mpeg");
                }
            }
            if (b.has("file")) {
                String key = StartupRoutes.secret(24);
                keys.put(id, key);
                byte[] plain = b.get("file").getAsString().getBytes(Data.UTF8);
                data.file("/GoodBooks/" + b.get("url").getAsString(), encrypt(plain, key), "application/octet-stream");
            }
        }

        for (JsonObject f : Catalog.list(data, "fonts")) {
            data.file("/GoodBooks/" + f.get("file").getAsString(), Data.resource(f.get("file").getAsString()), "font/ttf");
            data.file("/GoodBooks/" + f.get("img").getAsString(), png(120, 30, color(f.get("img").getAsString())), "image/png");
        }

        s.route("/get_all_chapter_info_by_bookid", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject book = Books.book(data, call.param("", "bookId"));
                if (book == null) {
                    return Reply.api(404, "书籍不存在", 0, null);
                }
                JsonArray list = toc(data, book);
                JsonObject d = new JsonObject();
                d.add("chapters", list);
                d.addProperty("count", list.size());
                return Reply.api(d);
            }
        });

        // the data set's chapters don't change: all of them, whatever the time asked
        s.route("/GoodBooks/Api/Book/GetChaptersByLastUpdateTime", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject book = Books.book(data, call.param("", "bookId"));
                return book == null ? Reply.wrapper("0", "书籍不存在", null, null) : Reply.wrapper(toc(data, book));
            }
        });

        // the opening line of each chapter, shown before it is bought
        s.route("/get_chapter_pre_view", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonArray prcs = new JsonArray();
                for (String id : StoreRoutes.ids(call.param("", "ids"))) {
                    for (JsonObject b : Books.all(data)) {
                        JsonObject c = Books.chapter(b, id.trim());
                        if (c != null && c.has("text")) {
                            JsonObject p = new JsonObject();
                            p.addProperty("content", c.get("text").getAsString().split("\n")[0]);
                            prcs.add(p);
                        }
                    }
                }
                JsonObject d = new JsonObject();
                d.add("prcs", prcs);
                return Reply.api(d);
            }
        });

        // books to read next at a book's end: the others of its category
        s.route("/get_book_tail_recommend", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject book = Books.book(data, call.param("", "BookId"));
                JsonArray tags = new JsonArray();
                // one group: the first page (brPageIndex) holds it, later pages none
                if (book != null && call.intParam("brPageIndex", 1) <= 1) {
                    JsonObject tag = new JsonObject();
                    tag.addProperty("id", book.get("categoryId").getAsString());
                    tag.addProperty("name", Catalog.name(data, "categories", book.get("categoryId").getAsString()));
                    tag.add("books", Books.detail(data, call, book).get("relateds"));
                    tags.add(tag);
                }
                JsonObject d = new JsonObject();
                d.add("bookTags", tags);
                d.addProperty("isEnd", true);
                return Reply.api(d);
            }
        });

        s.route("/get_font_list", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonArray fonts = new JsonArray();
                for (JsonObject f : Catalog.list(data, "fonts")) {
                    JsonObject i = new JsonObject();
                    i.add("nameCN", f.get("nameCN"));
                    i.addProperty("size", Data.resource(f.get("file").getAsString()).length);
                    i.addProperty("img", Books.url(call, f.get("img").getAsString()));
                    i.addProperty("url", Books.url(call, f.get("file").getAsString()));
                    fonts.add(i);
                }
                JsonObject d = new JsonObject();
                d.add("fonts", fonts);
                return Reply.api(d);
            }
        });

        // a VIP reader's download of a book: kept with the uploads
        s.route("/GoodBooks/recordVIPUserLog", new AppServer.Handler() {
            public Reply handle(Call call) {
                data.uploads.add(call.path + " " + call.text());
                return Reply.text("1");
            }
        });

        // a free chapter's content; a priced one only for a user who bought it, or holds a year card in date
        s.route("/GoodBooks/WebApi/User/FindChapterContent", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject book = Books.book(data, call.param("", "BookId"));
                JsonObject chapter = Books.chapter(book, call.param("", "ChapterId"));
                if (chapter == null) {
                    return Reply.wrapper("0", "章节不存在", null, null);
                }
                User u = data.user(call);
                if (Books.coin(chapter) > 0 && !Books.owns(data, u, book, chapter) && (u == null || u.cardEnd <= System.currentTimeMillis())) {
                    return Reply.wrapper("0", "章节需要购买", null, null);
                }
                return Reply.wrapper(Books.content(call, book, chapter));
            }
        });

        s.route("/get_book_download_key", new AppServer.Handler() {
            public Reply handle(Call call) throws Exception {
                String id = call.param("", "Id").split(",")[0].trim();
                JsonObject book = Books.book(data, id);
                if (book == null || !keys.containsKey(id)) {
                    return Reply.api(404, "no key", 0, null);
                }
                JsonObject d = new JsonObject();
                d.addProperty("bookId", id);
                d.addProperty("bookTitle", book.get("title").getAsString());
                d.addProperty("key", encodeKey(keys.get(id), data.configs.get("key_secret")));
                return Reply.api(d);
            }
        });
    }

    /** A book's table of contents: its chapters without their content. */
    static JsonArray toc(Data data, JsonObject book) {
        JsonArray list = new JsonArray();
        for (JsonObject c : Books.chapters(book)) {
            // a cartoon's or mp3 book's chapter: the bytes of its files, as its download takes them
            int size = c.has("audio") ? data.fileLength("/GoodBooks/" + c.get("audio").getAsString()) : 0;
            for (int i = 0; c.has("pages") && i < c.getAsJsonArray("pages").size(); i++) {
                size += data.fileLength("/GoodBooks/" + c.getAsJsonArray("pages").get(i).getAsString());
            }
            if (size > 0) {
                c.addProperty("size", size);
            }
            if (c.has("audio")) {
                // an episode's length in seconds, which the app reads as its words: its frames of
                // 104 bytes, 1152 samples at 44.1 kHz each (silentMp3's)
                c.addProperty("words", Math.round(size / 104 * 1152 / 44100f));
            }
            c.remove("text");
            c.remove("pages");
            c.remove("audio");
            list.add(c);
        }
        return list;
    }

    /** A book key as it travels: Base64 of AES/ECB/PKCS5Padding, keyed by md5(key_secret)'s first 16 hex digits. */
    static String encodeKey(String plain, String keySecret) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(keySecret.getBytes(Data.UTF8));
        StringBuilder hex = new StringBuilder();
        for (byte x : md5) {
            hex.append(String.format("%02x", x));
        }
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex.substring(0, 16).getBytes(Data.UTF8), "AES"));
        return java.util.Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(Data.UTF8)));
    }

    /** A book file encrypted in blocks of min(length, 64 KiB), each of 16 bytes or more XORed with AES/CTR from 0. */
    static byte[] encrypt(byte[] plain, String key) {
        try {
            int block = Math.max(16, Math.min(plain.length, 64 * 1024));
            byte[] out = plain.clone();
            for (int from = 0; from < out.length; from += block) {
                int len = Math.min(block, out.length - from);
                if (len >= 16) {
                    Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
                    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.substring(0, 16).getBytes(Data.UTF8), "AES"),
                            new IvParameterSpec(new byte[16]));
                    byte[] enc = c.doFinal(out, from, len);
                    System.arraycopy(enc, 0, out, from, len);
                }
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A colour of its own for each name. */
    static int color(String name) {
        return 0x404040 | (name.hashCode() & 0xBFBFBF);
    }

    /** A plain one-colour PNG. */
    static byte[] png(int w, int h, int rgb) {
        return png(w, h, rgb, 0);
    }

    /**
     * A PNG of the colour shaded by the bits of shade, as a drawn picture is (a cartoon page: more
     * than the 1 KB under which the app takes a kept page for a broken download).
     */
    static byte[] png(int w, int h, int rgb, int shade) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    int d = (x * y) & shade;
                    z.write((rgb >> 16) ^ d);
                    z.write((rgb >> 8) ^ d);
                    z.write(rgb ^ d);
                }
            }
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            int4(ihdr, w);
            int4(ihdr, h);
            ihdr.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws java.io.IOException {
        int4(out, body.length);
        byte[] t = type.getBytes(Data.UTF8);
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        int4(out, (int) crc.getValue());
    }

    private static void int4(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** n silent MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono), 26 ms each. */
    static byte[] silentMp3(int n) {
        byte[] frame = new byte[104];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x10;
        frame[3] = (byte) 0xC4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }
}
