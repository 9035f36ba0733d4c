package work.game;

import app.sprite.SpriteSheet;
import app.util.ByteValue;
import app.util.GameUtil;
import app.util.IntValue;
import app.util.LongValue;
import app.util.StringValue;
import app.util.Value;
import java.util.Hashtable;
import java.util.Vector;
import work.common.GameStrings;
import work.common.ImageCache;
import work.common.Table;
import work.mainjt.ActionHandler;
import work.mainjt.AppState;
import work.mainjt.Packet;
import work.mainjt.GameMenu;
import work.mainjt.GameSession;
import work.mainjt.GameView;
import work.mainjt.CombatState;
import work.widget.GameScene;
import work.widget.ScreenStack;

/**
 * Global game state: entity and item lists, their lookups and the session reset.
 */
public final class GameState {

    public static Value selectedRow;
    public static Vector inventory;
    public static Vector storage;
    public static LocalPlayer localPlayer;
    public static Vector bagItems;
    public static Vector questList;
    public static Vector eventLog;
    public static Vector craftList;
    public static Vector pendingEvents;
    public static Unit lastTarget;
    public static Vector skillRows;
    public static Vector mobList;
    public static Vector slotList;
    public static Vector cooldownList;
    public static Vector auxList1;
    public static Vector auxList2;
    public static Vector auxList3;
    public static Vector auxList4;
    public static String savedKey;
    public static Hashtable lookupTable;
    public static Vector pendingIds = new Vector();
    public static Table sharedBuffer = new Table();
    public static Vector spawnList;
    public static Vector petList;
    public static Vector mapObjects;
    public static Vector monsterList;
    public static Vector tradeList;
    public static Vector npcList;
    public static ImageCache itemDefR;
    public static ImageCache itemDefS;
    public static ImageCache itemDefT;
    public static Vector sessionList;
    public static SpriteSheet templateK;
    public static SpriteSheet templateL;
    public static SpriteSheet templateM;
    public static SpriteSheet templateN;
    public static SpriteSheet templateO;
    public static SpriteSheet templateP;
    public static SpriteSheet templateQ;
    public static Value[] basicAttack;
    public static Value[] pendingRows;
    public static Vector pageList;
    public static Vector routeListRef;
    private static String blankText = "";
    public static String pendingText = null;
    public static int pendingCount = 0;
    public static String savedHost = null;

    /** Returns the unit with the given id, creating and registering it if absent. */
    public static Unit getOrCreateMonster(final int id, final String name, final int x, final int y, final int iconCode, final int iconIndex) {
        // This lookup also matches the local player. It finds nothing while there is no local
        // player, so a new unit is then always created.
        final Unit monsterById = findMonster(id);
        if (monsterById == null) {
            final Unit unit = new Unit(x, y, iconCode, iconIndex, id, name);
            GameState.monsterList.addElement(unit);
            return unit;
        }
        // An existing unit is taken off the map before it is returned, so the caller has to place
        // it again. The name, position, iconCode and iconIndex are ignored in that case.
        TileMap.getInstance().removeUnit(monsterById, true);
        return monsterById;
    }

    /** Adds a new entry to the list and returns it. */
    public static ItemRecord addEntry(final int typeId, final int serial, final String name, final Vector list) {
        final ItemRecord entry = new ItemRecord(typeId, serial, name);
        list.addElement(entry);
        return entry;
    }

    /**
     * First entry with the given serial. When {@code preferRegular} is set, special entries
     * are passed over for a later regular one; if none follows, the special entry with the
     * smallest count is returned.
     */
    public static ItemRecord findEntry(final int serial, final Vector list, final boolean preferRegular) {
        ItemRecord best = null;
        for (int i = 0, size = list.size(); i < size; ++i) {
            final ItemRecord entry = (ItemRecord) list.elementAt(i);
            if (entry.serial == serial) {
                // Without preferRegular, the first entry with the serial is returned whatever its
                // kind.
                if (!entry.isSpecial() || !preferRegular) {
                    return entry;
                }
                // The strict comparison keeps the earliest special entry when counts tie. Example:
                // specials with counts 3 and 1 and no regular entry return the one with 1. A
                // regular entry anywhere later in the list wins instead.
                if (best == null || best.scaleX > entry.scaleX) {
                    best = entry;
                }
            }
        }
        return best;
    }

