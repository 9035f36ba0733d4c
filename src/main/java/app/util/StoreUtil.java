/*
 * Stores text in named record stores, addressed either by record ID or by the second '|'-separated
 * field of each record. Text is written with writeUTF, a two-byte length followed by modified
 * UTF-8, and read back with readUTF. The load methods, saveString and deleteStore swallow every
 * exception, while saveRecord, removeByKey and putByKey pass RecordStoreException and IOException
 * to the caller. Each method opens the named store and, on its normal path, closes it before
 * returning.
 */
package app.util;

import c.a.a.RecordEnumeration;
import c.a.a.RecordStore;
import c.a.a.RecordStoreException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 记录存储工具类：对记录存储API的薄封装，做异常吞没或包装。
 */
public final class StoreUtil {
    /** 读取字符串记录。 */
    public static String loadString(String storeName, int recordId) {
        // A missing record, an empty record and a decode failure all yield null, so callers cannot
        // tell them apart.
        try {
            byte[] data = loadRecord(storeName, recordId);
            return data != null ? decodeUtf(data) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 把字符串保存为指定记录。 */
    public static void saveString(String storeName, int recordId,
                                  String text) {
        try {
            // Exceptions from encoding or saveRecord are dropped, so a failed write is silent.
            saveRecord(storeName, recordId, encodeUtf(text));
        } catch (Exception e) {
        }
    }

    /** 删除整个记录存储。 */
    public static void deleteStore(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store != null) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
            }
        } catch (Exception e) {
        }
    }

    /** 读取指定记录号的内容，找不到、内容为空或出错时返回 null。 */
    public static byte[] loadRecord(String storeName, int recordId) {
        try {
            // Create is false here, so a missing store throws and the catch returns null.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration records = store.enumerateRecords();

            int id = recordId;
            boolean found = false;
            while (records.hasNextElement()) {
                id = records.nextRecordId();
                if (id == recordId) {
                    found = true;
                    break;
                }
            }

            if (found) {
                byte[] data = store.getRecord(id);
                store.closeRecordStore();
                // Zero-length records, such as the padding that saveRecord adds, read back as
                // null.
                return data.length == 0 ? null : data;
            }
            store.closeRecordStore();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 保存记录到指定存储，必要时补齐中间记录号。 */
    public static void saveRecord(String storeName, int recordId,
                                  byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        RecordEnumeration records = store.enumerateRecords();
        byte[] emptyRecord = new byte[0];

        // While recordId is greater than records.numRecords() + 1, empty records are added;
        // loadRecord reports these as null.
        while (recordId > records.numRecords() + 1) {
            store.addRecord(emptyRecord, emptyRecord.length);
        }

        boolean found = false;
        // When the ID is found the record is overwritten in place; otherwise the data is appended
        // and takes whatever ID the store assigns next.
        while (records.hasNextElement()) {
            if (records.nextRecordId() == recordId) {
                found = true;
                break;
            }
        }

        if (found) {
            store.setRecord(recordId, data, data.length);
        } else {
            store.addRecord(data, data.length);
        }

        records.destroy();
        store.closeRecordStore();
    }

    /** 删除第二个 '|' 分隔字段等于给定键的记录。 */
    public static void removeByKey(String storeName, String key)
            throws RecordStoreException, IOException {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        RecordEnumeration records = store.enumerateRecords();

        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            // The key is the element at index 1 of the split, the second field. Every matching
            // record is deleted, not just the first, and equals makes the match case-sensitive.
            String rowKey = GameUtil.splitString(
                    decodeUtf(store.getRecord(id)), "|")[1];
            if (rowKey.equals(key)) {
                store.deleteRecord(id);
            }
        }

        store.closeRecordStore();
    }

    /** 删除同键记录后追加新记录；记录数超过 5 时删除枚举到的第一条。 */
    public static void putByKey(String storeName, String key, String value)
            throws RecordStoreException, IOException {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        RecordEnumeration records = store.enumerateRecords();

        int firstId = -1;
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            // firstId holds the first ID the enumeration returns and is recorded before any
            // duplicate is deleted.
            if (firstId == -1) {
                firstId = id;
            }

            String rowKey = GameUtil.splitString(
                    decodeUtf(store.getRecord(id)), "|")[1];
            if (rowKey.equals(key)) {
                store.deleteRecord(id);
            }
        }

        // The key itself is not written; a later removeByKey or putByKey finds this record only if
        // the value's second '|' field equals key.
        byte[] data = encodeUtf(value);
        store.addRecord(data, data.length);

        // Caps the store at about five entries: with five unrelated records, adding one gives six,
        // so firstId is deleted and five remain.
        if (store.getNumRecords() > 5 && firstId != -1) {
            store.deleteRecord(firstId);
        }

        store.closeRecordStore();
    }

    /** 读取所有记录，每条按 '|' 拆分为字符串数组放入 Vector。 */
    public static Vector loadRows(String storeName) {
        // Returned empty if the store cannot be opened; if a later exception occurs, it keeps the
        // rows already added.
        Vector rows = new Vector();
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration records = store.enumerateRecords();

            while (records.hasNextElement()) {
                // A zero-length padding record makes decoding throw, which ends the loop with the
                // rows read so far.
                rows.addElement(
                        GameUtil.splitString(decodeUtf(records.nextRecord()), "|"));
            }

            store.closeRecordStore();
        } catch (Exception ex) {
        }
        return rows;
    }

    /** 把字符串用 UTF 编码写入字节数组。 */
    private static byte[] encodeUtf(String text) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes;
        // saveString drops it, and putByKey passes it on.
        dos.writeUTF(text);

        byte[] data = baos.toByteArray();

        baos.close();
        dos.close();
        return data;
    }

    /** 从字节数组还原 UTF 字符串。 */
    private static String decodeUtf(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        String text = dis.readUTF();

        dis.close();
        bais.close();
        return text;
    }
}
