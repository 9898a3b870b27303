package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Resolves resource and record store names; the names are used as given.
 */
public final class BundleManager {

    public static String rewriteResource2(String name) {
        return name;
    }

    public static RecordStore rewriteOpenRecordStore2(String name, boolean create) throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static String rewriteDeleteRecordStore2(String name) {
        return name;
    }
}