    /** Type-8 entry with the highest serial, skipping those excluded by {@code defenseBonus / 10}. */
    public static ItemRecord findActiveEntry(final boolean allowTierOne) {
        ItemRecord best = null;
        for (int i = GameState.bagItems.size() - 1; i >= 0; --i) {
            final ItemRecord entry = (ItemRecord) GameState.bagItems.elementAt(i);
            if (ItemRecord.isAllowed(8, entry.serial, -1)) {
                if (allowTierOne) {
                    // With allowTierOne, entries whose defenseBonus / 10 is 0 or 2 are skipped;
                    // without it, those at 0 or 1 are skipped. Example: defenseBonus 15 gives 1,
                    // and integer division also maps -5 to 0.
                    if (entry.defenseBonus / 10 == 0) {
                        continue;
                    }
                    if (entry.defenseBonus / 10 == 2) {
                        continue;
                    }
                } else if (entry.defenseBonus / 10 == 0 || entry.defenseBonus / 10 == 1) {
                    continue;
                }
                // The scan runs from the end and the comparison is strict, so with equal serials
                // the entry later in the list wins.
                if (best == null || ItemRecord.getId(best.serial) < ItemRecord.getId(entry.serial)) {
                    best = entry;
                }
            }
        }
        return best;
    }

    /** Lookup by id; null when absent. */
    public static Monster findMapObject(final int id) {
        for (int i = 0, size = GameState.mapObjects.size(); i < size; ++i) {
            final Monster obj = (Monster) GameState.mapObjects.elementAt(i);
            if (obj.getId() == id) {
                return obj;
            }
        }
        return null;
    }

    /** Lookup by tile; null when none sits there. */
    public static Monster findMapObjectAt(final int tileX, final int tileY) {
        for (int i = 0, size = GameState.mapObjects.size(); i < size; ++i) {
            final Monster obj = (Monster) GameState.mapObjects.elementAt(i);
            if (obj.tileX == tileX && obj.tileY == tileY) {
                return obj;
            }
        }
        return null;
    }

    /** Ticks every monster, then every map object. */
    public static void updateAll() {
        // Iterating from the end lets an updateStance remove its own entry without the next one being
        // skipped.
        for (int i = GameState.monsterList.size() - 1; i >= 0; --i) {
            ((Unit) GameState.monsterList.elementAt(i)).updateStance();
        }
        for (int j = GameState.mapObjects.size() - 1; j >= 0; --j) {
            ((Monster) GameState.mapObjects.elementAt(j)).updateStance();
        }
    }

    /** Sets the state of map object {@code id} and mirrors it into its page row. */
    public static void setLayerState(final int id, final byte state) {
        final Monster mapObject = findMapObject(id);
        if (mapObject != null) {
            mapObject.attackType = state;
            mapObject.updateMinimapMark();
        }
        if (GameState.pageList != null) {
            // Index 0 is never matched, and only the first row with the id is updated. The row is
            // updated even when no map object has that id.
            for (int i = 1; i < GameState.pageList.size(); ++i) {
                final Value[] row = (Value[]) GameState.pageList.elementAt(i);
                if (row[0].intValue() == id) {
                    row[3] = new IntValue(state);
                    break;
                }
            }
        }
    }

