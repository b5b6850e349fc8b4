/*
 * Saves the records to their stores, then resets the in-memory fields and reloads them, checking
 * that every value comes back. A second test checks that a missing store reads as null with status
 * -1 and leaves the defaults in place, and that a written record reads back with status 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options, progress, bests, last score and the saved game last between runs. */
public class RecordsTest extends GameTestSupport {

  @Test
  public void recordsLastBetweenRuns() throws Exception {
    toMainMenu();
    select(67);
    select(83);
    // Option flag 1 is expected to come back set after the reload, so the flags stored by this
    // menu path must win over in-memory changes.
    press(SOFT1);
    GameCanvas.unlockedLevels = 5;
    GameCanvas.bestScore = 400;
    GameCanvas.bestLevel = 3;
    GameCanvas.bestChallengeResult = 77;
    GameMidlet.score = 90;
    GameCanvas.savedGameFlag = 1;
    GameCanvas.savedLevel = 4;
    GameCanvas.savedLevelScore = 60;
    GameCanvas.savedProgress = 2;
    GameCanvas.savedBonus = 8;
    GameCanvas.savedStageCounter = 33;
    GameCanvas.saveRecords();

    // A new run starts from the defaults and reads the stores.
    GameMidlet.setOptionFlag(4, 1);
    GameCanvas.unlockedLevels = 1;
    GameCanvas.bestLevel = GameCanvas.savedLevel = 0;
    GameCanvas.bestScore = GameCanvas.bestChallengeResult = GameMidlet.score = 0;
    GameCanvas.savedGameFlag = GameCanvas.savedLevelScore = 0;
    GameCanvas.savedProgress = GameCanvas.savedBonus = GameCanvas.savedStageCounter = 0;
    GameMidlet.loadOptionFlags();
    GameCanvas.loadSavedGame();
    assertTrue(GameMidlet.getOptionFlag(1));
    assertEquals(false, GameMidlet.getOptionFlag(4));
    // The expected values are all distinct and in the same order as the assignments above, so any
    // swapped field shows up.
    assertArrayEquals(new int[]{5, 400, 3, 77, 90, 1, 4, 60, 2, 8, 33}, new int[]{GameCanvas.unlockedLevels,
        GameCanvas.bestScore, GameCanvas.bestLevel, GameCanvas.bestChallengeResult, GameMidlet.score,
        GameCanvas.savedGameFlag, GameCanvas.savedLevel, GameCanvas.savedLevelScore, GameCanvas.savedProgress,
        GameCanvas.savedBonus, GameCanvas.savedStageCounter});
  }

  @Test
  public void aMissingStoreKeepsTheDefaults() {
    assertNull(GameMidlet.readRecord(7));
    assertEquals(-1, GameMidlet.recordStatus);
    // With store 2 deleted, loadSavedGame must leave unlockedLevels at 1 and bestScore at 0.
    GameMidlet.deleteRecord(2);
    GameCanvas.unlockedLevels = 1;
    GameCanvas.bestScore = 0;
    GameCanvas.loadSavedGame();
    assertEquals(1, GameCanvas.unlockedLevels);
    assertEquals(0, GameCanvas.bestScore);
    assertEquals(0, GameMidlet.writeRecord(7, new byte[]{1, 2, 3}));
    assertArrayEquals(new byte[]{1, 2, 3}, GameMidlet.readRecord(7));
    assertEquals(0, GameMidlet.recordStatus);
  }
}
