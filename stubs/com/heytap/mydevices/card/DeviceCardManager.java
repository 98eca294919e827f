/* Stand-in for a class of the device space (com.heytap.mydevices), not rebuilt here: only the members the
 * module looks up (see standin.lsposed.LSPosedHost). The space's cards: getCard looks one up by MAC
 * (a new card when none is held), showCard puts a card on the space, removeCard takes one off. */
package com.heytap.mydevices.card;

import java.util.ArrayList;
import java.util.List;

public class DeviceCardManager {
    public static final DeviceCardManager INSTANCE = new DeviceCardManager();
    public final List<DeviceCard> cards = new ArrayList<>();

    public DeviceCard getCard(String mac) {
        for (DeviceCard card : cards) if (card.mMac.equalsIgnoreCase(mac)) return card;
        return new DeviceCard(mac, "");
    }

    public void showCard(DeviceCard card) {
        cards.add(card);
    }

    public void removeCard(DeviceCard card) {
        cards.remove(card);
    }
}
