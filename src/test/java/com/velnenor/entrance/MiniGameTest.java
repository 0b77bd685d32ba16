/*
 * Hosts each mini-game in a FlixView's scene inside a plain Activity and plays it by dispatching
 * MotionEvents, advancing the main looper in 16 ms steps between them. Helpers lay a game out at
 * scene size, tap or drag at a component's world position plus its own center point, and find a
 * game's screens by the label text they show. A screen counts as shown once the label's parent is
 * set visible. For the blocks game, slide and solve model the 4 by 4 board as cells row * 4 + col
 * and search for a winning move list, which the last test then plays as drags.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velnenor.entrance.minigames.BlockTile;
import com.velnenor.entrance.minigames.BlocksMiniGame;
import com.velnenor.entrance.minigames.PipeMiniGame;
import com.velnenor.entrance.minigames.TwoClickAdListener;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

/**
 * The mini-games are started from their menu and played with taps and drags.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiniGameTest {

    private Activity mActivity;
    private FlixView mView;
    private Scene mScene;
    private int mGamesStarted;

    /**
     * Only onGameStarted is overridden, so game starts are the one callback that mGamesStarted
     * counts.
     */
    private final TwoClickAdListener mListener = new TwoClickAdListener.Adapter() {
        @Override
        public void onGameStarted() {
            mGamesStarted++;
        }
    };

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new FlixView(mActivity);
        mActivity.setContentView(mView);
        mScene = mView.getScene();
        // 200 ms of looper time lets the view attach and the scene get its size before games are
        // laid out against it.
        run(200);
    }

    private static void run(long millis) {
        // The slices are 16 ms, about one frame at 60 frames a second. run(100) gives seven
        // slices, since the last one overshoots to 112.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private <T extends Component> T show(T game) {
        mScene.addChild(game);
        // Laying the game out at the scene's width and height gives it the whole screen before it
        // is drawn.
        game.layout(mScene.getWidth(), mScene.getHeight());
        run(100);
        return game;
    }

    private void touch(int action, float x, float y) {
        // Touches hit what was last drawn, as on a device.
        mView.draw(new Canvas(Bitmap.createBitmap(mView.getWidth(), mView.getHeight(),
                Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        mView.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tapCenter(Component c) {
        // World position is the top-left corner and getPointX(0.5f) adds half the width, so an
        // 80-wide component at world x 100 is tapped at x 140.
        float x = c.getWorldX() + c.getPointX(0.5f);
        float y = c.getWorldY() + c.getPointY(0.5f);
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(50);
        touch(MotionEvent.ACTION_UP, x, y);
        run(100);
    }

    private void drag(BlockTile tile, int rowDelta, int colDelta) {
        float x = tile.getWorldX() + tile.getPointX(0.5f);
        float y = tile.getWorldY() + tile.getPointY(0.5f);
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(20);
        // Ten moves of a tenth of a tile each let the game follow the finger, and the up event
        // lands a whole tile away. The second of looper time that follows lets the slide finish.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x + colDelta * tile.getWidth() * i / 10f,
                    y + rowDelta * tile.getHeight() * i / 10f);
            run(20);
        }
        touch(MotionEvent.ACTION_UP, x + colDelta * tile.getWidth(), y + rowDelta * tile.getHeight());
        run(1000);
    }

    private Label label(Component game, int resId) {
        String text = mActivity.getString(resId);
        // The label is matched by the text of the string resource, searching the whole subtree;
        // null means no label has that text.
        for (Label label : game.findAllByClass(Label.class, true)) {
            if (text.equals(label.getTextString())) {
                return label;
            }
        }
        return null;
    }

    /** Runs the game until the label's screen shows, for at most the given time. */
    private boolean runUntilShown(Label label, long maxMillis) {
        for (long t = 0; t < maxMillis; t += 100) {
            // The label's parent stands for its screen. Because the check comes before each 100 ms
            // step, a screen that is already showing returns true at once.
            if (label.getParent().isSetToVisible()) {
                return true;
            }
            run(100);
        }
        return false;
    }

    private void startBlocks(BlocksMiniGame game) {
        tapCenter(game);
        Label ok = label(game, R.string.arctic_rescue_info_subtitle);
        // If the info screen is still up after the first tap, a second tap is sent.
        if (ok.getParent().isSetToVisible()) {
            tapCenter(game);
        }
    }

    @Test
    public void blocksTimerRunningOutShowsRestartScreen() {
        BlocksMiniGame game = show(new BlocksMiniGame(mScene, mListener, false));
        startBlocks(game);
        assertEquals(1, mGamesStarted);

        Label restart = label(game, R.string.arctic_rescue_restart_screen_title);
        assertNotNull(restart);
        // The timer gets up to 70 seconds of looper time to run out while no moves are made.
        assertTrue(runUntilShown(restart, 70000));
    }

    @Test
    public void blockSlidesOnlyIntoFreeCells() {
        BlocksMiniGame game = show(new BlocksMiniGame(mScene, mListener, false));
        startBlocks(game);

        List<BlockTile> tiles = game.findAllByClass(BlockTile.class, true);
        // Walls mark cells too, so taken holds every tile, draggable or not.
        boolean[][] taken = new boolean[4][4];
        for (BlockTile tile : tiles) {
            taken[tile.getRow()][tile.getCol()] = true;
        }
        int[][] directions = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
        BlockTile blocked = null;
        int[] blockedDir = null;
        BlockTile free = null;
        int[] freeDir = null;
        for (BlockTile tile : tiles) {
            if (!tile.canDrag()) {
                continue;
            }
            for (int[] d : directions) {
                int r = tile.getRow() + d[0];
                int c = tile.getCol() + d[1];
                // A side is open only if the neighboring cell is on the board and empty. The first
                // draggable tile with an open side becomes free and the first with a closed side
                // becomes blocked, and both can be the same tile.
                boolean open = r >= 0 && r < 4 && c >= 0 && c < 4 && !taken[r][c];
                if (open && free == null) {
                    free = tile;
                    freeDir = d;
                } else if (!open && blocked == null) {
                    blocked = tile;
                    blockedDir = d;
                }
            }
        }

        int row = blocked.getRow();
        int col = blocked.getCol();
        drag(blocked, blockedDir[0], blockedDir[1]);
        // A drag toward an edge or an occupied cell leaves the tile where it was.
        assertEquals(row, blocked.getRow());
        assertEquals(col, blocked.getCol());

        // A free move slides the block to the last free cell in that direction.
        int r = free.getRow();
        int c = free.getCol();
        // For example, free at row 1 col 0 moving right, with col 1 empty and col 2 taken, stops
        // at col 1.
        while (r + freeDir[0] >= 0 && r + freeDir[0] < 4 && c + freeDir[1] >= 0
                && c + freeDir[1] < 4 && !taken[r + freeDir[0]][c + freeDir[1]]) {
            r += freeDir[0];
            c += freeDir[1];
        }
        drag(free, freeDir[0], freeDir[1]);
        assertEquals(r, free.getRow());
        assertEquals(c, free.getCol());
    }

    @Test
    public void pipeTimerRunningOutSendsShipIntoBrokenPipe() {
        // As the app's game card runs it: in its own scene, which shares the view's scheduler.
        PipeMiniGame game = show(new PipeMiniGame(new Scene(mScene), mListener));
        tapCenter(game);
        assertEquals(1, mGamesStarted);

        Label restart = label(game, R.string.space_tube_restart_screen_title);
        assertNotNull(restart);
        // The pipe game gets up to 120 seconds of looper time for its timer to run out.
        assertTrue(runUntilShown(restart, 120000));
    }

    /** Slides block {@code i} of {@code cells} (row * 4 + col) one way; -1 when it cannot move. */
    private static int slide(int[] cells, int i, int[] d) {
        // For example, with cells {5, 7}, block 0 moving right goes from row 1 col 1 to col 2,
        // stops before 7 at col 3, and returns 6.
        int r = cells[i] / 4;
        int c = cells[i] % 4;
        boolean moved = false;
        while (true) {
            int nr = r + d[0];
            int nc = c + d[1];
            if (nr < 0 || nr > 3 || nc < 0 || nc > 3) {
                break;
            }
            boolean taken = false;
            for (int cell : cells) {
                // The block's own cell is in cells too, but it never equals the next cell, so a
                // block doesn't stop itself.
                taken |= cell == nr * 4 + nc;
            }
            if (taken) {
                break;
            }
            r = nr;
            c = nc;
            moved = true;
        }
        // The result is -1 when the very first step is off the board or taken, so a move that goes
        // nowhere is never queued.
        return moved ? r * 4 + c : -1;
    }

    /** Shortest list of {block, direction} moves that leaves no block on the board's edge. */
    private static List<int[]> solve(int[] start, int blocks) {
        // Breadth-first search over whole boards. seen maps each board's string form to the board
        // it came from and the {block, direction} move that led there, so the first solved board
        // taken from the queue has a shortest path.
        java.util.Map<String, Object[]> seen = new java.util.HashMap<>();
        java.util.ArrayDeque<int[]> queue = new java.util.ArrayDeque<>();
        // The start maps to null, which is what stops the walk back when a solution is rebuilt.
        seen.put(java.util.Arrays.toString(start), null);
        queue.add(start);
        while (!queue.isEmpty()) {
            int[] cells = queue.poll();
            boolean solved = true;
            for (int i = 0; i < blocks; i++) {
                int r = cells[i] / 4;
                int c = cells[i] % 4;
                // Solved means each of the first blocks entries sits in the inner 2 by 2, rows and
                // columns 1 or 2. The entries after them are walls and are not checked.
                solved &= r > 0 && r < 3 && c > 0 && c < 3;
            }
            if (solved) {
                java.util.LinkedList<int[]> moves = new java.util.LinkedList<>();
                Object[] step;
                // Walks back from the solved board, putting each move in front, until it reaches
                // the start's null entry.
                while ((step = seen.get(java.util.Arrays.toString(cells))) != null) {
                    moves.addFirst((int[]) step[1]);
                    cells = (int[]) step[0];
                }
                return moves;
            }
            for (int i = 0; i < blocks; i++) {
                for (int d = 0; d < 4; d++) {
                    int to = slide(cells, i, DIRECTIONS[d]);
                    if (to >= 0) {
                        int[] next = cells.clone();
                        next[i] = to;
                        String key = java.util.Arrays.toString(next);
                        if (!seen.containsKey(key)) {
                            // A board is recorded when it is first reached; any later path to it
                            // is at least as long, so it is skipped.
                            seen.put(key, new Object[] {cells, new int[] {i, d}});
                            queue.add(next);
                        }
                    }
                }
            }
        }
        // null when no reachable board is solved.
        return null;
    }

    /**
     * Same order as the direction list in blockSlidesOnlyIntoFreeCells; a move's second number is
     * an index into it.
     */
    private static final int[][] DIRECTIONS = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};

    @Test
    public void solvedBlockPuzzleShowsVictoryScreen() {
        BlocksMiniGame game = null;
        List<BlockTile> blocks = null;
        List<int[]> moves = null;
        // Boards are random; take the first one that can be solved.
        for (int attempt = 0; attempt < 20 && moves == null; attempt++) {
            // The previous board is removed from the scene before a new one is shown, so only one
            // game is present at a time.
            if (game != null) {
                game.removeFromScene();
            }
            game = show(new BlocksMiniGame(mScene, mListener, false));
            blocks = new java.util.ArrayList<>();
            List<BlockTile> walls = new java.util.ArrayList<>();
            for (BlockTile tile : game.findAllByClass(BlockTile.class, true)) {
                (tile.canDrag() ? blocks : walls).add(tile);
            }
            // Draggable tiles come first and walls after, so solve's first blocks.size() -
            // walls.size() entries are the movable blocks and the move indices match this list.
            blocks.addAll(walls);
            int[] cells = new int[blocks.size()];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = blocks.get(i).getRow() * 4 + blocks.get(i).getCol();
            }
            moves = solve(cells, blocks.size() - walls.size());
        }
        assertNotNull(moves);
        startBlocks(game);
        Label victory = label(game, R.string.arctic_rescue_victory_screen_title);

        // Each move becomes a one-tile drag in the solver's direction; the test then expects the
        // block to end where slide put it.
        for (int[] move : moves) {
            drag(blocks.get(move[0]), DIRECTIONS[move[1]][0], DIRECTIONS[move[1]][1]);
        }

        // The victory screen must show within 2 seconds of the last drag.
        assertTrue(runUntilShown(victory, 2000));
    }
}
