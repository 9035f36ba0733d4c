package work.mainjt;

import app.util.ByteValue;
import app.util.GameUtil;
import app.util.IntValue;
import app.util.LongValue;
import app.util.ShortValue;
import app.util.StringValue;
import app.util.Value;

import java.util.Vector;

import work.common.GameStrings;
import work.common.ImageCache;
import work.game.GameState;
import work.game.ItemRecord;
import work.game.LocalPlayer;
import work.game.TileMap;
import work.game.Unit;
import work.game.MapUnit;
import work.highwnd.InputForm;
import work.widget.Element;
import work.widget.GameScene;
import work.widget.GridWidget;
import work.widget.ItemList;
import work.widget.MenuItem;
import work.widget.ScreenStack;
import work.widget.ScrollList;

/**
 * Item lists and grids (bag, picker, trade), the settings panel, skills, mail and chat, and the
 * quick slots of the HUD.
 */
public final class ActionHandler {

    private static ActionHandler instance;

    /** Password of the current login, kept for the security lock. */
    public static String loginPassword = "";
    /** Row of the picker whose item was taken last; -1 = none. */
    public static int selectedIndex = -1;

    public AppState appState;
    public GameMenu menu;
    /** Use of the item picker: 0 plain, 1 trade. */
    public int mode = 0;
    /** 1 while a trade panel (20, 22) takes items from the bag. */
    public int inventoryMode = 0;
    /** Count of the item put into a trade amount field. */
    public String defaultAmount = "";
    /** Values of an equip request (1403 sub 18), sent by dialog result 46. */
    public Value[] equipSlots;
    /** Rows of the last private messages {name, text}. */
    public Vector entries;

    // Items taken in the picker (panel 93), private chat partners with unread lines and the target
    // of the next private line.
    private Vector picked = new Vector();
    private Vector partners = new Vector();
    private String chatTarget = null;
    private String lastNotice = "";
    private int pickerOwner = 0;

    private ActionHandler() {
    }

    public static ActionHandler getInstance() {
        if (instance == null)
            instance = new ActionHandler();
        return instance;
    }

    // ---------------------------------------------------------------- scenes

    /**
     * Every panel when it opens or its content changes (true), and on choice keys (false): new
     * content starts at the top, and any key counts as activity for the hint layer.
     */
    public static void refreshScene(GameScene p, boolean reloaded) {
        GameMenu.getInstance().idleTime = 0L;
        if (reloaded) {
            p.scrollOffset = 0;
            p.scrollBarY = 0;
        }
    }

    // ---------------------------------------------------------------- item lists

    /** Whether panel p is 145 opened as the mall (data 0 = 1), not as the bag. */
    private static boolean isMall(GameScene p) {
        return p.id / 1000 == 145 && p.getValue(0) != null && p.getValue(0).intValue() == 1;
    }

    /** Bag list selected by the choice index: 0 all, then the kinds 2, 4, 8, 16; "临时" is the storage. */
    private static Vector listFor(GameScene p, int choiceId) {
        int kind = p.id / 1000;
        if (kind == 146)
            return GameState.getListByType(0x40000, -1);
        Element choice = p.findElement(choiceId);
        // The mall: the tab is the page of AppState.shopPages.
        if (isMall(p)) {
            Vector[] pages = AppState.getInstance().shopPages;
            int tab = choice instanceof ItemList ? ((ItemList) choice).getSelectedIndex() : 0;
            return pages != null && tab >= 0 && tab < pages.length ? pages[tab] : new Vector();
        }
        if (choice instanceof ItemList) {
            if (choice.getText().equals(GameStrings.actionLabels[120]))
                return AppState.stallGoods;
            int i = ((ItemList) choice).getSelectedIndex();
            if (i > 0 && i <= 4)
                return GameState.getListByType(1 << i, -1);
        }
        return GameState.getListByType(1, -1);
    }

    /** The tab words of the kinds that listFor filters by: 全部 and 1 << i, their names from ItemRecord.flagName. */
    static String[] kindNames() {
        String[] kinds = new String[5];
        for (int i = 0; i < kinds.length; i++)
            kinds[i] = ItemRecord.flagName(1 << i);
        return kinds;
    }

    /** One grid row for an item: icon, name, count. Each cell keeps id (right), type (bottom), count (top). */
    private static void putItem(GridWidget grid, int row, ItemRecord item, int count) {
        int cols = grid.getColumnCount();
        for (int c = 0; c < cols; c++) {
            MenuItem cell;
            if (c == 0) {
                cell = new MenuItem("", 0, 0);
                cell.bindIcon(ItemRecord.createDefault(item.typeId));
            } else if (c == 1) {
                cell = new MenuItem(item.name, GameStrings.paletteColors[Math.abs(item.tier) % GameStrings.paletteColors.length], 0);
            } else {
                cell = new MenuItem(c == 2 ? Integer.toString(count) : "", 16777215, 0);
            }
            cell.right = item.id != 0 ? item.id : item.typeId;
            cell.bottom = item.typeId;
            cell.top = count;
            grid.setItem(cell, row * cols + c);
        }
    }

