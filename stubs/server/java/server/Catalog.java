package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the app's backend: the store's lists of its data set (categories,
 * tags, rankings, channels: each a JSON array of objects with an id) and paging.
 */
public class Catalog {

    /** The objects of the data file NAME.json, an array. */
    public static List<JsonObject> list(Data data, String name) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : data.json(name).getAsJsonArray()) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** The object of this id in NAME.json, null if none. */
    public static JsonObject find(Data data, String name, String id) {
        for (JsonObject o : list(data, name)) {
            if (o.get("id").getAsString().equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** The name of the object of this id in NAME.json, "" if none. */
    public static String name(Data data, String name, String id) {
        JsonObject o = find(data, name, id);
        return o == null ? "" : o.get("name").getAsString();
    }

    /** The books that a list object names in its "books" (ids). */
    public static List<JsonObject> books(Data data, JsonObject list) {
        List<String> ids = new ArrayList<String>();
        if (list != null && list.has("books")) {
            for (JsonElement e : list.getAsJsonArray("books")) {
                ids.add(e.getAsString());
            }
        }
        return Books.books(data, ids);
    }

    /** Page number index (from first, 0 or 1) of size items; empty past the end. */
    public static <T> List<T> page(List<T> all, int index, int size, int first) {
        int from = Math.max(0, (index - first) * size);
        if (size <= 0 || from >= all.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** Whether page number index (from first) of size items is the last one. */
    public static boolean isEnd(List<?> all, int index, int size, int first) {
        return size <= 0 || (index - first + 1) * size >= all.size();
    }
}
