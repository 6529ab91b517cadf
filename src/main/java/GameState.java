import java.util.Random;
import java.util.Vector;

/**
 * Static game state shared across all game components.
 * Holds connection info, player data, display settings and
 * game flow state.
 */
public final class GameState {

    static boolean networked = false;
    static byte screenCode = -1;
    static int multiplier = 2;
    static int screenWidth = 176;
    static int screenHeight = 208;
    static byte userId = 12;
    static byte channel = 1;
    static String clientVersion = "1004";
    static String platform = "NS60";
    static String extraParam = "";
    static String userName;
    static String password;
    static String gender;
    static String avatar;
    static byte serverCount = 0;
    static String serverUrl = null;
    static String[] serverNames = new String[0];
    static String[] hostList = new String[0];
    static String[] onlineCounts = new String[0];
    static int hostIndex = 0;
    static byte roomCount = 0;
    static byte[] roomIds = new byte[0];
    static byte[] betValues = new byte[0];
    static byte[] roomPlayers = new byte[0];
    static int roomIndex = 0;
    static byte deskCount = 0;
    static String[] firstSeatNames = new String[0];
    static byte[] firstSeatHeads = new byte[0];
    static String[] secondSeatNames = new String[0];
    static byte[] secondSeatHeads = new byte[0];
    static String[] playerInfo = new String[6];
    static String[] opponentInfo = new String[6];
    static byte result = -1;
    static int deskIndex = 0;
    static int position = 0;
    static int seat = 1;
    static String lastError = null;
    static byte handRaised = 0;
    static Vector requestQueue = new Vector();
    static Vector messageQueue = new Vector();
    static Vector commandQueue = null;
    static String adUrl = new StringBuffer().append(GameClient.baseUrl).append("/ADServer/Get.ad").toString();
    static int sequence = 0;
    static int sessionId = 0;
    static int credits = 0;
    static String adMessage = "0139\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u8bf7\u8bbf\u95eeXYZ\u7684\u5b98\u65b9\u7f51\u7ad9HTTP://www.xyz.example";
    static String welcomeMessage = "0114\u6b22\u8fce\u60a8\u8fdb\u5165XYZ\u7684\u6e38\u620f\u4e16\u754c!";

    static String[] messageChunks;

    /**
     * Picks a random entry from a length-prefixed message list.
     * List format: 2-digit entry count followed by entries,
     * each with a 2-digit length prefix.
     *
     * @param sourceType 0=adMessage, 1=welcomeMessage
     * @return the chosen entry
     */
    public static final String pickMessage(byte sourceType) {
        int chunkCount = 0;
        Random random = new Random(System.currentTimeMillis());
        String message = "";
        int num = 0;

        switch (sourceType) {
            case 0:
                // adMessage: first 2 chars = chunk count
                chunkCount = Integer.parseInt(adMessage.substring(0, 2));
                if (messageChunks == null) {
                    messageChunks = new String[chunkCount];
                }
                parseMessageList(adMessage);
                break;

            case 1:
                // welcomeMessage: first 2 chars = chunk count
                chunkCount = Integer.parseInt(welcomeMessage.substring(0, 2));
                if (messageChunks == null) {
                    messageChunks = new String[chunkCount];
                }
                parseMessageList(welcomeMessage);
                break;
        }

        num = Math.abs(random.nextInt()) % chunkCount;
        message = messageChunks[num];
        messageChunks = null;

        return message;
    }

    /**
     * Parses a length-prefixed chunk list into the global messageChunks array.
     * Each chunk is a 2-digit length prefix followed by the chunk data.
     *
     * @param data length-prefixed list string
     * @return true if parsing succeeded, false on error
     */
    public static final boolean parseMessageList(String data) {
        int offset = 2;  // skip 2-char count prefix
        int chunkLen = 0;

        try {
            for (int i = 0; i < messageChunks.length; i++) {
                messageChunks[i] = "";
            }

            for (int i = 0; i < messageChunks.length; i++) {
                chunkLen = Integer.parseInt(data.substring(offset, offset + 2));
                offset += 2;

                if (offset + chunkLen >= data.length()) {
                    messageChunks[i] = data.substring(offset);
                } else {
                    messageChunks[i] = data.substring(offset, offset + chunkLen);
                }

                offset += chunkLen;

                if (offset >= data.length()) {
                    return true;
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
