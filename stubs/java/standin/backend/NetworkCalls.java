// Stand-in for the app's backend servers (see README): the network of car-wash apps to choose from.
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import static standin.backend.BackendServer.error;

/**
 * getnetworkappcontent: the network's name and the locations of each of its apps (the seed's
 * "networkapps", whose "appIds" name apps in "apps"), each location marked with its app id.
 */
final class NetworkCalls {
    private NetworkCalls() {
    }

    static void register(BackendServer server) {
        BackendState state = BackendState.get();

        server.route("/ws/mobile/getnetworkappcontent.php", call -> {
            JSONObject networkApps = state.seed().optJSONObject("networkapps");
            JSONObject network = networkApps == null ? null : networkApps.optJSONObject(call.param("networkappid"));
            if (network == null) {
                return error("Unknown network app");
            }
            JSONArray locations = new JSONArray();
            JSONArray appIds = network.optJSONArray("appIds");
            for (int i = 0; appIds != null && i < appIds.length(); i++) {
                JSONObject app = state.app(appIds.optString(i));
                JSONObject content = app == null ? null : app.optJSONObject("content");
                for (JSONObject location : BackendState.objects(content == null ? null : content.optJSONArray("locations"))) {
                    locations.put(new JSONObject().put("appId", appIds.optString(i))
                            .put("locationId", location.optString("locationId"))
                            .put("imageUrl", location.optString("imageUrl"))
                            .put("locationName", location.optString("locationName"))
                            .put("address", location.optString("address"))
                            .put("city", location.optString("city"))
                            .put("state", location.optString("state")));
                }
            }
            return new JSONObject().put("networkapp", new JSONObject().put("networkAppName", network.optString("networkAppName")))
                    .put("locations", locations);
        });
    }
}