    /**
     * Applies a key/value update to the unit with the given id; for the local player it also
     * resets dialog 7 when open and sends message 1006.
     */
    public static void applyValue(final int id, final int key, final int value) {
        if (GameState.localPlayer != null && GameState.localPlayer.getId() == id) {
            ((Value) GameState.localPlayer.items.elementAt(key)).setValue(value);
            final GameScene dialog = ScreenStack.findByKind(7);
            // The dialog is only reset when its slot 0 holds 0.
            if (dialog != null && dialog.getSlot(0).intValue() == 0) {
                dialog.setData(2, new StringValue(""));
                GameView.setNetworkFlags(true, false);
                Packet.getInstance();
                Packet.send(1006, new ByteValue((byte) 1));
            }
        } else {
            final Unit monster = findMonster(id);
            if (monster != null) {
                ((Value) monster.items.elementAt(key)).setValue(value);
            }
        }
    }

    /** Removes the unit (looked up by id when not given) from the list, the id table and the map. */
    public static void removeMonster(final int id, Unit unit) {
        if (unit == null) {
            for (int size = GameState.monsterList.size(), i = 0; i < size; ++i) {
                final Unit candidate = (Unit) GameState.monsterList.elementAt(i);
                if (candidate.getId() == id) {
                    unit = candidate;
                    break;
                }
            }
        }
        if (unit != null) {
            GameState.monsterList.removeElement(unit);
            // The id table is keyed by the decimal string of the id.
            MapUnit.minimapMarks.remove("" + unit.getId());
            TileMap.getInstance().removeUnit(unit, true);
        }
    }

    /** Sorts the entries by descending unsigned serial. */
    public static void sortEntries(final Vector list) {
        for (int i = list.size() - 1; i >= 0; --i) {
            ItemRecord entry = (ItemRecord) list.elementAt(i);
            // Each pass leaves at index i the smallest serial among 0..i, so the front of the
            // list ends up with the largest. Example: [1, 3, 2] becomes [2, 3, 1] after the pass
            // for i = 2, then [3, 2, 1]. The swaps do not keep equal serials in their original
            // order.
            int j = i - 1;
            while (j >= 0) {
                final ItemRecord other = (ItemRecord) list.elementAt(j);
                if (ItemRecord.getId(entry.serial) > ItemRecord.getId(other.serial)) {
                    list.setElementAt(entry, j);
                    list.setElementAt(other, i);
                    entry = other;
                }
                --j;
            }
        }
    }

    /**
     * Attaches {@code item} to the unit, releasing the previous one; re-attaching the same
     * item is skipped unless {@code force} is set.
     */
    public static void attachSprite(final Unit unit, final Item item, final boolean force) {
        if (unit.getPartner() != null) {
            // Attachments are compared by id, so a different object with the same id also counts
            // as already attached.
            if (!force && item != null && unit.getPartner().getId() == item.getId()) {
                return;
            }
            // The previous partner is taken off the map even when item is null, which detaches it.
            TileMap.getInstance().removeUnit(unit.getPartner(), true);
        }
        unit.setPartner(item);
        if (item != null) {
            item.partner = unit;
            // The attached item takes over the unit's kind code and facing.
            item.setStance(unit.getKindCode());
            item.unitMode = unit.unitMode;
        }
    }

    /** Replaces the row with the same key (value[1]) or appends it. */
    private static void putRow(final Value[] row, final Vector rows) {
        for (int i = 0, size = rows.size(); i < size; ++i) {
            // The first row with the same key is replaced in place, so list order and position are
            // kept.
            if (((Value[]) rows.elementAt(i))[1].intValue() == row[1].intValue()) {
                rows.setElementAt(row, i);
                return;
            }
        }
        rows.addElement(row);
    }

    /** Last row whose value[1] equals the key; null if absent. */
    public static Value[] findRowByType(final int key, final Vector rows) {
        // The scan runs from the end, so the most recently appended row with the key wins.
        for (int size = rows.size(), i = size - 1; i >= 0; --i) {
            final Value[] row = (Value[]) rows.elementAt(i);
            if (row[1].intValue() == key) {
                return row;
            }
        }
        return null;
    }

