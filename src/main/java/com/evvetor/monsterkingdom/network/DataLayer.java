/*
 * Lazily created shared instance that owns one DLGame, reached through the static gameLayer().
 */
package com.evvetor.monsterkingdom.network;

public class DataLayer {

    private DLGame gameLayer;

    public static DataLayer sharedLayer() {
        if (_sharedLayer == null) {
            _sharedLayer = new DataLayer();
        }
        return _sharedLayer;
    }

    public DataLayer() {
        gameLayer = new DLGame();
    }

    public static DLGame gameLayer() {
        return DataLayer.sharedLayer().gameLayer;
    }

    private static DataLayer _sharedLayer;
}
