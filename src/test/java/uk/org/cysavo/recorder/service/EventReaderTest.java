/*
 * Feeds an EventReader input lines of three numbers each, one at a time through handleLine, and
 * records every callback it makes as a short string in mSeen, so one assertion can compare the
 * whole sequence in order. The test class is both the AppService the reader is built with and the
 * listener it reports to. Because now() is fixed, every timestamp the test expects is the same
 * value.
 */
package uk.org.cysavo.recorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventReaderTest implements AppService, EventReader.EventReaderListener
{
    private final List<String> mSeen = new ArrayList<String>();

    @Override public long now() { return 7; }
    @Override public void postStatus(String title, String detail, boolean fatal) { mSeen.add("status " + title); }
    @Override public void logError(String err) { mSeen.add("error"); }
    @Override public void newTouch(EventReader.Touch t) { mSeen.add((t.up ? "up " : "down ") + (int) t.x + "," + (int) t.y + "@" + t.when); }
    @Override public void newMove(EventReader.Touch a, EventReader.Touch b) { mSeen.add("move " + (int) a.x + "," + (int) a.y + "->" + (int) b.x + "," + (int) b.y); }
    @Override public void newEvent(EventReader.Event e) { mSeen.add("key " + e.id + "@" + e.when); }
    @Override public void updateOrientation() { }

    @Test
    public void decodesDownMoveLiftKeysAndSkipsMalformedLines()
    {
        EventReader reader = new EventReader(this, "key", 1);
        reader.addListener(this);
        String[] lines = {
            "LIMIT 1080 1920",
            "3 57 4", "3 53 100", "3 54 200", "0 0 0",      // finger down
            "3 53 150", "0 0 0",                            // moves in x
            "3 54 250", "0 0 0",                            // moves in y
            "garbage", "3 53", "3 x 1",                      // malformed
            "3 57 -1", "0 0 0",                             // lift
            "1 116 1", "1 116 0",                           // power press and release
            "3 53 999", "0 0 0",                            // no finger: no move
        };
        for (String line : lines)
        {
            reader.handleLine(line);
        }

        assertEquals(1080, reader.getLimitX());
        assertEquals(1920, reader.getLimitY());
        // Traced: the three malformed lines give one error each, in order. The lift reports the
        // last position, 150,250. The 116 press gives one key entry and its release gives none.
        // The final 3 53 999 after the lift adds nothing, because no finger is down.
        assertEquals(List.of("down 100,200@7", "move 100,200->150,200", "move 150,200->150,250",
                             "error", "error", "error", "up 150,250@7", "key 116@7"), mSeen);
    }

    @Test
    public void aMissingInputServerIsReported()
    {
        EventReader reader = new EventReader(this, "key", 1);
        // Nothing in this test supplies an input source, so run() is expected to post a status
        // titled Input error and return rather than throw.
        reader.run();
        assertTrue(mSeen.contains("status Input error"));
    }
}