    /** Reads rows of 7 values starting at index 1 and merges them by key; returns the last row. */
    public static Value[] loadRows(final Packet packet, final Vector rows) {
        final int count = packet.values.size() / 7;
        Value[] row = null;
        for (int i = 0; i < count; ++i) {
            // Index 0 is skipped, so row i covers indices 7i+1 through 7i+7. Example: 15 values
            // give count 2 and rows at 1..7 and 8..14. Fewer than 7 values return null.
            row = GameUtil.sliceElements(7, i * 7 + 1, packet.values);
            putRow(row, rows);
        }
        return row;
    }

    /** Count at index 1, then rows of 22 values each, padded to 23; returns the last row. */
    public static Value[] loadRowsFrom(final boolean merge, final Packet packet, final Vector rows) {
        // A count of zero or less adds no rows and returns null.
        final int count = ((Value) packet.values.elementAt(1)).intValue();
        Value[] row = null;
        for (int i = 0; i < count; ++i) {
            row = new Value[23];
            for (int j = 0; j < 23; ++j) {
                if (j < 22) {
                    // Index 0 is skipped and index 1 holds the count, so row i starts at 22i+2.
                    // Row 0 covers indices 2..23 and row 1 covers indices 24..45.
                    row[j] = (Value) packet.values.elementAt(i * 22 + 1 + 1 + j);
                }
                else {
                    // Column 22 never comes from the pool; it always starts as 0.
                    row[j] = new LongValue(0L);
                }
            }
            if (merge) {
                putRow(row, rows);
            } else {
                // Without merge, rows are appended even when their key already exists, so later
                // lookups by key find the newest copy.
                rows.addElement(row);
            }
            CombatState.inheritCooldown(row);
        }
        return row;
    }

    /** Looks up an object by id in the collection selected by {@code type}. */
    public static MapUnit findByType(final int id, final int type) {
        switch (type) {
            case 1: {
                // Id 0 is rejected only for type 1; type 64 passes it on to findMonster.
                return (id == 0) ? null : findMonster(id);
            }
            case 2: {
                return findTarget(id);
            }
            case 4:
            case 8: {
                return findMapObject(id);
            }
            case 64: {
                return findMonster(id);
            }
            default: {
                return null;
            }
        }
    }

    /** Last craft row whose value[0] equals the key; null if absent. */
    public static Value[] findRowByOwner(final int key) {
        for (int size = GameState.craftList.size(), i = size - 1; i >= 0; --i) {
            final Value[] row = (Value[]) GameState.craftList.elementAt(i);
            if (row[0].intValue() == key) {
                return row;
            }
        }
        return null;
    }

