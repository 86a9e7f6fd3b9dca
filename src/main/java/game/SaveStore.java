/*
 * Wraps one MIDP record store behind a lazily created singleton, keeping the open RecordStore in a
 * static field shared by all calls. Creating the instance opens the store and, if it has no
 * records, deletes and recreates it with one empty record, so record 1 exists for callers. Callers
 * open the store, read or write a record by id, then close it; closeStore clears the field, so
 * openStore must run again before the next read or write.
 */
package game;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveStore {
    /**
     * Non-null buffer for zero-length writes; no bytes are taken from it because the count is 0.
     */
    private static final byte[] emptyRecord = new byte[8];
    private static final String storeName = "game2005";
    private static RecordStore store = null;
    private static SaveStore instance = null;

    public static SaveStore getInstance() throws RecordStoreException {
        if (instance == null) {
            instance = new SaveStore();
        }
        return instance;
    }

    private SaveStore() throws RecordStoreException {
        SaveStore.openStore();
        if (store.getNumRecords() == 0) {
            this.recreateStore();
        }
    }

    public static void openStore() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore(storeName, true);
        }
    }

    public static void closeStore() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }

    /**
     * Closes first, because an open store cannot be deleted; a missing store is ignored, and the
     * store is then reopened and created anew.
     */
    private void deleteStore() throws RecordStoreException {
        SaveStore.closeStore();
        try {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (RecordStoreNotFoundException recordStoreNotFoundException) {
            // empty catch block
        }
        SaveStore.openStore();
    }

    /**
     * A new store numbers its records from 1, so the empty record added here gets id 1, the id
     * MenuScreen reads and writes.
     */
    private void recreateStore() throws RecordStoreException {
        this.deleteStore();
        this.addRecord("");
    }

    /**
     * A null or empty record reads as ""; other bytes are decoded with the platform default
     * encoding.
     */
    public String readRecord(int n) throws RecordStoreException {
        byte[] byArray = store.getRecord(n);
        if (byArray == null || byArray.length == 0) {
            return "";
        }
        return new String(byArray);
    }

    public void writeRecord(int n, String string) throws RecordStoreException {
        this.setRecord(n, string);
    }

    private void addRecord(String string) throws RecordStoreException {
        if (string == null || string.length() == 0) {
            store.addRecord(null, 0, 0);
        } else {
            byte[] bytes = string.getBytes();
            store.addRecord(bytes, 0, bytes.length);
        }
    }

    private void setRecord(int n, String string) throws RecordStoreException {
        if (string == null || string.length() == 0) {
            store.setRecord(n, emptyRecord, 0, 0);
        } else {
            byte[] bytes = string.getBytes();
            store.setRecord(n, bytes, 0, bytes.length);
        }
    }

}
