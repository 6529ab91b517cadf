/*
 * Turns a numbered request type into a length-prefixed URL, posts its query part over an HTTP
 * connection and hands an accepted reply to the response handler. sendRequest runs on GameClient's
 * worker thread for each dequeued command: buildRequestUrl reads the shared GameState fields into
 * the full URL kept in path, then postRequest calls parseUrl to split that URL into path and query
 * and posts the query to GameClient.baseUrl plus that path. While a post is in flight
 * GameClient.timer counts seconds. After three failed tries the command queue is cleared and
 * GameState.lastError is set to "0".
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP request builder and sender for the game protocol.
 * Constructs request URLs for all game operations and sends them
 * via HTTP POST. Handles retry logic and response dispatching.
 */
public final class ServerRequest {

    /**
     * Holds the full URL after buildRequestUrl, then only the part from the third slash up to the
     * question mark once parseUrl has run; types missing from buildRequestUrl's switch leave it as
     * the last request set it.
     */
    private String path;
    /**
     * The single shared instance, made on the first getInstance call.
     */
    private static ServerRequest instance = null;
    /**
     * The text after the question mark, set by parseUrl and posted as the request body.
     */
    private String query = "";
    /**
     * The type of the request in flight; postRequest reads it to choose its read buffer size.
     */
    private byte requestType;

    /**
     * Creates the instance on first use and returns the same one on every later call; GameClient's
     * constructor takes it once for its worker thread.
     */
    public static final ServerRequest getInstance() {
        if (instance == null) {
            instance = new ServerRequest();
        }
        return instance;
    }

    /**
     * Builds and sends an HTTP request, then dispatches the response.
     * Makes up to 3 attempts on transport or status failure.
     *
     * @param type request type code (see URL builder switch)
     */
    public final void sendRequest(byte type) {
        String response;
        char statusCode;
        byte retries = 0;
        boolean needsRetry = false;
        requestType = type;

        // The URL is built once, before the loop, so a type 11 request removes only one entry from
        // GameState.requestQueue and every retry resends the same data.
        buildRequestUrl(type);
        // parseUrl leaves only the path in path, so each try starts again from the whole URL.
        String url = path;

        // Each pass is one try. A try fails when postRequest returns null, the reply's first
        // character is not in the accepted set, or anything throws; each failure adds one to
        // retries, so at most three posts are made for one command.
        while (retries < 3) {
            try {
                needsRetry = false;
                response = postRequest(url);

                // A null reply comes from postRequest when path is null, as when a type 11 build
                // found a null queue entry; with path still null every try fails the same way.
                if (response == null) {
                    needsRetry = true;
                    retries++;
                } else {
                    // The reply's first character is the server status. An empty reply makes
                    // substring throw, which the catch below counts as a failed try.
                    statusCode = response.substring(0, 1).charAt(0);

                    // Only these seven status characters end the loop; any other leading
                    // character, such as '2', is handled like a transport failure and retried.
                    if (statusCode == '0' || statusCode == '1' || statusCode == '8'
                            || statusCode == '9' || statusCode == '7'
                            || statusCode == 'L' || statusCode == '3') {
                        needsRetry = false;
                    } else {
                        retries++;
                        needsRetry = true;
                    }
                }

                if (!needsRetry) {
                    // Trimming drops surrounding whitespace, such as a trailing line break, before
                    // the parser sees the reply.
                    String trimmedResponse = response.trim();
                    GameClient.responseHandler.dispatch(type, trimmedResponse);
                    // Setting retries to 3 leaves the loop after one accepted reply; needsRetry is
                    // false here, so the failure branch after the loop does not run.
                    retries = 3;
                }
            } catch (Exception e) {
                // Exceptions from postRequest, from reading the status character or from dispatch
                // all land here and count as a failed try.
                retries++;
                needsRetry = true;
            }

            // Wait before retry
            if (needsRetry) {
                try {
                    // Spins for 500 milliseconds by polling the clock, holding the worker thread,
                    // before the next try. It also runs after the third failure, before the loop
                    // condition ends the loop.
                    long startTime = System.currentTimeMillis();
                    while (System.currentTimeMillis() - startTime < 500L) {
                    }
                } catch (Exception e) {
                }
            }
        }

        // Reached with needsRetry true only when all three tries failed; emptying GameClient's
        // queue drops any commands waiting behind this one.
        if (retries >= 3 && needsRetry) {
            GameClient.clearQueue();
            GameState.lastError = "0";
        }
    }

