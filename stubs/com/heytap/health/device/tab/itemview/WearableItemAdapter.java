/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The device tab's row list (the module's row filter). */
package com.heytap.health.device.tab.itemview;

import java.util.ArrayList;
import java.util.List;

public class WearableItemAdapter {
    public final List<Object> items = new ArrayList<>();

    public void setItems(List<Object> rows) {
        items.clear();
        items.addAll(rows);
    }
}
