/*
 * Passes reply strings and a byte code straight to MessageParser.dispatch, then checks what lands
 * in GameState: lastError, extraParam, result, handRaised and the message queue. It also checks
 * which commands GameClient.enqueueCommand keeps, replaces or drops. The parser writes shared
 * static state, so each test starts with a fresh command queue, an empty message queue, no error,
 * seat 1 and result -1.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules of MessageParser's replies and of GameClient's command queue. */
public class ParserTest {

    private final MessageParser parser = new MessageParser();

    @Before
    public void clear() {
        GameState.commandQueue = new Vector();
        GameState.messageQueue.removeAllElements();
        GameState.lastError = null;
        // Seat 1 is this side's seat, and the end-of-match checks below compare against it.
        GameState.seat = 1;
        GameState.result = -1;
    }

    private static String queue() {
        return GameState.commandQueue.toString();
    }

    @Test
    public void errorCodeStandsAtOneAndTwoUnlessItIsTheSubCodeMarker() {
        // In "091", characters 1 and 2 give "91"; in "00281" those characters are "02", the
        // sub-code marker, so the code is read after the marker as "81".
        parser.dispatch((byte) 9, "091");
        assertEquals("91", GameState.lastError);
        parser.dispatch((byte) 6, "00281");
        assertEquals("81", GameState.lastError);
        // After the marker, the code and the text that follows it also go to extraParam.
        parser.dispatch((byte) 3, "002L5wap.example");
        assertEquals("L5", GameState.lastError);
        assertEquals("L5wap.example", GameState.extraParam);
        // Register's own success is shown as code 30.
        parser.dispatch((byte) 0, "1");
        assertEquals("30", GameState.lastError);
    }

    @Test
    public void endOfMatchIsTakenForThisSideOrTheOpposite() {
        // Seat 1 (this side) won, in the reply to 31 and then to 32.
        parser.dispatch((byte) 10, "88011011");
        assertEquals(1, GameState.result);
        assertEquals("88", GameState.lastError);
        // An end of match also puts command 12 in the queue.
        assertEquals("[12]", queue());
        // Code 11 replies carry one more leading character than code 10 replies. A last character
        // other than this side's seat 1 turns the result round: "...011012" gives 0 and
        // "...010012" gives 1.
        parser.dispatch((byte) 11, "188011012");
        assertEquals(0, GameState.result);
        parser.dispatch((byte) 11, "188010012");
        assertEquals(1, GameState.result);
        parser.dispatch((byte) 10, "88010011");
        assertEquals(0, GameState.result);
        // The reply to this side's own end gives the result at char 3.
        parser.dispatch((byte) 15, "1011");
        assertEquals(1, GameState.result);
        parser.dispatch((byte) 16, "1010");
        assertEquals(0, GameState.result);
    }

    @Test
    public void droppedOpponentAndRelayedPieces() {
        GameState.handRaised = 1;
        // Reply 77 records the error and lowers a raised hand back to 0.
        parser.dispatch((byte) 10, "77");
        assertEquals("77", GameState.lastError);
        assertEquals(0, GameState.handRaised);
        GameState.lastError = null;
        parser.dispatch((byte) 11, "177");
        assertEquals("77", GameState.lastError);
        // The leading "99" is cut off, together with a code 11 reply's extra first character, and
        // the rest is appended to the message queue in order.
        parser.dispatch((byte) 10, "9915_??????????????05abcde");
        parser.dispatch((byte) 11, "19915~??????????????");
        assertEquals("[15_??????????????05abcde, 15~??????????????]", GameState.messageQueue.toString());
        // Nothing new leaves everything as it was.
        parser.dispatch((byte) 10, "10");
        parser.dispatch((byte) 11, "100");
        assertEquals(2, GameState.messageQueue.size());
        // None of these replies queues a command either.
        assertEquals("[]", queue());
    }

    @Test
    public void queueKeepsTheEndAndReplacesOldBoards() {
        GameClient.enqueueCommand((byte) 10);
        GameClient.enqueueCommand((byte) 9);
        GameClient.enqueueCommand((byte) 5);
        GameClient.enqueueCommand((byte) 4);
        assertEquals("[10, 9, 5]", queue());
        // A board replaces the head, but never an end of match.
        GameClient.enqueueCommand((byte) 11);
        assertEquals("[11, 9, 5]", queue());
        // A 15 empties the queue and stands alone, and a 12 does the same below; an 11 behind a 15
        // is added instead of replacing it.
        GameClient.enqueueCommand((byte) 15);
        assertEquals("[15]", queue());
        GameClient.enqueueCommand((byte) 11);
        assertEquals("[15, 11]", queue());
        GameClient.enqueueCommand((byte) 12);
        assertEquals("[12]", queue());
        // Once the queue is cleared, 11 is simply added.
        GameClient.clearQueue();
        GameClient.enqueueCommand((byte) 11);
        assertEquals("[11]", queue());
    }
}