    /**
     * Computes the current position and stores the full request URL
     * for the given request type in path.
     */
    private final void buildRequestUrl(byte type) {
        // Position numbers desks across all rooms: with roomIndex 2, deskCount 10 and deskIndex 3
        // it is 2*10+3 = 23. The sit, leave, wait, game and score builders send it.
        GameState.position = GameState.roomIndex * GameState.deskCount + GameState.deskIndex;

        // Types 7 and 14, and any other value not listed, set no new URL.
        switch (type) {
            case 0:
                path = buildRegisterRequest();
                break;
            case 1:
                path = buildLoginRequest();
                break;
            case 2:
                path = buildServerListRequest();
                break;
            case 3:
                path = buildHallLoginRequest();
                break;
            case 4:
                path = buildRoomListRequest();
                break;
            case 5:
                path = buildEnterRoomRequest();
                break;
            case 6:
                path = buildSitRequest();
                break;
            case 8:
                path = buildLeaveSeatRequest();
                break;
            case 9:
                path = buildWaitRequest();
                break;
            case 10:
                path = buildGamePingRequest();
                break;
            case 11:
                path = buildQueuedRequest();
                break;
            case 12:
                path = buildGameScoreRequest();
                break;
            case 13:
                path = buildLeaveRoomRequest();
                break;
            case 15:
                path = buildWinRequest();
                break;
            case 16:
                path = buildLoseRequest();
                break;
            case 17:
                path = buildAdRequest();
                break;
        }
    }

    /**
     * Builds ad and statistics request (type 17):
     * adUrl?message=14{len}{userId}{len}{platform}{len}{sequence}{len}{sessionId}{len}{credits}
     */
    private final String buildAdRequest() {
        // Each field is sent as a two-digit length and then the value: userId 12 gives "0212",
        // platform "NS60" gives "04NS60" and sequence 0 gives "010".
        String url = new StringBuffer()
            .append(GameState.adUrl)
            .append("?message=").append("14")
            .append(GameClient.padLeft(String.valueOf(GameState.userId).length(), 2))
            .append(String.valueOf(GameState.userId).trim())
            .append(GameClient.padLeft(GameState.platform.length(), 2))
            .append(GameState.platform)
            .append(GameClient.padLeft(String.valueOf(GameState.sequence).length(), 2))
            .append(GameState.sequence)
            .append(GameClient.padLeft(String.valueOf(GameState.sessionId).length(), 2))
            .append(GameState.sessionId)
            .append(GameClient.padLeft(String.valueOf(GameState.credits).length(), 2))
            .append(GameState.credits)
            .toString();

        return url;
    }

    /**
     * Builds registration request (type 0):
     * baseUrl/RegServer/Game.reg?message=11{len}{username}{len}{password}01{gender}{len}{avatar}
     */
    private final String buildRegisterRequest() {
        // Username "bob" with password "pw" starts the message as "1103bob02pw". The gender field
        // gets the fixed prefix "01", which matches its length only when gender is one character;
        // avatar is length-prefixed like the names.
        String url = new StringBuffer()
            .append(GameClient.baseUrl)
            .append("/RegServer/Game.reg")
            .append("?message=").append("11")
            .append(GameClient.padLeft(GameState.userName.length(), 2))
            .append(GameState.userName)
            .append(GameClient.padLeft(GameState.password.length(), 2))
            .append(GameState.password)
            .append("01")
            .append(GameState.gender)
            .append(GameClient.padLeft(GameState.avatar.length(), 2))
            .append(GameState.avatar)
            .toString();

        return url;
    }

    /**
     * Builds login request (type 1):
     * baseUrl/LoginServer/Game.login?message=12{len}{username}{len}{password}
     */
    private final String buildLoginRequest() {
        // With userName "bob" and password "pw" the message is "1203bob02pw". padLeft only pads,
        // so a length of 100 or more is written with three digits and no longer fits the two-digit
        // field.
        String url = new StringBuffer()
            .append(GameClient.baseUrl)
            .append("/LoginServer/Game.login")
            .append("?message=").append("12")
            .append(GameClient.padLeft(GameState.userName.length(), 2))
            .append(GameState.userName)
            .append(GameClient.padLeft(GameState.password.length(), 2))
            .append(GameState.password)
            .toString();

        return url;
    }

