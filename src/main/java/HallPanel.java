/*
 * Drives the four network lobby screens (server list, room list, seat list and waiting room) as
 * one screen object, selected by GameState.screenCode values 6 to 9. Each enter method prepares
 * the menu view, loads that screen's images, sets screenCode and installs the canvas's hall
 * screen. After that, onKey, update and render each branch on screenCode to the matching key
 * handler, polling command and draw method. Key handlers move indices held in GameState, queue
 * numbered commands through GameClient and step one screen forward or back. The draw methods read
 * counts and arrays in GameState, and a zero count or null player name shows a loading hint
 * instead of the list.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.GameUtil;

/**
 * 游戏大厅面板 - 管理四个大厅界面的显示和交互
 */
public final class HallPanel extends BaseScreen {

	/**
	 * Owning canvas. It supplies key mapping, the frame counter, the frame delay, the menu view,
	 * the game started from the wait screen and the hall screen installed by each enter method.
	 */
	GameCanvas canvas;

    private Image background;//背景图片
    private Image pointer;  //箭头图片
    private Image waitImage;//等待图片
    
    /**
     * Top-left corners of the room or desk tiles, indexed by room or desk number. layoutGrid fills
     * them; the room and seat grids share them and lay them out only while either array is null.
     */
    private int[] xPositions;//坐标数组
    private int[] yPositions;//坐标数组
    
    private Image roomImage;//房间图片
    /**
     * A horizontal strip of 16-px head frames. The seat list and the player panels clip one frame
     * out of it.
     */
    private Image headIcon;//头像图片
    private Image deskImage;//桌子图片   
    private int selectedIndex = 0;//座位选择索引（每张桌子占两个位置）
    /**
     * Its columns 0 to 14 are shown for the left seat and columns 15 to 29 for the right seat.
     */
    private Image handUpImage;//举手图片
    private Image battleImage;//对战图片
    /**
     * Holds two pictures side by side, which drawWaitScreen splits at 88 px.
     */
    private Image winLoseImage;//胜负图
    private Image raiseHandImage;//举手按钮图片
    private Image okImage;//确定按钮图片
    private Image returnImage;//返回按钮图片

    private Image sjImage;//上下箭头图片
    /**
     * Hint text under the loading bar on the server list. loadServerListImages fills it and uses a
     * built-in fallback when the picked message is blank.
     */
    private String notice;//提示信息

    /**
     * 构造函数
     * @param parent 父游戏画布
     */
    public HallPanel(GameCanvas parent) {
        // Only stores the canvas; images load later, in the enter methods.
        canvas = parent;
    }

    /**
     * 释放所有图片资源
     */
    public final void releaseImages() {
        // Clears the layout arrays as well as the images, so the next room or seat list recomputes
        // its grid through layoutGrid.
        xPositions = null;
        yPositions = null;
        okImage = null;
        returnImage = null;
        sjImage = null;
        background = null;
        pointer = null;
        roomImage = null;
        deskImage = null;
        headIcon = null;
        handUpImage = null;
        battleImage = null;
        winLoseImage = null;
        raiseHandImage = null;
        waitImage = null;
        // roomCount is what the room list uses; zero makes that list show the loading hint
        // next time. gc runs after all references are dropped.
        GameState.roomCount = 0;
        Runtime.getRuntime().gc();
    }

    /**
     * 更新帧逻辑
     */
    public final void update() {
        // Any exception thrown here is printed and swallowed, so a failed poll or start only skips
        // the rest of this frame's update.
        try {
            if (GameState.screenCode == 9) {
                // While handRaised is 1, every update sets the frame delay to 40, replacing the 35 set
                // by handleWaitKey.
                if (GameState.handRaised == 1) {
                    canvas.frameDelay = 40;
                }
                // Index 5 of both players' info is the raised-hand flag. When both are "1", the
                // queue is cleared, the game is started and result becomes -2.
                if (GameState.playerInfo[5].equals("1")
                        && GameState.opponentInfo[5].equals("1")) {
                    GameClient.clearQueue();
                    canvas.game.start();
                    // With result -2, drawWaitScreen matches none of its -1, 1 or 0 branches, so
                    // no battle or win/lose picture is drawn until a later value replaces it.
                    GameState.result = -2;
                }
            }
            // Every 50th frame re-sends the current screen's command: 4 on the room list, 5 on the
            // seat list and 9 on the wait screen; the server list sends nothing here. Code 5
            // matches the one queued when entering the seat list, and 9 the one queued when
            // raising a hand.
            if ((canvas.frameCounter % 50) == 0
                    && GameState.screenCode != 6) {
                if (GameState.screenCode == 7) {
                    GameClient.enqueueCommand((byte) 4);
                } else if (GameState.screenCode == 8) {
                    GameClient.enqueueCommand((byte) 5);
                } else if (GameState.screenCode == 9) {
                    GameClient.enqueueCommand((byte) 9);
                }
            }
        } catch (Exception e) {
            System.out.println("hall updataFrame!");
        }
    }

