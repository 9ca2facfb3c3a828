// Stand-in for the app's backend servers (see README): device registration, app content and menu.
package standin.backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static standin.backend.BackendServer.error;
import static standin.backend.BackendServer.ok;

/** The calls every screen rests on: devices, app content, menu, push settings and logs. */
final class CoreCalls {
    private CoreCalls() {
    }

    static void register(BackendServer server) {
        BackendState state = BackendState.get();

        server.route("/ws/mobile/createappuserdevice.php", call -> {
            if (state.app(call.param("appid")) == null) {
                return error("Unknown app");
            }
            String deviceId = state.newId("DEV");
            JSONObject device = new JSONObject().put("appid", call.param("appid")).put("ostype", call.param("ostype"))
                    .put("osversion", call.param("osversion")).put("appversion", call.param("appversion"))
                    .put("devicemodel", call.param("devicemodel")).put("accessCount", 0);
            state.devices.put(deviceId, device);
            return ok("deviceId", deviceId);
        });

        server.route("/ws/mobile/getappcontent.php", call -> {
            JSONObject app = state.app(call.param("appid"));
            if (app == null) {
                return error("Unknown app");
            }
            JSONObject content = (JSONObject) BackendState.copy(app.getJSONObject("content"));
            User user = call.user();
            JSONObject settings = content.optJSONObject("settings") == null ? new JSONObject() : content.getJSONObject("settings");
            JSONObject device = state.devices.get(call.param("deviceid"));
            settings.put("activeSubscription", user.member() ? "Y" : "N");
            settings.put("enablePushNotifications", device == null ? settings.optString("enablePushNotifications", "Y")
                    : device.optString("enablePushNotifications", settings.optString("enablePushNotifications", "Y")));
            settings.put("phoneNumber", user.data.has("phoneNumber") ? user.data.get("phoneNumber") : JSONObject.NULL);
            content.put("settings", settings);
            return server.content(content, user, call);
        });

        server.route("/ws/mobile/getmenuitems.php", call -> {
            JSONObject app = state.app(call.param("appid"));
            // The seed keeps the tabs as an object whose keys give their order.
            JSONObject menu = app == null ? null : app.optJSONObject("menu");
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = menu == null ? new ArrayList<String>().iterator() : menu.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            keys.sort(null);
            JSONArray items = new JSONArray();
            for (String key : keys) {
                items.put(BackendState.copy(menu.getJSONObject(key)));
            }
            return items;
        });

        server.route("/ws/mobile/getpushnotificationhistory.php", call -> {
            JSONObject device = state.devices.get(call.param("deviceid"));
            JSONArray history = device == null ? null : device.optJSONArray("pushHistory");
            return history == null ? new JSONArray() : BackendState.copy(history);
        });

        server.route("/ws/mobile/logaccess.php", call -> {
            JSONObject device = state.devices.get(call.param("deviceid"));
            if (device == null) {
                return error("Unknown device");
            }
            device.put("accessCount", device.optInt("accessCount") + 1);
            device.put("appversion", call.param("appversion"));
            return ok();
        });

        server.route("/ws/mobile/savelocationid.php", call -> {
            JSONObject device = state.devices.get(call.param("deviceid"));
            if (device == null) {
                return error("Unknown device");
            }
            device.put("locationId", call.param("locationid"));
            return ok();
        });

        server.route("/ws/mobile/savedevicetokenplayerid.php", call -> {
            JSONObject device = state.devices.get(call.param("deviceid"));
            if (device == null) {
                return error("Unknown device");
            }
            device.put("deviceToken", call.param("devicetoken"));
            device.put("playerId", call.param("playerid"));
            return ok();
        });

        server.route("/ws/mobile/senddebugmessage.php", call -> {
            System.out.println("[backend] debug message: " + call.param("debugmessage"));
            return ok();
        });

        server.route("/ws/mobile/stripecreatecustomerid.php", call -> {
            if (call.param("email").isEmpty() || call.param("locationid").isEmpty()) {
                return error("Email and location are required");
            }
            User user = call.user();
            if (!user.data.has("stripeCustomerId")) {
                user.put("stripeCustomerId", state.newId("cus_"));
            }
            return ok("customerId", user.string("stripeCustomerId", ""));
        });

        server.route("/ws/mobile/processnfctag.php", call -> {
            if (call.param("nfcid").isEmpty()) {
                return error("Missing NFC id");
            }
            state.nfcTags.add(new JSONObject().put("appid", call.param("appid")).put("deviceid", call.param("deviceid"))
                    .put("locationid", call.param("locationid")).put("nfcid", call.param("nfcid")));
            return ok();
        });

        server.route("/ws/mobile/updatepushnotificationsetting.php", call -> {
            JSONObject device = state.devices.get(call.param("deviceid"));
            String enabled = call.param("enabled");
            if (device == null || !(enabled.equals("Y") || enabled.equals("N"))) {
                return error("Unknown device or setting");
            }
            device.put("enablePushNotifications", enabled);
            return ok();
        });
    }
}
