/**
 * Decodes text replies from the server by message type, writes the decoded values into static
 * fields of GameState, and sometimes queues a follow-up command through GameClient. dispatch picks
 * a handler from the type byte. Most replies begin with a one-character flag: 1 carries data,
 * while 0, or in several handlers any value other than 1, is passed to parseHeader, which stores
 * an error code in GameState.lastError. Payload fields are length-prefixed: a two-digit decimal
 * length, then that many characters. Only handleScore uses the shared position cursor through
 * readField; the other handlers keep a local index.
 */
public final class MessageParser {

    /**
     * Carries over between calls, so each caller of readField must set it before the first read.
     */
    private int position;

    /**
     * Types 15 and 16 share handleResult; a type with no case, such as 7 or 14, is dropped without
     * touching any state.
     */
    public final void dispatch(byte msgType, String data) {
        switch (msgType) {
            case 0:
                handleRegister(data);
                break;
            case 1:
                handleLogin(data);
                break;
            case 2:
                handleServerList(data);
                break;
            case 3:
                parseRoomList(data);
                break;
            case 4:
                parseRoomListRefresh(data);
                break;
            case 5:
                parseDeskList(data);
                break;
            case 6:
                handleSit(data);
                break;
            case 8:
                handleLeaveSeat(data);
                break;
            case 9:
                handlePlayers(data);
                break;
            case 10:
                handlePing(data);
                break;
            case 11:
                handleData(data);
                break;
            case 12:
                handleScore(data);
                break;
            case 13:
                handleLeaveRoom(data);
                break;
            case 15:
                handleResult(data);
                break;
            case 16:
                handleResult(data);
                break;
        }
    }

    /**
     * The two characters after the flag are the error code. Code "02" is replaced by the next two
     * characters, and a final code "L5" also keeps everything from index 3 onward. Example:
     * "002L5abc" ends with lastError "L5" and extraParam "L5abc", while "0L5xyz" gives extraParam
     * "xyz". Replies shorter than three characters throw StringIndexOutOfBoundsException.
     */
    private final void parseHeader(String data) {
        GameState.lastError = data.substring(1, 3);
        if ("02".equals(GameState.lastError)) {
            GameState.lastError = data.substring(3, 5);
        }
        if ("L5".equals(GameState.lastError)) {
            GameState.extraParam = data.substring(3, data.length());
        }
    }

    // Reads a field prefixed by its two-digit length, starting at position
    private final String readField(String data) {
        // Example: with position 1 and data "105abcde", len is 5, the value is "abcde" and
        // position ends at 8. A length that is not two digits throws NumberFormatException.
        int len = Integer.parseInt(data.substring(position, position + 2));
        position += 2;
        String val = data.substring(position, position + len);
        position += len;
        return val;
    }

    private final void handleRegister(String data) {
        int flag;
        flag = Integer.parseInt(data.substring(0, 1));

        // Success records lastError "30" rather than parsing a payload, and a flag other than 0 or
        // 1 changes nothing.
        if (flag == 1) {
            GameState.lastError = "30";
        } else if (flag == 0) {
            parseHeader(data);
        }
    }

    private final void handleLogin(String data) {
        int flag;
        flag = Integer.parseInt(data.substring(0, 1));
        String fdata = data;

        if (flag == 1) {
            // Two length-prefixed fields follow the flag, the session key and then the server URL.
            // Example: "103abc05host1" gives key "abc" and serverUrl "host1".
            int len = Integer.parseInt(fdata.substring(1, 3));
            GameClient.sessionKey = fdata.substring(3, 3 + len);

            int idx = 3 + len;
            int urlLen = Integer.parseInt(fdata.substring(idx, idx + 2));
            idx += 2;

            GameState.serverUrl = fdata.substring(idx, idx + urlLen);

            // Command 2 is queued only after both fields are stored, so a malformed reply throws
            // before this line and queues nothing.
            GameClient.enqueueCommand((byte) 2);
        } else {
            // Unlike handleRegister, any flag other than 1 reaches parseHeader here.
            parseHeader(data);
        }
    }

