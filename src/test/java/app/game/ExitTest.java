/*
 * Checks that leaving through exitCommand writes the best scores to the "SK8" record store, and
 * that a fresh midlet started on the same in-memory store reads them back. The old midlet must be
 * gone before the store is opened, and Phone.midlet is then pointed at the new instance so later
 * helpers drive the new one.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class ExitTest {
  @Test
  public void exitSavesTheBestScoresAndTheNextStartLoadsThem() throws Exception {
    SkateMidlet first = Phone.start();
    Phone.menu();
    first.levelScores[0].bestScore = 1000;
    first.levelScores[3].bestScore = 77;
    Phone.command("exitCommand");
    Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != first);
    // The store holds one record per level, 11 in all. Record n holds level n - 1's best score as
    // decimal text, so level index 3 is record 4.
    RecordStore store = RecordStore.openRecordStore("SK8", false);
    assertEquals(11, store.getNumRecords());
    assertEquals("1000", new String(store.getRecord(1)));
    assertEquals("77", new String(store.getRecord(4)));
    store.closeRecordStore();

    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    Phone.midlet = (SkateMidlet) MIDletBridge.getCurrentMIDlet();
    Phone.menu();
    Phone.select("High Scores");
    Phone.waitFor(() -> "High Scores".equals(Phone.current().getTitle()));
    Form scores = (Form) Phone.current();
    // High Scores lists only the levels with a nonzero best: here just Levels 1 and 4.
    assertEquals(2, scores.size());
    assertEquals("Level 1  1000\n", ((StringItem) scores.get(0)).getText());
    assertEquals("Level 4  77\n", ((StringItem) scores.get(1)).getText());
    Phone.command("backCommand");
    Phone.menu();
    // The reloaded scores also open Level 6 beyond the first five levels.
    assertEquals("Level 1, Level 2, Level 3, Level 4, Level 5, Level 6", Phone.levelList());
  }
}