    /**
     * 处理按键事件
     * @param keyCode 按键码
     */
    public final void onKey(int keyCode) {
        // Only screens 6 to 9 react; any other screenCode ignores the key.
        if (GameState.screenCode == 6) {
            handleServerListKey(keyCode);
        } else if (GameState.screenCode == 7) {
            handleRoomListKey(keyCode);
        } else if (GameState.screenCode == 8) {
            handleSeatListKey(keyCode);
        } else if (GameState.screenCode == 9) {
            handleWaitKey(keyCode);
        }
    }

    /**
     * 处理服务器列表界面的按键
     * @param keyCode 按键码
     */
    private final void handleServerListKey(int keyCode) {
        // Arrow keys are compared on the mapped code, while -6 (forward) and -7 (back) are
        // compared on the raw key code.
        int mappedKey = canvas.mapKey(keyCode);
        if (GameState.serverCount > 0) {
            if (mappedKey == 6) {
                GameState.hostIndex++;
                // hostIndex wraps at both ends. Arrow keys act
                // only once the list has arrived.
                if (GameState.hostIndex >= GameState.serverCount) {
                    GameState.hostIndex = 0;
                }
            } else if (mappedKey == 1) {
                GameState.hostIndex--;
                if (GameState.hostIndex < 0) {
                    GameState.hostIndex = GameState.serverCount - 1;
                }
            } else if (keyCode == -6) {
                GameClient.enqueueCommand((byte) 3);
                enterRoomList();
            }
        }
        // -7 returns to the main menu even before the server list has arrived.
        switch (keyCode) {
            case -7:
                canvas.menuView.showMainMenu();
                break;
        }
    }

    /**
     * 处理房间列表界面的按键
     * @param keyCode 按键码
     */
    private final void handleRoomListKey(int keyCode) {
        // Mapped 5 and 2 step one room; 6 and 1 step one row of three, matching the three-column
        // grid of drawRoomList.
        int mappedKey = canvas.mapKey(keyCode);
        if (GameState.roomCount > 0) {
            if (mappedKey == 5) {
                GameState.roomIndex++;
                if (GameState.roomIndex > GameState.roomCount - 1) {
                    GameState.roomIndex = 0;
                }
            } else if (mappedKey == 2) {
                GameState.roomIndex--;
                if (GameState.roomIndex < 0) {
                    GameState.roomIndex = GameState.roomCount - 1;
                }
            } else if (mappedKey == 6) {
                // Overshooting does not keep the column. With roomCount 7 and roomIndex 5, adding
                // 3 gives 8, which is past the last index 6, so roomIndex becomes 0; from
                // roomIndex 1, subtracting 3 gives -2, so it jumps to room 6.
                GameState.roomIndex += 3;
                if (GameState.roomIndex > GameState.roomCount - 1) {
                    GameState.roomIndex = 0;
                }
            } else if (mappedKey == 1) {
                GameState.roomIndex -= 3;
                if (GameState.roomIndex < 0) {
                    GameState.roomIndex = GameState.roomCount - 1;
                }
            } else if (keyCode == -6) {
                GameClient.enqueueCommand((byte) 5);
                enterSeatList();
            }
        }
        // -7 queues 13 and then 2, in that order, and returns to the server list, whose loader
        // resets hostIndex to 0.
        switch (keyCode) {
            case -7:
                GameClient.enqueueCommand((byte) 13);
                GameClient.enqueueCommand((byte) 2);
                enterServerList();
                break;
        }
    }