    /**
     * Builds server list request (type 2):
     * serverUrl?message=13{len}{username}{len}{sessionKey}
     * 02{userId}01{channel}
     * {len}{platform}{len}{clientVersion}
     */
    private final String buildServerListRequest() {
        // The prefixes for userId and channel come from the literals 10 and 1, so they are always
        // "02" and "01" whatever those fields hold: userId 12 and channel 1 give "0212011".
        // Platform "NS60" and clientVersion "1004" then add "04NS60041004".
        String url = new StringBuffer()
            .append(GameState.serverUrl)
            .append("?message=").append("13")
            .append(GameClient.padLeft(String.valueOf(GameState.userName).length(), 2))
            .append(GameState.userName)
            .append(GameClient.padLeft(String.valueOf(GameClient.sessionKey).length(), 2))
            .append(GameClient.sessionKey)
            .append(GameClient.padLeft(String.valueOf(10).length(), 2))
            .append(GameState.userId)
            .append(GameClient.padLeft(String.valueOf(1).length(), 2))
            .append(GameState.channel)
            .append(GameClient.padLeft(GameState.platform.length(), 2))
            .append(GameState.platform)
            .append(GameClient.padLeft(GameState.clientVersion.length(), 2))
            .append(GameState.clientVersion)
            .toString();

        return url;
    }

    /**
     * Builds hall login request (type 3):
     * hostList[hostIndex]Game.login?message=21{len}{username}{len}{sessionKey}
     */
    private final String buildHallLoginRequest() {
        // "Game.login" is appended straight to the host entry, and parseUrl needs three slashes in
        // the result, so the entry must include the slash after the host name. String.valueOf
        // turns a null sessionKey into the text "null", sent as "04null".
        String url = new StringBuffer()
            .append(GameState.hostList[GameState.hostIndex])
            .append("Game.login")
            .append("?message=").append("21")
            .append(GameClient.padLeft(GameState.userName.length(), 2))
            .append(GameState.userName)
            .append(GameClient.padLeft(String.valueOf(GameClient.sessionKey).length(), 2))
            .append(GameClient.sessionKey)
            .toString();

        return url;
    }

    /**
     * Builds room list request (type 4):
     * hostList[hostIndex]Game.hall?message=22{len}{username}{len}{sessionKey}
     */
    private final String buildRoomListRequest() {
        // Same host and session fields as the hall login, with code 22 sent to Game.hall;
        // postRequest reads its reply with the 1024-byte buffer.
        String url = new StringBuffer()
            .append(GameState.hostList[GameState.hostIndex])
            .append("Game.hall")
            .append("?message=").append("22")
            .append(GameClient.padLeft(GameState.userName.length(), 2))
            .append(GameState.userName)
            .append(GameClient.padLeft(String.valueOf(GameClient.sessionKey).length(), 2))
            .append(GameClient.sessionKey)
            .toString();

        return url;
    }

    /**
     * Builds enter room request, which asks for the desk list (type 5):
     * hostList[hostIndex]Game.hall?message=23{len}{sessionKey}{len}{roomId}
     */
    private final String buildEnterRoomRequest() {
        // Unlike the other builders it calls sessionKey.length() directly, so the key must be
        // non-null here; roomIds[roomIndex] is written in decimal, so room 7 gives "017".
        String url = new StringBuffer()
            .append(GameState.hostList[GameState.hostIndex])
            .append("Game.hall")
            .append("?message=").append("23")
            .append(GameClient.padLeft(GameClient.sessionKey.length(), 2))
            .append(GameClient.sessionKey)
            .append(GameClient.padLeft(String.valueOf(GameState.roomIds[GameState.roomIndex]).length(), 2))
            .append(GameState.roomIds[GameState.roomIndex])
            .toString();

        return url;
    }

