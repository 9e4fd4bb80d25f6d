package unnamed;

import com.allenia.vektorvpn.VpnTileService;

// refreshes the tile once the WireGuard worker has answered
public final class TileCallback implements ResultCallback {
    public final VpnTileService service;

    public TileCallback(VpnTileService service) {
        this.service = service;
    }

    @Override
    public final Object invoke(Object ok, Object error) {
        service.mainHandler.post(service::refreshTileState);
        return UnitType.INSTANCE;
    }
}