    /**
     * Fills grid gridId with the items of the list chosen by choice box choiceId, starting at
     * entry first; the cursor goes to the item with id keep (-1 = top).
     */
    public final void loadItemList(GameScene p, int gridId, int choiceId, int first, int keep) {
        Element e = p.findElement(gridId);
        if (!(e instanceof GridWidget))
            return;
        GridWidget grid = (GridWidget) e;
        Vector list = listFor(p, choiceId);
        if (isMall(p)) {
            // A mall tab: its page with the prices; GameMenu.onMallPage refills the tab in data 2.
            p.setData(2, new IntValue(((ItemList) p.findElement(choiceId)).getSelectedIndex() + 1));
            GameMenu.fillGrid(grid, list, null);
            return;
        }
        int n = list == null ? 0 : Math.max(0, list.size() - first);
        grid.setItemCount(Math.max(n, 1) * grid.getColumnCount());
        grid.clearItems();
        int cursor = 0;
        for (int i = 0; i < n; i++) {
            Object o = list.elementAt(first + i);
            if (!(o instanceof ItemRecord))
                continue;
            ItemRecord item = (ItemRecord) o;
            putItem(grid, i, item, item.scaleX);
            if (item.id == keep || item.typeId == keep)
                cursor = i * grid.getColumnCount();
        }
        grid.onKey(cursor);
    }

    private static ItemRecord focusedItem(GameScene p, int gridId, Vector list) {
        Element cell = GameScene.findChild(p, gridId, 1000);
        if (cell == null || list == null)
            return null;
        for (int i = list.size() - 1; i >= 0; i--) {
            Object o = list.elementAt(i);
            // Cells keep the item's id, or its type when the server gave no id.
            if (o instanceof ItemRecord && (((ItemRecord) o).id != 0 ? ((ItemRecord) o).id : ((ItemRecord) o).typeId) == cell.right)
                return (ItemRecord) o;
        }
        return null;
    }

    /** Name and description of the item with the id as a notice. */
    static void showItemInfo(int id) {
        Vector bag = GameState.getListByType(1, -1);
        for (int i = bag.size() - 1; i >= 0; i--) {
            ItemRecord item = (ItemRecord) bag.elementAt(i);
            if (item.id == id || item.typeId == id) {
                ScreenStack.showNotice(item.name, item.description == null ? "" : item.description, 0x60, 5000L);
                return;
            }
        }
    }

    /** Opens the item picker (panel 93) for the owner panel; the choice comes back as a command. */
    static GameScene openPicker(GameScene owner) {
        ActionHandler a = getInstance();
        int kind = owner == null ? 0 : owner.id / 1000;
        // Picks add up for one panel (a trade offer); another panel starts afresh.
        if (kind != a.pickerOwner) {
            a.picked.removeAllElements();
            a.pickerOwner = kind;
        }
        GameScene p = ScreenStack.createPanel(93);
        if (p != null) {
            p.setData(0, new IntValue(kind));
            getInstance().loadItemList(p, 93005, 93006, 0, -1);
            p.focus(93005);
        }
        return p;
    }

    public final Vector getPickedItems() {
        return picked;
    }