    /**
     * Builds leave room request (type 13):
     * hostList[hostIndex]game.game?message=42{len}{sessionKey}
     * {len}{position}{len}{seat}
     */
    private final String buildLeaveRoomRequest() {
        // Code 42 sent to game.game with position and seat; position 23 and seat 1 end the message
        // with "0223011".
        String url = new StringBuffer()
            .append(GameState.hostList[GameState.hostIndex])
            .append("game.game")
            .append("?message=").append("42")
            .append(GameClient.padLeft(String.valueOf(GameClient.sessionKey).length(), 2))
            .append(GameClient.sessionKey)
            .append(GameClient.padLeft(String.valueOf(GameState.position).length(), 2))
            .append(GameState.position)
            .append(GameClient.padLeft(String.valueOf(GameState.seat).length(), 2))
            .append(GameState.seat)
            .toString();

        return url;
    }

    /**
     * Builds sit down request (type 6):
     * hostList[hostIndex]Game.hall?message=25{len}{sessionKey}
     * {len}{position}{len}{seat}
     */
    private final String buildSitRequest() {
        // Same tail as the leave room request, with code 25 sent to Game.hall.
        String url = new StringBuffer()
            .append(GameState.hostList[GameState.hostIndex])
            .append("Game.hall")
            .append("?message=").append("25")
            .append(GameClient.padLeft(String.valueOf(GameClient.sessionKey).length(), 2))
            .append(GameClient.sessionKey)
            .append(GameClient.padLeft(String.valueOf(GameState.position).length(), 2))
            .append(GameState.position)
            .append(GameClient.padLeft(String.valueOf(GameState.seat).length(), 2))
            .append(GameState.seat)
            .toString();

        return url;
    }

    /**
     * Builds leave seat request (type 8):
     * hostList[hostIndex]Game.hall?message=26{len}{sessionKey}
     * {len}{position}{len}{seat}
     */
    private final String buildLeaveSeatRequest() {
        // Same layout as the sit request, with code 26.
        String url = new StringBuffer()
            .append(GameState.hostList[GameState.hostIndex])
            .append("Game.hall")
            .append("?message=").append("26")
            .append(GameClient.padLeft(String.valueOf(GameClient.sessionKey).length(), 2))
            .append(GameClient.sessionKey)
            .append(GameClient.padLeft(String.valueOf(GameState.position).length(), 2))
            .append(GameState.position)
            .append(GameClient.padLeft(String.valueOf(GameState.seat).length(), 2))
            .append(GameState.seat)
            .toString();

        return url;
    }

    /**
     * Builds wait screen request, which also raises the hand (type 9):
     * hostList[hostIndex]game.hall?message=27{len}{sessionKey}
     * {len}{position}{len}{seat}{len}{handRaised}
     */
    private final String buildWaitRequest() {
        // handRaised is sent as a decimal byte after its length, so 0 adds "010" and 1 adds "011".
        String url = new StringBuffer()
            .append(GameState.hostList[GameState.hostIndex])
            .append("game.hall")
            .append("?message=").append("27")
            .append(GameClient.padLeft(String.valueOf(GameClient.sessionKey).length(), 2))
            .append(GameClient.sessionKey)
            .append(GameClient.padLeft(String.valueOf(GameState.position).length(), 2))
            .append(GameState.position)
            .append(GameClient.padLeft(String.valueOf(GameState.seat).length(), 2))
            .append(GameState.seat)
            .append(GameClient.padLeft(String.valueOf(GameState.handRaised).length(), 2))
            .append(GameState.handRaised)
            .toString();

        return url;
    }

    /**
     * Builds queued game request (type 11).
     * Consumes the first entry of the request queue and appends it
     * to the prefix: hostList[hostIndex]game.game?message=32
     * {len}{sessionKey}{len}{position}{len}{seat}010{len}{data}
     */
    private final String buildQueuedRequest() {
        // After position and seat the prefix always carries "010", a fixed one-digit field holding
        // 0, before the queued data.
        String prefix = new StringBuffer()
            .append(GameState.hostList[GameState.hostIndex])
            .append("game.game")
            .append("?message=").append("32")
            .append(GameClient.padLeft(String.valueOf(GameClient.sessionKey).length(), 2))
            .append(GameClient.sessionKey)
            .append(GameClient.padLeft(String.valueOf(GameState.position).length(), 2))
            .append(GameState.position)
            .append(GameClient.padLeft(String.valueOf(GameState.seat).length(), 2))
            .append(GameState.seat)
            .append("01")
            .append("0")
            .toString();

        // The queue must hold at least one entry here: firstElement throws on an empty Vector.
        String data = (String) GameState.requestQueue.firstElement();

        // A null entry stays in the queue and yields a null URL, which postRequest returns as a
        // null reply on every try.
        if (data == null) {
            return null;
        }
        // Removed only after the null check, so each type 11 command consumes exactly one string.
        GameState.requestQueue.removeElementAt(0);

        // Queued data "ab" is appended as "02ab".
        String url = new StringBuffer()
            .append(prefix)
            .append(GameClient.padLeft(data.length(), 2))
            .append(data)
            .toString();

        return url;
    }