    private final void handleServerList(String data) {
        int flag;
        flag = Integer.parseInt(data.substring(0, 1));
        String fdata = data;

        if (flag == 1) {
            int len = Integer.parseInt(fdata.substring(1, 3));
            // The record count is itself a length-prefixed field. Example: "1012..." reads length
            // "01" and count "2", and the first record starts at index 4.
            int count = Integer.parseInt(fdata.substring(3, 3 + len));
            // The byte cast wraps counts above 127 to negative values, and a negative count makes
            // the allocations below throw NegativeArraySizeException.
            GameState.serverCount = (byte) count;

            // Allocate arrays
            byte[] ids = new byte[GameState.serverCount];
            String[] names1 = new String[GameState.serverCount];
            String[] names2 = new String[GameState.serverCount];
            String[] names3 = new String[GameState.serverCount];

            int idx = 3 + len;
            // Each server record holds four length-prefixed fields: a numeric id, then three
            // strings.
            for (int i = 0; i < GameState.serverCount; i++) {
                int l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                ids[i] = (byte) Integer.parseInt(fdata.substring(idx, idx + l));
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                names1[i] = fdata.substring(idx, idx + l);
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                names2[i] = fdata.substring(idx, idx + l);
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                names3[i] = fdata.substring(idx, idx + l);
                idx += l;
            }
            // The string arrays are published only after the whole loop succeeds, so a parse
            // failure part-way keeps the old lists while serverCount already holds the new count.
            GameState.serverNames = names1;
            GameState.hostList = names2;
            GameState.onlineCounts = names3;
        } else if (flag == 0) {
            parseHeader(data);
        }
    }

    private final void parseRoomList(String data) {
        int flag;
        flag = Integer.parseInt(data.substring(0, 1));
        String fdata = data;

        if (flag == 1) {
            int len = Integer.parseInt(fdata.substring(1, 3));
            int count = Integer.parseInt(fdata.substring(3, 3 + len));
            // As with servers, the byte cast wraps large counts, and roomCount is updated before
            // the loop can fail.
            GameState.roomCount = (byte) count;

            byte[] arr1 = new byte[GameState.roomCount];
            byte[] arr2 = new byte[GameState.roomCount];
            byte[] arr3 = new byte[GameState.roomCount];

            int idx = 3 + len;
            // Each room holds three numeric length-prefixed fields, each truncated to a byte: id,
            // bet value and player count, in that order.
            for (int i = 0; i < GameState.roomCount; i++) {
                int l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                arr1[i] = (byte) Integer.parseInt(fdata.substring(idx, idx + l));
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                arr2[i] = (byte) Integer.parseInt(fdata.substring(idx, idx + l));
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                arr3[i] = (byte) Integer.parseInt(fdata.substring(idx, idx + l));
                idx += l;
            }
            GameState.roomIds = arr1;
            GameState.betValues = arr2;
            GameState.roomPlayers = arr3;
        } else if (flag == 0) {
            parseHeader(data);
        }
    }

    /**
     * Same layout as parseRoomList, but any flag other than 1 goes to parseHeader.
     */
    private final void parseRoomListRefresh(String data) {
        int flag;
        flag = Integer.parseInt(data.substring(0, 1));
        String fdata = data;

        if (flag == 1) {
            int len = Integer.parseInt(fdata.substring(1, 3));
            int count = Integer.parseInt(fdata.substring(3, 3 + len));
            GameState.roomCount = (byte) count;

            byte[] arr1 = new byte[GameState.roomCount];
            byte[] arr2 = new byte[GameState.roomCount];
            byte[] arr3 = new byte[GameState.roomCount];

            int idx = 3 + len;
            for (int i = 0; i < GameState.roomCount; i++) {
                int l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                arr1[i] = (byte) Integer.parseInt(fdata.substring(idx, idx + l));
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                arr2[i] = (byte) Integer.parseInt(fdata.substring(idx, idx + l));
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                arr3[i] = (byte) Integer.parseInt(fdata.substring(idx, idx + l));
                idx += l;
            }
            GameState.roomIds = arr1;
            GameState.betValues = arr2;
            GameState.roomPlayers = arr3;
        } else {
            parseHeader(data);
        }
    }