    /** Returns the list selected by {@code type}; types 2, 4, 8 and 16 filter the bag. */
    public static Vector getListByType(int type, final int filter) {
        Vector result = null;
        switch (type) {

        // Types 1, 0x20, 0x100, 0x800, 0x4000 and 0x10000 return the live lists, so changing the
        // result changes the game state.
        case 1: {
            return GameState.bagItems;
        }

        case 2: {
            // The backward scan with inserts at index 0 keeps the filtered entries in the buff
            // list's order.
            result = new Vector();
            for (int i = GameState.bagItems.size() - 1; i >= 0; --i) {
                final ItemRecord entry = (ItemRecord) GameState.bagItems.elementAt(i);
                if (ItemRecord.isAllowed(type, entry.serial, filter)) {
                    result.insertElementAt(entry, 0);
                }
            }
            return result;
        }

        case 0x20: {
            return GameState.spawnList;
        }

        case 4: {
            result = new Vector();
            for (int k = GameState.bagItems.size() - 1; k >= 0; --k) {
                final ItemRecord entry = (ItemRecord) GameState.bagItems.elementAt(k);
                if (ItemRecord.isAllowed(type, entry.serial, filter)) {
                    result.insertElementAt(entry, 0);
                }
            }
            return result;
        }

        case 8: {
            result = new Vector();
            for (int l = GameState.bagItems.size() - 1; l >= 0; --l) {
                final ItemRecord entry = (ItemRecord) GameState.bagItems.elementAt(l);
                if (ItemRecord.isAllowed(type, entry.serial, filter)) {
                    result.insertElementAt(entry, 0);
                }
            }
            return result;
        }

        case 0x10: {
            result = new Vector();
            for (int m = GameState.bagItems.size() - 1; m >= 0; --m) {
                final ItemRecord entry = (ItemRecord) GameState.bagItems.elementAt(m);
                if (ItemRecord.isAllowed(type, entry.serial, filter)) {
                    result.insertElementAt(entry, 0);
                }
            }
            return result;
        }

        case 0x100: {
            return GameState.monsterList;
        }

        case 0x400: {
            // mobs first, then npcs
            result = new Vector();
            for (int i = GameState.npcList.size() - 1; i >= 0; --i) {
                result.insertElementAt(GameState.npcList.elementAt(i), 0);
            }
            for (int i = GameState.mobList.size() - 1; i >= 0; --i) {
                result.insertElementAt(GameState.mobList.elementAt(i), 0);
            }
            return result;
        }

        case 0x800: {
            return GameState.mobList;
        }

        case 0x4000: {
            return GameState.npcList;
        }

        case 0x10000: {
            return GameState.skillRows;
        }

        case 0x20000: {
            // When the source list is null, a new empty Vector is returned each time, so additions
            // to it are not kept.
            if (GameMenu.itemList != null) {
                return GameMenu.itemList;
            }
            return new Vector();
        }

        case 0x40000: {
            if (GameMenu.itemListBackup == null) {
                return GameState.petList;
            }
            // The result holds the pet entries first, then the backup items.
            result = new Vector();
            for (int i = GameMenu.itemListBackup.size() - 1; i >= 0; --i) {
                result.insertElementAt(GameMenu.itemListBackup.elementAt(i), 0);
            }
            for (int i = GameState.petList.size() - 1; i >= 0; --i) {
                result.insertElementAt(GameState.petList.elementAt(i), 0);
            }
            return result;
        }

        case 0x80000: {
            if (GameState.auxList1 == null) {
                return new Vector();
            }
            return GameState.auxList1;
        }

        case 0x100000: {
            if (GameState.auxList2 == null) {
                return new Vector();
            }
            return GameState.auxList2;
        }

        case 0x200000: {
            if (GameState.auxList3 == null) {
                return new Vector();
            }
            return GameState.auxList3;
        }

        case 0x400000: {
            if (GameState.auxList4 == null) {
                return new Vector();
            }
            return GameState.auxList4;
        }

        // Unknown types give null, not an empty list.
        default: {
            return null;
        }
        }
    }