    /**
     * Builds game ping request (type 10):
     * hostList[hostIndex]/game.game?message=31{len}{sessionKey}
     * {len}{position}{len}{seat}
     */
    private final String buildGamePingRequest() {
        // Code 31 with position and seat; here "/game.game" is appended after the host entry.
        String url = new StringBuffer()
            .append(GameState.hostList[GameState.hostIndex])
            .append("/game.game")
            .append("?message=").append("31")
            .append(GameClient.padLeft(String.valueOf(GameClient.sessionKey).length(), 2))
            .append(GameClient.sessionKey)
            .append(GameClient.padLeft(String.valueOf(GameState.position).length(), 2))
            .append(GameState.position)
            .append(GameClient.padLeft(String.valueOf(GameState.seat).length(), 2))
            .append(GameState.seat)
            .toString();

        return url;
    }

    /**
     * Builds lose request, sent when the board reaches the bottom (type 16):
     * hostList[hostIndex]/game.game?message=40{len}{sessionKey}
     * {len}{position}{len}{seat}010
     */
    private final String buildLoseRequest() {
        // Ends with "010"; the win request differs only in the last digit.
        String url = new StringBuffer()
            .append(GameState.hostList[GameState.hostIndex])
            .append("/game.game")
            .append("?message=").append("40")
            .append(GameClient.padLeft(String.valueOf(GameClient.sessionKey).length(), 2))
            .append(GameClient.sessionKey)
            .append(GameClient.padLeft(String.valueOf(GameState.position).length(), 2))
            .append(GameState.position)
            .append(GameClient.padLeft(String.valueOf(GameState.seat).length(), 2))
            .append(GameState.seat)
            .append(GameClient.padLeft(String.valueOf(0).length(), 2))
            .append(0)
            .toString();

        return url;
    }

    /**
     * Builds win request, sent when the board is cleared (type 15):
     * hostList[hostIndex]/game.game?message=40{len}{sessionKey}
     * {len}{position}{len}{seat}011
     */
    private final String buildWinRequest() {
        // The length prefix is computed from 0, which is also one digit, so the tail is "011".
        String url = new StringBuffer()
            .append(GameState.hostList[GameState.hostIndex])
            .append("/game.game")
            .append("?message=").append("40")
            .append(GameClient.padLeft(String.valueOf(GameClient.sessionKey).length(), 2))
            .append(GameClient.sessionKey)
            .append(GameClient.padLeft(String.valueOf(GameState.position).length(), 2))
            .append(GameState.position)
            .append(GameClient.padLeft(String.valueOf(GameState.seat).length(), 2))
            .append(GameState.seat)
            .append(GameClient.padLeft(String.valueOf(0).length(), 2))
            .append(1)
            .toString();

        return url;
    }

    /**
     * Builds game score request (type 12):
     * hostList[hostIndex]/game.game?message=41{len}{sessionKey}
     * {len}{position}{len}{seat}{len}{score}
     */
    private final String buildGameScoreRequest() {
        // Stays 0 for any result other than 0 or 1.
        byte score = 0;

        if (GameState.result == 0) {
            // Loss: with bet 5 and multiplier 2 the score is -10, sent as "03-10" because the
            // minus sign counts in the length. Casting to byte keeps only the low eight bits, so
            // products outside -128..127 wrap around.
            score = (byte) (GameState.betValues[GameState.roomIndex] * GameState.multiplier * -1);
        } else if (GameState.result == 1) {
            // Win: the same numbers give 10, sent as "0210".
            score = (byte) (GameState.betValues[GameState.roomIndex] * GameState.multiplier);
        }

        String url = new StringBuffer()
            .append(GameState.hostList[GameState.hostIndex])
            .append("/game.game")
            .append("?message=").append("41")
            .append(GameClient.padLeft(String.valueOf(GameClient.sessionKey).length(), 2))
            .append(GameClient.sessionKey)
            .append(GameClient.padLeft(String.valueOf(GameState.position).length(), 2))
            .append(GameState.position)
            .append(GameClient.padLeft(String.valueOf(GameState.seat).length(), 2))
            .append(GameState.seat)
            .append(GameClient.padLeft(String.valueOf(score).length(), 2))
            .append(score)
            .toString();

        return url;
    }

