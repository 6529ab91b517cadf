/*
 * Runs a hexagonal bubble-shooter round for a MIDP canvas. The host calls update, render and
 * onKey, and GameState.screenCode picks the phase: 10 is loading, 11 is playing and 12 draws a
 * plain game-over text. While loading, each update runs one loadStep stage and fills the progress
 * bar, and markLoaded lets startGame switch to play. During play, updateBall moves the shot pixel
 * by pixel, tryPlaceBall or snapBall fixes it into grid, floodFill marks its same-colour group,
 * and spawnSprites removes groups of three or more plus balls cut off from row 0. In networked
 * mode, update also trades board bits, items and the match result with the peer, and the
 * level-clear sequence, the board shake and the freeze and lock timers all advance inside
 * paintPlaying.
 */
import game.LevelLoader;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cell codes in grid[row][col][0]: below 0 is empty (-1 after a removal), 1..8 is a colour, and 0
 * is drawn with image frame 0, the same frame as codes 9 and up. floodFill adds 10000 to a matched
 * group and markConnected adds 100000 to balls joined to row 0; clearMarks or spawnSprites strip
 * these marks after a placement. grid[row][col][1] is an item code, drawn on the ball and moved
 * into slotItems when the ball leaves the board.
 */
public final class GameScreen
        extends BaseScreen {

    /**
     * Supplies frameCounter and frameDelay, the key mapper, and the menuView and hall screens this
     * class hands control to.
     */
    GameCanvas host;

    /**
     * Only stores the host; metrics, boards, images and state are set later by loadStep, which
     * start sets in motion.
     */
    public GameScreen(GameCanvas host) {
        this.host = host;
    }

    /**
     * Pixel width of a column and of the 13x13 ball frames; odd rows of the board are indented by
     * half of it, 6 pixels.
     */
    private byte cellSize;
    private byte smallCellSize;
    /**
     * Vertical row spacing of cellSize times cos 30°, so that hex rows nest; MathUtil values are
     * read as 14-bit fixed point (the >> 14 shift), giving 13 × 0.866, about 11 pixels.
     */
    private byte rowHeight;
    /**
     * Same spacing for the peer's miniature board: 8 × 0.866 truncates to 6 pixels.
     */
    private int smallRowHeight;

    /**
     * boardY is the origin of the launcher area (gears, pointer, slots, queued balls); row 0 of
     * the board is drawn at topLimit instead.
     */
    private byte boardY;
    private byte boardX;
    /**
     * Left edge of the peer's miniature board in networked play; in single play the same area
     * shows the level label.
     */
    private byte smallBoardX;

    /**
     * Size of boardBuffer; bufferHeight also sets the launch height, boardY + 208 - 60 = 160.
     */
    private int bufferWidth;
    private int bufferHeight;

    /**
     * Own board: rows of cells, each holding {colour code, item code}, loaded per level by
     * LevelLoader, with row i drawn at topLimit + i × rowHeight.
     */
    private int[][][] grid;
    /**
     * Peer board for the miniature; it starts as a copy of the same level, and then only [0] is
     * rewritten from received data as 0 (filled) or -1 (empty).
     */
    private int[][][] smallGrid;

    /**
     * Stays 0 in this class; it is added to the row index wherever a row's half-cell indent is
     * computed.
     */
    private byte rowOffset;

    /**
     * Stays false here; it is XORed with the row parity to choose hex neighbours in floodFill and
     * markConnected.
     */
    private boolean parityFlip;
    private boolean ballFlying;
    /**
     * Ball position is the top-left corner of its 13-pixel frame, like a cell's drawing position.
     * ballX is a byte, so it holds positions up to 127, and rightLimit 94 keeps it below that.
     * ballDx and ballDy are the pixels moved per frame.
     */
    private byte ballX, ballDx, ballDy;
    private int ballY;
    /**
     * Colour of the ball in flight; each shot copies it from nextColors[0].
     */
    private int currentColor;
    /**
     * Highest sprites index that may be in use; loops over sprites run up to it inclusive, and a
     * new sprite reuses the first null below it or takes the next index.
     */
    private byte entityCount;
    /**
     * Aim in degrees: 90 is straight up and larger values point left. Keys move it in steps of 4
     * from 90, so it stays within 6..174.
     */
    private int aimAngle;
    /**
     * Size of the group found by the last floodFill; 3 or more clears it.
     */
    private byte comboCount;
    /**
     * Zero-based level index passed to LevelLoader; it is shown as level + 1.
     */
    private byte level;
    /**
     * nextColors[0] is the ball fired next and [1] the one after; both are shown beside the
     * launcher unless freeze is on.
     */
    private int[] nextColors;
    private boolean gameOver;
    private boolean levelClear;
    private boolean running;
    private boolean paused;
    private boolean canShoot;
    /**
     * Last board string sent, so an unchanged board sends command 10 instead of a new string.
     */
    private String lastState = "";
    /**
     * Shots since the board last descended; reaching dropInterval + 2 = 5 lowers it a row, and a
     * clearing shot resets it.
     */
    private byte shotCount;
    /**
     * Frames since the last shot; past warnDelay the warning blinks, and at warnDelay + 80
     * advanceTimer fires the ball itself.
     */
    private int idleTicks;
    /**
     * -1 means the clear bonus of the current round is not computed yet; drawRoundInfo sets it and
     * then pays it out.
     */
    private int bonusScore;
    private boolean bonusActive;
    /**
     * Count of item uses still shielded by item 8; see useItem.
     */
    private byte bonusShots;
    private boolean freezeOn;
    /**
     * freezeTicks and lockTicks count shots since the effect started; paintPlaying ends each
     * effect once its count passes 2.
     */
    private byte freezeTicks;
    private boolean lockOn;
    private byte lockTicks;
    /**
     * Up to six cells hit at the current pixel, kept sorted by squared distance, nearest first;
     * Integer.MAX_VALUE marks an unused entry.
     */
    private int[] nearestDist;
    private int[] nearestRow;
    private int[] nearestCol;
    /**
     * One entry per colour 1..8 (index colour - 1), true when the board holds that colour; new
     * ball colours are drawn only from colours present.
     */
    private boolean[] colorUsed;

    /**
     * Idle frames before the warning shows; auto-fire comes 80 frames later.
     */
    private byte warnDelay;
    /**
     * The board descends after dropInterval + 2 shots, and it starts to shake once shotCount
     * passes dropInterval.
     */
    private byte dropInterval = 3;

    /**
     * Horizontal offset of +1 or -1 pixel that drawGrid flips on every paint while a descent is
     * one shot away.
     */
    private byte wobbleDir;
    /**
     * Pause menu choice: 0 resumes, 1 quits.
     */
    private byte menuIndex;

    /**
     * topLimit is the y of row 0 and the ceiling a ball snaps to; it grows by rowHeight on each
     * descent. rightLimit is the largest ballX before a bounce.
     */
    private byte topLimit;
    private byte rightLimit;

    private game.ProgressBar progressBar;
    /**
     * Next loadStep stage, -1 through 6.
     */
    private byte loadStage;
    private Random random;

    private Image[] gearImages;
    private Image[] smallGearImages;
    private Image[] stoneImages;
    private Image[] warnImages;
    private Image[] bonusImages;

    private game.Sprite[] sprites;
    private game.NumberDisplay scoreBoard;
    private game.ToggleSprite bird;

    public Image breakBallImage;

    public Image bigBallImage;
    private Image smallBallImage;

    private Image boardImage;
    private Image headIconImage;

    private Image propImage;

    /**
     * Eight collected items, -1 for an empty slot; an item from a cleared or dropped ball goes
     * into the first empty slot.
     */
    private byte[] slotItems;
    private byte selectedSlot;

    /**
     * Row index at which a ball ends the game; it starts at the last row and drops by one per
     * descent.
     */
    private byte maxRow;

    private Image[] pointerImages;

    private Image menuImage;

    private Image menuSelectImage;

    /**
     * Offscreen background holding the board and head icon; prepareBoard paints it and
     * paintPlaying copies it first on each frame.
     */
    private Image boardBuffer;

    private Image birdImage;

    /**
     * Frames left in the level-clear sequence once the bonus is paid; 100 for the first clear, 40
     * afterwards.
     */
    private byte roundTimer;

    private byte dropCount;

    /**
     * 2 asks render to queue the shoot sound once; -1 means nothing is pending.
     */
    private byte pendingAction;

    /**
     * Releases what the current phase holds: the progress bar after loading, or every image,
     * sprite, the score board, the bird and the random generator after play. Arrays such as grid,
     * slotItems and the image arrays themselves stay allocated, and System.gc runs in every case.
     */
    final void freeResources() {
        switch (GameState.screenCode) {
            case 10:
                progressBar = null;
                break;

            case 11:
                int i;
                for (i = 0; i < gearImages.length; i++) {
                    gearImages[i] = null;
                }
                for (i = 0; i < smallGearImages.length; i++) {
                    smallGearImages[i] = null;
                }
                for (i = 0; i < pointerImages.length; i++) {
                    pointerImages[i] = null;
                }
                for (i = 0; i < stoneImages.length; i++) {
                    stoneImages[i] = null;
                }
                for (i = 0; i < warnImages.length; i++) {
                    warnImages[i] = null;
                }
                for (i = 0; i < bonusImages.length; i++) {
                    bonusImages[i] = null;
                }

                breakBallImage = null;

                bigBallImage = null;
                smallBallImage = null;

                boardBuffer = null;
                boardImage = null;
                headIconImage = null;

                propImage = null;

                menuImage = null;
                menuSelectImage = null;

                birdImage = null;

                for (i = 0; i < sprites.length; i++) {
                    sprites[i] = null;
                }
                scoreBoard = null;
                bird = null;
                random = null;
                break;
        }
        System.gc();
    }

    /**
     * Called once per frame by the host. Loading advances one stage per call and starts play once
     * the bar reports loaded; play runs the network exchange first and then the ball movement.
     */
    final void update() {
        switch (GameState.screenCode) {
            case 10:
                loadStep();
                if (progressBar.isLoaded()) {
                    startGame();
                }
                return;
            case 11:
                if (GameState.networked) {
                    // Every 20th frame the board is sent as one bit per cell: 1 for a code above
                    // 0, 0 for an empty cell or code 0.
                    if (host.frameCounter % 20 == 0) {

                        StringBuffer stream, s;
                        stream = new StringBuffer();
                        s = new StringBuffer();
                        int i, j;
                        for (i = 0; i < grid.length; i++) {
                            for (j = 0; j < grid[i].length; j++) {
                                if (grid[i][j][0] > 0) {
                                    stream.append('1');
                                } else {
                                    stream.append('0');
                                }
                            }
                        }
                        String s1 = stream.toString();

                        // Only the first 90 cells travel: each 6-bit group becomes a char from 63
                        // to 126, for example bits 100000 (32) give 95, '_'.
                        for (i = 0; i < 15; i++) {
                            s.append((char) (Integer.parseInt(s1.substring(0, 6), 2) + 63));
                            s1 = s1.substring(6);
                        }
                        // An unchanged board sends only command 10; a changed one is queued as the
                        // payload for command 11.
                        if (!lastState.equals(s.toString())) {
                            lastState = s.toString();
                            GameState.requestQueue.addElement(lastState);
                            GameClient.enqueueCommand((byte) 11);

                        } else {
                            GameClient.enqueueCommand((byte) 10);
                        }

                    }

                    // Only one received message is handled per update.
                    String requestStr = null;
                    if (GameState.messageQueue.size() > 0) {
                        requestStr = (String) GameState.messageQueue.elementAt(0);
                        GameState.messageQueue.removeElementAt(0);
                    }
                    StringBuffer state = new StringBuffer();
                    if (requestStr != null) {
                        // A message is a run of pieces, each a two-digit length followed by that
                        // many chars; for example 0566017 is one piece, 66017, which is command 6
                        // with item 7.
                        int pos = 0, index = 0;

                        String piece = null;

                        boolean flag = true;
                        while (pos < requestStr.length()) {
                            index = Integer.parseInt(requestStr.substring(pos, pos + 2));

                            pos += 2;
                            piece = requestStr.substring(pos, pos + index);
                            pos += index;
                            // The first char is the command. A board piece starts with a char from
                            // 63 up, so it fails to parse and lands in the catch, which moves on
                            // to the next piece.
                            try {
                                int cmd = Integer.parseInt(piece.substring(0, 1));//命令字段
                                if (cmd == 7) {
                                    // Command 7 stops the loop and leaves error code 77, which
                                    // sends the player to the error screen below.
                                    flag = false;
                                    GameState.lastError = "77";
                                } else {
                                    if (cmd != 8) {
                                        if (cmd == 6) {
                                            // Command 6 applies the peer's item on this side. The
                                            // fifth char is the item code: slot 0 lends its place
                                            // for the call and gets its own item back. It never
                                            // ends the loop.
                                            byte kept = slotItems[0];
                                            slotItems[0] = (byte) Integer.parseInt(piece.substring(4, 5));
                                            useItem(0, false);
                                            slotItems[0] = kept;
                                        }
                                        // Commands other than 7 and 8 keep the loop going, so the
                                        // break below is reached only after 7 or 8.
                                        continue;
                                    }
                                    //胜负
                                    flag = false;
                                    // Command 8 carries the outcome: its fifth char is the winner
                                    // code and its eighth the seat compared with GameState.seat.
                                    byte winner = (byte) Integer.parseInt(piece.substring(4, 5));
                                    byte seat = (byte) Integer.parseInt(piece.substring(7, 8));
                                    // Net effect: result is 0 when winner is 0 and the eighth
                                    // char equals seat, or when winner is 1 and it differs; it
                                    // is 1 in the two other cases. A winner other than 0 or 1
                                    // sends no command but still ends with "88".
                                    if (winner == 0) {
                                        if (seat == GameState.seat) {
                                            GameState.result = 0;
                                        } else {
                                            GameState.result = 1;
                                        }
                                        GameState.handRaised = 0;
                                        GameClient.enqueueCommand((byte) 12);
                                    } else {
                                        if (winner == 1) {
                                            if (seat == GameState.seat) {
                                                GameState.result = 1;
                                            } else {
                                                GameState.result = 0;
                                            }
                                            GameState.handRaised = 0;
                                            GameClient.enqueueCommand((byte) 12);
                                        }
                                    }

                                    System.out.println("game over");
                                    GameState.lastError = "88";
                                }
                            } catch (Exception exception) {
                                continue;
                            }
                            break;
                        }

                        // flag stays true only when no command 7 or 8 was seen. The last piece is
                        // then decoded as the peer's board, unless it is an item command (6).
                        if (flag && piece.charAt(0) > '9') {
                            // Each char minus 63 is written out as six zero-padded bits, reversing
                            // the encoding in the send branch.
                            int i, j;
                            for (j = 0; j < piece.length(); j++) {
                                if ((i = piece.charAt(j) - 63) == 0) {
                                    state.append("000000");
                                } else {
                                    state.append(game.GameUtil.padLeft(Integer.toBinaryString(i), 6));
                                }
                            }
                            String state1 = state.toString();
                            // Bits are consumed one per cell in row order: 1 becomes 0, an
                            // occupied cell drawn with frame 0, and 0 becomes -1.
                            for (i = 0; i < smallGrid.length; i++) {
                                for (j = 0; j < smallGrid[i].length; j++) {
                                    if (state1.substring(0, 1).equals("1")) {
                                        smallGrid[i][j][0] = 0;
                                    } else {
                                        smallGrid[i][j][0] = -1;
                                    }
                                    state1 = state1.substring(1);
                                }
                            }
                        }

                    }
                    // "88" ends the match through hall.checkEnd. Any other code, such as
                    // "77", shows the error screen. In both cases the request queue is emptied
                    // first, so nothing more is sent.
                    if (GameState.lastError != null) {
                        System.out.println("state===" + GameState.lastError);
                        if (GameState.lastError.equals("88")) {
                            GameState.requestQueue.removeAllElements();
                            GameState.lastError = null;
                            freeResources();
                            GameState.handRaised = 0;
                            host.hall.checkEnd();
                        } else {
                            GameState.requestQueue.removeAllElements();
                            freeResources();
                            host.menuView.showError();
                        }
                    }


                }
                // Runs in single play too; inside, nothing happens unless running is set.
                updateBall();
                return;
        }
        return;

    }

    /**
     * Drawing entry point. The shoot sound is queued here, once per shot, from the flag that
     * handleKey sets.
     */
    public final void render(Graphics g) {
        switch (pendingAction) {
            case 2:
                game.SoundManager.queueShoot();
                pendingAction = -1;
                break;
        }
        switch (GameState.screenCode) {
            case 10:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                progressBar.draw(g);
                return;
            case 11:
                paintPlaying(g);
                return;
            case 12:
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                g.setColor(0, 0, 0);
                g.drawString("gameover", 100, 100, 20);
        }
        return;
    }

    /**
     * Keys are ignored while loading.
     */
    public final void onKey(int key) {
        switch (GameState.screenCode) {
            case 10:
                return;
            case 11:
                handleKey(key);
        }
        return;
    }

    /**
     * Begins loading with a fresh progress bar and stage -1, so the next update runs the first
     * loadStep stage.
     */
    public final void start() {
        host.menuView.prepareScreen();
        progressBar = new game.ProgressBar(20, 100, 136, 8);
        loadStage = -1;
        // screenCode 10 routes update, render and onKey to their loading branches.
        GameState.screenCode = 10;
        host.screen = host.game;
    }

    public final void startGame() {
        // Runs while screenCode is still 10, so only the progress bar is released before play
        // begins.
        freeResources();
        host.menuView.prepareScreen();
        activate();
        GameState.screenCode = 11;
        host.screen = host.game;
    }

    /**
     * Codes 53, 52, 54, 42, 51 and 49 are the MIDP values of the keys 5, 4, 6, *, 3 and 1; the
     * negative codes are handled alongside them.
     */
    private final void handleKey(int key) {
        host.mapKey(key);
        switch (key) {
            case -5:
            case 53:
                // Past level 20 the fire key ends the game instead: gameOver makes the check below
                // return, and checkEnd then leaves for the main menu.
                if (level > 20) {
                    level = 0;
                    gameOver = true;
                    canShoot = true;
                }
                if (!canShoot) {
                    return;
                }

                if (ballFlying || gameOver) {
                    return;
                }
                ballFlying = true;
                // Launch from x = 3 + 13·7/2 = 48 and y = 12 + 208 - 60 = 160.
                ballX = (byte) (boardX + cellSize * 7 / 2);

                ballY = boardY + bufferHeight - 60;
                // Speed 18 is split by the aim; adding 8192, half of 1 << 14, before >> 14 rounds
                // to the nearest pixel. At 90° this gives dx 0 and dy 18; at 174° it gives about
                // dx -18 and dy 2.
                ballDx = (byte) (((8192
                        + ((18) * game.MathUtil.cos(aimAngle))) >> 14));
                ballDy = (byte) (((8192
                        + ((18) * game.MathUtil.sin(aimAngle))) >> 14));

                // Counts the balls and records which colours are on the board, so the next colour
                // can be drawn from them.
                int count = 0;
                for (int ii = 0; ii < 8; ii++) {
                    colorUsed[ii] = false;
                }
                for (int row = 0; row < grid.length; row++) {
                    for (int col = 0; col < grid[row].length; col++) {
                        if (grid[row][col][0] > 0) {
                            colorUsed[(grid[row][col][0] - 1) % 10000] = true;
                            count++;
                        }
                    }
                }

                // The queued ball fires and the queue moves up one place. The new second colour is
                // redrawn until it is one present on the board, or is any of 1..8 when the board
                // is empty.
                currentColor = nextColors[0];
                nextColors[0] = nextColors[1];
                int color;

                while (true) {
                    color = game.MathUtil.abs(random.nextInt()) % 8;
                    if (count == 0) {
                        nextColors[1] = 1 + color;
                        break;
                    }
                    if (colorUsed[color]) {
                        nextColors[1] = 1 + color;
                        break;
                    }
                }
                // A shot advances the descent count and the freeze and lock timers, and restarts
                // the idle timer.
                shotCount++;
                if (freezeOn) {
                    freezeTicks++;
                }
                if (lockOn) {
                    lockTicks++;
                }
                idleTicks = 0;
                pendingAction = 2;
                break;
            case -3:
            case 52:
                // While paused, left and right only toggle the menu choice.
                if (paused) {
                    if (menuIndex == 1) {
                        menuIndex = 0;
                        return;
                    }
                    menuIndex = 1;
                    return;
                }

                // Lock keeps the aim where it is.
                if (lockOn) {
                    break;
                }

                // Left raises the angle by 4, moving the aim left, and turns the bird one step.
                if (aimAngle <= 171) {
                    aimAngle += 4;
                    bird.advance(-1);
                    return;
                }
                break;
            case -4:
            case 54:
                if (paused) {
                    if (menuIndex == 0) {
                        menuIndex = 1;
                        return;
                    }
                    menuIndex = 0;
                    return;
                }

                if (lockOn) {
                    break;
                }

                if (aimAngle >= 9) {
                    aimAngle -= 4;
                    bird.advance(1);
                    return;
                }
                break;

            // Star cycles the selected slot through 0..7, wrapping to 0.
            case 42:
                if (selectedSlot < slotItems.length - 1) {
                    selectedSlot++;
                    return;
                }
                selectedSlot = 0;
                return;

            // In networked play, items 6..8 are sent to the peer instead of being applied here.
            case 51:
                useItem(selectedSlot, GameState.networked);
                return;
            case -7:
                pauseGame();
                return;
            // Key -6 confirms the pause menu: choice 0 resumes when paused and falls through to
            // the return below; choice 1 leaves for the hall when networked, else for the main
            // menu.
            case -6:
                if (menuIndex == 0) {
                    if (paused) {
                        resumeGame();
                    }
                } else {
                    if (GameState.networked) {
                        freeResources();
                        host.hall.checkEnd();
                        return;
                    }
                    freeResources();
                    host.menuView.showMainMenu();
                    return;
                }
            case 49:
                return;
        }
        return;
    }

    public final void activate() {
        running = true;
    }

    /**
     * Stops updateBall and firing until resumeGame; the pause menu is drawn while paused is set.
     */
    public final void pauseGame() {
        paused = true;
        running = false;
        canShoot = false;
    }

    /**
     * Restores play only if a pause was in effect.
     */
    public final void resumeGame() {
        if (paused) {
            running = true;
            canShoot = true;
        }
        paused = false;
    }

    /**
     * Runs one loading stage per call so the progress bar can repaint between stages. The stages
     * must run in order: stage 0 creates boardBuffer and the arrays that stage 1 fills, and stage
     * 1 needs the grid loaded at stage -1. Stages -1 through 4 add 16 each, stage 5 sets the bar
     * to 100, and stage 6 marks it loaded without advancing loadStage.
     */
    private final void loadStep() {
        switch (loadStage) {
            case -1:
                cellSize = 13;
                smallCellSize = 8;
                rowHeight = (byte) (cellSize * game.MathUtil.cos(30) >> 14);
                smallRowHeight = (byte) (smallCellSize * game.MathUtil.cos(30) >> 14);

                boardY = 12;
                boardX = 3;
                smallBoardX = 108;
                rightLimit = 94;
                bufferWidth = 176;
                bufferHeight = 208;
                topLimit = 5;

                rowOffset = 0;

                dropCount = 0;
                selectedSlot = 0;
                paused = false;
                parityFlip = false;
                currentColor = 4;
                entityCount = 0;

                gameOver = false;
                levelClear = false;

                aimAngle = 90;
                comboCount = 0;
                canShoot = true;
                level = 0;
                gameOver = false;
                wobbleDir = 1;
                shotCount = 0;
                idleTicks = 0;
                warnDelay = 100;
                ballFlying = false;
                lockOn = false;
                freezeOn = false;
                lockOn = false;
                loadStage = -1;

                // -1 makes the first clear compute a new bonus.
                bonusScore = -1;
                roundTimer = 100;

                lastState = "";

                // Both boards start from the same level data; smallGrid is overwritten once peer
                // data arrives.
                grid = LevelLoader.load(level);
                smallGrid = LevelLoader.load(level);

                // With the last row as maxRow, a ball resting there ends the game; each descent
                // moves this limit up one row.
                maxRow = (byte) (grid.length - 1);

                loadStage++;
                progressBar.addProgress(16);
                break;
            case 0:
                gearImages = new Image[3];
                smallGearImages = new Image[3];
                stoneImages = new Image[2];
                warnImages = new Image[5];
                bonusImages = new Image[4];
                pointerImages = new Image[12];

                boardBuffer = Image.createImage(bufferWidth, bufferHeight);
                sprites = new game.Sprite[120];

                random = new Random();

                scoreBoard = new game.NumberDisplay(165, 145);

                nextColors = new int[2];

                nearestDist = new int[6];
                nearestRow = new int[6];
                nearestCol = new int[6];

                slotItems = new byte[8];
                colorUsed = new boolean[8];

                loadStage++;
                progressBar.addProgress(16);
                break;
            case 1: {
                // Clears sprites left over from a previous game.
                for (int idx = 0; idx <= entityCount; idx++) {
                    sprites[idx] = null;
                }
                int count = 0;
                scoreBoard.setValue(0);

                for (int idx = 0; idx < 8; idx++) {
                    colorUsed[idx] = false;
                }
                for (int idx = 0; idx < slotItems.length; idx++) {
                    slotItems[idx] = -1;
                }
                for (int row = 0; row < grid.length; row++) {
                    for (int i = 0; i < grid[row].length; i++) {
                        if (grid[row][i][0] > 0) {
                            colorUsed[grid[row][i][0] - 1] = true;
                            count++;
                        }
                    }
                }
                // Two picks fill the queue: the first moves to nextColors[0] and becomes
                // currentColor, and the second stays in nextColors[1].
                int k;
                while (true) {
                    k = game.MathUtil.abs(random.nextInt()) % 8;
                    if (count == 0) {
                        nextColors[1] = 1 + k;
                        break;
                    }
                    if (colorUsed[k]) {
                        nextColors[1] = 1 + k;
                        break;
                    }
                }
                nextColors[0] = nextColors[1];
                while (true) {
                    k = game.MathUtil.abs(random.nextInt()) % 8;
                    if (count == 0) {
                        nextColors[1] = 1 + k;
                        break;
                    }
                    if (colorUsed[k]) {
                        nextColors[1] = 1 + k;
                        break;
                    }
                }
                currentColor = nextColors[0];
                // Needs boardBuffer from stage 0.
                prepareBoard();

                loadStage++;
                progressBar.addProgress(16);
                break;
            }
            case 2:
                bigBallImage = game.GameUtil.getImageOrLoad(bigBallImage, "/img/game/bigball.png");
                loadStage++;
                progressBar.addProgress(16);
                break;
            case 3:
                for (int idx = 0; idx < pointerImages.length; idx++) {
                    // Pointer frames p90, p86, … p46 for indices 0..11, one per 4° of aim;
                    // drawRotator reuses them for the other angle ranges.
                    pointerImages[idx] = game.GameUtil.getImageOrLoad(pointerImages[idx], new StringBuffer().append("/img/game/p").append(90 - (idx * 4)).append(".png").toString());
                }
                for (int idx = 0; idx < bonusImages.length; idx++) {
                    bonusImages[idx] = game.GameUtil.getImageOrLoad(bonusImages[idx], new StringBuffer().append("/img/game/bonus").append(idx).append(".png").toString());
                }
                loadStage++;
                progressBar.addProgress(16);
                break;
            case 4:
                for (int idx = 0; idx < gearImages.length; idx++) {
                    gearImages[idx] = game.GameUtil.getImageOrLoad(gearImages[idx], new
                            StringBuffer().append("/img/game/gear").append(idx).append(".png").toString());
                }
                loadStage++;
                progressBar.addProgress(16);
                break;
            case 5:
                for (int idx = 0; idx < smallGearImages.length; idx++) {
                    smallGearImages[idx] = game.GameUtil.getImageOrLoad(smallGearImages[idx], new
                            StringBuffer().append("/img/game/sgear").append(idx).append(".png").toString());
                }
                // The bar reaches 100 here, but stage 6 still loads the remaining images before
                // markLoaded.
                progressBar.setProgress(100);
                loadStage++;
                break;
            case 6:
                stoneImages[0] = game.GameUtil.getImageOrLoad(stoneImages[0], "/img/game/stone0.png");
                stoneImages[1] = game.GameUtil.getImageOrLoad(stoneImages[1], "/img/game/stone_gan.png");
                smallBallImage = game.GameUtil.getImageOrLoad(smallBallImage, "/img/game/smallball.png");
                breakBallImage = game.GameUtil.getImageOrLoad(breakBallImage, "/img/game/breakball.png");
                propImage = game.GameUtil.getImageOrLoad(propImage, "/img/game/prop.png");
                menuImage = game.GameUtil.getImageOrLoad(menuImage, "/img/game/gamemenu.png");
                menuSelectImage = game.GameUtil.getImageOrLoad(menuSelectImage, "/img/game/gamemenuselect.png");
                birdImage = game.GameUtil.getImageOrLoad(birdImage, "/img/game/bird.png");
                // Bird right of the launcher: x = 3 + 65 + 11 = 79, y = 12 + 11·11 + 6 + 15 = 154
                // with rowHeight 11.
                bird = new game.ToggleSprite(boardX + cellSize * 5 + 11, boardY
                        + rowHeight * 11
                        + cellSize / 2 + 15, birdImage);

                // loadStage is not advanced; update then sees isLoaded and calls startGame, so
                // this stage runs once.
                progressBar.markLoaded();
        }
        return;
    }

    /**
     * Applies the item in slot i and then empties the slot. Items 2..5 change rows through
     * spawnRow, 6 locks the aim, 7 hides the queued colours and 8 starts a shield. With flag true,
     * items 6..8 are instead queued for the peer as 6601 followed by the item digit.
     */
    private final void useItem(int i, boolean flag) {
        System.out.println(slotItems[i]);
        switch (slotItems[i]) {
            case 2:
                spawnRow(-1);
                break;
            case 3:
                spawnRow(-2);
                break;
            case 4:
                spawnRow(1);
                break;
            case 5:
                spawnRow(2);
                break;

            case 6:
                if (flag) {
                    GameState.requestQueue.addElement("66016");
                    break;
                }
                // Applied locally, the aim keys do nothing until paintPlaying sees lockTicks pass
                // 2, three shots later.
                lockOn = true;
                lockTicks = 0;
                break;

            case 7:
                if (flag) {
                    GameState.requestQueue.addElement("66017");
                    break;
                }
                // Freeze hides the two queued colours for the next three shots.
                freezeOn = true;
                freezeTicks = 0;
                break;
            case 8:
                if (flag) {
                    GameState.requestQueue.addElement("66018");
                    break;
                }
                // Shield: bonusShots of 3 is cut to 2 by this same use below.
                bonusActive = true;
                bonusShots = 3;
                break;
        }
        // Only items 6..8 queued a piece for command 11 to send.
        if (flag && slotItems[i] > 5) {
            GameClient.enqueueCommand((byte) 11);
        }

        // Every use of a real item counts down the shield, including the use that set it.
        if (slotItems[i] > 0) {
            bonusShots--;
        }
        slotItems[i] = -1;
        // While shielded, lock and freeze are cancelled right after being applied. Trace: item 8
        // leaves bonusShots at 2; a peer lock arrives, sets lockOn, drops the count to 1 and is
        // cancelled; a second cancelled effect drops it to 0 and ends the shield.
        if (bonusActive) {
            lockOn = false;
            freezeOn = false;
            if (bonusShots == 0) {
                bonusActive = false;
            }
        }

    }

    /**
     * Auto-fire: counts idle frames while shooting is allowed and, once the count reaches
     * warnDelay + 80 = 180, launches the ball as the fire key does. Because of the post-increment,
     * the shot comes on the call that finds 180; a ball already in flight defers it while the
     * count keeps rising.
     */
    private final void advanceTimer() {
        if (!canShoot || gameOver) {
            return;
        }
        if (idleTicks++ >= warnDelay + 80) {

            if (ballFlying) {
                return;
            }
            ballFlying = true;
            ballX = (byte) (boardX + cellSize * 7 / 2);
            ballY = boardY + bufferHeight - 60;
            ballDx = (byte) (((8192 + ((18) * game.MathUtil.cos(aimAngle))) >> 14));
            ballDy = (byte) (((8192 + ((18) * game.MathUtil.sin(aimAngle))) >> 14));

            int count;

            for (count = 0; count < 8; count++) {
                colorUsed[count] = false;
            }
            count = 0;

            for (int row = 0; row < grid.length; row++) {
                for (int col = 0; col < grid[row].length; col++) {
                    if (grid[row][col][0] > 0) {
                        colorUsed[(grid[row][col][0] - 1)] = true;
                        count++;
                    }
                }
            }
            currentColor = nextColors[0];
            nextColors[0] = nextColors[1];
            int color;
            while (true) {
                color = game.MathUtil.abs(random.nextInt()) % 8;
                if (count == 0) {
                    nextColors[1] = 1 + color;
                    break;
                }
                if (colorUsed[color]) {
                    nextColors[1] = 1 + color;
                    break;
                }
            }

            shotCount++;
            if (freezeOn) {
                freezeTicks++;
            }
            if (lockOn) {
                lockTicks++;
            }
            idleTicks = 0;
            // Unlike the fire key, the automatic shot can trigger the descent at launch.
            if (shotCount >= (dropInterval + 2)) {
                shotCount = 0;
                descendGrid();
            }
        }
    }

    /**
     * Moves the flying ball one pixel at a time along its larger velocity axis, max(|dx|, |dy|)
     * pixels per frame, and computes the other axis from the start-of-frame position so the path
     * stays straight. Each pixel checks the walls, the ceiling and nearby balls; a landing, a snap
     * or a bounce ends the frame's movement. checkEnd runs on every running frame.
     */
    private final void updateBall() {
        if (!running) {
            return;
        }
        advanceTimer();

        final byte x = ballX;
        final int y = ballY;

        for (int ii = 0; ii < nearestDist.length; ii++) {
            nearestDist[ii] = 0x7fffffff;
        }

        if (ballFlying) {
            // Shorter host frame delay while the ball flies, 100 otherwise.
            host.frameDelay = 30;

            int steps = game.MathUtil.abs(ballDx) > game.MathUtil.abs(ballDy)
                    ? game.MathUtil.abs(ballDx) : game.MathUtil.abs(ballDy);

            for (int step = 0; step < steps; step++) {
                if (game.MathUtil.abs(ballDx) > game.MathUtil.abs(ballDy)) {
                    // For example, dx 12 and dy 6 give 12 steps: x moves 1 per step and y = start
                    // - step·6/12, half a pixel per step.
                    ballX += (ballDx / game.MathUtil.abs(ballDx));
                    ballY = y - step * ballDy / game.MathUtil.abs(ballDx);
                } else {

                    // For example, dx 0 and dy 18 give 18 one-pixel steps up with x unchanged.
                    ballX = (byte) (x + step * ballDx / game.MathUtil.abs(ballDy));
                    ballY -= (ballDy / game.MathUtil.abs(ballDy));
                }
                // A bounce mirrors dx and sets steps to the current step, so the loop ends after
                // this pixel and the new direction starts next frame.
                if (ballX < boardX) {
                    ballX = (byte) (boardX + 1);
                    ballDx *= -1;
                    steps = step;
                    game.SoundManager.queueBounce();
                }
                if (ballX > rightLimit) {
                    ballX = rightLimit;
                    ballDx *= -1;
                    steps = step;
                    game.SoundManager.queueBounce();
                }
                int distance;
                int firstRow, lastRow;

                // Reaching the ceiling attaches the ball to row 0 through snapBall.
                if (ballY <= topLimit) {
                    snapBall(ballX, currentColor);
                    ballFlying = false;
                    game.SoundManager.queueBounce();
                    break;
                }
                distance = 0x7fffffff;

                for (int ii = 0; ii < nearestDist.length; ii++) {
                    nearestDist[ii] = 0x7fffffff;
                }
                // Only the row under the ball and its neighbours are tested; for example topLimit
                // 5, ballY 60 and rowHeight 11 give (60 - 5)/11 = 5, so rows 4..6.
                firstRow = (ballY - topLimit) / rowHeight;

                lastRow = firstRow + 1;
                if (firstRow > 0) {
                    firstRow--;
                }
                if (lastRow >= grid.length - 1) {
                    lastRow = grid.length - 1;
                }

                int cx, cy, row, col;

                for (row = firstRow; row <= lastRow; row++) {
                    for (col = 0; col < grid[row].length; col++) {
                        // cx and cy are the cell's drawing corner, as in drawGrid; ball and cell
                        // share the 13-pixel frame, so the corner distance equals the centre
                        // distance.
                        cx = boardX + cellSize * col + (((row + rowOffset) % 2) * (cellSize >> 1));
                        cy = topLimit + row * rowHeight;

                        // An empty cell is no hit: it must not keep the last ball's distance.
                        distance = 0x7fffffff;
                        if (grid[row][col][0] >= 0) {
                            distance = ((ballX - cx) * (ballX - cx)) + ((ballY - cy) * (ballY - cy));
                        }
                        // A hit is a squared distance below (13 - 3)² = 100, a centre gap under 10
                        // pixels; each hit is insertion-sorted into the six nearest, pushing the
                        // farthest out.
                        if (distance < (cellSize - (cellSize >> 2)) * (cellSize - (cellSize >> 2))) {
                            int ii = 0;
                            while (ii < nearestDist.length) {
                                if (distance < nearestDist[ii]) {
                                    for (int index = nearestDist.length - 1; index > ii; index--) {
                                        nearestDist[index] = nearestDist[index - 1];
                                        nearestRow[index] = nearestRow[index - 1];
                                        nearestCol[index] = nearestCol[index - 1];
                                    }
                                    nearestRow[ii] = row;
                                    nearestCol[ii] = col;
                                    nearestDist[ii] = distance;
                                    break;
                                }
                                ii++;
                            }
                        }

                    }

                }

                // Candidates are tried nearest first. tryPlaceBall returns false when its chosen
                // neighbour is taken or off the row, and the next candidate is tried; an exception
                // on one candidate is printed and the next is tried.
                for (int ii = 0; ii < nearestDist.length; ii++) {
                    if (nearestDist[ii] < 2147483647) {
                        try {
                            if (tryPlaceBall(nearestRow[ii], nearestCol[ii], currentColor)) {

                                ballFlying = false;
                                steps = step;
                                dropCount++;
                                // A group of 3 or more scores comboCount·(comboCount - 2)·30, for
                                // example 3 → 90 and 5 → 450, and spawnSprites then removes it
                                // with any unanchored balls; a smaller group just loses its marks.
                                if (comboCount >= 3) {
                                    dropCount = 0;
                                    scoreBoard.add(comboCount * (comboCount - 2) * 3
                                            * 10);
                                    game.SoundManager.queueBreak();
                                    spawnSprites();

                                } else {
                                    clearMarks();
                                }
                                // The fifth shot without a clear lowers the board after the
                                // landing.
                                if (shotCount >= (dropInterval + 2)) {
                                    shotCount = 0;
                                    descendGrid();
                                }
                                game.SoundManager.queueTwoBall();
                                // This break only leaves the candidate loop; steps = step above
                                // ends the pixel loop.
                                break;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                }

            }
        } else {
            host.frameDelay = 100;
        }
        checkEnd();

    }

    /**
     * Attaches a ball that reached the ceiling to row 0: in the nearest column if that cell is
     * empty, else in its right neighbour, else in its left one; if none of these is empty the ball
     * is not placed. Scoring and descent then follow as after a normal landing.
     */
    private final void snapBall(int x, int color) {
        int col;

        // Rounds to the nearest column: x 48 gives (48 - 3 + 6)/13 = 3.
        if ((col = (x - boardX + (cellSize >> 1)) / cellSize) >= 0
                && col < grid[0].length
                && grid[0][col][0] < 0) {
            grid[0][col][0] = color;
            comboCount = 0;
            floodFill(0, col, color);

        } else {
            if (col < grid[0].length - 1
                    && grid[0][col + 1][0] < 0) {
                grid[0][col + 1][0] = color;
                comboCount = 0;
                floodFill(0, col + 1, color);

            } else if (col > 0 && grid[0][col - 1][0] < 0) {
                grid[0][col - 1][0] = color;
                comboCount = 0;
                floodFill(0, col - 1, color);
            }
        }
        if (comboCount >= 3) {
            dropCount = 0;
            spawnSprites();
            scoreBoard.add(comboCount * (comboCount - 2) * 3 * 10);
        } else {
            clearMarks();
        }
        if (shotCount >= (dropInterval + 2)) {

            shotCount = 0;
            descendGrid();
        }
    }

    /**
     * Clears a matched group and every ball no longer joined to row 0, turning them into sprites,
     * moving their items into free slots and scoring the fall. It works in three passes: remove
     * the cells marked +10000, mark from row 0 with markConnected, then drop every remaining
     * unmarked ball and strip the +100000 mark from the rest.
     */
    private final void spawnSprites() {
        int count = 0;
        int i, j;
        for (i = 0; i < grid.length; i++) {
            for (j = 0; j < grid[i].length; j++) {
                if (grid[i][j][0] >= 10000) {
                    if (grid[i][j][1] > 0) {
                        // The item goes into the first empty slot; with all eight slots full it is
                        // not collected.
                        for (int slot = 0; slot < slotItems.length; slot++) {
                            if (slotItems[slot] >= 0) {
                                continue;
                            }
                            slotItems[slot] = (byte) grid[i][j][1];
                            grid[i][j][1] = -1;
                            break;
                        }
                    }
                    // Sprite index: the first null below entityCount, else entityCount + 1, and
                    // entityCount then grows to cover it.
                    int ix = entityCount + 1;
                    for (int ii = 0; ii < entityCount; ii++) {
                        if (sprites[ii] == null) {
                            ix = ii;
                            break;
                        }
                    }
                    sprites[ix] = new game.TimedSprite(
                            boardX + j * cellSize + ((i + rowOffset) % 2) * (cellSize >> 1) + (cellSize >> 1),
                            i + topLimit
                            + i * rowHeight + (cellSize >> 1),
                            breakBallImage);
                    if (entityCount < ix) {
                        entityCount = (byte) ix;
                    }
                    grid[i][j][0] = -1;
                }

            }

        }

        // Every ball joined to a row 0 ball gets +100000; the matched cells are already empty, so
        // removing a group can cut balls loose.
        for (j = 0; j < grid[0].length; j++) {
            if (grid[0][j][0] > 0 && grid[0][j][0] < 100000) {
                markConnected(0, j);
            }

        }
        int val;
        for (i = 0; i < grid.length; i++) {
            for (j = 0; j < grid[i].length; j++) {
                // Balls without a mark (below 10000) have no path to row 0 and fall; marked ones
                // get their colour back, since 100000 % 10000 is 0.
                if (grid[i][j][0] >= 0) {
                    if (grid[i][j][0] < 10000) {
                        if (grid[i][j][1] > 0) {
                            for (int slot = 0; slot < slotItems.length; slot++) {
                                if (slotItems[slot] >= 0) {
                                    continue;
                                }
                                slotItems[slot] = (byte) grid[i][j][1];
                                grid[i][j][1] = -1;
                                break;
                            }
                        }
                        count++;
                        val = grid[i][j][0];
                        int ix = entityCount + 1;
                        for (int ii = 0; ii < entityCount; ii++) {
                            if (sprites[ii] == null) {
                                ix = ii;
                                break;
                            }
                        }

                        sprites[ix] = new game.AcceleratingSprite(boardX + j
                                * cellSize
                                + ((i + rowOffset) % 2) * (cellSize >> 1) + (cellSize >> 1),
                                i + topLimit
                                + i * rowHeight + (cellSize >> 1), val, bigBallImage);
                        grid[i][j][0] = -1;

                        if (entityCount < ix) {
                            entityCount = (byte) ix;
                        }

                    } else {
                        grid[i][j][0] = grid[i][j][0] % 10000;
                    }

                }
            }

        }


        // Dropped balls score count²·40 here, and again in the else branch below when fewer than 3
        // fell; 3 or more earn a tier bonus and a FallingSprite instead. For example, 4 falling
        // give 640 + 500 = 1140 and 2 falling give 160 + 160 = 320.
        scoreBoard.add(count * count * 40);
        int ix = entityCount + 1;
        for (int ii = 0; ii < entityCount; ii++) {
            if (sprites[ii] == null) {
                ix = ii;
                break;
            }
        }
        if (count >= 3) {
            sprites[ix] = new game.FallingSprite(boardX + 20, 60, count, bonusImages);

        }
        if (count >= 20) {
            scoreBoard.add(10000);
        } else if (count >= 16) {
            scoreBoard.add(5000);
        } else if (count >= 8) {
            scoreBoard.add(1000);
        } else if (count >= 3) {
            scoreBoard.add(500);
        } else {
            scoreBoard.add(count * count * 40);
        }
        if (entityCount < ix) {
            entityCount = (byte) ix;
        }

        // A clear restarts the count toward the next descent.
        shotCount = 0;
    }

    /**
     * Undoes floodFill's +10000 marks when the group was too small to clear.
     */
    private final void clearMarks() {
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                if (grid[i][j][0] >= 10000) {
                    grid[i][j][0] = grid[i][j][0] - 10000;
                }
            }

        }

    }

    /**
     * Called at the end of each running updateBall. Finds the lowest row holding a ball (code 0 or
     * more) and counts the balls. A ball at or past maxRow loses; an empty board wins, which when
     * networked queues command 15 and returns to the hall, and otherwise sets levelClear so
     * paintPlaying runs the round-end sequence.
     */
    private final void checkEnd() {
        // gameOver set on an earlier call ends the game here.
        if (gameOver) {
            freeResources();
            host.menuView.showMainMenu();
        }
        int lastRow = 0;
        int ballCount = 0;
        int i, j;
        for (i = 0; i < grid.length; i++) {
            for (j = 0; j < grid[i].length; j++) {
                if (grid[i][j][0] >= 0) {
                    lastRow = i;
                    ballCount++;
                }
            }

        }


        if (lastRow >= maxRow) {
            if (!GameState.networked) {
                gameOver = true;
                ballFlying = false;
                // Scans up from the bottom row for the first cell with a colour, turns it into
                // code 0 and drops its item; gameOver then ends the game at the top of the next
                // call.
                int found = 0;
                outer:
                for (int row = grid.length - 1; row >= 0; row--) {
                    for (int col = 0; col < grid[row].length; col++) {
                        if (grid[row][col][0] <= 0) {
                            continue;
                        }
                        grid[row][col][0] = 0;
                        if (grid[row][col][1] > 0) {
                            grid[row][col][1] = -1;
                        }
                        found = 1;
                        break outer;

                    }

                }
                // With no coloured ball left to convert, the game leaves for the main menu now.
                if (found == 0) {
                    freeResources();
                    host.menuView.showMainMenu();
                }
            } else {
                // Networked loss: the request queue is emptied, command 16 is queued and control
                // returns to the hall.
                GameState.handRaised = 0;
                GameState.requestQueue.removeAllElements();
                GameClient.enqueueCommand((byte) 16);
                freeResources();
                host.hall.checkEnd();
            }
        }
        // An empty board counts once: levelClear blocks repeats until the round-end sequence
        // clears it.
        if (levelClear || ballCount != 0) {
            return;
        }
        if (GameState.networked) {


            GameState.handRaised = 0;
            game.SoundManager.queueClear();
            GameState.requestQueue.removeAllElements();
            GameClient.enqueueCommand((byte) 15);
            freeResources();
            host.hall.checkEnd();
        } else {
            levelClear = true;
            game.SoundManager.queueClear();
        }
    }

    /**
     * Draws each non-empty cell from the 13-pixel frames of bigBallImage, using the colour code as
     * the frame, with its item frame from propImage 2 pixels right and 1 down. Codes 9 and up use
     * frame 0 and show no item.
     */
    private final void drawGrid(Graphics g) {
        int interval = dropInterval;
        int dir = wobbleDir;
        // While a descent is one shot away (shotCount 4 of 5), every paint flips wobbleDir, so the
        // balls shake by a pixel at the paint rate.
        if (shotCount > interval) {
            wobbleDir = (byte) (dir * -1);
        }
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                if (grid[i][j][0] < 0) {
                    continue;
                }
                if (grid[i][j][0] < 9) {
                    if (shotCount > interval) {
                        game.GameUtil.drawImageClipped(g, bigBallImage,
                                (boardX + wobbleDir + cellSize * j
                                + ((i + rowOffset) % 2)
                                * (cellSize / 2)),
                                topLimit + i
                                * rowHeight,
                                (grid[i][j][0] % 10000)
                                * 13, 0, 13, 13);

                        if (grid[i][j][1] >= 0) {
                            game.GameUtil.drawImageClipped(g, propImage,
                                    (boardX + 2
                                    + wobbleDir + cellSize
                                    * j + ((i + rowOffset) % 2)
                                    * (cellSize / 2)),
                                    1 + topLimit + i
                                    * rowHeight,
                                    grid[i][j][1] * 13, 0, 13, 13);
                        }
                        continue;
                    }
                    game.GameUtil.drawImageClipped(g, bigBallImage,
                            boardX + cellSize * j + ((i + rowOffset) % 2)
                            * (cellSize / 2),
                            topLimit + i
                            * rowHeight,
                            (grid[i][j][0] % 10000)
                            * 13, 0, 13, 13);
                    if (grid[i][j][1] >= 0) {
                        game.GameUtil.drawImageClipped(g, propImage,
                                (boardX + 2 + cellSize * j + ((i + rowOffset) % 2)
                                * (cellSize / 2)),
                                1 + topLimit + i
                                * rowHeight,
                                grid[i][j][1] * 13, 0, 13, 13);
                    }
                    continue;
                }
                game.GameUtil.drawImageClipped(g, bigBallImage,
                        (boardX + cellSize * j + ((i + rowOffset) % 2)
                        * (cellSize / 2)), topLimit + i * rowHeight, 0, 0, 13, 13);
            }

        }

    }

    /**
     * Same layout at 8 pixels per cell from smallBoardX: codes below 9 use their own frame, so
     * received cells (code 0) use frame 0, and other codes use frame 1. Rows start at y 5 and do
     * not move with descents.
     */
    private final void drawSmallGrid(Graphics g) {
        for (int i = 0; i < smallGrid.length; i++) {
            for (int j = 0; j < smallGrid[i].length; j++) {
                if (smallGrid[i][j][0] >= 0) {
                    if (smallGrid[i][j][0] < 9) {
                        game.GameUtil.drawImageClipped(g, smallBallImage,
                                smallBoardX + smallCellSize * j + ((i + rowOffset) % 2)
                                * (smallCellSize / 2),
                                5 + i * smallRowHeight,
                                (smallGrid[i][j][0] % 10000) * 8, 0, 8, 8);
                    } else {
                        game.GameUtil.drawImageClipped(g, smallBallImage,
                                smallBoardX + smallCellSize * j + ((i + rowOffset) % 2)
                                * (smallCellSize / 2),
                                5 + i * smallRowHeight, 8, 0, 8, 8);
                    }
                }
            }

        }

    }

    /**
     * Draws one stone per descent, grid.length - maxRow - 1 of them. For d descents the first,
     * stoneImages[0], sits at boardY + (d - 2)·rowHeight, 15 pixels above row 0 at topLimit = 5 +
     * d·11, and each further stone sits one row higher.
     */
    private final void drawWalls(Graphics g) {
        for (int i = 0; i < (grid.length - maxRow - 1); i++) {
            if (i == 0) {
                g.drawImage(stoneImages[0], boardX,
                        boardY + (grid.length - maxRow - i - 3) * rowHeight, 20);
            } else {
                g.drawImage(stoneImages[1], boardX,
                        boardY + (grid.length - maxRow - i - 3) * rowHeight, 20);
            }
        }
    }

    /**
     * Recursively marks the same-colour group reachable from (row, col) by adding 10000, counting
     * it in comboCount, which callers reset first. A marked cell no longer equals color, so each
     * cell is counted once. Non-indented even rows (parityFlip false) reach col - 1 and col in the
     * rows above and below, while indented odd rows reach col and col + 1; three touching balls of
     * one colour give comboCount 3.
     */
    private final void floodFill(int row, int col, int color) {
        if (grid[row][col][0] != color || grid[row][col][0] < 0) {
            return;
        }

        comboCount++;
        grid[row][col][0] = grid[row][col][0] + 10000;
        if (row % 2 == 0 ^ parityFlip) {
            if (row > 0) {
                if (col > 0) {
                    floodFill(row - 1, col - 1, color);
                }
                if (col < grid[row].length - 1) {
                    floodFill(row - 1, col, color);

                }
            }
            if (col > 0) {
                floodFill(row, col - 1, color);
            }
            if (col < grid[row].length - 1) {
                floodFill(row, col + 1, color);
            }
            if (row < grid.length - 1) {
                if (col > 0) {
                    floodFill(row + 1, col - 1, color);


                }
                if (col < grid[row].length - 1) {
                    floodFill(row + 1, col, color);


                }
            }
        } else {
            if (row > 0) {
                floodFill(row - 1, col, color);


                floodFill(row - 1, col + 1, color);

            }
            if (col > 0) {
                floodFill(row, col - 1, color);
            }
            if (col < grid[row].length - 1) {
                floodFill(row, col + 1, color);


            }
            if (row < grid.length - 1) {
                floodFill(row + 1, col, color);


                floodFill(row + 1, col + 1, color);


            }

        }
    }

    /**
     * Same hex walk as floodFill but across all colours: adds 100000 to every ball reachable from
     * (row, col) and stops at empty or already marked cells, so each cell is visited once.
     */
    private final void markConnected(int row, int col) {
        if (grid[row][col][0] < 0 || grid[row][col][0] >= 100000) {
            return;
        }
        grid[row][col][0] = grid[row][col][0] + 100000;
        if (row % 2 == 0 ^ parityFlip) {
            if (row > 0) {
                if (col > 0) {
                    markConnected(row - 1, col - 1);
                }
                if (col < grid[row].length - 1) {
                    markConnected(row - 1, col);
                }
            }
            if (col > 0) {
                markConnected(row, col - 1);
            }
            if (col < grid[row].length - 1) {
                markConnected(row, col + 1);
            }
            if (row < grid.length - 1) {
                if (col > 0) {
                    markConnected(row + 1, col - 1);
                }
                if (col < grid[row].length - 1) {
                    markConnected(row + 1, col);
                }
            }
        } else {
            if (row > 0) {
                markConnected(row - 1, col);
                markConnected(row - 1, col + 1);
            }
            if (col > 0) {
                markConnected(row, col - 1);
            }
            if (col < grid[row].length - 1) {
                markConnected(row, col + 1);
            }
            if (row < grid.length - 1) {
                markConnected(row + 1, col);
                markConnected(row + 1, col + 1);
            }
        }

    }

    /**
     * Places a ball of colour k beside the hit ball at (i, j) and flood-fills from it; it returns
     * false when the chosen spot is filled or past the row end, so updateBall tries the next
     * candidate. The ball's y within range of the hit cell picks the same row, and above or below
     * it picks the adjacent row; ballX against centerX picks the side.
     */
    private final boolean tryPlaceBall(int i, int j, int k) {
        // centerX and centerY are the hit cell's drawing corner, compared with the ball's corner.
        int centerX = boardX + cellSize * j + ((i + rowOffset) % 2) * (cellSize >> 1);
        int centerY = topLimit + i * rowHeight;
        // range = 13 × sin 30° / 2, with sin read as 14-bit fixed point and a shift of 15: 13 ×
        // 8192 >> 15 = 3 pixels.
        int range = cellSize * game.MathUtil.sin(30) >> 15;
        int targetRow = 0, targetCol = 0;
        // A hit on row 11 or deeper reports success without writing any cell.
        if (i >= 11) {
            return true;
        }
        if ((i + rowOffset) % 2 == 0) {
            // Within range of the hit cell's y: the ball joins the same row, on whichever side of
            // centerX it is.
            if (ballY >= centerY - range && ballY <= centerY + range) {
                if (ballX < centerX) {
                    if (j <= 0 || grid[i][j - 1][0] >= 0) {
                        return false;
                    }
                    targetRow = i;
                    targetCol = j - 1;
                    grid[i][j - 1][0] = k;
                } else if (j > 6 || grid[i][j + 1][0] >= 0) {
                    return false;
                } else {
                    targetRow = i;
                    targetCol = j + 1;
                    grid[i][j + 1][0] = k;
                }
            }
            // Above: row i - 1, where the neighbours of a non-indented row are j - 1 and j.
            if (ballY < centerY - range) {
                if (ballX < centerX) {
                    if (j <= 0 || grid[i - 1][j - 1][0] >= 0) {
                        return false;
                    }
                    targetRow = i - 1;
                    targetCol = j - 1;
                    grid[i - 1][j - 1][0] = k;
                } else if (j > 6 || grid[i - 1][j][0] >= 0) {
                    return false;
                } else {
                    targetRow = i - 1;
                    targetCol = j;
                    grid[i - 1][j][0] = k;
                }
            }
            if (ballY > centerY + range) {
                if (ballX < centerX) {
                    if (j <= 0 || grid[i + 1][j - 1][0] >= 0) {
                        return false;
                    }
                    targetRow = i + 1;
                    targetCol = j - 1;
                    grid[i + 1][j - 1][0] = k;
                } else {
                    if (j >= grid[i + 1].length) {
                        j = grid[i + 1].length - 1;
                    }
                    if (grid[i + 1][j][0] >= 0) {
                        return false;
                    }
                    targetRow = i + 1;
                    targetCol = j;
                    grid[i + 1][j][0] = k;
                }
            }
        } else {
            // Indented row: the neighbours above and below are j and j + 1, and a ball exactly at
            // centerX counts as left.
            if (ballY >= centerY - range && ballY <= centerY + range) {
                if (ballX <= centerX) {
                    if (j <= 0 || grid[i][j - 1][0] >= 0) {
                        return false;
                    }
                    targetRow = i;
                    targetCol = j - 1;
                    grid[i][j - 1][0] = k;
                } else if (grid[i][j + 1][0] >= 0) {
                    return false;
                } else {
                    targetRow = i;
                    targetCol = j + 1;
                    grid[i][j + 1][0] = k;
                }
            }
            if (ballY < centerY - range) {
                if (ballX <= centerX) {
                    if (grid[i - 1][j][0] >= 0) {
                        return false;
                    }
                    targetRow = i - 1;
                    targetCol = j;
                    grid[i - 1][j][0] = k;
                } else if (j > 6 || grid[i - 1][j + 1][0] >= 0) {
                    return false;
                } else {
                    targetRow = i - 1;
                    targetCol = j + 1;
                    grid[i - 1][j + 1][0] = k;
                }
            }
            if (ballY > centerY + range) {
                if (ballX <= centerX) {
                    if (grid[i + 1][j][0] >= 0) {
                        return false;
                    }
                    targetRow = i + 1;
                    targetCol = j;
                    grid[i + 1][j][0] = k;
                } else if (j > 6 || grid[i + 1][j + 1][0] >= 0) {
                    return false;
                } else {
                    targetRow = i + 1;
                    targetCol = j + 1;
                    grid[i + 1][j + 1][0] = k;
                }
            }
        }
        // comboCount is reset so that floodFill counts only the new ball's group.
        comboCount = 0;
        floodFill(targetRow, targetCol, k);
        return true;
    }

    /**
     * Two gears turn with the aim using frame (aimAngle >> 1) % 3, so each 4° step changes the
     * frame: 90 → 0, 94 → 2, 98 → 1. With rowHeight 11 they sit at y = 12 + 121 + 5 + 6 = 144.
     */
    private final void drawPlayer(Graphics g) {
        int k = rowHeight * 11 + rowHeight / 2 + 6;
        g.drawImage(gearImages[(aimAngle >> 1) % 3],
                boardX + 2 * cellSize + 10, boardY + k, 20);
        g.drawImage(smallGearImages[(aimAngle >> 1) % 3],
                boardX + 2 * cellSize + 10 + 30, boardY + k + 16, 20);

    }

    /**
     * Picks one of the 12 pointer frames by angle range: 45..90 uses (90 - a) >> 2 as loaded, and
     * the three other ranges reuse a frame through drawImageDirect with a different last argument
     * per range. For example 70 → frame 5 (p70), 110 → frame 5, 30 → frame 7 and 150 → frame 7.
     */
    private final void drawRotator(Graphics g) {
        // One row above the gears: y = 12 + 110 + 5 + 6 = 133 with rowHeight 11.
        int k = rowHeight * 10 + rowHeight / 2 + 6;
        if (aimAngle >= 45 && aimAngle <= 90) {
            g.drawImage(pointerImages[(90 - aimAngle) >> 2],
                    -6 + boardX  + 2 * cellSize + 0, boardY + k, 20);

        }
        if (aimAngle > 90 && aimAngle <= 135) {
           game.GameUtil.drawImageDirect(g,pointerImages[(aimAngle - 90) >> 2], -6
                    + boardX+ 2 * cellSize + 0, boardY + k, 20, 8192);
        }
        if (aimAngle < 45 && aimAngle >= 0) {
           game.GameUtil.drawImageDirect(g,pointerImages[(aimAngle >> 2)],
                    -6 + boardX + 2 * cellSize, boardY + k + 0, 20, 8282);
        }
        if (aimAngle > 135 && aimAngle <= 180) {
           game.GameUtil.drawImageDirect(g,pointerImages[(90 - (aimAngle - 90)) >> 2],
                    -6 + boardX + 2 * cellSize + 0, boardY + k + 0, 20, 90);
        }
    }

    /**
     * Items 2..5 remove one or two rows from the bottom of each column, or add one or two rows
     * there. Added cells get random colours 1..8.
     */
    private final void spawnRow(int i) {
        int slots[] = null;

        switch (i) {
            case -2:
                slots = findRowSlots(grid, -2);
                break;
            case -1:
                slots = findRowSlots(grid, -1);
                break;
            case 1:
                slots = findRowSlots(grid, 1);
                break;
            case 2:
                slots = findRowSlots(grid, 2);
                break;
        }

        // Adding fills the first empty cell of each of the 7 columns, and for two rows also the
        // next cell when its row index is inside the grid.
        if (i > 0) {

            for (int j = 0; j < 7; j++) {

                grid[slots[j]][j][0] = 1 + game.MathUtil.abs(random.nextInt()) % 8;

                if (slots.length > 7 && slots[7 + j] < grid.length) {
                    grid[slots[7 + j]][j][0] = 1 + game.MathUtil.abs(random.nextInt()) % 8;

                }
            }
        } else {
            // Removing empties the lowest ball of each column; a -1 entry marks an empty column
            // and is skipped.
            for (int j = 0; j < 7; j++) {
                if (slots[j] < 0) {
                    continue;
                }
                grid[slots[j]][j][0] = -1;
                if (slots.length > 7 && slots[7 + j] >= 0) {
                    grid[slots[7 + j]][j][0] = -1;
                }
            }

        }
    }

    /**
     * For each of columns 0..6, finds the lowest ball by scanning rows 11 up to 0, skipping rows
     * too short to have the column, then the first empty cell from that row down, or 12 if there
     * is none. Removal modes return the first empty row minus 1 (and minus 2), and adding modes
     * return that row (and the next). Trace: a column filled in rows 0..3 gives end 4, so -1 → 3,
     * -2 → 3 and 2, 1 → 4, 2 → 4 and 5. Code 0 counts as filled.
     */
    private final int[] findRowSlots(int cells[][][], int mode) {
        int result[] = null;
        int row = 11;
        int end;
        switch (mode) {
            case -2:
                result = new int[14];
                break;
            case -1:
                result = new int[7];
                break;
            case 1:
                result = new int[7];
                break;
            case 2:
                result = new int[14];
                break;
        }

        for (int col = 0; col < 7; col++) {

            for (row = 11; row >= 0; row--) {
                if (cells[row].length > col && cells[row][col][0] != -1) {
                    break;
                }
            }

            // An empty column leaves row at -1; its first empty cell is then row 0.
            end = row < 0 ? 0 : row;

            for (; end < 12; end++) {
                if (cells[end].length > col && cells[end][col][0] == -1) {
                    break;
                }
            }

            switch (mode) {
                case -2:

                    result[col] = end - 1;
                    result[7 + col] = end - 2;
                    break;

                case -1:

                    result[col] = end - 1;
                    break;

                case 1:

                    result[col] = end;
                    break;

                case 2:
                    result[col] = end;
                    result[7 + col] = end + 1;
                    break;
            }

        }

        return result;
    }

    /**
     * Paints a playing frame back to front and also advances state kept in paint: finished sprites
     * are freed, freeze and lock expire, and the level-clear sequence runs through drawRoundInfo.
     * Past level 20 nothing is drawn.
     */
    private final void paintPlaying(Graphics g) {
        if (level > 20) {
            return;
        }
        g.drawImage(boardBuffer, 0, 0, 20);

        drawWalls(g);
        drawGrid(g);

        if (GameState.networked) {
            drawSmallGrid(g);
        } else {
            // In single play the miniature's place shows the 1-based level number.
            g.drawString(new StringBuffer().append("第").append(Integer.toString(level + 1)).append("关").toString(),
                    110, 30, 20);
        }
        drawPlayer(g);
        drawSlots(g);
        drawRotator(g);
        // Shots left before a descent, drawn as small balls: 5 - shotCount, so 5 balls at x
        // 110..142 right after a descent.
        for (int idx = 0; idx < dropInterval + 2 - shotCount; idx++) {
            game.GameUtil.drawImageClipped(g, smallBallImage, 110 + idx * 8, 95, 0, 0, 8, 8);
        }
        if (ballFlying) {
            game.GameUtil.drawImageClipped(g, bigBallImage, ballX, ballY, 13 * currentColor, 0, 13, 13);
        }
        int idx;

        // A sprite whose update returns false is finished, and its slot is freed for reuse.
        for (idx = 0; idx <= entityCount; idx++) {

            if (sprites[idx] == null) {
                continue;
            }
            if (sprites[idx].update()) {
                sprites[idx].draw(g);
            } else {
                sprites[idx] = null;
            }
        }

        scoreBoard.draw(g);

        bird.draw(g);

        // Freeze and lock end after the third shot since they started, because their ticks count
        // shots.
        if (freezeOn) {
            if (freezeTicks > 2) {
                freezeOn = false;
            }
        }

        if (lockOn && lockTicks > 2) {
            lockOn = false;
        }
        // Frozen: both queue positions show frame 0 with item frame 7 over it instead of the real
        // colours.
        if (freezeOn) {

            game.GameUtil.drawImageClipped(g, bigBallImage, boardX + cellSize * 7 / 2, boardY
                    + rowHeight * 12 + 12, 0, 0, cellSize, cellSize);
            game.GameUtil.drawImageClipped(g, propImage, boardX + 3 + cellSize * 7 / 2, boardY + 1
                    + rowHeight * 12 + 12, 7 * 13, 0, 13, 13);

            game.GameUtil.drawImageClipped(g, bigBallImage, boardX + cellSize * 4 / 2, boardY
                    + rowHeight * 12 + 24, 0, 0, 13, 13);
            game.GameUtil.drawImageClipped(g, propImage, boardX + 3 + cellSize * 4 / 2, boardY + 1
                    + rowHeight * 12 + 24, 7 * 13, 0, 13, 13);

        } else {

            // Queue positions with rowHeight 11: the next ball at (48, 156) and the one after at
            // (29, 168).
            game.GameUtil.drawImageClipped(g, bigBallImage, boardX + cellSize * 7 / 2, boardY
                    + rowHeight * 12 + 12, 13 * nextColors[0], 0, 13, 13);
            game.GameUtil.drawImageClipped(g, bigBallImage, boardX + cellSize * 4 / 2, boardY
                    + rowHeight * 12 + 24, 13 * nextColors[1], 0, 13, 13);
        }

        // Warning frames blink on for 10 of every 20 frames past warnDelay, with idx = (idleTicks
        // - 100)/20; 145 gives 2 (warnt2), and 180, the auto-fire point, gives 4, the last of the
        // five images. Each image loads on first use.
        if (idleTicks > warnDelay && idleTicks % 20 < 10) {
            idx = (idleTicks - warnDelay) / 20;
            if (warnImages[idx] == null) {
                warnImages[idx] = game.GameUtil.getImageOrLoad(warnImages[idx], new StringBuffer().append("/img/game/warnt").append(idx).append(".png").toString());
            }

            g.drawImage(warnImages[idx], boardX, boardY + cellSize * 10, 20);
        }

        if (levelClear) {

            drawRoundInfo(g);

        }
        // Pause menu, with the selector at x 50 for resume or 100 for quit.
        if (paused) {
            g.drawImage(menuImage, 40, 70, 20);
            g.drawImage(menuSelectImage, 50 + menuIndex * 50, 100, 20);
        }

    }

    /**
     * With rowHeight 11, y is 145, so the upper row is at boardY + 145 = 157. Slots 0..4 holding
     * an item draw in the upper row at x = boardX + 109 + 12i, and the other slots draw 13 pixels
     * lower at x = boardX + 63 + 12i. Frame 0 of propImage marks the selected slot, 2 pixels left
     * of its item.
     */
    private final void drawSlots(Graphics g) {
        int y = rowHeight * 12 + 13;

        for (int i = 0; i < slotItems.length; i++) {
            if (slotItems[i] > 0 && i <= 4) {
                game.GameUtil.drawImageClipped(g, propImage, 
                        boardX + 7 * cellSize + 18
                        + i * 12, boardY + y,
                        slotItems[i] * 13, 0, 13, 13);
            } else {
                game.GameUtil.drawImageClipped(g, propImage, 
                        boardX + (-2) + 5 * cellSize + i * 12, boardY
                        + y + 13, slotItems[i] * 13, 0, 13, 13);
            }

        }

        if (selectedSlot <= 4) {
            game.GameUtil.drawImageClipped(g, propImage,
                    ((boardX - 2) + 7 * cellSize + 18 + selectedSlot * 12),
                    boardY + y, 0, 0, 13, 13);
        } else {
            game.GameUtil.drawImageClipped(g, propImage, 
                    boardX - 4 + 5 * cellSize + selectedSlot * 12, boardY + y + 12, 0, 0, 13, 13);
        }
    }

    /**
     * Runs on each paint while levelClear is set. The first call computes the bonus and stops
     * shooting; the bonus then moves into the score, up to 10000 per paint, and then roundTimer
     * counts down once per paint. Above 20 it shows CLEAR and the bonus, at 20 the next level
     * loads, 20..9 shows that ROUND, 8 plays the go sound and clears sprites, and below 0 play
     * resumes.
     */
    private final void drawRoundInfo(Graphics g) {
        int i;
        int j = 0;

        if (bonusScore == -1) {
            if (idleTicks < 2000) {
                // Bonus from idle frames since the last shot: (100 - idleTicks/20)², so 60 gives
                // 97² = 9409, plus 10000 per level index.
                bonusScore = (100 - idleTicks / 20) * (100 - idleTicks / 20);

            } else {
                bonusScore = 10;
            }
            bonusScore += level * 10000;
            canShoot = false;
        }
        if (bonusScore == -1 || roundTimer <= 20) {

            if (roundTimer == 8) {
                game.SoundManager.queueGo();
                for (i = 0; i <= entityCount; i++) {
                    sprites[i] = null;
                }
                entityCount = 0;
            }

            if (roundTimer > 8) {
                g.drawString(new StringBuffer().append("ROUND ").append(level + 1).toString(), 40, 50, 20);
            } else {
                g.drawString("GO", 70, 80, 20);
            }
        } else {

            g.drawString(new StringBuffer().append("EPISODE").append(level / 12 + 1).toString(), 24,
                    30, 20);
            g.drawString(new StringBuffer().append("ROUND ").append(level + 1).toString(), 40, 50, 20);
            g.drawString("CLEAR", 50, 70, 20);
            g.drawString("BONUS", 50, 90, 20);
            g.drawString(new StringBuffer().append("").append(bonusScore).toString(), 50, 110, 20);

        }
        // level is raised before the ROUND banner reads it, so the banner shows the new level;
        // from level index 48 no board loads.
        if (roundTimer == 20) {

            level++;

            if (level < 48) {
                prepareBoard();
                grid = LevelLoader.load(level);

                smallGrid = LevelLoader.load( level);
                maxRow = (byte) (grid.length - 1);
                topLimit = 5;

                // Same colour setup as loadStep stage 1, with j counting the balls.
                for (i = 0; i < 8; i++) {
                    colorUsed[i] = false;
                }
                for (i = 0; i < grid.length; i++) {
                    for (int k = 0; k < grid[i].length; k++) {
                        if (grid[i][k][0] > 0) {
                            colorUsed[grid[i][k][0] - 1] = true;
                            j++;
                        }
                    }
                }
                while (true) {
                    i = game.MathUtil.abs(random.nextInt()) % 8;
                    if (j == 0) {
                        nextColors[1] = 1 + i;
                        break;
                    }
                    if (colorUsed[i]) {
                        nextColors[1] = 1 + i;
                        break;
                    }
                }
                nextColors[0] = nextColors[1];

                while (true) {
                    i = game.MathUtil.abs(random.nextInt()) % 8;
                    if (j == 0) {
                        nextColors[1] = 1 + i;
                        break;
                    }
                    if (colorUsed[i]) {
                        nextColors[1] = 1 + i;
                        break;
                    }
                }

                currentColor = nextColors[0];
            }
        }
        // Payout trace: a bonus of 19409 pays 10000 and then 9409 in the same paint, reaching 0,
        // so roundTimer starts counting at once.
        if (bonusScore > 10000) {
            scoreBoard.add(10000);
            bonusScore -= 10000;
        }
        if (bonusScore > 0 && bonusScore <= 10000) {
            scoreBoard.add(bonusScore);
            bonusScore = 0;
            shotCount = 0;
        }
        if (bonusScore == 0) {
            roundTimer--;
        }
        // End of the sequence: the next clear computes a fresh bonus and its timer restarts at 40.
        if (bonusScore <= 0 && roundTimer < 0) {
            bonusScore = -1;
            levelClear = false;
            idleTicks = 0;
            roundTimer = 40;
            canShoot = true;
        }

    }

    /**
     * Lowers the board by one row without moving cells: the drawing y of row 0 and the ceiling
     * move down by rowHeight, and the losing row index moves up one, so after two descents from 11
     * a ball in row 9 loses.
     */
    private final void descendGrid() {

        topLimit += rowHeight;
        maxRow--;

    }

    /**
     * Paints the board background and the head icon (16×16 at 112, 110) into boardBuffer. The
     * source images are released right after, so each call fetches them again through
     * getImageOrLoad; boardBuffer must already exist, which loadStep stage 0 ensures.
     */
    private final void prepareBoard() {
        Graphics g = boardBuffer.getGraphics();
        if (boardImage == null) {
            boardImage = game.GameUtil.getImageOrLoad(boardImage, "/img/game/board.png");
        }
        if (headIconImage == null) {
            headIconImage = game.GameUtil.getImageOrLoad(headIconImage, "/img/game/headicon.png");
        }
        g.drawImage(boardImage, 0, 0, 20);
        game.GameUtil.drawImageClipped(g, headIconImage,
                112, 110, 0, 0, 16, 16);
        boardImage = null;
        headIconImage = null;
    }
}
