import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 11 to 18: the phone plays the networked side against the server stand-in. The other player
 * at the desk is this test's own calls to the stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {

    static String peerKey;
    static java.lang.reflect.Field FORM_FOCUS;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        FORM_FOCUS = javax.microedition.lcdui.Form.class.getDeclaredField("focusItemIndex");
        FORM_FOCUS.setAccessible(true);
    }

    /** A message from the other player; returns the stand-in's reply. */
    static String peer(String code, String... fields) throws Exception {
        StringBuffer body = new StringBuffer("message=").append(code);
        for (String field : fields) {
            body.append(field.length() < 10 ? "0" : "").append(field.length()).append(field);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Phone.server.port() + "/x").openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("ISO-8859-1"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        in.transferTo(reply);
        return reply.toString("UTF-8");
    }

    /** Bob's 31 is asked until its reply carries the text. */
    static boolean peerGets(String text) throws Exception {
        return Phone.until(() -> peer("31", peerKey, "6", "2").contains(text), 100);
    }

    /** Frames are made until bob's board, drawn small, has a ball at one cell of row 0 and none at another. */
    static boolean peerBoardShows(GameScreen game, int ball, int empty) throws Exception {
        return Phone.until(() -> {
            int[][] row = ((int[][][]) Phone.get(game, "smallGrid"))[0];
            return row[ball][0] == 0 && row[empty][0] == -1;
        }, 100);
    }

    /** The login form, opened from the menu's network entry. */
    static LoginForm openForm() throws Exception {
        Phone.canvas.menuView.showMainMenu();
        Phone.press(Phone.DOWN);
        // Held over two frames, as a user's press often is, the key opens the form once.
        Phone.canvas.keyPressed(Phone.FIRE);
        Phone.frames(2);
        Phone.canvas.keyReleased(Phone.FIRE);
        assertTrue(Phone.until(() -> LoginForm.instance != null && Phone.midlet.display.getCurrent() == LoginForm.instance, 50));
        // Shown twice over, the form would lose the focus that its keys need.
        Thread.sleep(200);
        assertTrue((Integer) FORM_FOCUS.get(LoginForm.instance) >= 0);
        return LoginForm.instance;
    }

    static void submit(LoginForm form, String command, String account, String password, boolean remember) throws Exception {
        ((TextField) Phone.get(form, "accountField")).setString(account);
        ((TextField) Phone.get(form, "passwordField")).setString(password);
        ((ChoiceGroup) Phone.get(form, "genderGroup")).setSelectedIndex(1, true);
        ((ChoiceGroup) Phone.get(form, "avatarGroup")).setSelectedIndex(2, true);
        ((ChoiceGroup) Phone.get(form, "rememberGroup")).setSelectedIndex(0, remember);
        form.commandAction((Command) Phone.get(form, command), form);
        assertTrue(Phone.until(() -> Phone.midlet.display.getCurrent() == Phone.canvas, 50));
    }

    /** The error screen shows the text, and OK leaves it for the screen with the given code. */
    static void errorScreen(String text, int next) throws Exception {
        assertTrue(Phone.until(() -> GameState.screenCode == 5, 300));
        assertEquals(text, Phone.get(Phone.canvas.menuView, "message"));
        Phone.press(Phone.OK);
        assertEquals(next, GameState.screenCode);
    }

    @Test
    public void job11Register() throws Exception {
        submit(openForm(), "registerCommand", "alice", "pw1", false);
        errorScreen("用户注册成功", 1);
        submit(openForm(), "registerCommand", "alice", "pw9", false);
        errorScreen("用户名已被注册", 1);
    }

    @Test
    public void job12LogIn() throws Exception {
        submit(openForm(), "loginCommand", "alice", "wrong", false);
        errorScreen("用户账号或密码错误", 1);
        submit(openForm(), "loginCommand", "alice", "pw1", true);
        assertTrue(Phone.until(() -> GameState.serverCount == 2, 300));
        assertEquals(6, GameState.screenCode);
        // Remembered in the record store, the account fills the form next time.
        Phone.press(Phone.BACK);
        assertEquals(1, GameState.screenCode);
        RecordStore.openRecordStore("CMF", false).closeRecordStore();
        LoginForm form = openForm();
        assertEquals("alice", ((TextField) Phone.get(form, "accountField")).getString());
        assertEquals("pw1", ((TextField) Phone.get(form, "passwordField")).getString());
        assertEquals(2, ((ChoiceGroup) Phone.get(form, "avatarGroup")).getSelectedIndex());
        form.commandAction((Command) Phone.get(form, "backCommand"), form);
        assertEquals(1, GameState.screenCode);
        // Unchecked at the next login, the saved account is forgotten.
        submit(openForm(), "loginCommand", "alice", "pw1", false);
        assertTrue(Phone.until(() -> GameState.serverCount == 2 && GameClient.sessionKey != null, 300));
        try {
            RecordStore.openRecordStore("CMF", false);
            throw new AssertionError("the account is still saved");
        } catch (RecordStoreNotFoundException expected) {
        }
    }

    @Test
    public void job13ServerList() throws Exception {
        assertEquals(6, GameState.screenCode);
        assertEquals("1", GameState.onlineCounts[0]);
        Phone.press(Phone.UP);
        assertEquals(1, GameState.hostIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameState.hostIndex);
        Phone.press(Phone.OK);
        assertEquals(7, GameState.screenCode);
        assertTrue(Phone.until(() -> GameState.roomCount == 3, 300));
    }

    @Test
    public void job14RoomList() throws Exception {
        peer("11", "bob", "pw2", "0", "4");
        String login = peer("12", "bob", "pw2");
        peerKey = login.substring(3, 3 + Integer.parseInt(login.substring(1, 3)));
        peer("23", peerKey, "2");
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameState.roomIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameState.roomIndex);
        Phone.press(Phone.LEFT);
        assertEquals(2, GameState.roomIndex);
        Phone.press(Phone.LEFT);
        // The list is asked for again every 50 frames: bob is in room 2 now.
        assertTrue(Phone.until(() -> GameState.roomPlayers.length == 3 && GameState.roomPlayers[1] == 1, 300));
        Phone.press(Phone.BACK);
        assertEquals(6, GameState.screenCode);
        Phone.press(Phone.OK);
        assertTrue(Phone.until(() -> GameState.roomCount == 3, 300));
        Phone.press(Phone.OK);
        assertEquals(8, GameState.screenCode);
        assertTrue(Phone.until(() -> GameState.deskCount == 6, 300));
    }

    @Test
    public void job15SeatList() throws Exception {
        // bob takes seat 2 of the room's first desk, number 6 across the rooms.
        assertEquals("1", peer("25", peerKey, "6", "2"));
        assertTrue(Phone.until(() -> GameState.secondSeatHeads.length == 6 && GameState.secondSeatHeads[0] == 4, 300));
        assertEquals("bob", GameState.secondSeatNames[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameState.seat);
        Phone.press(Phone.OK);
        errorScreen("无法分配座位", 8);
        assertTrue(Phone.until(() -> GameState.deskCount == 6, 300));
        Phone.press(Phone.LEFT);
        assertEquals(1, GameState.seat);
        Phone.press(Phone.OK);
        assertEquals(9, GameState.screenCode);
        assertEquals(6, GameState.position);
    }

    @Test
    public void job16WaitScreen() throws Exception {
        assertTrue(Phone.until(() -> "bob".equals(GameState.opponentInfo[0]), 300));
        assertEquals("alice", GameState.playerInfo[0]);
        Phone.press(Phone.BACK);
        assertEquals(8, GameState.screenCode);
        assertTrue(Phone.until(() -> GameState.deskCount == 6, 300));
        Phone.press(Phone.OK);
        assertEquals(9, GameState.screenCode);
        Phone.press(Phone.OK);
        assertTrue(Phone.until(() -> "1".equals(GameState.playerInfo[5]), 300));
        peer("27", peerKey, "6", "2", "1");
        assertTrue(Phone.until(() -> GameState.screenCode == 11, 300));
        assertSame(Phone.canvas.game, Phone.canvas.screen);
    }

    @Test
    public void job17Battle() throws Exception {
        GameScreen game = Phone.canvas.game;
        // Each side's board reaches the other.
        assertTrue(Phone.until(() -> peer("31", peerKey, "6", "2").startsWith("9915"), 100));
        peer("32", peerKey, "6", "2", "0", "_??????????????");
        assertTrue(peerBoardShows(game, 0, 1));
        // An item for the peer goes to bob; bob's freeze works here and leaves this side's items.
        byte[] slots = (byte[]) Phone.get(game, "slotItems");
        slots[0] = 4;
        slots[1] = 6;
        Phone.set(game, "selectedSlot", (byte) 1);
        Phone.press(51);
        assertFalse((Boolean) Phone.get(game, "lockOn"));
        assertTrue(peerGets("0566016"));
        peer("32", peerKey, "6", "2", "0", "66017");
        assertTrue(Phone.until(() -> (Boolean) Phone.get(game, "freezeOn"), 100));
        assertEquals(4, slots[0]);
        // An item is no board: bob's board stays drawn as he sent it.
        assertEquals(-1, ((int[][][]) Phone.get(game, "smallGrid"))[0][1][0]);
        // Boards that queued up while the phone was busy come in one long reply, the last one shown.
        while (GameState.commandQueue.size() > 0) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        for (int i = 0; i < 12; i++) {
            peer("32", peerKey, "6", "2", "0", "???????????????");
        }
        peer("32", peerKey, "6", "2", "0", "?_?????????????");
        assertTrue(peerBoardShows(game, 6, 0));
        // Clearing the board wins: 2 points in the normal room.
        Phone.set(game, "grid", Phone.board("......1.1."));
        ((int[]) Phone.get(game, "nextColors"))[0] = 1;
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(() -> GameState.screenCode == 9, 100));
        assertTrue(Phone.until(() -> "2".equals(GameState.playerInfo[4]) && GameState.result == 1, 300));
        assertEquals("88011011", peer("31", peerKey, "6", "2"));
        assertEquals("102-2", peer("41", peerKey, "6", "2", "-2"));

        // Next match: bob clears his board, so the phone loses its 2 points.
        Phone.press(Phone.OK);
        peer("27", peerKey, "6", "2", "1");
        assertTrue(Phone.until(() -> GameState.screenCode == 11, 300));
        assertEquals("1011", peer("40", peerKey, "6", "2", "1"));
        assertTrue(Phone.until(() -> GameState.screenCode == 9, 300));
        assertTrue(Phone.until(() -> "0".equals(GameState.playerInfo[4]) && GameState.result == 0, 300));

        // Third match: bob leaves the room, and the phone is told its opponent dropped.
        Phone.press(Phone.OK);
        peer("27", peerKey, "6", "2", "1");
        assertTrue(Phone.until(() -> GameState.screenCode == 11, 300));
        peer("42", peerKey, "6", "2");
        errorScreen("对手已掉线", 9);
    }

    @Test
    public void job18ErrorScreen() throws Exception {
        String[][] codes = {{"71", "用户已经掉线", "1"}, {"72", "用户离座时错误", "8"}, {"80", "服务器无法正确分配一个有效的座位号", "8"},
            {"82", "举手时没有提交正确的UserID或桌号", "1"}, {"83", "申请座位时没有提交正确的UserID", "1"}, {"84", "发送用户消息失败", "1"},
            {"91", "传入的消息格式解析错误", "1"}, {"92", "无法识别的消息头", "1"}, {"93", "服务器无法生成正确的UserID", "1"},
            {"94", "无法生成有效的UserID", "6"}, {"95", "该账号已被注册", "1"}, {"L1", "用户验证失败", "1"},
            {"L2", "数据库中没有该用户的信息", "1"}, {"L3", "用户已在大厅当中", "1"}, {"L4", "未知错误", "1"},
            {"32", "服务器返回消息不能解析", "1"}, {"0", "网络连接超时", "1"}};
        for (String[] code : codes) {
            GameState.lastError = code[0];
            Phone.canvas.hall.enterSeatList();
            Phone.frame();
            errorScreen(code[1], Integer.parseInt(code[2]));
        }
        // An update notice names where to go.
        new MessageParser().dispatch((byte) 8, "002L5wap.example");
        Phone.canvas.hall.enterSeatList();
        Phone.frame();
        errorScreen("请到 L5wap.example 进行版本更新", 1);
        assertNotNull(GameState.extraParam);

        // A failed try is made again: the stand-in is back in time for the retry.
        int port = Phone.server.port();
        Phone.server.stop();
        GameClient.enqueueCommand((byte) 17);
        Thread.sleep(250);
        Phone.server = GameServer.start(port);
        assertTrue(Phone.until(() -> Phone.server.pings == 1, 300));
        // When every try fails, the phone says the network timed out.
        Phone.server.stop();
        Phone.canvas.hall.enterServerList();
        Phone.press(Phone.OK);
        errorScreen("网络连接超时", 1);
    }
}
