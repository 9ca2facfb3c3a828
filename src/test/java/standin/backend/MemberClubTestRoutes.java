package standin.backend;

/** Test code alone makes a wash club call unreachable (answered 404), and puts the calls back. */
public final class MemberClubTestRoutes {
    private MemberClubTestRoutes() {
    }

    public static void unreachable(String path) {
        BackendServer.running().route(path, call -> null);
    }

    public static void restore() {
        MemberClubCalls.routes(BackendServer.running());
    }
}
