package backend;

/** Registers the methods of every service the app calls. */
final class Services {

    private Services() {
    }

    static void registerAll(Rpc.Registry r, BackendServer server) {
        State s = server.state();
        StartupServices.register(r, server, s);
        PictureServices.register(r, s);
        PersonServices.register(r, s);
        RoomServices.register(r, s);
        WorkspaceServices.register(r, s);
        AssetServices.register(r, s);
        IotServices.register(r, s);
    }
}
