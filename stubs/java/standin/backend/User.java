// Stand-in for the app's backend servers (see README): what the backend keeps for one account.
package standin.backend;

import org.json.JSONObject;

/**
 * One account of one app, known by its email address ("" stands for a signed-out device). Each
 * group of calls keeps what it needs in {@link #data}; a new account starts with nothing.
 */
public class User {
    public final String appId;
    public final String email;
    public final JSONObject data = new JSONObject();

    User(String appId, String email) {
        this.appId = appId;
        this.email = email;
    }

    public String string(String key, String fallback) {
        return data.optString(key, fallback);
    }

    public boolean flag(String key) {
        return data.optBoolean(key, false);
    }

    public double number(String key) {
        return data.optDouble(key, 0);
    }

    public void put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** True once a paid charge has made this account a wash club member. */
    public boolean member() {
        return flag("member");
    }
}
