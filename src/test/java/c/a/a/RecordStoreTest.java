package c.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.StoreUtil;
import work.mainjt.JtAct.MyMidlet;

/** The record store of the host layer, as app.util.StoreUtil uses it: files that outlast the open store. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    @Before
    public void create() {
        // the stores live under the activity's files directory
        Robolectric.buildActivity(MyMidlet.class).setup();
    }

    @Test
    public void aRecordSurvivesReopeningTheStore() {
        StoreUtil.saveString("T_Set", 1, "1|0|1");
        StoreUtil.saveString("T_Set", 1, "2|1|0");
        // each call closed the store, so this one reads it back from its file
        assertEquals("2|1|0", StoreUtil.loadString("T_Set", 1));
        assertEquals(1, StoreUtil.loadRows("T_Set").size());
        assertNull(StoreUtil.loadString("T_None", 1));
    }

    @Test
    public void putByKeyKeepsTheLastFiveAccounts() throws Exception {
        for (int i = 1; i <= 6; i++)
            StoreUtil.putByKey("T_Logins", "u" + i, "2|u" + i + "|p");
        StoreUtil.putByKey("T_Logins", "u3", "2|u3|q");
        Vector rows = StoreUtil.loadRows("T_Logins");
        StringBuilder keys = new StringBuilder();
        for (Object row : rows)
            keys.append(((String[]) row)[1]).append(((String[]) row)[2]).append(' ');
        // the oldest (u1) went when a sixth came; u3 moved to the end with its new value
        assertEquals("u2p u4p u5p u6p u3q ", keys.toString());
    }
}
