/*
 * Callbacks from pipe tiles: start tile clicked, or a rotatable tile turned.
 */
package com.velnenor.entrance.minigames;

public interface PipeTileListener {

    public void onStartClicked();

    public void onTileRotated();

}
