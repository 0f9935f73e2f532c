/*
 * Fetches the tiles named by tileName from the misc.listTile endpoint in ApiClient.config and
 * parses the reply into a list of Tile.
 */
package com.torletro.beautycircle.model.network;

import android.text.TextUtils;

import com.torletro.beautycircle.model.Tile;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Request;

public class TileApi {

    /**
     * Tile names for callers to pass to listTile as tileName.
     */
    public static String shopTileSmall = "SHOP_TILE_S";
    public static String shopTileLarge = "SHOP_TILE_L";

    /**
     * Lists the tiles of the given name.
     * tileName: "SHOP_TILE_S" or "SHOP_TILE_L"
     */
    public static PromisedTask<?, ?, NetworkCommon.ListResponse<Tile>> listTile(final String tileName) {
        return ApiClient.getInstance().then (
                new PromisedTask<ApiClient, Void, Request>() {
                    @Override
                    protected Request run(ApiClient client) {
                        Request req;
                        // isEmpty catches both a null and an empty endpoint, rejecting with
                        // NOT_INITIALIZED before any Request is built.
                        if (TextUtils.isEmpty(ApiClient.config.misc.listTile)) {
                            reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                            return null;
                        }
                        req = new Request(ApiClient.config.misc.listTile);
                        req.addParam("tileName", tileName);
                        // The async flag is set but no cache policy is, whereas the campaign-group
                        // list sets a one-week time-gap policy.
                        req.setAsync(true);
                        return req;
                    }
                }).then(NetTask.getNoRetry()).then(ApiClient.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.ListResponse<Tile>>(){
                    @Override
                    protected NetworkCommon.ListResponse<Tile> run(String response) {
                        // Parsing is left to the ListResponse constructor, with Tile.class as the
                        // element type.
                        return new NetworkCommon.ListResponse<>(Tile.class, response);
                    }
                });
    }
}