    private final void parseDeskList(String data) {
        int flag;
        flag = Integer.parseInt(data.substring(0, 1));
        String fdata = data;

        if (flag == 1) {
            int len = Integer.parseInt(fdata.substring(1, 3));
            int count = Integer.parseInt(fdata.substring(3, 3 + len));
            GameState.deskCount = (byte) count;

            int[] arr1 = new int[GameState.deskCount];
            String[] arr2 = new String[GameState.deskCount];
            byte[] arr3 = new byte[GameState.deskCount];
            byte[] arr4 = new byte[GameState.deskCount];
            byte[] arr5 = new byte[GameState.deskCount];
            String[] arr6 = new String[GameState.deskCount];
            byte[] arr7 = new byte[GameState.deskCount];
            byte[] arr8 = new byte[GameState.deskCount];
            byte[] arr9 = new byte[GameState.deskCount];

            // Each desk record has nine length-prefixed fields. Only fields 2, 4, 6 and 8 are
            // published; the numeric fields among the rest still go through parseInt, so a
            // non-digit value anywhere aborts the whole list.
            int idx = 3 + len;
            for (int i = 0; i < GameState.deskCount; i++) {
                int l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                // The first field stays a full int, with no byte truncation.
                arr1[i] = Integer.parseInt(fdata.substring(idx, idx + l));
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                arr2[i] = fdata.substring(idx, idx + l);
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                arr3[i] = (byte) Integer.parseInt(fdata.substring(idx, idx + l));
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                arr4[i] = (byte) Integer.parseInt(fdata.substring(idx, idx + l));
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                arr5[i] = (byte) Integer.parseInt(fdata.substring(idx, idx + l));
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                arr6[i] = fdata.substring(idx, idx + l);
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                arr7[i] = (byte) Integer.parseInt(fdata.substring(idx, idx + l));
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                arr8[i] = (byte) Integer.parseInt(fdata.substring(idx, idx + l));
                idx += l;

                l = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                arr9[i] = (byte) Integer.parseInt(fdata.substring(idx, idx + l));
                idx += l;
            }
            // Published only after every desk parsed; deskCount was already updated at the top.
            GameState.firstSeatNames = arr2;
            GameState.firstSeatHeads = arr4;
            GameState.secondSeatNames = arr6;
            GameState.secondSeatHeads = arr8;
        } else {
            parseHeader(data);
        }
    }

    private final void handleSit(String data) {
        int flag;
        flag = Integer.parseInt(data.substring(0, 1));

        if (flag == 1) {
            // Success queues command 9; every other flag goes to parseHeader.
            GameClient.enqueueCommand((byte) 9);
        } else {
            parseHeader(data);
        }
    }

    private final void handleLeaveSeat(String data) {
        int flag;
        flag = Integer.parseInt(data.substring(0, 1));

        // Success changes no state.
        if (flag == 1) {
            return;
        } else {
            parseHeader(data);
        }
    }

    private final void handlePlayers(String data) {
        int flag;
        flag = Integer.parseInt(data.substring(0, 1));

        // Up to twelve length-prefixed strings follow the flag: the first six for seat 1, the next
        // six for seat 2.
        String[] items = new String[12];
        int count = 0;

        if (flag == 1) {
            int idx = 1;
            // Trimming keeps the loop from reading a length out of trailing padding.
            String fdata = data.trim();
            // With fewer than twelve fields, the missing slots stay null and are copied as null
            // into the published arrays.
            while (idx < fdata.length() && count < items.length) {
                int len = Integer.parseInt(fdata.substring(idx, idx + 2));
                idx += 2;
                items[count++] = fdata.substring(idx, idx + len);
                idx += len;
            }

            String[] menu1 = new String[6];
            String[] menu2 = new String[6];

            // seat picks which half goes to playerInfo. Any value other than 1 or 2 publishes
            // two all-null arrays.
            if (GameState.seat == 1) {
                for (int i = 0; i < 6; i++) {
                    menu1[i] = items[i];
                    menu2[i] = items[i + 6];
                }
            } else if (GameState.seat == 2) {
                for (int i = 0; i < 6; i++) {
                    menu1[i] = items[i + 6];
                    menu2[i] = items[i];
                }
            }

            // After success, playerInfo always has six slots, which handleScore relies on for
            // index 4.
            GameState.playerInfo = menu1;
            GameState.opponentInfo = menu2;
        } else if (flag == 0) {
            parseHeader(data);
        }
    }

