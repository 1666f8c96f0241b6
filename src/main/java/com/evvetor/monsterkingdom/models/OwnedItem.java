/*
 * Inventory entry tying an item definition to a trainer and, when equipped, to a pet. The static
 * lookups scan the shared OwnedItem cache and keep only entries of the signed-in trainer, and
 * findByItemId narrows that list by item id. Selling goes through the game interface using this
 * entry's id.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;
import android.os.RemoteException;

import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.IGameInterface;
import com.evvetor.monsterkingdom.network.IGameInterfaceResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class OwnedItem extends Model {

    public int quantity;
    public int trainer_id;
    public int slot;
    public int item_id;
    public int pet_id;
    
    public Item getItem(Context context) {
        return (Item) Model.allContentDict(context, Item.class).get(this.item_id);
    }

    public static List<OwnedItem> getUserOwnedItems() {
        ArrayList<OwnedItem> set = new ArrayList<>();
        int user_id = GameService.getUserTrainer().id;
        for (OwnedItem ownedItem : Model.getCachedModels(OwnedItem.class)) {
            if (ownedItem.trainer_id == user_id) {
                set.add(ownedItem);
            }
        }
        return set;
    }

    public static List<OwnedItem> findByItemId(int itemId) {
        List<OwnedItem> results = new LinkedList<>();
        for (OwnedItem oi : getUserOwnedItems()) {
            if (oi.item_id == itemId) {
                results.add(oi);
            }
        }
        return results;
    }
    
    public void sellAction(IGameInterface gi, IGameInterfaceResult cb) throws RemoteException {
        gi.sellItem(this.id, cb);
    }
    
    /**
     * A map with no pet_id, or with null there, sets pet_id to 0, so an entry taken off a pet
     * stops matching that pet's getOwnedItems scan.
     */
    public void update(HashMap map) {
        super.update(map);
        if (map.get("pet_id") == null) {
            this.pet_id = 0;
        }
    }

}