    /**
     * 处理座位列表界面的按键
     * @param keyCode 按键码
     */
    private final void handleSeatListKey(int keyCode) {
        // selectedIndex counts seats, two per desk: even values are a desk's first seat and odd
        // values its second. GameState.seat is toggled alongside, so it keeps matching that parity
        // when the two start in step.
        int mappedKey = canvas.mapKey(keyCode);
        if (GameState.deskCount > 0) {
            if (mappedKey == 5) {
                // seat alternates between 1 and 2 (first and second seat of a desk) on each
                // single step: 1 % 2 + 1 = 2 and 2 % 2 + 1 = 1.
                GameState.seat = GameState.seat % 2 + 1;
                selectedIndex++;
                // selectedIndex covers two seats per desk, from 0 to deskCount*2-1, wrapping at both
                // ends.
                if (selectedIndex > GameState.deskCount * 2 - 1) {
                    selectedIndex = 0;
                }
            } else if (mappedKey == 2) {
                GameState.seat = GameState.seat % 2 + 1;
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = GameState.deskCount * 2 - 1;
                }
            } else if (mappedKey == 6) {
                // Up and down move 4 seats, one row of two desks. Running past the end lands on
                // index 0, seat 1; running past the start lands on the last index, seat 2.
                selectedIndex += 4;
                if (selectedIndex > GameState.deskCount * 2 - 1) {
                    selectedIndex = 0;
                    GameState.seat = 1;
                }
            } else if (mappedKey == 1) {
                selectedIndex -= 4;
                if (selectedIndex < 0) {
                    selectedIndex = GameState.deskCount * 2 - 1;
                    GameState.seat = 2;
                }
            } else if (keyCode == -6) {
                GameClient.enqueueCommand((byte) 6);
                enterWaitScreen();
            }
            // Example: selectedIndex 5 gives deskIndex 2 and is the second seat of that desk.
            GameState.deskIndex = selectedIndex / 2;
        }
        // -7 queues 4 and goes back to the room list. It works even while deskCount is 0.
        switch (keyCode) {
            case -7:
                GameClient.enqueueCommand((byte) 4);
                enterRoomList();
                break;
        }
    }

    /**
     * 处理等待界面的按键
     * @param keyCode 按键码
     */
    private final void handleWaitKey(int keyCode) {
        canvas.mapKey(keyCode);
        // Only -6 (raise hand) and -7 (leave) act here; other keys do nothing.
        if (keyCode == -6) {
            // Raising the hand: handRaised 1 marks it locally, result -1 restores the battle image,
            // and command 9 is sent.
            GameState.handRaised = 1;
            GameState.result = -1;
            canvas.frameDelay = 35;
            GameClient.enqueueCommand((byte) 9);
        } else if (keyCode == -7) {
            // Clears GameClient's queue first, then queues 5, the command the seat list also
            // polls, and returns there.
            GameClient.clearQueue();
            GameClient.enqueueCommand((byte) 5);
            enterSeatList();
        }
    }

    /**
     * 渲染界面
     * @param graphics 图形对象
     */
    public final void render(Graphics graphics) {
        // The white fill covers the whole screen before any screen draws, including when an error
        // is shown.
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        try {
            // A non-null GameState.lastError hands drawing to the menu view's error display in
            // place of any hall screen.
            if (!hasError()) {
                if (GameState.screenCode == 6) {
                    drawServerList(graphics);
                } else if (GameState.screenCode == 7) {
                    drawRoomList(graphics);
                } else if (GameState.screenCode == 8) {
                    drawSeatList(graphics);
                } else if (GameState.screenCode == 9) {
                    drawWaitScreen(graphics);
                }
            } else {
                canvas.menuView.showError();
            }
        } catch (Exception e) {
            System.out.println("paint hall wrong");
        }
        Runtime.getRuntime().gc();
    }

    /**
     * 加载服务器列表界面所需图片
     */
    private final void loadServerListImages() {
        // Message 1 from GameState.pickMessage becomes the hint. trim() makes a whitespace-only
        // message count as blank too.
        this.notice = GameState.pickMessage((byte) 1);
        if (this.notice.trim().equals("")) {
            this.notice = "\u4e3a\u4ec0\u4e48\u603b\u662f\u63d0\u793a\u8fdb\u884c\u7f51\u7edc\u8fde\u63a5\uff1f\u5982\u679c\u60a8\u4f7f\u7528\u7684\u662f\u7c7b\u4f3cNokia6600\u7684\u673a\u5668\uff0c\u60a8\u53ea\u8981\u5728\u7a0b\u5e8f\u7ba1\u7406\u4e2d\u5bf9\u672c\u7a0b\u5e8f\u8fdb\u884c\u8fde\u7f51\u53c2\u6570\u7684\u8bbe\u7f6e\u5373\u53ef\uff0e";
        }
        // The pointer starts on the first server each time the list is entered.
        GameState.hostIndex = 0;
        // Each image field is passed to GameUtil.getImageOrLoad with its resource path and
        // reassigned from the result. The room, seat and wait loaders do the same for their own
        // sets, and releaseImages nulls them all.
        this.okImage = GameUtil.getImageOrLoad(this.okImage, "/img/button/ok.png");
        this.returnImage = GameUtil.getImageOrLoad(this.returnImage, "/img/button/return.png");
        this.sjImage = GameUtil.getImageOrLoad(this.sjImage, "/img/hall/sj.png");
        this.background = GameUtil.getImageOrLoad(this.background, "/img/help/bg.png");
        this.pointer = GameUtil.getImageOrLoad(this.pointer, "/img/hall/pointer.png");
        this.waitImage = GameUtil.getImageOrLoad(this.waitImage, "/img/hall/wait.png");
    }

    /**
     * 加载房间列表界面所需图片
     */
    private final void loadRoomListImages() {
        // Leaves roomCount and roomIndex untouched, so returning from the seat list keeps the room
        // that was selected.
        this.okImage = GameUtil.getImageOrLoad(this.okImage, "/img/button/ok.png");
        this.returnImage = GameUtil.getImageOrLoad(this.returnImage, "/img/button/return.png");
        this.sjImage = GameUtil.getImageOrLoad(this.sjImage, "/img/hall/sj.png");
        this.background = GameUtil.getImageOrLoad(this.background, "/img/help/bg.png");
        this.roomImage = GameUtil.getImageOrLoad(this.roomImage, "/img/hall/room.png");
        this.pointer = GameUtil.getImageOrLoad(this.pointer, "/img/hall/pointer.png");
        this.waitImage = GameUtil.getImageOrLoad(this.waitImage, "/img/hall/wait.png");
    }

    /**
     * 加载座位列表界面所需图片
     */
    private final void loadSeatListImages() {
        // With zero desks, the seat list shows the loading hint until new data sets deskCount. Null
        // playerInfo[0] and opponentInfo[0] make the wait screen do the same for player info, and
        // result -1 selects battleImage there.
        GameState.deskCount = 0;
        GameState.result = -1;
        GameState.playerInfo[0] = null;
        GameState.opponentInfo[0] = null;
        this.okImage = GameUtil.getImageOrLoad(this.okImage, "/img/button/ok.png");
        this.returnImage = GameUtil.getImageOrLoad(this.returnImage, "/img/button/return.png");
        this.sjImage = GameUtil.getImageOrLoad(this.sjImage, "/img/hall/sj.png");
        this.background = GameUtil.getImageOrLoad(this.background, "/img/help/bg.png");
        this.deskImage = GameUtil.getImageOrLoad(this.deskImage, "/img/hall/desk.png");
        this.pointer = GameUtil.getImageOrLoad(this.pointer, "/img/hall/pointer.png");
        this.headIcon = GameUtil.getImageOrLoad(this.headIcon, "/img/hall/headicon.png");
        this.waitImage = GameUtil.getImageOrLoad(this.waitImage, "/img/hall/wait.png");
    }

    /**
     * 加载等待界面所需图片
     */
    private final void loadWaitImages() {
        // Loads what drawWaitScreen, drawLeftPlayer and drawRightPlayer use.
        this.raiseHandImage = GameUtil.getImageOrLoad(this.raiseHandImage, "/img/hall/raisehand.png");
        this.returnImage = GameUtil.getImageOrLoad(this.returnImage, "/img/button/return.png");
        this.background = GameUtil.getImageOrLoad(this.background, "/img/help/bg.png");
        this.headIcon = GameUtil.getImageOrLoad(this.headIcon, "/img/hall/headicon.png");
        this.handUpImage = GameUtil.getImageOrLoad(this.handUpImage, "/img/hall/handup.png");
        this.battleImage = GameUtil.getImageOrLoad(this.battleImage, "/img/hall/duizhan.png");
        this.winLoseImage = GameUtil.getImageOrLoad(this.winLoseImage, "/img/hall/winandlose.png");
        this.waitImage = GameUtil.getImageOrLoad(this.waitImage, "/img/hall/wait.png");
        // Clears both hand flags and handRaised, so a raised hand from an earlier wait does not carry
        // into this one.
        GameState.playerInfo[5] = "0";
        GameState.opponentInfo[5] = "0";
        GameState.handRaised = 0;
    }

    /**
     * 进入服务器列表界面
     */
    public final void enterServerList() {
        // menuView.prepareScreen runs before the images load. The same four steps repeat in each
        // enter method.
        canvas.menuView.prepareScreen();
        loadServerListImages();
        // screenCode selects the key handler, the draw method and the polled command; it is set
        // after the screen's images are loaded.
        GameState.screenCode = 6;
        // Points canvas.screen at the hall instance held by the canvas, which is then the screen
        // the canvas uses.
        canvas.screen = canvas.hall;
    }

    /**
     * 进入房间列表界面
     */
    public final void enterRoomList() {
        canvas.menuView.prepareScreen();
        loadRoomListImages();
        GameState.screenCode = 7;
        canvas.screen = canvas.hall;
    }

    /**
     * 进入座位列表界面
     */
    public final void enterSeatList() {
        canvas.menuView.prepareScreen();
        loadSeatListImages();
        GameState.screenCode = 8;
        canvas.screen = canvas.hall;
    }

    /**
     * 进入等待界面
     */
    public final void enterWaitScreen() {
        canvas.menuView.prepareScreen();
        loadWaitImages();
        GameState.screenCode = 9;
        canvas.screen = canvas.hall;
    }

    /**
     * 联网对局结束或退出后回到等待界面，界面按 GameState.result 显示胜负
     */
    public final void checkEnd() {
        // Entering the wait screen reloads its images and clears the hand flags but leaves
        // GameState.result as it is. drawWaitScreen then shows the win or lose picture for that
        // result.
        enterWaitScreen();
    }

    /**
     * Reports whether GameState.lastError holds anything; render checks it on every frame.
     */
    private final boolean hasError() {
        if (GameState.lastError == null) {
            return false;
        }
        return true;
    }

    /**
     * 绘制加载提示
     * @param g 图形对象
     * @param text 提示文本
     */
    private final void drawLoadingHint(Graphics g, String text) {
        // The wait picture is centred at the top, and the red text sits on baseline 60, over the
        // progress bar.
        g.drawImage(this.waitImage, GameState.screenWidth / 2, 28, Graphics.HCENTER | Graphics.TOP);
        g.setColor(255, 0, 0);
        g.drawString(text, GameState.screenWidth / 2, 60, Graphics.BASELINE | Graphics.HCENTER);
        g.drawRect(33, 50, 109, 8);
        g.setColor(255, 255, 255);
        // The bar outline spans x 33 to 142. The white fill grows 9 px per frame over 13 steps,
        // from 0 to 108 px, then restarts; for example, frameCounter 27 gives 27 % 13 = 1, a 9-px
        // fill.
        g.fillRect(34, 51, canvas.frameCounter % 13 * 9, 7);
    }

    /**
     * 绘制服务器列表
     * @param g 图形对象
     */
    private final void drawServerList(Graphics g) {
        g.drawImage(this.background, 0, 0, 0);
        g.setColor(130, 183, 254);
        g.fillRect(26, 167, 124, 21);
        g.setColor(0xFF6600);
        // The bold font draws the title and also sets the row height and the width used to place
        // each online count.
        Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(boldFont);
        g.drawString("\u670d\u52a1\u5668\u5217\u8868", GameState.screenWidth / 2, 3, Graphics.HCENTER | Graphics.TOP);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        if (GameState.serverCount > 0) {
            g.setColor(0xFFFFFF);
            int rowY = 50;
            // A row is drawn for every entry of serverNames, starting at y 50, one bold-font
            // height apart. onlineCounts is read at the same index.
            for (int rows = 0; rows < GameState.serverNames.length; ++rows) {
                g.drawString(GameState.serverNames[rows], 33, rowY, Graphics.TOP | Graphics.LEFT);
                // The count starts 7 px to the right of the name: 33, plus the name's bold-font
                // width, plus 7.
                int textWidth = 33 + (boldFont.stringWidth(GameState.serverNames[rows]) + 7);
                g.drawString(String.valueOf(GameState.onlineCounts[rows]) + "\u4eba", textWidth, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += boldFont.getHeight();
            }
            // The pointer's y uses the same row formula, 50 plus hostIndex row heights, so it
            // lines up with the selected name.
            canvas.drawClippedImage(g, 20, 50
                    + boldFont.getHeight() * GameState.hostIndex, 12,
                    this.pointer, 0);
            g.drawImage(this.sjImage, GameState.screenWidth / 2, GameState.screenHeight - 20,
                    Graphics.BOTTOM | Graphics.LEFT);
        } else {
            drawLoadingHint(g, "\u8bf7\u6c42\u670d\u52a1\u5668\u5217\u8868");
            // The notice is wrapped in a one-element array because drawWrappedText takes an array
            // of strings.
            String[] noticeText = {this.notice};
            canvas.menuView.drawWrappedText(g, noticeText,
                    25, 75, 130);
        }
        g.drawImage(this.okImage, 0, GameState.screenHeight - 3,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(this.returnImage, GameState.screenWidth, GameState.screenHeight - 3,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 绘制房间列表
     * @param g 图形对象
     */
    private final void drawRoomList(Graphics g) {
        g.drawImage(this.background, 0, 0, 0);
        g.drawImage(this.returnImage, GameState.screenWidth, GameState.screenHeight - 3,
                Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(this.okImage, 0, GameState.screenHeight - 3,
                Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0xFF6600);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("\u623f\u95f4\u5217\u8868", GameState.screenWidth / 2, 3, Graphics.HCENTER | Graphics.TOP);
        String roomName = "";
        if (GameState.roomCount > 0) {
            // The grid has three columns at 46 px by 39 px, starting from (26, 45). It is laid out
            // only while either coordinate array is null; releaseImages nulls them.
            if (xPositions == null || yPositions == null) {
                layoutGrid(26, 45,
                        46, 39,
                        3, GameState.roomCount);
            }
            g.setColor(0);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL));
            // Bet values 0 and 1 have fixed names; other values show the number followed by a
            // suffix. The room's player count from roomPlayers comes after the name.
            if (GameState.betValues[GameState.roomIndex] == 0) {
                roomName = "\u7ec3\u624b\u623f";
            } else if (GameState.betValues[GameState.roomIndex] == 1) {
                roomName = "\u666e\u901a\u623f\u95f4";
            } else {
                roomName = String.valueOf(GameState.betValues[GameState.roomIndex]) + "\u53cc\u500d\u623f\u95f4";
            }
            // The label reads the selected room's values, so betValues and roomPlayers need at
            // least roomCount entries.
            g.drawString(roomName + "   " + GameState.roomPlayers[GameState.roomIndex] + "\u4eba", GameState.screenWidth / 2, 185,
                    Graphics.BASELINE | Graphics.HCENTER);
            g.drawImage(this.sjImage, GameState.screenWidth / 2, GameState.screenHeight - 40,
                    Graphics.BOTTOM | Graphics.LEFT);
            // The clip is 117 px high, three rows of 39, so only one page of nine rooms shows.
            g.setClip(26, 45, 138, 117);
            // 每页显示 9 个房间（3 行），按当前页上移
            g.translate(0, 0
                    - (GameState.roomIndex - GameState.roomIndex % 9) / 9
                    * 3 * 39);
            // Example: roomIndex 10 is on page 1, so everything moves up 117 px, and room 9, laid
            // out at y 162, is drawn at y 45.
            for (int roomNo = 0; roomNo < GameState.roomCount; roomNo++) {
                g.drawImage(this.roomImage, xPositions[roomNo], yPositions[roomNo], 0);
                // Room numbers start at 0 and are centred 22 px right of and 12 px below each
                // tile's corner.
                g.drawString(String.valueOf(roomNo), xPositions[roomNo]
                        + 22, yPositions[roomNo]
                        + 12, Graphics.TOP
                        | Graphics.HCENTER);
            }
            // The clip is reset before the pointer so it can be drawn 13 px above a tile, outside
            // the list area, while the page translation still applies.
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            canvas.drawClippedImage(g, xPositions[GameState.roomIndex]
                    + 10, yPositions[GameState.roomIndex]
                    - 13, 12, this.pointer,
                    1);
        } else {
            drawLoadingHint(g, "\u8bf7\u6c42\u623f\u95f4\u5217\u8868");
            // Message 0 is shown under the loading bar on the room, seat and wait screens.
            String[] noticeText = {GameState.pickMessage((byte) 0)};
            canvas.menuView.drawWrappedText(g, noticeText,
                    25, 75, 130);
            g.setColor(130, 183, 254);
            g.fillRect(26, 167, 124, 21);
        }
        // The clip is reset to the full screen on both paths before returning.
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * 绘制座位列表（桌子显示）
     * @param g 图形对象
     */
    private final void drawSeatList(Graphics g) {
        g.drawImage(this.background, 0, 0, 0);
        g.drawImage(this.returnImage, GameState.screenWidth, GameState.screenHeight - 3,
                Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(this.okImage, 0, GameState.screenHeight - 3,
                Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0xFF6600);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("\u5ea7\u4f4d\u5217\u8868", GameState.screenWidth / 2, 3, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        if (GameState.deskCount > 0) {
            if (GameState.seat == 1) {
                // seat picks which seat's label to show; a value of "-1" draws nothing.
                if (!GameState.firstSeatNames[GameState.deskIndex]
                        .equals("-1")) {
                    g.drawString(GameState.firstSeatNames[GameState.deskIndex],
                            GameState.screenWidth / 2, 185, Graphics.BASELINE | Graphics.HCENTER);
                }
            } else if (!GameState.secondSeatNames[GameState.deskIndex]
                    .equals("-1")) {
                g.drawString(GameState.secondSeatNames[GameState.deskIndex],
                        GameState.screenWidth / 2, 185, Graphics.BASELINE | Graphics.HCENTER);
            }
            // Desks go in two columns, 69 px by 38 px, starting from (22, 47).
            if (xPositions == null || yPositions == null) {
                layoutGrid(22, 47,
                        69, 38,
                        2, GameState.deskCount);
            }
            g.drawImage(this.sjImage, GameState.screenWidth / 2, GameState.screenHeight - 40,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0, 0, 0);
            // The 114-px clip height is three rows of 38, one page of six desks.
            g.setClip(22, 47, 138, 114);
            // 每页显示 6 张桌子（3 行），按当前页上移
            int translateY = (GameState.deskIndex - GameState.deskIndex % 6) / 6;
            g.translate(0, 0 - translateY * 38
                    * 3);
            // Example: deskIndex 7 is on page 1, so translateY is 1 and the grid moves up 114 px;
            // desk 6, laid out at y 161, is drawn at y 47.
            for (int i = 0; i < GameState.deskCount; i++) {
                g.drawImage(this.deskImage, xPositions[i], yPositions[i], 0);
                // Desk numbers start at 0 and are centred 30 px into the tile.
                g.drawString(String.valueOf(i), xPositions[i]
                        + 30, yPositions[i]
                        + 2, Graphics.TOP
                        | Graphics.HCENTER);
            }
            for (int i = 0; i < GameState.deskCount; i++) {
                // Heads are drawn only for desks whose y falls on the current page, from 47 +
                // translateY*114 up to but not including 161 + translateY*114. A head value of -1
                // leaves the first seat empty.
                if (GameState.firstSeatHeads[i] != -1
                        && yPositions[i] < 47
                                + 114 + translateY
                                * 38
                                * 3
                        && yPositions[i] >= 47 + translateY
                                * 38
                                * 3) {
                    // A 16 x 27 clip over the first seat replaces the page clip. Redrawing the
                    // background shifted down by one page height puts it back at the screen origin
                    // under the translation, so the desk picture inside the slot is covered before
                    // the head is drawn.
                    g.setClip(xPositions[i], yPositions[i]
                            - 3,
                            16,
                            27);
                    g.drawImage(this.background, 0, translateY
                            * 38
                            * 3, 0);
                    // headIcon is a strip of 16-px frames; shifting left by value*16 shows frame
                    // number value inside the 16-px clip. Example: firstSeatHeads[i] 2 draws from x-32 and
                    // shows the third frame. A value of -1 skips the slot.
                    g.drawImage(this.headIcon, xPositions[i]
                            - GameState.firstSeatHeads[i] * 16, yPositions[i]
                            + 2, 20);
                }
                // The second seat uses the same page test and the same steps, 46 px further right.
                if (GameState.secondSeatHeads[i] != -1
                        && yPositions[i] < 47 + 114
                                + translateY
                                * 38
                                * 3
                        && yPositions[i] >= 47 + translateY
                                * 38
                                * 3) {
                    g.setClip(xPositions[i]
                            + 46,
                            yPositions[i]
                                    - 3,
                            16,
                            27);
                    g.drawImage(this.background, 0, translateY
                            * 38
                            * 3, 0);
                    g.drawImage(this.headIcon, xPositions[i]
                            + 46
                            - GameState.secondSeatHeads[i]
                            * 16,
                            yPositions[i]
                                    + 2, 20);
                }
            }
            // The pointer sits 13 px above the desk, 3 px right of the desk's x for seat 1 and 50
            // px right for seat 2, in the page's translated coordinates.
            if (GameState.deskIndex >= 0) {
                if (GameState.seat == 1) {
                    canvas.drawClippedImage(g, xPositions[GameState.deskIndex]
                                    + 3,
                            yPositions[GameState.deskIndex]
                                    - 13,
                            12, this.pointer,
                            1);
                } else {
                    canvas.drawClippedImage(g, xPositions[GameState.deskIndex]
                                    + 50,
                            yPositions[GameState.deskIndex]
                                    - 13,
                            12, this.pointer,
                            1);
                }
            }
        } else {
            drawLoadingHint(g, "\u8bf7\u6c42\u5ea7\u4f4d\u5217\u8868");
            String[] noticeText = {GameState.pickMessage((byte) 0)};
            canvas.menuView.drawWrappedText(g, noticeText,
                    25, 75, 130);
            g.setColor(130, 183, 254);
            g.fillRect(26, 167, 124, 21);
        }
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * 绘制等待界面
     * @param g 图形对象
     */
    private final void drawWaitScreen(Graphics g) {
        g.drawImage(this.background, 0, 0, 0);
        g.setColor(130, 183, 254);
        g.fillRect(26, 167, 124, 21);
        g.setColor(0xFF6600);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("\u7b49\u5f85\u5bf9\u624b", GameState.screenWidth / 2, 3, Graphics.HCENTER | Graphics.TOP);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        // playerInfo[0] stays null from loadSeatListImages until the player's info is set again,
        // and until then only the loading hint shows.
        if (GameState.playerInfo[0] != null) {
            // result picks the top picture: -1 shows battleImage, 1 the first 88 px of
            // winLoseImage and 0 the part from 88 px on. Drawing at -46 under a clip that starts
            // at 42 shows image columns 88 to 175.
            if (GameState.result == -1) {
                g.drawImage(this.battleImage, 42,
                        41, 0);
            } else if (GameState.result == 1) {
                g.setClip(42,
                        41, 88,
                        31);
                g.drawImage(this.winLoseImage, 42,
                        41, 0);
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            } else if (GameState.result == 0) {
                g.setClip(42,
                        41, 88,
                        31);
                g.drawImage(this.winLoseImage, -46,
                        41, 0);
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            }
            g.setColor(0xFFFFFF);
            // The local player is drawn on the left for seat 1 and on the right for seat 2; the
            // opponent takes the other side.
            if (GameState.seat == 1) {
                drawLeftPlayer(g, GameState.playerInfo);
                // The hand is also drawn from handRaised, so it appears as soon as the key is
                // pressed, even while playerInfo[5] is still 0.
                if (GameState.handRaised == 1) {
                    g.setClip(60,
                            77,
                            15,
                            16);
                    g.drawImage(this.handUpImage,
                            60,
                            77, 0);
                    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                }
            } else if (GameState.seat == 2) {
                drawRightPlayer(g, GameState.playerInfo);
                if (GameState.handRaised == 1) {
                    g.setClip(97,
                            77,
                            15,
                            16);
                    g.drawImage(this.handUpImage,
                            82,
                            77, 0);
                    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                }
            }
            // No opponent is drawn while opponentInfo[0] is null or the string -1.
            if (GameState.opponentInfo[0] != null
                    && !GameState.opponentInfo[0]
                            .equals("-1")) {
                if (GameState.seat == 1) {
                    drawRightPlayer(g, GameState.opponentInfo);
                } else if (GameState.seat == 2) {
                    drawLeftPlayer(g, GameState.opponentInfo);
                }
            }
        } else {
            drawLoadingHint(g, "\u7b49\u5f85\u5bf9\u624b");
            String[] noticeText = {GameState.pickMessage((byte) 0)};
            canvas.menuView.drawWrappedText(g, noticeText,
                    25, 75, 130);
        }
        // The raise-hand and return buttons are drawn on both paths.
        g.drawImage(this.raiseHandImage, 0,
                GameState.screenHeight - 3,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(this.returnImage, GameState.screenWidth,
                GameState.screenHeight - 3,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 绘制左侧玩家信息
     * @param g 图形对象
     * @param playerInfo 玩家信息数组
     */
    private final void drawLeftPlayer(Graphics g, String[] playerInfo) {
        // playerInfo holds the name at 0, the head frame at 2, two text lines at 3 and 4 and the
        // hand flag at 5; other indices are not read here.
        g.setClip(33,
                73,
                16,
                15);
        // Uses the same 16-px head strip as the seat list: frame n is drawn from 33 - n*16, so it
        // lands in the 16 x 15 clip at x 33.
        g.drawImage(this.headIcon, 33
                - Integer.parseInt(playerInfo[2])
                * 16,
                73, 0);
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.drawString(playerInfo[0],
                46,
                101,
                Graphics.HCENTER | Graphics.TOP);
        g.drawString(playerInfo[3],
                45,
                115,
                Graphics.HCENTER | Graphics.TOP);
        g.drawString(playerInfo[4],
                45,
                129,
                Graphics.HCENTER | Graphics.TOP);
        // Shows the first 15 px of handUpImage, drawn at its own x of 60.
        if (playerInfo[5].equals("1")) {
            g.setClip(60,
                    77,
                    15,
                    16);
            g.drawImage(this.handUpImage, 60,
                    77, 0);
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        }
    }

    /**
     * 绘制右侧玩家信息
     * @param g 图形对象
     * @param playerInfo 玩家信息数组
     */
    private final void drawRightPlayer(Graphics g, String[] playerInfo) {
        g.setClip(118,
                73,
                16,
                15);
        // The head clip is at x 118, mirroring the left side's 33.
        g.drawImage(this.headIcon, 118
                - Integer.parseInt(playerInfo[2])
                * 16,
                73, 0);
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.drawString(playerInfo[0],
                125,
                101,
                Graphics.HCENTER | Graphics.TOP);
        g.drawString(playerInfo[3],
                130,
                115,
                Graphics.HCENTER | Graphics.TOP);
        g.drawString(playerInfo[4],
                130,
                129,
                Graphics.HCENTER | Graphics.TOP);
        // Here the image starts at 82 while the clip starts at 97, so columns 15 to 29 of
        // handUpImage show, a different part from the one the left side draws.
        if (playerInfo[5].equals("1")) {
            g.setClip(97,
                    77,
                    15,
                    16);
            g.drawImage(this.handUpImage,
                    82,
                    77, 0);
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        }
    }

    /**
     * 布局座位位置坐标
     * @param startX 起始X坐标
     * @param startY 起始Y坐标
     * @param spacingX X方向间距
     * @param spacingY Y方向间距
     * @param columns 列数
     * @param count 总数
     */
    private final void layoutGrid(int startX, int startY, int spacingX, int spacingY, int columns, int count) {
        // The arrays are replaced with exactly count entries, and count 0 gives empty arrays.
        // columns must be positive; both callers pass 3 or 2.
        xPositions = new int[count];
        yPositions = new int[count];
        // Fills the full rows first, then the remainder on row j. Example: count 7 and columns 3
        // give j = 2, so indices 0..5 go on rows 0 and 1 and index 6 goes at column 0 of row 2.
        // With the room grid (26, 45, 46, 39) that is (26, 123).
        int j = count / columns;
        for (int row = 0; row < j; row++) {
            for (int col = 0; col < columns; col++) {
                xPositions[row * columns + col] = startX + col * spacingX;
                yPositions[row * columns + col] = startY + row * spacingY;
            }
        }
        // 最后一行不足一整行的部分
        for (int i = count - count % columns; i < count; i++) {
            // i - j * columns is the column within the partial row. The loop is empty when count
            // divides evenly by columns.
            xPositions[i] = startX + (i - j * columns) * spacingX;
            // The partial row sits at row j, one row below the last full row.
            yPositions[i] = startY + j * spacingY;
        }
    }
}
