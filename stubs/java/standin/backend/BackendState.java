// Stand-in for the app's backend servers (see README): the state it keeps in memory.
package standin.backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in backend's state: the seed data (every *.json file in stubs/backend/seed, merged),
 * the registered devices and the accounts, all in memory and started again from the seed on
 * {@link #reset()}.
 */
public class BackendState {
    private static BackendState instance;

    private JSONObject seed;
    private final Map<String, User> users = new HashMap<>();
    public final Map<String, JSONObject> devices = new HashMap<>();
    public final List<JSONObject> nfcTags = new ArrayList<>();
    private int nextId = 1000;

    public static synchronized BackendState get() {
        if (instance == null) {
            instance = new BackendState();
            instance.reset();
        }
        return instance;
    }

    /** Back to the seed: no devices, no accounts, billing unpaid. */
    public synchronized void reset() {
        seed = loadSeed(new File(System.getProperty("standin.seed", "stubs/backend"), "seed"));
        users.clear();
        devices.clear();
        nfcTags.clear();
        Machines.reset();
        Billing.set(false);
    }

    /** A fresh id, unique in this run, with the given prefix. */
    public synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    /** The seed data: read it, never change it. */
    public JSONObject seed() {
        return seed;
    }

    /** The seed's app of this id ("apps" in the seed), or null for an unknown app. */
    public JSONObject app(String appId) {
        return seed.optJSONObject("apps") == null ? null : seed.optJSONObject("apps").optJSONObject(appId);
    }

    /** The account of this email in this app, made empty on first use. */
    public synchronized User user(String appId, String email) {
        String key = appId + "|" + (email == null ? "" : email.trim().toLowerCase());
        User user = users.get(key);
        if (user == null) {
            user = new User(appId, email == null ? "" : email.trim().toLowerCase());
            users.put(key, user);
        }
        return user;
    }

    /** Every account made so far, for calls that name no account (such as a vehicle by its id). */
    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    static JSONObject loadSeed(File dir) {
        JSONObject merged = new JSONObject();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) {
            throw new IllegalStateException("No seed data in " + dir.getAbsolutePath());
        }
        Arrays.sort(files);
        try {
            for (File file : files) {
                merge(merged, new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad seed data in " + dir.getAbsolutePath() + ": " + e.getMessage(), e);
        }
        return merged;
    }

    /** Merges source into target: objects key by key, anything else replaced. */
    static void merge(JSONObject target, JSONObject source) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            if (value instanceof JSONObject && target.optJSONObject(key) != null) {
                merge(target.getJSONObject(key), (JSONObject) value);
            } else {
                target.put(key, copy(value));
            }
        }
    }

    /** A deep copy of a JSON value, so that answers never share objects with the seed. */
    public static Object copy(Object value) {
        try {
            if (value instanceof JSONObject) {
                return new JSONObject(value.toString());
            }
            if (value instanceof JSONArray) {
                return new JSONArray(value.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return value;
    }

    /** The items of a JSON array as a list of objects. */
    public static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                list.add(array.optJSONObject(i));
            }
        }
        return list;
    }
}
