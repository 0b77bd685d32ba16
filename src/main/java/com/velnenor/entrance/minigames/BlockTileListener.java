/*
 * Callback for a press on a block tile, with raw screen coordinates.
 */
package com.velnenor.entrance.minigames;

public interface BlockTileListener {

    public void onTilePressed(BlockTile component, float rawX, float rawY);

}