    /**
     * Sends an HTTP POST request using HttpConnection.
     * The timer runs from before the URL is parsed until the response is decoded.
     *
     * @param url full request URL
     * @return response body string, or null when no path is set
     */
    private final String postRequest(String url) {
        // path is checked before parseUrl replaces it, so this test sees the value buildRequestUrl
        // left.
        if (path == null) {
            return null;
        }

        // startCounting resets seconds to 0 before the connection opens, so the timer's count
        // covers this request only.
        GameClient.timer.startCounting();
        parseUrl(url);

        byte[] buffer;
        HttpConnection connection = null;
        DataInputStream dis = null;

        try {
            // The query is sent as ISO-8859-1 bytes, and their count becomes the Content-Length
            // header.
            byte[] queryBytes = query.getBytes("iso-8859-1");
            int queryLen = queryBytes.length;

            // Only the parsed path is used, so the request always goes to GameClient.baseUrl plus
            // path, whichever host the built URL named. The third argument asks Connector to raise
            // timeout exceptions.
            connection = (HttpConnection) Connector.open(
                new StringBuffer().append(GameClient.baseUrl).append(path).toString(),
                Connector.READ_WRITE,
                true
            );

            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(queryLen));
            connection.setRequestProperty("Accept", "*/*");

            OutputStream os = connection.openOutputStream();

            // Writes the body one byte at a time.
            for (int i = 0; i < queryLen; i++) {
                os.write(queryBytes[i]);
            }

            os.flush();
            os.close();

            dis = connection.openDataInputStream();
        } catch (Exception e) {
            // On a failure here dis stays null, so the read below throws and is caught, an empty
            // body is decoded, and sendRequest then fails on the empty reply and retries.
            GameClient.timer.stopCounting();
        }

        // Response buffer: large for profile/room/session/hall, small for other requests
        if (requestType == 17 || requestType == 5 || requestType == 2 || requestType == 4) {
            // The buffer only sets how much each read takes; body collects the reply whatever its
            // length.
            buffer = new byte[1024];
        } else {
            buffer = new byte[200];
        }

        // The reply may come in several reads and be longer than the buffer: all of it is kept.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            int count;
            // Reads until the stream returns -1 or no bytes.
            while ((count = dis.read(buffer)) > 0) {
                body.write(buffer, 0, count);
            }
            dis.close();
            connection.close();
        } catch (Exception readEx) {
            System.out.println(new StringBuffer().append("--bbb").append(readEx.toString()).toString());
        }

        String responseStr = null;
        try {
            // An empty body decodes to an empty string, not null.
            responseStr = new String(body.toByteArray(), "UTF-8");
        } catch (Exception utfEx) {
            System.out.println(new StringBuffer().append("----------").append(utfEx.toString()).toString());
        }

        // Reached on every path, including after a failed connect, so counting always stops once
        // the request ends.
        GameClient.timer.stopCounting();
        return responseStr;
    }

    /**
     * Parses a URL string into path and query components.
     */
    private final void parseUrl(String url) {
        int offset = 0;
        int slashCount = 0;
        String remainder = "";
        int pos;
        int queryStart;

        // Find the third slash, which starts the path
        while ((pos = url.indexOf("/", offset)) != -1) {
            offset = pos + 1;
            slashCount++;
            if (slashCount == 3) {
                break;
            }
        }

        // Host part is not used; the call still fails on a URL without one
        url.substring(7, pos);

        // Puts back the leading slash: in that example remainder is "/x/Game.reg?message=12".
        remainder = new StringBuffer()
            .append("/")
            .append(url.substring(pos + 1))
            .toString();

        // Every built URL contains "?message=", which this split needs; without a question mark
        // queryStart is -1 and substring throws.
        queryStart = remainder.indexOf("?", 0);
        // In the example path becomes "/x/Game.reg" and query "message=12", which postRequest
        // posts as the body.
        path = remainder.substring(0, queryStart);
        query = remainder.substring(queryStart + 1);
    }
}
