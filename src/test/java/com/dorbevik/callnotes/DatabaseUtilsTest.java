/*
 * Checks DatabaseUtils on a fresh database in Robolectric: that a number already stored keeps one
 * row, that updates and deletes go by number, and how SelectValues filters by text and orders rows
 * by its two int arguments.
 */
package com.dorbevik.callnotes;

import static org.junit.Assert.assertEquals;

import com.dorbevik.callnotes.models.NotesModel;
import com.dorbevik.callnotes.utilities.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilsTest {

    DatabaseUtils db = new DatabaseUtils(RuntimeEnvironment.getApplication());

    static List<String> names(List<NotesModel> rows) {
        List<String> names = new ArrayList<>();
        for (NotesModel row : rows)
            names.add(row.getName());
        return names;
    }

    @Test
    public void insertKeepsOneRowPerNumberAndItsName() {
        db.InsertValues("+16502530000", "Ann", "first", "p1");
        // The same number again keeps the first name, but notes and paths take the new values.
        db.InsertValues("+16502530000", "Someone else", "second", "p2");
        List<NotesModel> rows = db.SelectValues("", 0, 0);
        assertEquals(1, rows.size());
        assertEquals("Ann", rows.get(0).getName());
        assertEquals("second", db.GetNotes("+16502530000"));
        assertEquals("p2", db.GetPaths("+16502530000"));

        // An update for a number with no row adds none, and GetNotes gives an empty string for
        // that number.
        db.UpdateValues("+16502539999", "nobody", "");
        assertEquals(1, db.GetNotesCount());
        assertEquals("", db.GetNotes("+16502539999"));
        db.UpdateValues("+16502530000", "third", "p3");
        assertEquals("third", db.GetNotes("+16502530000"));

        db.DeleteItem("+16502530000");
        assertEquals(0, db.GetNotesCount());
    }

    @Test
    public void selectSearchesNameAndNotesInEitherOrder() {
        db.InsertValues("1", "Cy", "pays in cash", "", "3000");
        db.InsertValues("2", "Ann", "call after five", "", "2000");
        db.InsertValues("3", "Bob Cash", "owes us", "", "1000");
        // Second argument 0 sorts by name and 1 by timestamp; third argument 0 ascends and 1
        // descends. For example, (1,0) gives Bob Cash 1000, Ann 2000, Cy 3000.
        assertEquals(Arrays.asList("Ann", "Bob Cash", "Cy"), names(db.SelectValues("", 0, 0)));
        assertEquals(Arrays.asList("Cy", "Bob Cash", "Ann"), names(db.SelectValues("", 0, 1)));
        assertEquals(Arrays.asList("Bob Cash", "Ann", "Cy"), names(db.SelectValues("", 1, 0)));
        assertEquals(Arrays.asList("Cy", "Ann", "Bob Cash"), names(db.SelectValues("", 1, 1)));
        // The match ignores case and looks in name or notes: Cy matches through 'pays in cash' and
        // Bob Cash through his name.
        assertEquals(Arrays.asList("Bob Cash", "Cy"), names(db.SelectValues("cash", 0, 0)));
        assertEquals(Arrays.asList("Cy", "Bob Cash"), names(db.SelectValues("cash", 1, 1)));
        assertEquals(3, db.GetNotesCount());
    }
}
