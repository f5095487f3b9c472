/*
 * Checks that an empty table reads as null, that ids count from 1 in each table, and that an
 * update changes savenews of only the named row of the named table.
 */
package it.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    @Test
    public void anEmptyTableReadsAsNullAndAnUpdateReachesOnlyItsRow() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        assertNull(db.getAllWorld());
        db.addWorld(new Contact("A", "//a", "d", "desc", "http://a", ""));
        db.addWorld(new Contact("B", "//b", "d", "desc", "http://b", ""));

        // A and B got ids 1 and 2, so id 3 is missing from world, and health has no rows at all.
        assertTrue(db.updatWorld(2, "<p>saved</p>"));
        assertFalse(db.updatWorld(3, "<p>saved</p>"));
        assertFalse(db.updatHealth(2, "<p>saved</p>"));
        List<Contact> rows = db.getAllWorld();
        assertEquals("", rows.get(0)._savenews);
        assertEquals(2, rows.get(1)._id);
        assertEquals("<p>saved</p>", rows.get(1)._savenews);
        // The failed health update added no row.
        assertNull(db.getAllHealth());
    }
}