    /** The local player or the matching monster; null while there is no local player. */
    public static Unit findMonster(final int id) {
        // While there is no local player, every id gives null, even one that is in monsterList.
        if (GameState.localPlayer == null) {
            return null;
        }
        if (id == GameState.localPlayer.getId()) {
            return GameState.localPlayer;
        }
        for (int i = 0, size = GameState.monsterList.size(); i < size; ++i) {
            final Unit unit = (Unit) GameState.monsterList.elementAt(i);
            if (unit.getId() == id) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Every list except pendingIds and sharedBuffer is null until this runs, so it must come
     * before any other method here.
     */
    public static void initLists() {
        GameState.npcList = new Vector();
        GameState.pendingEvents = new Vector(2);
        GameState.bagItems = new Vector(2);
        GameState.spawnList = new Vector();
        GameState.mapObjects = new Vector(2);
        GameState.craftList = new Vector();
        GameState.monsterList = new Vector(2);
        GameState.skillRows = new Vector(2 + 5);
        GameState.cooldownList = new Vector();
        GameState.sessionList = new Vector();
        GameState.lookupTable = new Hashtable();
        GameState.pageList = new Vector();
        GameState.routeListRef = new Vector(2);
        GameState.mobList = new Vector();
        GameState.eventLog = new Vector(2);
        GameState.questList = new Vector(2);
        GameState.petList = new Vector(2);
        GameState.tradeList = new Vector(2);
        GameState.slotList = new Vector();
        (GameState.templateP = SpriteSheet.loadWithSequence(2020000, 0)).loops = 999000;
        (GameState.templateO = SpriteSheet.loadWithSequence(6040000, 0)).loops = 999000;
        GameState.templateQ = SpriteSheet.loadWithSequence(2070000, 0);
        GameState.itemDefR = new ImageCache(4521916, 0);
        GameState.itemDefS = new ImageCache(30014);
        GameState.itemDefT = ItemRecord.createDefault(2911);
        GameState.inventory = new Vector();
        GameState.storage = new Vector();
    }

    /** Returns the map object with the given id, creating and registering it if absent. */
    public static Monster getOrCreateMapObject(final int id, final int kind) {
        final Monster obj = findMapObject(id);
        if (obj == null) {
            final Monster created = new Monster(kind);
            GameState.mapObjects.addElement(created);
            return created;
        }
        // As with units, an existing object is taken off the map and kind is ignored.
        TileMap.getInstance().removeUnit(obj, true);
        return obj;
    }

    /** Links the first mob whose stat 5 is 1 with the local player. */
    public static void linkLeader() {
        // Only the first matching mob is linked. The local player must be set.
        for (int i = 0, size = GameState.mobList.size(); i < size; ++i) {
            final Item mob = (Item) GameState.mobList.elementAt(i);
            if (mob.getByteStat(5) == 1) {
                mob.partner = GameState.localPlayer;
                GameState.localPlayer.setPartner(mob);
                break;
            }
        }
    }

    /** Removes the map object with the given id from the list, the map and the id table. */
    public static void removeMapObject(final int id) {
        for (int size = GameState.mapObjects.size(), i = 0; i < size; ++i) {
            final Monster obj = (Monster) GameState.mapObjects.elementAt(i);
            if (obj.getId() == id) {
                // The entry is removed by index and the loop stops at once, so only the first
                // object with the id goes.
                GameState.mapObjects.removeElementAt(i);
                TileMap.getInstance().removeUnit(obj, true);
                MapUnit.minimapMarks.remove("" + id);
                break;
            }
        }
    }

    /**
     * Clears the map-level lists; with {@code full} also the player, session and inventory state.
     */
    public static void resetState(final boolean full) {
        // The player's state is reset before a full reset drops the reference.
        if (GameState.localPlayer != null) {
            GameState.localPlayer.stopMoving(false, 0);
        }
        if (full) {
            GameMenu.getInstance().pendingText = null;
            ActionHandler.getInstance().mode = 0;
            GameState.localPlayer = null;
            // Lists set to a new Vector here give every caller a new object, and a reference kept
            // from before still holds the old contents. Lists emptied with removeAllElements keep
            // their identity, so every holder sees them empty.
            GameState.pendingEvents = null;
            GameState.spawnList = null;
            GameState.spawnList = new Vector();
            GameState.pendingEvents = new Vector(2);
            GameState.sessionList.removeAllElements();
            GameState.bagItems = null;
            GameState.bagItems = new Vector(2);
            GameState.pendingRows = null;
            LocalPlayer.pendingSend = false;
            LocalPlayer.savedStep = 0;
            LocalPlayer.currentScreen = null;
            LocalPlayer.lastSelection = -1;
            GameStrings.running = false;
            ActionHandler.getInstance().clearLists();
            GameState.skillRows.removeAllElements();
            GameState.cooldownList.removeAllElements();
            GameState.mobList.removeAllElements();
            GameState.npcList.removeAllElements();
            GameState.eventLog.removeAllElements();
            GameState.questList.removeAllElements();
            GameState.basicAttack = null;
            GameState.selectedRow = null;
            GameState.petList.removeAllElements();
            if (GameState.localPlayer != null) {
                GameState.localPlayer.orderQueue = null;
            }
            GameSession.getInstance().setFlag(-1, true);
            GameState.inventory.removeAllElements();
            GameState.storage.removeAllElements();
            GameMenu.getInstance().reset();
            work.mainjt.MainScene.setCursor((byte) 0);
            GameState.pendingIds.removeAllElements();
            GameState.sharedBuffer.clear();
            ActionHandler.selectedIndex = -1;
        }
        // Everything from here on runs on both partial and full resets and clears the map-level
        // state.
        Unit.moveDirection = 0;
        GameState.lastTarget = null;
        GameState.mapObjects = null;
        GameState.mapObjects = new Vector(2);
        GameState.craftList = null;
        GameState.craftList = new Vector();
        GameState.monsterList = null;
        GameState.monsterList = new Vector(2);
        GameState.routeListRef = null;
        GameState.routeListRef = new Vector(2);
        GameSession.getInstance().setFlag(1, false);
        GameState.tradeList = null;
        GameState.tradeList = new Vector(2);
        GameState.slotList.removeAllElements();
        GameState.pageList = null;
        GameState.pageList = new Vector();
        TileMap.getInstance().visibleObjects = new Vector(2 + 3);
        ImageCache.resetCache();
        AppState.queue.removeAllElements();
        CombatState.resetAll();
        LocalPlayer.entityRegistry.clear();
        LocalPlayer.currentScreen = null;
        work.mainjt.MainScene.setElapsed(0L, false);
        work.mainjt.MainScene.floatingToast = null;
        work.mainjt.MainScene.progressPercent = -1;
        MapUnit.current = null;
        MapUnit.minimapMarks.clear();
        // The aux lists are only emptied, never created, so they stay null when they were never
        // set.
        if (GameState.auxList1 != null) {
            GameState.auxList1.removeAllElements();
        }
        if (GameState.auxList2 != null) {
            GameState.auxList2.removeAllElements();
        }
        if (GameState.auxList3 != null) {
            GameState.auxList3.removeAllElements();
        }
        if (GameState.auxList4 != null) {
            GameState.auxList4.removeAllElements();
        }
    }

    /**
     * Updates the local player's slot value: field 13 sets the hundreds, field 9 the last two
     * digits. Returns false for another id or field.
     */
    public static boolean setPlayerField(final int id, final int field, final int value) {
        // The local player must be set, because it is dereferenced before any check.
        if (id != GameState.localPlayer.getId()) {
            return false;
        }
        if (field == 13) {
            // Field 13 replaces everything above the last two digits: pendingSlot 1234 with value
            // 5 gives 534.
            GameState.localPlayer.pendingSlot = (short)(value * 100 + GameState.localPlayer.pendingSlot % 100);
        }
        else {
            if (field != 9) {
                return false;
            }
            // Field 9 replaces the last two digits and keeps the hundreds: pendingSlot 1234 with
            // value 7 gives 1207. A value of 100 or more spills into the hundreds, so 150 gives
            // 1350. The short cast wraps results above 32767.
            GameState.localPlayer.pendingSlot = (short)(GameState.localPlayer.pendingSlot / 100 * 100 + value);
        }
        work.mainjt.MainScene.getInstance().refreshAllSlots();
        return true;
    }

    /** Removes the first entry with the given typeId; true if one was removed. */
    public static boolean removeEntryByKey(final int typeId, final Vector list) {
        for (int i = 0, size = list.size(); i < size; ++i) {
            final ItemRecord entry = (ItemRecord) list.elementAt(i);
            if (entry.typeId == typeId) {
                list.removeElementAt(i);
                // Tier 0 entries refresh the item badge by serial. Other tiers clear the player
                // field named by tier for the id held in weight, and a tier other than 13 or 9
                // changes nothing.
                if (entry.tier == 0) {
                    work.mainjt.MainScene.getInstance().refreshItemBadge(entry.serial, true);
                } else {
                    setPlayerField(entry.weight, entry.tier, 0);
                }
                return true;
            }
        }
        return false;
    }

    /** The storage list when flag 8 is set, else the inventory. */
    public static Vector getActiveList() {
        // Bit value 8 of bitFlags selects the storage list.
        return ((LocalPlayer.bitFlags & 8) != 0) ? GameState.storage : GameState.inventory;
    }

    /** First entry with the given typeId; null if absent. */
    public static ItemRecord findEntryByKey(final int typeId, final Vector list) {
        for (int i = 0, size = list.size(); i < size; ++i) {
            final ItemRecord entry = (ItemRecord) list.elementAt(i);
            if (entry.typeId == typeId) {
                return entry;
            }
        }
        return null;
    }

    /** Last row whose value[1] equals the key; null if absent. */
    public static Value[] findRowByKey(final int key, final Vector rows) {
        // The scan runs from the end, so the most recently appended row with the key wins.
        for (int size = rows.size(), i = size - 1; i >= 0; --i) {
            final Value[] row = (Value[]) rows.elementAt(i);
            if (row[1].intValue() == key) {
                return row;
            }
        }
        return null;
    }

    /** Item with the given id: the local player's partner, a mob or npc, or another unit's partner. */
    public static Item findTarget(final int id) {
        // Id 0 returns before the local player is read. For any other id, the local player must be
        // set.
        if (id == 0) {
            return null;
        }
        // The search order is the player's partner, then mobs, then npcs, then the partners of
        // other units.
        if (GameState.localPlayer.getPartner() != null && GameState.localPlayer.getPartner().getId() == id) {
            return GameState.localPlayer.getPartner();
        }
        final Item item = findAnyTarget(id);
        if (item != null) {
            return item;
        }
        for (int i = 0, size = GameState.monsterList.size(); i < size; ++i) {
            final Unit unit = (Unit) GameState.monsterList.elementAt(i);
            if (unit.getPartner() != null && unit.getPartner().getId() == id) {
                return unit.getPartner();
            }
        }
        return null;
    }

    /** Detaches and releases the partner of the unit with the given id. */
    public static void clearTarget(final int id) {
        // This can match the local player, whose partner is then released too.
        final Unit monster = findMonster(id);
        if (monster != null && monster.getPartner() != null) {
            TileMap.getInstance().removeUnit(monster.getPartner(), true);
            monster.setPartner((Item)null);
        }
    }

    /**
     * Total count of the buff entries with the given serial; 1 as soon as a regular
     * (non-special) entry is found.
     */
    public static int sumEntries(final int serial) {
        int total = 0;
        for (int i = GameState.bagItems.size() - 1; i >= 0; --i) {
            final ItemRecord entry = (ItemRecord)GameState.bagItems.elementAt(i);
            if (entry.serial == serial) {
                // One regular entry makes the result 1, whatever specials were already counted.
                // Example: specials with counts 2 and 3 and no regular entry give 5.
                if (!entry.isSpecial()) {
                    return 1;
                }
                total += entry.scaleX;
            }
        }
        return total;
    }

    public static Item findAnyTarget(final int id) {
        // When a mob and an npc share an id, the mob is returned.
        final Item mob = findMob(id);
        if (mob == null) {
            return findNpc(id);
        }
        return mob;
    }

    /** Lookup a mob by id, or null if none found. */
    public static Item findMob(final int id) {
        for (int i = 0; i < GameState.mobList.size(); ++i) {
            if (((Item)GameState.mobList.elementAt(i)).getId() == id) {
                return (Item)GameState.mobList.elementAt(i);
            }
        }
        return null;
    }

    /** Lookup an npc by id, or null if none found. */
    public static Item findNpc(final int id) {
        for (int i = 0; i < GameState.npcList.size(); ++i) {
            if (((Item)GameState.npcList.elementAt(i)).getId() == id) {
                return (Item)GameState.npcList.elementAt(i);
            }
        }
        return null;
    }

}
