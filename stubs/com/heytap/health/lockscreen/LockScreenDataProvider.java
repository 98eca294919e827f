/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The lock screen's metrics: queryHeartRate gives
 * the last heart rate (column lastHeartRate, JSON value and timeStamp), queryStep today's steps
 * (column step); both from what the host holds. */
package com.heytap.health.lockscreen;

import android.database.Cursor;
import android.database.MatrixCursor;

public class LockScreenDataProvider {
    public String lastHeartRate = "";
    public Object step = 0L;

    public Cursor queryHeartRate() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"lastHeartRate"});
        cursor.addRow(new Object[] {lastHeartRate});
        return cursor;
    }

    public Cursor queryStep() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"date", "step"});
        cursor.addRow(new Object[] {"today", step});
        return cursor;
    }
}
