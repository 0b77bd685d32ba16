/*
 * Callbacks for mini-game start and completion; Adapter supplies empty bodies so listeners
 * override only the events they need.
 */
package com.velnenor.entrance.minigames;

public interface TwoClickAdListener {

    public abstract void onMiniGameCompleted();

    public abstract void onGameStarted();

    public static abstract class Adapter implements TwoClickAdListener {

        @Override
        public void onMiniGameCompleted() {

        }

        @Override
        public void onGameStarted() {

        }
    }
}