    private final void handlePing(String data) {
        int flag;
        // Here the code is the first two characters, read after trimming, and a code not among 0,
        // 77, 99 and 88 is ignored.
        flag = Integer.parseInt(data.trim().substring(0, 2));
        String fdata = data;

        if (flag == 0) {
            // Code "00" parses as 0, but parseHeader still reads from index 1, so the second code
            // digit becomes the first character of lastError.
            parseHeader(fdata);
        } else if (flag == 77) {
            GameState.handRaised = 0;
            GameState.lastError = "77";
        } else if (flag == 99) {
            int len = fdata.length();
            // The end index 2 + len - 2 equals len, so everything after the code is queued; "99hi"
            // queues "hi".
            String val = fdata.substring(2, 2 + len - 2);
            GameState.messageQueue.addElement(val);
        } else if (flag == 88) {
            // cmd sits at index 4 and role at 7, one less than in handleData.
            byte cmd = (byte) Integer.parseInt(fdata.substring(4, 5));
            // Example: cmd 1, role 2 and seat 1 leave result 0.
            byte role = (byte) Integer.parseInt(fdata.substring(7, 8));

            // When role matches seat, result equals cmd; otherwise it is the opposite.
            if (cmd == 0) {
                if (role == GameState.seat) {
                    GameState.result = 0;
                } else {
                    GameState.result = 1;
                }
                GameState.handRaised = 0;
            } else if (cmd == 1) {
                if (role == GameState.seat) {
                    GameState.result = 1;
                } else {
                    GameState.result = 0;
                }
                GameState.handRaised = 0;
            }
            // Command 12 and lastError "88" follow every 88 reply, even when cmd is neither 0 nor
            // 1 and result is left unchanged.
            GameClient.enqueueCommand((byte) 12);
            GameState.lastError = "88";
        }
    }

    private final void handleResult(String data) {
        // Index 3 is read without a length check, so a success reply shorter than four characters
        // throws.
        if (data.substring(0, 1).equals("1")) {
            // Char 3 gives result directly; command 12 is queued whatever its value.
            if (data.substring(3, 4).equals("1")) {
                GameState.handRaised = 0;
                GameState.result = 1;
            } else if (data.substring(3, 4).equals("0")) {
                GameState.handRaised = 0;
                GameState.result = 0;
            }
            GameClient.enqueueCommand((byte) 12);
        } else {
            parseHeader(data);
        }
    }

    private final void handleScore(String data) {
        if (data.substring(0, 1).equals("1")) {
            // Resetting the cursor makes readField take the length from indexes 1 and 2; "103abc"
            // stores "abc".
            position = 1;
            // Requires playerInfo to hold at least five entries, as set by handlePlayers.
            GameState.playerInfo[4] = readField(data);
        } else {
            parseHeader(data);
        }
    }

    private final void handleLeaveRoom(String data) {
        // Only flag "1" has an effect, emptying the command queue; other replies never reach
        // parseHeader.
        if (data.substring(0, 1).equals("1")) {
            GameClient.clearQueue();
        }
    }

    private final void handleData(String data) {
        int flag;
        String fdata = data;
        // The flag is parsed from the trimmed text, but the offsets below index the untrimmed
        // reply.
        flag = Integer.parseInt(fdata.trim().substring(0, 1));

        if (flag == 0) {
            parseHeader(data);
        } else if (flag == 1) {
            // On flag 1, a two-digit code sits at indexes 1 and 2; a code other than 99, 77 or 88,
            // or a flag other than 0 or 1, changes nothing.
            if (fdata.substring(1, 3).equals("99")) {
                int len = fdata.length();
                // The message starts at index 3 because the flag comes before the code; "199hi"
                // queues "hi".
                String val = fdata.substring(3, len);
                GameState.messageQueue.addElement(val);
            } else if (fdata.substring(1, 3).equals("77")) {
                GameState.handRaised = 0;
                GameState.lastError = "77";
            } else if (fdata.substring(1, 3).equals("88")) {
                // Offsets are one higher than in handlePing because of the extra code
                // digits.
                byte cmd = (byte) Integer.parseInt(fdata.substring(5, 6));
                byte role = (byte) Integer.parseInt(fdata.substring(8, 9));

                // The result follows the same rule as in handlePing: equal to cmd when role
                // matches seat, otherwise its opposite.
                if (cmd == 0) {
                    if (role == GameState.seat) {
                        GameState.result = 0;
                    } else {
                        GameState.result = 1;
                    }
                    GameState.handRaised = 0;
                } else if (cmd == 1) {
                    if (role == GameState.seat) {
                        GameState.result = 1;
                    } else {
                        GameState.result = 0;
                    }
                    GameState.handRaised = 0;
                }
                // Queued for every 88 code, whether or not cmd was 0 or 1.
                GameClient.enqueueCommand((byte) 12);
                GameState.lastError = "88";
            }
        }
    }
}
