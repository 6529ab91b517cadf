/*
 * Draws and handles keys for the logo, main menu, help, about, loading and error views, choosing
 * each by the shared GameState.screenCode (0 logo, 1 menu, 2 help, 3 about, 5 error, 14 loading).
 * Every show method first calls prepareScreen, then loads that view's images and text, then sets
 * screenCode and canvas.screen. The canvas loop calls onKey, update and render, and each of these
 * switches on screenCode. Help and about share one scrolling key handler and the text wrapper,
 * which pass state back and forth through scrollY and textHeight.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameUtil;

public final class GameMenuScreen extends BaseScreen {
   private GameCanvas canvas;
   private LoginForm loginForm;
   private String message;
   private Image mainBg;
   private Image cursor;
   /**
    * Cursor position, 0 to 4, over the five menu entries. The cursor is drawn at y = 82 + 23 *
    * menuIndex, so entry 2 sits at 128.
    */
   private byte menuIndex;
   private Image logoImage;
   private Image logoFadeImage;
   /**
    * Half-width of the logo's reveal band; it grows by 5 on each update while the logo shows.
    */
   private int slideX;
   private byte logoPhase;
   private Image helpBg;
   private Image aboutBg;
   private String[] aboutLines;
   private String[] helpLines;
   /**
    * Offset added to each text row's y. It is 0 at the top and falls in steps of 4 as the text
    * scrolls up.
    */
   public int scrollY;
   /**
    * Set by drawWrappedText to the y below the last row, measured without scrollY. onHelpKey and
    * the scroll markers use 168 - textHeight as the lowest scrollY.
    */
   private int textHeight;
   private Image okButton;
   private Image returnButton;
   private Image scrollButton;
   private Image scrollButtonWhite;

   public GameMenuScreen(GameCanvas canvas) {
      this.canvas = canvas;
   }

   /**
    * Called through canvas.resetAll on every screen change, so only the next view's images stay
    * referenced. The empty text arrays make drawWrappedText draw nothing until a load method fills
    * them.
    */
   public final void releaseImages() {
      this.okButton = null;
      this.returnButton = null;
      this.mainBg = null;
      this.cursor = null;
      this.logoImage = null;
      this.logoFadeImage = null;
      this.helpBg = null;
      this.scrollButton = null;
      this.scrollButtonWhite = null;
      this.helpLines = new String[0];
      this.aboutLines = new String[0];
      this.scrollY = 0;
      Runtime.getRuntime().gc();
   }

   public final void update() {
      // Only the logo animates; the other views change only on keys.
      if(GameState.screenCode == 0) {
         this.slideX += 5;
      }

   }

   public final void render(Graphics graphics) {
      // Clears to white before every view. The colour stays white, so the first fillRect in
      // drawLoading draws a white box.
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
      if(GameState.screenCode == 1) {
         this.drawMainMenu(graphics);
      } else if(GameState.screenCode == 3) {
         this.drawAbout(graphics);
      } else if(GameState.screenCode == 2) {
         this.drawHelp(graphics);
      } else if(GameState.screenCode == 14) {
         this.drawLoading(graphics);
      } else if(GameState.screenCode == 0) {
         this.drawLogo(graphics);
      } else if(GameState.screenCode == 5) {
         this.drawError(graphics);
      }

      Runtime.getRuntime().gc();
   }

   private final void drawLoading(Graphics graphics) {
      graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      graphics.setFont(this.canvas.font);
      graphics.fillRect(30, 80, 115, 50);
      graphics.setColor(0);
      graphics.drawRect(30, 80, 115, 50);
      graphics.setColor(255, 0, 0);
      graphics.drawString("正在装载资源...", 90, 105, 65);
   }

   private final void drawMainMenu(Graphics graphics) {
      graphics.drawImage(this.mainBg, 0, 0, 0);
      graphics.drawImage(this.cursor, 35, 82 + this.menuIndex * 23, 20);
      graphics.setColor(16736256);
      graphics.setFont(Font.getFont(32, 2, 8));
      graphics.drawString("v1.004", GameState.screenWidth / 2, 202, 65);
   }

   private final void drawError(Graphics graphics) {
      graphics.setColor(16711680);
      graphics.drawString(this.message, GameState.screenWidth / 2, GameState.screenHeight / 2, 65);
      // Anchor 36 is BOTTOM|LEFT, so the button sits 3 pixels above the bottom-left corner.
      graphics.drawImage(this.okButton, 0, GameState.screenHeight - 3, 36);
   }

   private final void drawAbout(Graphics graphics) {
      graphics.drawImage(this.aboutBg, GameState.screenWidth / 2, 0, 17);
      // Limits text to rows 70 to 174, so scrolled rows outside that band are cut off.
      graphics.setClip(0, 70, GameState.screenWidth, 105);
      graphics.setColor(0);
      this.drawWrappedText(graphics, this.aboutLines, 25, 70, 120);
      graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      graphics.drawImage(this.okButton, 0, GameState.screenHeight - 3, 36);
      graphics.drawImage(this.returnButton, GameState.screenWidth, GameState.screenHeight - 3, 40);
      graphics.drawImage(this.scrollButton, GameState.screenWidth / 2, GameState.screenHeight - 18, 33);
      graphics.setColor(16777215);
      // A white block covers the upper part of the scroll button when the text is at its top
      // (scrollY >= 0), and the lower part at the bottom limit. Between the two, neither part is
      // covered; if the text is short enough to be at both limits, only the upper part is covered.
      if(this.scrollY >= 0) {
         graphics.fillRect(GameState.screenWidth / 2 - 3, GameState.screenHeight - 31, 8, 6);
      } else if(this.scrollY <= 168 - this.textHeight) {
         graphics.fillRect(GameState.screenWidth / 2 - 3, GameState.screenHeight - 24, 8, 6);
      }

   }

   private final void drawHelp(Graphics graphics) {
      graphics.drawImage(this.helpBg, 0, 0, 0);
      graphics.setColor(130, 183, 254);
      graphics.fillRect(26, 167, 124, 21);
      graphics.setColor(16737792);
      graphics.setFont(Font.getFont(32, 1, 8));
      graphics.drawString("游戏帮助", GameState.screenWidth / 2, 2, 17);
      // Help text shows between y 40 and 159. The scroll markers below follow drawAbout's rules,
      // drawn in the band colour instead of white.
      graphics.setClip(0, 40, GameState.screenWidth, 120);
      graphics.setColor(16777215);
      this.drawWrappedText(graphics, this.helpLines, 25, 40, 120);
      graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      graphics.drawImage(this.okButton, 0, GameState.screenHeight - 3, 36);
      graphics.drawImage(this.returnButton, GameState.screenWidth, GameState.screenHeight - 3, 40);
      graphics.drawImage(this.scrollButtonWhite, GameState.screenWidth / 2, GameState.screenHeight - 34, 33);
      graphics.setColor(130, 183, 254);
      if(this.scrollY >= 0) {
         graphics.fillRect(GameState.screenWidth / 2 - 3, GameState.screenHeight - 47, 8, 6);
      } else if(this.scrollY <= 168 - this.textHeight) {
         graphics.fillRect(GameState.screenWidth / 2 - 3, GameState.screenHeight - 40, 8, 6);
      }

   }

   private final void drawLogo(Graphics graphics) {
      // The clip is a vertical band centred on the screen and 2 * slideX wide, so the logo is
      // revealed from the middle outward by 10 pixels per frame.
      graphics.setClip(GameState.screenWidth / 2 - this.slideX, 0, 2 * this.slideX, GameState.screenHeight);
      if(this.logoPhase == 1) {
         graphics.drawImage(this.logoImage, GameState.screenWidth / 2, GameState.screenHeight / 2, 3);
      } else if(this.logoPhase == 2) {
         graphics.drawImage(this.logoFadeImage, GameState.screenWidth / 2, GameState.screenHeight / 2, 3);
      }

      // Once the band is past full width, the logo ends. On a 176-pixel-wide screen this happens
      // when slideX reaches 100, on the 20th update. The main menu then opens from inside paint,
      // and command 17 is queued.
      if(this.slideX > GameState.screenWidth / 2 + 10) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
         this.slideX = 0;
         this.showMainMenu();
         GameClient.enqueueCommand((byte)17);
      }

   }

   public final void onKey(int keyCode) {
      // Help (2) and about (3) share onHelpKey; the loading view (14) ignores keys.
      if(GameState.screenCode == 1) {
         this.onMainMenuKey(keyCode);
      } else if(GameState.screenCode != 3 && GameState.screenCode != 2) {
         if(GameState.screenCode == 0) {
            this.onLogoKey(keyCode);
         } else if(GameState.screenCode == 5) {
            this.onErrorKey(keyCode);
         }
      } else {
         this.onHelpKey(keyCode);
      }

   }

   private final void onMainMenuKey(int keyCode) {
      int action;
      // FIRE (8), or key code -6 (the left soft key on FullCanvas), picks the entry: 0 starts a
      // single-player game, 1 opens the network login form, 2 help, 3 about, 4 exits.
      if((action = this.canvas.mapKey(keyCode)) == 8 || keyCode == -6) {
         switch(this.menuIndex) {
         case 0:
            GameState.networked = false;
            this.canvas.game.start();
            return;
         case 1:
            GameState.networked = true;
            this.openLoginForm();
            return;
         case 2:
            this.showHelp();
            return;
         case 3:
            this.showAbout();
            return;
         case 4:
            this.canvas.midlet.exitGame();
            return;
         default:
            return;
         }
      } else if(action == 1) {
         if(this.menuIndex > 0) {
            --this.menuIndex;
            return;
         }

         this.menuIndex = 4;
      } else if(action == 6) {
         if(this.menuIndex < 4) {
            ++this.menuIndex;
            return;
         }

         this.menuIndex = 0;
      }

   }

   private final void onErrorKey(int keyCode) {
      int action;
      // Acts only while an error code is set. Codes 80, 81 and 72 return to the seat list, and 77
      // goes to the wait screen. Code 94 queues command 2 and goes to the server list; any other
      // code resets to the main menu.
      if(((action = this.canvas.mapKey(keyCode)) == 8 || keyCode == -6) && GameState.lastError != null) {
         if(GameState.lastError.equals("80")) {
            this.canvas.hall.enterSeatList();
         } else if(GameState.lastError.equals("81")) {
            this.canvas.hall.enterSeatList();
         } else if(GameState.lastError.equals("72")) {
            this.canvas.hall.enterSeatList();
         } else if(GameState.lastError.equals("77")) {
            this.canvas.hall.enterWaitScreen();
         } else if(GameState.lastError.equals("94")) {
            GameClient.enqueueCommand((byte)2);
            this.canvas.hall.enterServerList();
         } else {
            this.canvas.resetAll();
            this.showMainMenu();
         }

         // Clearing the code means the still-held key does nothing on later frames, since the null
         // check above then fails.
         GameState.lastError = null;
      }

   }

   private final void onHelpKey(int keyCode) {
      int action;
      // Confirm, or soft key -6 or -7, goes back to the main menu. DOWN and UP move the text 4
      // pixels, kept between 0 and 168 - textHeight.
      if((action = this.canvas.mapKey(keyCode)) == 8 || keyCode == -6 || keyCode == -7) {
         this.showMainMenu();
      } else if(action == 6) {
         // The test comes before the step. With textHeight 250 the bound is -82; -80 still passes
         // the test, so scrolling stops at -84.
         if(this.scrollY > 168 - this.textHeight) {
            this.scrollY -= 4;
         }
      } else if(action == 1 && this.scrollY < 0) {
         this.scrollY += 4;
      }

   }

   private final void onLogoKey(int keyCode) {
      int action;
      if((action = this.canvas.mapKey(keyCode)) == 8 || keyCode == -6) {
         // Jumps the reveal to full width. While the key is held, this repeats every frame and
         // slideX only reaches half width + 5. The logo therefore ends on the third frame after
         // release, when slideX reaches half width + 15.
         this.slideX = GameState.screenWidth / 2;
      }

   }

   private final void loadLogo() {
      this.logoPhase = 1;
      this.slideX = 0;
      this.logoImage = GameUtil.getImageOrLoad(this.logoImage, "/img/logo/firstlogo.png");
   }

   private final void loadErrorScreen() {
      this.okButton = GameUtil.getImageOrLoad(this.okButton, "/img/button/ok.png");
      // Sets message from the current GameState.lastError and clears the client queue.
      this.updateNetworkStatus();
   }

   private final void loadMainMenu() {
      this.menuIndex = 0;
      this.mainBg = GameUtil.getImageOrLoad(this.mainBg, "/img/menu/mainmenu.png");
      this.cursor = GameUtil.getImageOrLoad(this.cursor, "/img/menu/select.png");
   }

   private final void loadHelp() {
      this.scrollY = 0;
      this.helpLines = new String[5];
      this.helpLines[0] = "“示例泡泡龙“分为单机游戏与联网对战两种游戏模式。使用手机方向键控制指针的角度。";
      this.helpLines[1] = "操作说明：";
      this.helpLines[2] = "左、右键：用来控制指针的角度";
      this.helpLines[3] = "确定键:发射泡泡";
      this.helpLines[4] = "注：联网对战模式是请先注册。感谢你选择示例游戏，并衷心希望你能尽情享受无线手机游戏的乐趣。";
      this.helpBg = GameUtil.getImageOrLoad(this.helpBg, "/img/help/bg.png");
      this.okButton = GameUtil.getImageOrLoad(this.okButton, "/img/button/ok.png");
      this.returnButton = GameUtil.getImageOrLoad(this.returnButton, "/img/button/return.png");
      this.scrollButtonWhite = GameUtil.getImageOrLoad(this.scrollButtonWhite, "/img/button/upanddown_w.png");
   }

   private final void loadAbout() {
      this.scrollY = 0;
      this.aboutLines = new String[4];
      this.aboutLines[0] = "客服电话：                  +86 000 00000000";
      this.aboutLines[1] = "客服邮箱：                       service@vendor.example";
      this.aboutLines[2] = "公司网址：                  www.vendor.example";
      this.aboutLines[3] = "游戏下载地址：             wap.vendor.example";
      this.aboutBg = GameUtil.getImageOrLoad(this.aboutBg, "/img/about/about.png");
      this.okButton = GameUtil.getImageOrLoad(this.okButton, "/img/button/ok.png");
      this.returnButton = GameUtil.getImageOrLoad(this.returnButton, "/img/button/return.png");
      this.scrollButton = GameUtil.getImageOrLoad(this.scrollButton, "/img/button/upanddown.png");
   }

   /**
    * Shared first step of every show method. Clearing keyCode stops the key that caused the switch
    * from acting on the new view, and frameCounter -1 makes the next tick yield 0. Setting
    * screenCode 14 and calling serviceRepaints paints the loading view at once, before the
    * caller's load method reads its images.
    */
   public final void prepareScreen() {
      this.canvas.keyCode = -1000;
      this.canvas.frameDelay = 100;
      this.canvas.frameCounter = -1;
      this.canvas.resetAll();
      this.canvas.screen = this.canvas.menuView;
      GameState.screenCode = 14;
      this.canvas.repaint();
      this.canvas.serviceRepaints();
   }

   public final void showLogo() {
      this.prepareScreen();
      this.loadLogo();
      GameState.screenCode = 0;
      this.canvas.screen = this.canvas.menuView;
   }

   public final void showMainMenu() {
      this.prepareScreen();
      this.loadMainMenu();
      this.menuIndex = 0;
      GameState.screenCode = 1;
      this.canvas.screen = this.canvas.menuView;
   }

   /**
    * The message depends on GameState.lastError at call time. If it is null or not a listed code,
    * the previous message stays.
    */
   public final void showError() {
      this.prepareScreen();
      this.loadErrorScreen();
      GameState.screenCode = 5;
      this.canvas.screen = this.canvas.menuView;
   }

   private final void openLoginForm() {
      this.loginForm = LoginForm.getInstance(this.canvas);
      // As prepareScreen does for the other screens: a key still held must not open the form twice.
      this.canvas.keyCode = -1000;
      this.canvas.midlet.display.setCurrent(this.loginForm);
   }

   private final void showHelp() {
      this.prepareScreen();
      this.loadHelp();
      GameState.screenCode = 2;
      this.canvas.screen = this.canvas.menuView;
   }

   private final void showAbout() {
      this.prepareScreen();
      this.loadAbout();
      GameState.screenCode = 3;
      this.canvas.screen = this.canvas.menuView;
   }

   /**
    * Wraps each string character by character into rows drawn TOP|LEFT at (x, y + scrollY). A
    * character joins the row when the row's width plus half the character's width is under
    * maxWidth. With maxWidth 120, a row 110 wide and a 12-wide character, 110 + 6 = 116, so the
    * character joins and the row becomes 122 wide. Each row adds font height + 2 to y, each string
    * adds another 5, and an empty string adds only the 5.
    */
   public final void drawWrappedText(Graphics graphics, String[] lines, int x, int y, int maxWidth) {
      int lineIndex = 0;
      int flush = 0;
      String current = "";
      Font font = Font.getFont(32, 2, 8);
      graphics.setFont(font);

      for(; lineIndex < lines.length; ++lineIndex) {
         int charIndex = 0;

         // a character that does not fit ends the row and is retried on the next one
         while(charIndex < lines[lineIndex].length()) {
            if(font.stringWidth(current) + font.stringWidth(lines[lineIndex].substring(charIndex, charIndex + 1)) / 2 < maxWidth) {
               if(current != "") {
                  current = current + lines[lineIndex].substring(charIndex, charIndex + 1);
               } else {
                  current = lines[lineIndex].substring(charIndex, charIndex + 1);
               }

               ++charIndex;
            } else {
               flush = 1;
            }

            if(charIndex == lines[lineIndex].length()) {
               flush = 1;
            }

            if(flush != 0) {
               graphics.drawString(current, x, y + this.scrollY, 20);
               current = "";
               flush = 0;
               y += font.getHeight();
               y += 2;
            }
         }

         y += 5;
      }

      // Kept for the scroll limit in onHelpKey and the markers in drawAbout and drawHelp.
      this.textHeight = y;
   }

   /**
    * Maps each known code to the message drawError shows. L5 embeds GameState.extraParam, and 77
    * also sets GameState.result to -1.
    */
   private final void updateNetworkStatus() {
      System.out.println("networkState==" + GameState.lastError);
      if(GameState.lastError != null) {
         if(GameState.lastError.equals("01")) {
            this.message = "用户名已被注册";
         } else if(GameState.lastError.equals("02")) {
            this.message = "用户账号或密码错误";
         } else if(GameState.lastError.equals("71")) {
            this.message = "用户已经掉线";
         } else if(GameState.lastError.equals("72")) {
            this.message = "用户离座时错误";
         } else if(GameState.lastError.equals("80")) {
            this.message = "服务器无法正确分配一个有效的座位号";
         } else if(GameState.lastError.equals("81")) {
            this.message = "无法分配座位";
         } else if(GameState.lastError.equals("82")) {
            this.message = "举手时没有提交正确的UserID或桌号";
         } else if(GameState.lastError.equals("83")) {
            this.message = "申请座位时没有提交正确的UserID";
         } else if(GameState.lastError.equals("84")) {
            this.message = "发送用户消息失败";
         } else if(GameState.lastError.equals("91")) {
            this.message = "传入的消息格式解析错误";
         } else if(GameState.lastError.equals("92")) {
            this.message = "无法识别的消息头";
         } else if(GameState.lastError.equals("93")) {
            this.message = "服务器无法生成正确的UserID";
         } else if(GameState.lastError.equals("94")) {
            this.message = "无法生成有效的UserID";
         } else if(GameState.lastError.equals("95")) {
            this.message = "该账号已被注册";
         } else if(GameState.lastError.equals("L1")) {
            this.message = "用户验证失败";
         } else if(GameState.lastError.equals("L2")) {
            this.message = "数据库中没有该用户的信息";
         } else if(GameState.lastError.equals("L3")) {
            this.message = "用户已在大厅当中";
         } else if(GameState.lastError.equals("L4")) {
            this.message = "未知错误";
         } else if(GameState.lastError.equals("L5")) {
            this.message = "请到 " + GameState.extraParam + " 进行版本更新";
         } else if(GameState.lastError.equals("0")) {
            this.message = "网络连接超时";
         } else if(GameState.lastError.equals("30")) {
            this.message = "用户注册成功";
         } else if(GameState.lastError.equals("32")) {
            this.message = "服务器返回消息不能解析";
         } else if(GameState.lastError.equals("77")) {
            this.message = "对手已掉线";
            GameState.result = -1;
         }
      }

      // Runs whether or not a code was set, so the client's command queue is emptied every time
      // the error view loads.
      GameClient.clearQueue();
   }
}
