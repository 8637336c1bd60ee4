import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

// The trial's uses left, kept in one RMS record as (count, check).
public class UsageCounter {
    private static final String STORE = "trial";
    private static final int TRIAL_USES = 5;

    public int remainingUses;  // -1 activated, 0 used up
    public boolean needsCheck; // the record cannot be trusted

    public UsageCounter() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                remainingUses = TRIAL_USES;
                countUse();
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            remainingUses = in.readInt();
            needsCheck = in.readInt() != check(remainingUses)
                || remainingUses < -1 || remainingUses > TRIAL_USES;
        } catch (Exception e) {
            needsCheck = true;
        }
        // untrusted: 0, so TrialMidlet does not store it back as a valid count
        if (needsCheck) {
            remainingUses = 0;
        }
    }

    private static int check(int uses) {
        return (uses * 7919) ^ 0x2C5A3B1D;
    }

    public void countUse() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(remainingUses);
            out.writeInt(check(remainingUses));
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // not stored: the next start reads the old record
        }
    }
}
