/*
 * Wraps an RMS record store of string records; open must run first because every other method uses
 * the shared store, and replaceRecords reuses the remembered storeName. readScores builds on
 * readRecords and sorts its result, while replaceRecords rewrites the whole store through open and
 * addRecord. Failures are printed rather than thrown.
 */
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class ScoreStore {
    private RecordStore store;
    private String storeName;

    public void open(String name) {
        storeName = name;
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Vector readRecords() {
        Vector records = new Vector();
        try {
            // Record IDs start at 1; deleted IDs below getNextRecordID throw
            // InvalidRecordIDException and are skipped.
            for (int id = 1; id < store.getNextRecordID(); id++) {
                try {
                    records.addElement(new String(store.getRecord(id)));
                } catch (InvalidRecordIDException deleted) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return records;
    }

    public Vector readScores() {
        Vector scores = readRecords();
        // Example: records "30","10","20" come back as "10","20","30"; a non-numeric record makes
        // parseInt throw NumberFormatException to the caller.
        for (int i = 1; i < scores.size(); i++) { //Insertion sort by numeric value, best last
            Object score = scores.elementAt(i);
            int j = i;
            while (j > 0 && Integer.parseInt(scores.elementAt(j - 1).toString()) > Integer.parseInt(score.toString())) {
                scores.setElementAt(scores.elementAt(j - 1), j);
                j--;
            }
            scores.setElementAt(score, j);
        }
        return scores;
    }

    public void addRecord(String record) {
        try {
            byte[] data = record.getBytes();
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void replaceRecords(Vector records) {
        try {
            store.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reopening with the create flag yields an empty store, which the loop refills in vector
        // order.
        open(storeName);
        for (int i = 0; i < records.size(); i++) {
            addRecord(records.elementAt(i).toString());
        }
    }
}
