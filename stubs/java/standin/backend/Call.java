// Stand-in for the app's backend servers (see README): one request as the stand-in server reads it.
package standin.backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** A request to the stand-in backend: its host, path, query, and body (JSON or form fields). */
public class Call {
    public final String method;
    public final String host;
    public final String path;
    public final Map<String, String> query;
    public final Map<String, String> form;
    public final JSONObject body;

    Call(String method, String host, String path, String rawQuery, String contentType, String rawBody) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.query = decodeForm(rawQuery, false);
        JSONObject json = null;
        Map<String, String> fields = new HashMap<>();
        if (rawBody != null && !rawBody.isEmpty()) {
            if (rawBody.trim().startsWith("{")) {
                try {
                    json = new JSONObject(rawBody);
                } catch (Exception e) {
                    json = null;
                }
            } else if (contentType == null || contentType.contains("form")) {
                fields = decodeForm(rawBody, true);
            }
        }
        this.body = json == null ? new JSONObject() : json;
        this.form = fields;
    }

    /** A parameter from the JSON body, the form fields or the query, in that order; "" when absent. */
    public String param(String name) {
        if (body.has(name)) {
            return body.optString(name, "");
        }
        if (form.containsKey(name)) {
            return form.get(name);
        }
        String value = query.get(name);
        return value == null ? "" : value;
    }

    /** The user this call is made for, by its email parameter ("" for a signed-out device). */
    public User user() {
        return BackendState.get().user(param("appid"), param("email"));
    }

    static Map<String, String> decodeForm(String raw, boolean plusIsSpace) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // The app leaves most query values unencoded, so a "+" there is a plus sign.
            String encoded = plusIsSpace ? value : value.replace("+", "%2B");
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(encoded, StandardCharsets.UTF_8));
        }
        return map;
    }
}
