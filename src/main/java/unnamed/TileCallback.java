/*
 * Function2 callback that ignores both arguments and posts refreshTileState to the service's main
 * handler. This way the tile update runs on that handler's thread rather than on the worker thread
 * that invoked the callback.
 */
package unnamed;

import com.allenia.vektorvpn.VpnTileService;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// refreshes the tile once the WireGuard worker has answered
public final class TileCallback implements Function2 {
    public final VpnTileService service;

    public TileCallback(VpnTileService service) {
        this.service = service;
    }

    @Override
    public final Object invoke(Object ok, Object error) {
        service.mainHandler.post(service::refreshTileState);
        return Unit.INSTANCE;
    }
}
