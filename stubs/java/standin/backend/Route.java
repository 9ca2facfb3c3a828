// Stand-in for the app's backend servers (see README): one call of the stand-in backend.
package standin.backend;

/** Answers one backend call: a JSONObject, a JSONArray or the bytes of a PNG image. */
public interface Route {
    Object handle(Call call) throws Exception;
}
