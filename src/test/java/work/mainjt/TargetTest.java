package work.mainjt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.util.IntValue;
import app.util.ShortValue;
import app.util.StringValue;
import work.game.GameState;
import work.game.Monster;

/** A selected map unit: the HUD's target frame divides by its maximum HP and MP, read from its values 5 to 8. */
public class TargetTest extends GameRun {

    @Test
    public void mapUnitReportsTheHpAndMpItsRecordCarries() throws Exception {
        // 3007: i id, s x, s y, i radius, i, i hp, i max hp, i mp, i max mp, i kind, s state, str name, i, i flags, s level, i group
        GameSession.getInstance().readFrom(ProtocolTest.batch(ProtocolTest.record(3007,
                new IntValue(601), new ShortValue((short) 14), new ShortValue((short) 6), new IntValue(0), new IntValue(0),
                new IntValue(90), new IntValue(200), new IntValue(30), new IntValue(40), new IntValue(400100),
                new ShortValue((short) 5), new StringValue("\u91ce\u72fc"), new IntValue(0), new IntValue(0),
                new ShortValue((short) 3), new IntValue(0))));
        Monster unit = until("the map unit", 3000, () -> GameState.findMapObject(601));
        assertEquals(90, unit.getCurrentHealth());
        assertEquals(200, unit.getMaxHealth());
        assertEquals(30, unit.getCurrentMana());
        assertEquals(40, unit.getMaxMana());
    }
}
