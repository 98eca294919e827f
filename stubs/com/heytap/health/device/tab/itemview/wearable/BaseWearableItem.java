/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). A row of the device tab for the device mMac: its view
 * shows once its data is set; clicks counts the row's own click actions. */
package com.heytap.health.device.tab.itemview.wearable;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseWearableItem {
    public final String mMac;
    public int clicks;
    private final View itemView;

    protected BaseWearableItem(Context context, String mac) {
        mMac = mac;
        itemView = new View(context);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        itemView.setVisibility(View.GONE);
    }

    public View getItemView() {
        return itemView;
    }

    /** The row's data arrived: it shows. */
    protected void bind() {
        itemView.setVisibility(View.VISIBLE);
    }
}
