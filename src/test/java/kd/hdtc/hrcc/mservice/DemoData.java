/*
 * Test fixture shared by both service test classes. It loads the demo data file into the in-memory
 * platform once, and it turns primary keys into list selections.
 */
package kd.hdtc.hrcc.mservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import example.Example;
import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * Loads example/demo.json once, as the example does, for all tests.
 */
public final class DemoData {
    private static boolean loaded;

    public static synchronized void load() {
        if (!loaded) {
            try {
                Example.load("example/demo.json");
            } catch (IOException e) {
                // Wrapping as unchecked spares @BeforeAll methods a throws clause.
                throw new UncheckedIOException(e);
            }
            loaded = true;
        }
    }

    /**
     * Each id becomes one row with only its primary key set. No ids give an empty list, which
     * exportPacket answers with 'no data.'.
     */
    public static List<ListSelectedRow> selection(long... ids) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (long id : ids) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            rows.add(row);
        }
        return rows;
    }
}