    /** The type ids of the picked items, as a request carries them. */
    public final Value[] pickedTypes() {
        Value[] ids = new Value[picked.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = new IntValue(((ItemRecord) picked.elementAt(i)).typeId);
        return ids;
    }

    /** Items picked for panel 122 go into its grid 122005. */
    public static void applyPicked(GameScene p, Vector items) {
        Element grid = p.findElement(122005);
        if (grid instanceof GridWidget)
            GameMenu.fillGrid((GridWidget) grid, items, null);
    }

    public final void clearLists() {
        picked.removeAllElements();
        partners.removeAllElements();
        entries = null;
        chatTarget = null;
        equipSlots = null;
    }

    // ---------------------------------------------------------------- item picker, panel 93

    private void deliver(GameScene p, int command) {
        int ownerKind = p.getValue(0) == null ? 0 : p.getValue(0).intValue();
        ScreenStack.closeKind(93);
        GameScene owner = ownerKind > 0 ? ScreenStack.findByKind(ownerKind) : null;
        if (owner != null)
            owner.onElementEvent(command, p);
    }

    /** Confirm on the picker: the focused item is taken (1930000000 to the owner). */
    public final void confirmPanel93(GameScene p) {
        ItemRecord item = focusedItem(p, 93005, listFor(p, 93006));
        if (item == null)
            return;
        if (!picked.contains(item))
            picked.addElement(item);
        selectedIndex = picked.indexOf(item);
        deliver(p, 1930000000);
    }

    public final void detailPanel93(GameScene p) {
        String label = GameSession.getHeaderText(10);
        Element cell = GameScene.findChild(p, 93005, 1000);
        if (label.equals(GameStrings.actionLabels[2]) && cell != null)
            showItemInfo(cell.right);
        else if (label.equals(GameStrings.menuLabels[105]))
            confirmPanel93(p);
    }

    /** Id+1: the focused item is used. */
    public final void usePanel93(GameScene p) {
        ItemRecord item = focusedItem(p, 93005, listFor(p, 93006));
        if (item != null) {
            GameSession.useItem(item, item.scaleX);
            loadItemList(p, 93005, 93006, 0, item.typeId);
        }
    }

    /** Id+2: the focused item is taken for an action (1970000000 to the owner). */
    public static void selectPanel93(GameScene p) {
        ActionHandler a = getInstance();
        ItemRecord item = focusedItem(p, 93005, listFor(p, 93006));
        if (item == null)
            return;
        a.picked.removeAllElements();
        a.picked.addElement(item);
        selectedIndex = 0;
        a.deliver(p, 1970000000);
    }

    /** Id+3: the focused item is put back (1940000000 to the owner). */
    public static void removePanel93(GameScene p) {
        ActionHandler a = getInstance();
        ItemRecord item = focusedItem(p, 93005, a.picked);
        if (item != null)
            a.picked.removeElement(item);
        a.deliver(p, 1940000000);
    }

    // ---------------------------------------------------------------- bag, panel 145

    /** Bag (0, 0); the mall (2, tab) shows the pages of AppState.shopPages; 5 asks for a player. */
    public final void showPanel(GameScene owner, int kind, int sub) {
        if (kind == 0 || kind == 2) {
            GameScene p = ScreenStack.createPanel(145);
            if (p == null)
                return;
            p.setData(0, new IntValue(kind == 0 ? 0 : 1));
            p.setData(1, new IntValue(kind == 0 ? 0 : 1));
            p.setData(2, new IntValue(sub));
            p.setData(3, null);
            p.setData(4, new LongValue(System.currentTimeMillis()));
            if (kind == 0) {
                ((ItemList) p.findElement(145003)).setItems(kindNames());
                loadItemList(p, 145005, 145003, 0, -1);
            } else {
                ItemList tabs = (ItemList) p.findElement(145003);
                tabs.setItems(new String[]{GameStrings.menuLabels[43], GameStrings.menuLabels[44], GameStrings.menuLabels[45], GameStrings.menuLabels[46]});
                tabs.selectLabel(sub - 1);
                loadItemList(p, 145005, 145003, 0, -1);
            }
            return;
        }
        // A player by name: dialog result 6 of the HUD sends the prepared request with the text.
        GameScene hud = ScreenStack.findByKind(3);
        GameScene dialog = ScreenStack.openDialog(GameStrings.messages[123], "", 3006, -1, true, hud, null);
        if (dialog != null) {
            int opcode = sub == 9 ? 1107 : 1056;
            dialog.setData(2, new Value[]{new IntValue(opcode), new ShortValue((short) (sub == 9 ? 40 : sub == 2 ? 2 : 5)), new IntValue(0), new StringValue("")});
        }
    }

    /** Confirm in the bag: the options for the focused item. */
    public final void confirmPanel145(GameScene p) {
        if (GameMenu.row(p, 145005) == null)
            return;
        int mode = p.getValue(0) == null ? 0 : p.getValue(0).intValue();
        String[] options = mode == 0
                ? new String[]{GameStrings.actionLabels[3], GameStrings.actionLabels[10], GameStrings.actionLabels[2]}
                : new String[]{GameStrings.actionLabels[9], GameStrings.actionLabels[2]};
        GameSession.showOptionsFor(options, p);
    }

    /** Popup in the bag: use (id+2), sell (id+3), buy a count (id+1), view. */
    public final void detailPanel145(GameScene p) {
        String label = GameSession.getHeaderText(10);
        Element cell = GameScene.findChild(p, 145005, 1000);
        Element name = GameScene.findChild(p, 145005, 1001);
        if (cell == null)
            return;
        String itemName = name == null ? "" : name.getText();
        if (label.equals(GameStrings.actionLabels[3])) {
            ScreenStack.openDialog(GameStrings.actionLabels[3] + itemName + "?", "", p.id + 2, -1, false, p, null);
        } else if (label.equals(GameStrings.actionLabels[10])) {
            ScreenStack.openDialog(GameStrings.messages[409] + itemName + "?", "", p.id + 3, -1, false, p, null);
        } else if (label.equals(GameStrings.actionLabels[9])) {
            ScreenStack.openDialog(GameStrings.messages[368], "", p.id + 1, -1, true, p, null);
        } else if (label.equals(GameStrings.actionLabels[2])) {
            showItemInfo(cell.right);
        }
    }

    /** Key in the bag: the focused item's description in 145006. */
    public final void updatePanel145(GameScene p) {
        ItemRecord item = focusedItem(p, 145005, listFor(p, 145003));
        Element info = p.findElement(145006);
        if (info instanceof ScrollList) {
            ((ScrollList) info).clearItems();
            ((ScrollList) info).setItems(item == null || item.description == null ? "" : item.description);
        } else if (info instanceof MenuItem) {
            ((MenuItem) info).setText(item == null ? "" : item.name);
        }
    }

    // ---------------------------------------------------------------- trade, panels 20-22

    /** Keys[8] on the trade panels: the bag is offered in the picker. */
    public final void refreshInventory() {
        GameScene owner = ScreenStack.findByKind(20);
        if (owner == null)
            owner = ScreenStack.findByKind(21);
        if (owner == null)
            owner = ScreenStack.findByKind(22);
        mode = 1;
        openPicker(owner);
    }

    private static int moneyOf(GameScene p) {
        Element money = GameScene.findChild(p, 20004, 1);
        try {
            return money == null ? 0 : Integer.parseInt(money.getText());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Locks the own offer: money and the picked items (1056 sub 3). */
    public final void confirmTrade(GameScene p) {
        GameScene trade = ScreenStack.findByKind(20);
        Packet.getInstance();
        Packet.sendWithArray(1056, new ShortValue((short) 3), new IntValue(trade == null ? 0 : moneyOf(trade)), pickedTypes());
        GameView.setNetworkFlags(true, false);
    }

    /**
     * The trade's answer 1056: b 1 (the partner accepted), str text, b texts per row, then the
     * partner's offer as page rows, opens panel 20 with the money row in 20004 and his offer in
     * 20005; b 0 ends the trade (done or cancelled) and closes it.
     */
    public static void onTrade(Packet body) {
        ScreenStack.showTip(body.getString(1));
        if (body.getByte(0) == 0) {
            getInstance().picked.removeAllElements();
            ScreenStack.closeKind(21);
            ScreenStack.closeKind(20);
            return;
        }
        GameScene p = ScreenStack.createPanel(20);
        if (p == null)
            return;
        GridWidget own = (GridWidget) p.findElement(20004);
        own.setItem(new MenuItem(GameStrings.actionLabels[134], 16777215, 0), 0);
        own.setItem(new MenuItem("0", 16777215, 0), 1);
        GameMenu.fillGrid((GridWidget) p.findElement(20005), GameMenu.pageRows(body), null);
        p.focus(20004);
    }

    /** Back on the trade: cancelled (1056 sub 4). */
    public static void cancelTrade(GameScene p) {
        Packet.getInstance();
        Packet.send(1056, new ShortValue((short) 4), new IntValue(AppState.getPlayerId()));
        getInstance().picked.removeAllElements();
        ScreenStack.closeKind(21);
        ScreenStack.closeKind(20);
    }

    /** Left and right on panel 21 move between the item list 21005 and the buttons 21008. */
    public final void cycleTrade(GameScene p, int skey) {
        p.focus(p.right == 21005 ? 21008 : 21005);
    }

    /** Panel 22: sends the amount of 22001 (1303 sub 11). */
    public final void confirmPanel22(GameScene p) {
        Element field = p.findElement(22001);
        int amount;
        try {
            amount = Integer.parseInt(field.getText());
        } catch (Exception e) {
            amount = 0;
        }
        if (amount <= 0) {
            ScreenStack.showTip(GameStrings.messages[200]);
            return;
        }
        Packet.getInstance();
        Packet.send(1303, new ByteValue((byte) 11), new IntValue(amount));
        GameView.setNetworkFlags(true, false);
        ScreenStack.closeKind(22);
    }

    public final void cancelPanel22(GameScene p) {
        inventoryMode = 0;
        ScreenStack.closeKind(22);
    }

    /** Picker results for an amount field: a taken item sets its count, a removed one clears it. */
    public final void onAmountCommand(GameScene p, int command, int fieldId) {
        if (command == 1930000000 && picked.size() > 0) {
            ItemRecord item = (ItemRecord) picked.elementAt(picked.size() - 1);
            defaultAmount = Integer.toString(item.scaleX);
            p.setFieldText(fieldId, defaultAmount);
        } else if (command == 1940000000) {
            defaultAmount = "";
            p.setFieldText(fieldId, "");
        } else if (command == 1789450000) {
            if (GameSession.getHeaderText(10).equals(GameStrings.actionLabels[6]))
                confirmTrade(p);
        }
    }

    // ---------------------------------------------------------------- settings, panel 23

    private static final int SETTING_ROWS = 8;

    private static String onOff(boolean on) {
        return on ? GameStrings.messages[74] : GameStrings.messages[75];
    }

    private static int hideMode() {
        return (LocalPlayer.bitFlags >> 7) & 3;
    }

    /** Effects of other units are hidden (setting "屏蔽"). */
    public static boolean isFlagSet() {
        return hideMode() != 0;
    }

    /** Settings rows in grid 23003: label, value. */
    public static void refreshPanel23(GameScene p) {
        Element e = p.findElement(23003);
        if (!(e instanceof GridWidget))
            return;
        GridWidget grid = (GridWidget) e;
        int cols = grid.getColumnCount();
        grid.setItemCount(SETTING_ROWS * cols);
        String[] names = {GameStrings.menuLabels[180], GameStrings.actionLabels[24], GameStrings.menuLabels[39], GameStrings.messages[23], "FPS", GameStrings.menuLabels[168], GameStrings.menuLabels[58] + GameStrings.actionLabels[30], GameStrings.messages[108]};
        String[] values = {
                GameStrings.menuLabels[181 + Math.abs(MapUnit.paletteIndex) % 3],
                hideMode() == 0 ? GameStrings.menuLabels[110] : GameStrings.menuLabels[183 + hideMode()],
                onOff(work.mainjt.MainScene.showMinimap),
                onOff(work.mainjt.MainScene.showGrid),
                onOff(work.mainjt.MainScene.showFps),
                onOff(AppState.helpEnabled),
                onOff(work.mainjt.MainScene.autoBattle),
                Integer.toString(work.mainjt.MainScene.maxNoticeLines) + GameStrings.messages[109]};
        for (int i = 0; i < SETTING_ROWS; i++) {
            grid.setItem(new MenuItem(names[i], 16777215, 0), i * cols);
            if (cols > 1)
                grid.setItem(new MenuItem(values[i], GameStrings.paletteColors[6], 0), i * cols + 1);
        }
    }

    /** Confirm on a settings row changes it to the next value and saves the settings. */
    public final void confirmPanel23(GameScene p) {
        Element e = p.findElement(23003);
        if (!(e instanceof GridWidget))
            return;
        switch (((GridWidget) e).getCursorRow()) {
        case 0:
            MapUnit.paletteIndex = (MapUnit.paletteIndex + 1) % 3;
            break;
        case 1:
            LocalPlayer.bitFlags = (LocalPlayer.bitFlags & ~0x180) | (((hideMode() + 1) & 3) << 7);
            break;
        case 2:
            work.mainjt.MainScene.showMinimap = !work.mainjt.MainScene.showMinimap;
            break;
        case 3:
            work.mainjt.MainScene.showGrid = !work.mainjt.MainScene.showGrid;
            break;
        case 4:
            work.mainjt.MainScene.showFps = !work.mainjt.MainScene.showFps;
            break;
        case 5:
            AppState.helpEnabled = !AppState.helpEnabled;
            break;
        case 6:
            work.mainjt.MainScene.autoBattle = !work.mainjt.MainScene.autoBattle;
            break;
        case 7:
            work.mainjt.MainScene.maxNoticeLines = work.mainjt.MainScene.maxNoticeLines % 6 + 1;
            break;
        default:
            return;
        }
        GameSession.saveSettings();
        refreshPanel23(p);
    }

    public static void detailPanel23(GameScene p) {
        if (GameSession.getHeaderText(10).equals(GameStrings.actionLabels[95]))
            getInstance().confirmPanel23(p);
    }

    /** Settings panel 23 from the system menu. */
    public static void openOptions(GameScene owner) {
        GameScene p = ScreenStack.createPanel(23);
        if (p != null) {
            refreshPanel23(p);
            p.focus(23003);
        }
    }

    // ---------------------------------------------------------------- lists 25, 35, 39, 51

    /** Choice 25012 changed: the grid pages again for the new choice. */
    public static void selectPanel25(GameScene p, boolean reload) {
        Element choice = p.findElement(25012);
        if (p.pageSlots != null && choice instanceof ItemList) {
            p.updateSlots(0, ((ItemList) choice).getSelectedIndex(), 0, 1, 0);
            if (reload)
                p.changePage(0);
        }
    }

    public static void confirmPanel25(GameScene p) {
        Element cell = GameScene.findChild(p, 25015, 1000);
        if (cell != null && cell.right > 0)
            AppState.openProfile(null, 10, 0, new IntValue(cell.right));
    }

    /** Ranking / strength list: confirm offers to view the row's player. */
    public static void confirmPanel35(GameScene p) {
        GameMenu.options(p, 35005, new String[]{GameStrings.actionLabels[2], GameStrings.actionLabels[1]});
    }

    public static void detailPanel35(GameScene p) {
        Element cell = GameScene.findChild(p, 35005, 1000);
        if (cell != null && GameSession.getHeaderText(10).equals(GameStrings.actionLabels[2]))
            AppState.openProfile(null, 10, 0, new IntValue(cell.right));
    }

    /** Strength (0) or ranking (1) list in panel 35, as pages of 1537. */
    public static void setupPage(GameScene owner, int kind) {
        GameMenu.openPaged(35, 35005, 1537, kind + 3, kind == 0 ? GameStrings.menuLabels[66] : "\u6392\u884c\u699c");
    }

    /** Nearby list in panel 39: tab 0 the map's NPCs (3007, mapObjects), tab 1 other units; confirm walks to the unit. */
    public static void handlePanel39(GameScene p, boolean choiceChanged) {
        Element choice = p.findElement(39002);
        int tab = choice instanceof ItemList ? ((ItemList) choice).getSelectedIndex() : 0;
        Vector units = tab == 0 ? GameState.mapObjects : GameState.monsterList;
        Element e = p.findElement(39003);
        if (!(e instanceof GridWidget) || units == null)
            return;
        GridWidget grid = (GridWidget) e;
        if (choiceChanged) {
            int cols = grid.getColumnCount();
            grid.setItemCount(Math.max(1, units.size()) * cols);
            grid.clearItems();
            for (int i = 0; i < units.size(); i++) {
                MapUnit u = (MapUnit) units.elementAt(i);
                MenuItem cell = new MenuItem(u.getName(), 16777215, 0);
                cell.right = u.getId();
                grid.setItem(cell, i * cols);
            }
            return;
        }
        Element cell = GameScene.findChild(p, 39003, 1000);
        if (cell == null)
            return;
        for (int i = units.size() - 1; i >= 0; i--) {
            MapUnit u = (MapUnit) units.elementAt(i);
            if (u.getId() == cell.right) {
                if (u instanceof Unit)
                    GameState.lastTarget = (Unit) u;
                ScreenStack.closeKind(39);
                TileMap.autoWalk(u, null);
                return;
            }
        }
    }

    public static void selectPanel51(GameScene p) {
        GameMenu.reloadFor(p, 51004, 0);
    }

    public static void confirmPanel51(GameScene p) {
        GameMenu.options(p, 51005, new String[]{GameStrings.actionLabels[2], GameStrings.actionLabels[1]});
    }

    public static void detailPanel51(GameScene p) {
        Element cell = GameScene.findChild(p, 51005, 1000);
        if (cell != null && GameSession.getHeaderText(10).equals(GameStrings.actionLabels[2]))
            showItemInfo(cell.right);
    }

    // ---------------------------------------------------------------- skills, panel 36

    /** Tab i (36021+i) opens at level 10 * i. */
    public static boolean isSlotUnlocked(int tab) {
        int level = GameState.localPlayer == null ? 0 : GameState.localPlayer.getLevel();
        return tab <= 0 || level >= tab * 10;
    }

    /** Skill panel setup: slot 0 paging mode, slot 1 the highlighted tab. */
    public static void preparePanel36(GameScene p) {
        p.setData(0, new IntValue(0));
        p.setData(1, new IntValue(36021));
        for (int tab = 0; tab < 8; tab++) {
            Element e = p.findElement(36021 + tab);
            if (e instanceof MenuItem && ((MenuItem) e).getIcon() != null)
                ((MenuItem) e).getIcon().setSpriteId(isSlotUnlocked(tab) ? 40025 : 40034);
        }
    }

    /** Martial skills (1) panel 36 with the first tab. */
    public static void onChoice(GameScene owner, int kind) {
        GameScene p = ScreenStack.createPanel(36);
        if (p == null)
            return;
        p.getValue(0).setValue(kind == 1 ? 0 : 1);
        p.setTitle(kind == 1 ? GameStrings.menuLabels[48] : GameStrings.menuLabels[60]);
        selectPanel36(p);
    }

    /** Life skills: panel 36 in paged mode. */
    public static void openSecond() {
        onChoice(null, 0);
    }

    /** Choice 36002: the skills of that kind in grid 36005, as pages of 1103 sub 61 (mode, kind). */
    public static void selectPanel36(GameScene p) {
        Element choice = p.findElement(36002);
        int kind = choice instanceof ItemList ? ((ItemList) choice).getSelectedIndex() : 0;
        p.initSlots(36005, 1103, 61, ((GridWidget) p.findElement(36005)).getRowCount(), new Value[]{new IntValue(p.getValue(0).intValue()), new IntValue(kind)});
        p.changePage(0);
    }

    /** Confirm on a skill: learn, upgrade, view. */
    public static void confirmPanel36(GameScene p, int unused) {
        if (GameMenu.row(p, p.right) == null)
            return;
        GameSession.showOptionsFor(new String[]{GameStrings.actionLabels[26], GameStrings.actionLabels[27], GameStrings.actionLabels[2]}, p);
    }

    /** Learn and upgrade are confirmed in a dialog whose result (id+2) sends 1103 sub 62. */
    public static void detailPanel36(GameScene p, int command) {
        String label = GameSession.getHeaderText(10);
        Element cell = GameScene.findChild(p, p.right, 1000);
        if (cell == null)
            return;
        if (label.equals(GameStrings.actionLabels[26]) || label.equals(GameStrings.actionLabels[27])) {
            ScreenStack.openDialog(label + " " + cell.getText() + "?", "", p.id + 2, -1, false, p, null);
        } else if (label.equals(GameStrings.actionLabels[2])) {
            Element info = GameScene.findChild(p, p.right, 1001);
            ScreenStack.showNotice(cell.getText(), info == null ? "" : info.getText(), 0x60, 5000L);
        }
    }

    // ---------------------------------------------------------------- farm, rewards, 122

    /** Farm: on the friend list, visit the focused friend (1312 sub 11). */
    public final void confirmPanel38(GameScene p) {
        Element cell = GameScene.findChild(p, 38003, 1000);
        if (p.right == 38003 && cell != null && cell.right > 0) {
            Packet.getInstance();
            Packet.send(1312, new ShortValue((short) 11), new IntValue(cell.right));
            GameView.setNetworkFlags(true, false);
        }
    }

    /** Farm tabs of choice box 38002 (own farm, visit friends); also the pets filter 146004. */
    public static void fillOptionLabels(GameScene p, int selected, int unused, int choiceId) {
        Element e = p == null ? null : p.findElement(choiceId);
        if (!(e instanceof ItemList))
            return;
        String[] labels = choiceId == 146004
                ? new String[]{GameStrings.actionLabels[49], GameStrings.messages[141], GameStrings.messages[140]}
                : new String[]{"\u5e84\u56ed", "\u8bbf\u53cb"};
        ((ItemList) e).setItems(labels);
        ((ItemList) e).selectLabel(selected < labels.length ? selected : 0);
    }

    /** A timer of panel 90 has run out: the reward of the element before it is claimed (1531 sub 5). */
    public static boolean tryPanel90(GameScene p, int id) {
        Element button = p.findElement(id);
        Element timer = p.findElement(id + 1);
        if (button == null || !button.isVisible() || (timer instanceof MenuItem && ((MenuItem) timer).count > 0))
            return false;
        Packet.getInstance();
        Packet.send(1531, new ByteValue((byte) 5), new IntValue(button.value));
        GameView.setNetworkFlags(true, false);
        p.hide(id);
        return true;
    }

    public static void selectPanel122(GameScene p) {
        getInstance().picked.removeAllElements();
        applyPicked(p, getInstance().picked);
    }

    /**
     * Confirm on 122: on the grid of picked items they are handed in after a question (id+2 sends
     * 1523 with the choice of 122004); otherwise, or with nothing picked, items are chosen in the picker.
     */
    public final void confirmPanel122(GameScene p) {
        if (p.right == 122005 && picked.size() > 0)
            ScreenStack.openDialog("\u786e\u5b9a" + p.findElement(122004).getText() + "\u6240\u9009\u7269\u54c1\uff1f", "", p.id + 2, -1, false, p, null);
        else
            openPicker(p);
    }

    // ---------------------------------------------------------------- panels 7/8

    /** Left/right on the attribute grid of panels 7 and 8 move between its columns. */
    public static void cyclePanel8(GameScene p, int skey) {
        Element e = p.findElement(p.id + 8);
        if (!(e instanceof GridWidget))
            return;
        GridWidget grid = (GridWidget) e;
        int c = grid.getCursor() + (skey == GameStrings.keyCodes[2] ? -1 : 1);
        if (c >= 0 && c < grid.getItemCount())
            grid.onKey(c);
    }

    // ---------------------------------------------------------------- mail, 9 and 17

    /** Characters on a page of panel 9's text (9003). */
    private static final int MAIL_PAGE = 40;

    /**
     * Record 3018 for panel 9: its text (the pair for 9003) is paged locally, slot 1004 the
     * characters a page, 1003 the text, 1 the page count; the record's opcode and sub stay in
     * slots 2 and 3 as the request of 加速修炼.
     */
    static void pageMail(GameScene p, Packet body) {
        String text = "";
        for (int i = 4; i + 1 < body.values.size(); i += 2)
            if (body.getInt(i) == 9003)
                text = body.getString(i + 1);
        p.initSlots(0, body.getInt(2), body.getShort(3), 1, new Value[]{new IntValue(MAIL_PAGE), new StringValue(text)});
        p.pageSlots[1].setValue(Math.max(1, (text.length() + MAIL_PAGE - 1) / MAIL_PAGE));
        AppState.setText(p, 9003, text.substring(0, Math.min(MAIL_PAGE, text.length())));
    }

    /** 加速修炼 (9009): the request that the record opening panel 9 named, its opcode and sub. */
    public static void openSystemMail(GameScene p) {
        Packet.getInstance();
        Packet.send(p.getSlot(2).intValue(), p.getSlot(3));
        GameView.setNetworkFlags(true, false);
    }

    /** Reply to the focused mail as a private chat line. */
    public static void composeMail(GameScene p) {
        Element from = GameScene.findChild(p, 9005, 1001);
        getInstance().startChat(from == null ? "" : from.getText(), "");
    }

    /** Private messages list (17): reply or remove. */
    public final void confirmPanel17(GameScene p) {
        GameMenu.options(p, 17005, new String[]{GameStrings.actionLabels[12], GameStrings.actionLabels[41]});
    }

    public static void detailPanel17(GameScene p) {
        ActionHandler a = getInstance();
        Element name = GameScene.findChild(p, 17005, 1000);
        if (name == null)
            return;
        String label = GameSession.getHeaderText(10);
        if (label.equals(GameStrings.actionLabels[12])) {
            a.startChat(name.getText(), "");
        } else if (label.equals(GameStrings.actionLabels[41])) {
            a.partners.removeElement(name.getText());
            a.fillPartners(p);
        }
    }

    /** A picked item (1930000000) is named in the reply to the focused partner. */
    public final void inputPanel17(GameScene p, int focus) {
        Element name = GameScene.findChild(p, 17005, 1000);
        if (name != null && picked.size() > 0)
            startChat(name.getText(), ((ItemRecord) picked.elementAt(picked.size() - 1)).name);
    }

    private void fillPartners(GameScene p) {
        Element e = p.findElement(17005);
        if (!(e instanceof GridWidget))
            return;
        GridWidget grid = (GridWidget) e;
        int cols = grid.getColumnCount();
        grid.setItemCount(Math.max(1, partners.size()) * cols);
        grid.clearItems();
        for (int i = 0; i < partners.size(); i++)
            grid.setItem(new MenuItem((String) partners.elementAt(i), 16777215, 0), i * cols);
    }

    // ---------------------------------------------------------------- chat

    /** An incoming private line: its speaker is a partner with unread lines. */
    public final void addPartner(String name) {
        if (!partners.contains(name))
            partners.addElement(name);
    }

    /** Unread private partners; the HUD's notice button blinks while there are any. */
    public final int countActiveItems() {
        return partners.size();
    }

    /** With unread private lines (label "私聊") their partners are listed, otherwise the chat input opens. */
    public final void buildPartnerPicker(String privateLabel) {
        if (privateLabel != null && partners.size() > 0) {
            GameScene p = ScreenStack.createPanel(17);
            if (p != null) {
                p.setTitle(privateLabel);
                fillPartners(p);
                p.focus(17005);
            }
            return;
        }
        chatTarget = null;
        GameScene hud = ScreenStack.findByKind(3);
        if (hud != null)
            InputForm.show(GameStrings.messages[108], 50, 0, "", hud);
    }

    /** Private chat with name: the next line typed in the HUD goes to that player. */
    public final void startChat(String name, String text) {
        chatTarget = name == null || name.equals("") ? null : name;
        partners.removeElement(name);
        GameScene hud = ScreenStack.findByKind(3);
        if (hud != null)
            InputForm.show(GameStrings.channelTags[1] + (name == null ? "" : name), 50, 0, text == null ? "" : text, hud);
    }

    /** Typed chat text cannot carry the rich-text line break "_". */
    public static String encodeText(String s) {
        return GameUtil.replaceAll(s, "_", " ");
    }

    /** A private line is tagged with its partner; the colour prefix of a private line is dropped. */
    public static String wrapChat(String prefix, String text) {
        ActionHandler a = getInstance();
        if (a.chatTarget == null)
            return text;
        String body = text.startsWith(prefix) ? text.substring(prefix.length()) : text;
        String line = GameStrings.channelTags[1] + a.chatTarget + GameStrings.messages[82] + body;
        a.chatTarget = null;
        return line;
    }

    /** Expands the links of an announcement: "@name@" and "@level@" of the player; "\n" breaks lines. */
    public static String expandLinkTokens(String prefix, String text) {
        String s = text == null ? "" : text;
        if (GameState.localPlayer != null) {
            s = GameUtil.replaceAll(s, "@name@", GameState.localPlayer.getName());
            s = GameUtil.replaceAll(s, "@level@", Integer.toString(GameState.localPlayer.getLevel()));
        }
        s = GameUtil.replaceAll(s, "\n", "_");
        getInstance().lastNotice = prefix + s;
        return prefix + s;
    }

    /** Panel 11 id+4: the announcement once more. */
    public final void resendNotice() {
        if (!lastNotice.equals(""))
            GameMenu.showText(lastNotice);
    }

    // ---------------------------------------------------------------- HUD

    /** HUD 3004 and the target frame: the menu for the selected unit. */
    public static void handleCommand() {
        MapUnit target = MapUnit.getSelected();
        GameScene hud = ScreenStack.findByKind(3);
        if (target == null || !(hud instanceof work.mainjt.MainScene))
            return;
        if (target instanceof Unit)
            GameState.lastTarget = (Unit) target;
        // Players (the own role 1, others 64) get the player menu.
        if (target.mode == 1 || target.mode == 64)
            ((work.mainjt.MainScene) hud).handleSoftKey(3);
        else
            ((work.mainjt.MainScene) hud).handleRescue();
    }

    /** Duel (2) or trade (1) request to a player (1056). */
    public static void sendRequest(int target, int kind) {
        Packet.getInstance();
        Packet.send(1056, new ShortValue((short) kind), new IntValue(target));
        GameView.setNetworkFlags(true, false);
    }

    /** Icon of a quick slot code: kind * 1000000 + item id. */
    public static ImageCache createEntity(int code, boolean alternate) {
        return ItemRecord.draw(code % 1000000, alternate);
    }

    /**
     * Quick slot commands 28-35 use the slot's item (kind 8) or cast the slot's skill (kind 9);
     * 36 switches between the two slot bars.
     */
    public final void runMenuAction(int command) {
        if (command == 36) {
            LocalPlayer.bitFlags ^= 8;
            GameScene hud = ScreenStack.findByKind(3);
            if (hud instanceof work.mainjt.MainScene)
                ((work.mainjt.MainScene) hud).refreshSlots();
            return;
        }
        if (command < 28 || command > 35)
            return;
        Value[] row = GameState.findRowByKey(command, GameState.getActiveList());
        if (row == null)
            return;
        int kind = row[0].intValue() / 1000000;
        if (kind == 8) {
            ItemRecord item = GameState.findEntry(row[3].intValue(), GameState.getListByType(1, -1), true);
            if (item == null) {
                ScreenStack.showTip(GameStrings.messages[72]);
                return;
            }
            // an item in its cooldown is not used (the tip tells the seconds left)
            if (item.attributes != null && !CombatState.checkCooldown(item.attributes, true))
                return;
            GameSession.useItem(item, item.scaleX);
            appState.refreshItem(item.serial);
        } else if (kind == 9) {
            // the slot's own skill row (3015, by id) on the selected unit: queued, walked to, and
            // cast when near, with the range, MP and cooldown checks of TileMap.autoWalk
            Value[] skill = GameState.findRowByType(row[3].intValue(), GameState.skillRows);
            if (skill != null)
                TileMap.autoWalk(MapUnit.getSelected(), skill);
        }
    }
}
