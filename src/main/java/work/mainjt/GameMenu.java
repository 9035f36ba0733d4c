package work.mainjt;

import app.util.ByteValue;
import app.util.GameUtil;
import app.util.IntValue;
import app.util.ShortValue;
import app.util.StringValue;
import app.util.Value;
import graphics.compat.canvas.Graphics;

import java.util.Hashtable;
import java.util.Vector;

import work.common.GameStrings;
import work.game.GameState;
import work.game.ItemRecord;
import work.game.LocalPlayer;
import work.highwnd.InputForm;
import work.widget.Element;
import work.widget.GameScene;
import work.widget.GridWidget;
import work.widget.ItemList;
import work.widget.MenuItem;
import work.widget.ScreenStack;
import work.widget.TextInput;

/**
 * Paged lists of the game menu (guild, quests, market, auction, guild bank, recharge), item
 * grids, and the hint line drawn over every frame.
 */
public final class GameMenu {

    private static GameMenu instance;

    /** Items of list types 0x20000 and 0x40000 (GameState.getListByType). */
    public static Vector itemList;
    public static Vector itemListBackup;

    public AppState appState;
    public ActionHandler actions;
    public GameSession session;
    /** Announcement shown after loading; "" once shown, null after a reset. */
    public String pendingText;
    /** False while a tip is shown; idle hints wait for it. */
    public boolean canPoll = true;
    /** Milliseconds without a soft key. */
    public long idleTime = 0L;
    /** Travel targets {map, x, y, name} of the guide (118003). */
    public Vector pendingTargets = new Vector();

    // The hint line: queued texts, the one shown and when it started.
    private Vector tips = new Vector();
    private String tip = null;
    private long tipStart = 0L;
    private long lastTick = 0L;
    private boolean tipDrawn = false;
    // Auction sale form: price per currency id (2808, 2833) and the count.
    private Hashtable costs = new Hashtable();
    private int saleCount = 1;

    private GameMenu() {
    }

    public static GameMenu getInstance() {
        if (instance == null)
            instance = new GameMenu();
        return instance;
    }

    // ---------------------------------------------------------------- helpers

    /** Opens panel kind as pages of opcode/sub in its grid gridId, titled title (null keeps the layout's). */
    static GameScene openPaged(int kind, int gridId, int opcode, int sub, String title) {
        return openPaged(kind, gridId, opcode, sub, title, null);
    }

    /** The same, with values that each page request carries before its page (a player's id). */
    static GameScene openPaged(int kind, int gridId, int opcode, int sub, String title, Value[] extra) {
        GameScene p = ScreenStack.createPanel(kind);
        if (p == null)
            return null;
        if (title != null)
            p.setTitle(title);
        Element grid = p.findElement(gridId);
        p.initSlots(gridId, opcode, sub, grid instanceof GridWidget ? ((GridWidget) grid).getRowCount() : 5, extra);
        p.changePage(0);
        return p;
    }

    /** The first cell of the cursor's row; null on a row that holds no entry (none, or one that clearRow emptied). */
    public static Element row(GameScene p, int gridId) {
        Element cell = GameScene.findChild(p, gridId, 1000);
        return cell == null || cell.right == -1 && cell.getText().equals("") ? null : cell;
    }

    private static String rowText(GameScene p, int gridId) {
        Element name = GameScene.findChild(p, gridId, 1001);
        return name == null ? "" : name.getText();
    }

    static void options(GameScene p, int gridId, String[] labels) {
        if (row(p, gridId) != null)
            GameSession.showOptionsFor(labels, p);
    }

    static void reloadFor(GameScene p, int choiceId, int offset) {
        Element choice = p.findElement(choiceId);
        if (p.pageSlots != null && choice instanceof ItemList) {
            p.updateSlots(0, ((ItemList) choice).getSelectedIndex() + offset, 0, 1, 0);
            p.changePage(0);
        }
    }

    private static void send(int opcode, Value a, Value b) {
        Packet.getInstance();
        Packet.send(opcode, a, b);
        GameView.setNetworkFlags(true, false);
    }

    // ---------------------------------------------------------------- grids

    /**
     * Puts items into a grid: a Vector of items replaces the rows, a single item (a template such
     * as money) goes into the first free row with the count given. Row 0 is kept when it is a
     * header (its first cell carries a text but no id). Free rows hold blank cells with no id.
     */
    public static void fillGrid(GridWidget grid, Object items, Value count) {
        if (grid == null)
            return;
        int cols = grid.getColumnCount();
        int rows = grid.getRowCount();
        Element head = grid.getItem(0);
        int start = rows > 1 && head != null && head.right == -1 && !head.getText().equals("") ? 1 : 0;
        if (items instanceof Vector) {
            Vector list = (Vector) items;
            if (start + list.size() > rows) {
                grid.setItemCount((start + list.size()) * cols);
                rows = grid.getRowCount();
                if (start == 1)
                    grid.setItem(head, 0);
            }
            for (int r = start; r < rows; r++) {
                int i = r - start;
                if (i < list.size() && list.elementAt(i) instanceof ItemRecord) {
                    ItemRecord item = (ItemRecord) list.elementAt(i);
                    putRow(grid, r, item, count != null ? count.intValue() : item.scaleX);
                } else if (i < list.size()) {
                    putCells(grid, r, (Value[]) list.elementAt(i));
                } else {
                    clearRow(grid, r);
                }
            }
        } else if (items instanceof ItemRecord) {
            for (int r = start; r < rows; r++) {
                Element cell = grid.getItem(r * cols);
                if (cell == null || cell.right == -1) {
                    putRow(grid, r, (ItemRecord) items, count != null ? count.intValue() : ((ItemRecord) items).scaleX);
                    return;
                }
            }
            ScreenStack.showTip("\u4ea4\u6613\u680f\u5df2\u6ee1\uff01");
        }
    }

    private static void putRow(GridWidget grid, int row, ItemRecord item, int count) {
        int cols = grid.getColumnCount();
        for (int c = 0; c < cols; c++) {
            MenuItem cell;
            if (c == 0) {
                cell = new MenuItem("", 0, 0);
                cell.bindIcon(ItemRecord.createDefault(item.typeId));
            } else {
                cell = new MenuItem(c == 1 ? item.name : c == 2 ? Integer.toString(count) : Integer.toString(item.price), 16777215, 0);
            }
            cell.right = item.id != 0 ? item.id : item.typeId;
            cell.bottom = item.typeId;
            cell.top = count;
            grid.setItem(cell, row * cols + c);
        }
    }

    /** A row of a page: (right, bottom, top, left, then one text per column) on each cell. */
    private static void putCells(GridWidget grid, int row, Value[] cells) {
        int cols = grid.getColumnCount();
        for (int c = 0; c < cols; c++) {
            MenuItem cell = new MenuItem(4 + c < cells.length ? cells[4 + c].toString() : "", 16777215, 0);
            cell.right = cells[0].intValue();
            cell.bottom = cells[1].intValue();
            cell.top = cells[2].intValue();
            cell.left = cells[3].intValue();
            grid.setItem(cell, row * cols + c);
        }
    }

    private static void clearRow(GridWidget grid, int row) {
        int cols = grid.getColumnCount();
        for (int c = 0; c < cols; c++)
            grid.setItem(new MenuItem("", 16777215, 0), row * cols + c);
    }

    // ---------------------------------------------------------------- hint line

    /** Each frame: the shown hint expires after 4 s; idle players with help on get a hint. */
    public final void tickTip() {
        long now = System.currentTimeMillis();
        if (lastTick != 0L)
            idleTime += now - lastTick;
        lastTick = now;
        if (tip != null && now - tipStart > 4000L)
            tip = null;
        if (tip == null && tips.size() > 0) {
            tip = (String) tips.elementAt(0);
            tips.removeElementAt(0);
            tipStart = now;
        }
        if (tip == null && canPoll && AppState.helpEnabled && idleTime > 30000L && GameState.localPlayer != null) {
            idleTime = 0L;
            tips.addElement(GameStrings.messages[29]);
        }
    }

    /** HUD status area: the hint at y; returns the y below it, -1 when there is none. */
    public final int draw(Graphics g, int width, int y) {
        if (tip == null)
            return -1;
        int w = GameStrings.font.stringWidth(tip) + 10;
        int x = (width - w) >> 1;
        g.setColor(0x3273FF);
        g.fillRect(x, y, w, GameStrings.fontHeight + 2);
        GameUtil.drawShadowText(g, tip, x + 5, y + 1, 16777215, 0);
        tipDrawn = true;
        return y + GameStrings.fontHeight + 4;
    }

    /** Full-screen panels cover the HUD, so the hint goes above their command bar. */
    public final void paintOverlay(Graphics g, GameScene p) {
        if (tip != null && !tipDrawn)
            draw(g, GameView.screenWidth, GameView.screenHeight - 2 * GameStrings.fontHeight - 20);
    }

    /** Last layer of a frame: the hint when nothing else drew it. */
    public final void paint(Graphics g) {
        if (tip != null && !tipDrawn)
            draw(g, GameView.screenWidth, 2);
        tipDrawn = false;
    }

    /** HUD, each frame: travel targets that are reached are dropped. */
    public final void update() {
        LocalPlayer player = GameState.localPlayer;
        if (player == null || pendingTargets.size() == 0)
            return;
        Value[] target = (Value[]) pendingTargets.elementAt(0);
        if (target.length > 2 && player.tileX == target[1].intValue() && player.tileY == target[2].intValue())
            pendingTargets.removeElementAt(0);
    }

    public final void reset() {
        tips.removeAllElements();
        tip = null;
        pendingTargets.removeAllElements();
        costs.clear();
        itemList = null;
        itemListBackup = null;
        idleTime = 0L;
    }

    /** The announcement after loading, as a notice. */
    public static void showText(String text) {
        if (text != null && !text.equals(""))
            ScreenStack.showNotice(GameStrings.menuLabels[198], text, 0x60, 8000L);
    }

    // ---------------------------------------------------------------- openers (main menu)

    /** Team view (mode 2) or guild titles (mode 1) in panel 43. */
    public static void openDialog(GameScene owner, int selected, int page, int mode) {
        GameScene p = mode == 2
                ? openPaged(43, 43015, 1023, 18, GameStrings.menuLabels[73])
                : openPaged(43, 43015, 1107, 31, GameStrings.menuLabels[104]);
        if (p != null)
            p.setData(0, new IntValue(mode));
    }

    /** Reputation (1) or quest details (22) in panel 66. */
    public static void openWindow(GameScene owner, int mode, int page) {
        GameScene p = openPaged(66, 66006, 1403, mode, null);
        if (p != null)
            p.setData(0, new IntValue(mode));
    }

    /** Titles (kind 1) or achievements of a player (kind 0) in panel 26. */
    public static void openTarget(int owner, int kind, int id) {
        // The achievements (kind 0) are the player's with the id, as the profile's pages ask (AppState.openProfile).
        GameScene p = openPaged(26, 26005, 1510, kind == 1 ? 6 : 7, kind == 1 ? GameStrings.menuLabels[107] : GameStrings.menuLabels[12],
                kind == 1 ? null : new Value[]{new IntValue(id)});
        if (p != null)
            p.setData(0, new IntValue(id));
    }

    /** Guild management (0) and guild announcement (10) in panel 33. */
    public static void openPage(int kind, int page) {
        GameScene p = openPaged(33, 33005, 1107, kind == 10 ? 11 : 10, kind == 10 ? GameStrings.actionLabels[11] : GameStrings.actionLabels[105]);
        if (p != null && p.findElement(33002) instanceof ItemList)
            ((ItemList) p.findElement(33002)).onKey(kind == 10 ? 1 : 0);
    }

    /** Guild bank in panel 104 (1500 sub 1 asks for its content). */
    public static void openForm(GameScene owner, int kind) {
        GameScene p = ScreenStack.createPanel(104);
        if (p == null)
            return;
        p.setTitle(GameStrings.actionLabels[67]);
        send(1500, new ShortValue((short) 1), new IntValue(AppState.getPlayerId()));
    }

    /** Territory information in panel 42. */
    public static void openList(GameScene owner, int kind, int page) {
        openPaged(42, 42005, 1107, 20 + kind, GameStrings.actionLabels[68]);
    }

    /** Master and apprentice in panel 41. */
    public static void openSection(int kind) {
        openPaged(41, 41005, 1132, 40 + kind, GameStrings.menuLabels[53]);
    }

    /** Other guilds / joining a guild in panel 31. */
    public static void openTab(GameScene owner, int kind) {
        openPaged(31, 31005, 1107, kind, GameStrings.actionLabels[4]);
    }

    /** Guild research (31) and finished works (34). */
    public static void openWindowAt(GameScene owner, int kind, int sub, int page) {
        openPaged(kind, kind * 1000 + 5, 1107, kind == 31 ? 32 : 34, kind == 31 ? GameStrings.actionLabels[28] : GameStrings.actionLabels[144]);
    }

    /** Recharge: panel 77 with the amounts; the payment itself is the payment page (id+5). */
    public static void openStorePage() {
        GameScene p = ScreenStack.createPanel(77);
        if (p == null)
            return;
        Element amounts = p.findElement(77011);
        if (amounts instanceof ItemList) {
            String yuan = GameStrings.messages[512];
            ((ItemList) amounts).setItems(new String[]{"10" + yuan, "30" + yuan, "50" + yuan, "100" + yuan});
        }
        refreshPanel77();
    }

    // ---------------------------------------------------------------- panel 5 (paged list with bids)

    /** Search filter of panel 5: text (slot 0) and kind (slot 1). */
    public static void search(GameScene p, String text, int kind) {
        p.setData(0, new StringValue(text));
        p.setData(1, new IntValue(kind));
    }

    /** The focused row's price (cell count) in 5007. */
    public static void updatePanel5(GameScene p) {
        Element cell = row(p, 5005);
        if (cell != null && p.findElement(5007) instanceof MenuItem)
            p.setItemText(5007, Integer.toString(cell.top));
    }

    public static void confirmPanel5(GameScene p) {
        options(p, 5005, new String[]{GameStrings.actionLabels[42], GameStrings.actionLabels[2]});
    }

    /** "竞拍" asks for the bid (id+14 sends 1537 sub 2). */
    public static void detailPanel5(GameScene p) {
        String label = GameSession.getHeaderText(10);
        Element cell = row(p, 5005);
        if (cell == null)
            return;
        if (label.equals(GameStrings.actionLabels[42]))
            ScreenStack.openDialog(GameStrings.messages[190], "", p.id + 14, -1, true, p, null);
        else if (label.equals(GameStrings.actionLabels[2]))
            ActionHandler.showItemInfo(cell.bottom);
    }

    // ---------------------------------------------------------------- simple lists

    public static void confirmPanel26(GameScene p) {
        options(p, 26005, new String[]{GameStrings.actionLabels[2], GameStrings.actionLabels[1]});
    }

    public static void detailPanel26(GameScene p) {
        if (GameSession.getHeaderText(10).equals(GameStrings.actionLabels[2]))
            ScreenStack.showNotice(rowText(p, 26005), "", 0x60, 3000L);
    }

    /** The choice 33002 switches between management (sub 10) and the notices (sub 11). */
    public static void selectPanel33(GameScene p) {
        reloadFor(p, 33002, 10);
    }

    /** Guild lists: confirm (0) offers view and join; the choice (1789450000) acts; id+1 joins. */
    public final void handlePanel33(GameScene p, int command) {
        Element cell = row(p, 33005);
        if (cell == null)
            return;
        if (command == 0) {
            options(p, 33005, new String[]{GameStrings.actionLabels[2], GameStrings.menuLabels[11]});
        } else if (command == 1789450000) {
            String label = GameSession.getHeaderText(10);
            if (label.equals(GameStrings.menuLabels[11]))
                ScreenStack.openDialog(GameStrings.menuLabels[11] + cell.getText() + "?", "", p.id + 1, -1, false, p, null);
            else if (label.equals(GameStrings.actionLabels[2]))
                ScreenStack.showNotice(cell.getText(), "", 0x60, 3000L);
        } else if (command == p.id + 1) {
            send(1107, new ShortValue((short) 30), new IntValue(cell.right));
        }
    }

    /** Keys on panel 34: the focused row's name in 34003. */
    public final void updatePanel34(GameScene p) {
        if (p.findElement(34003) instanceof MenuItem)
            p.setItemText(34003, rowText(p, 34005));
    }

    public final void handlePanel34(GameScene p, int command) {
        if (command == 0)
            options(p, 34005, new String[]{GameStrings.actionLabels[2], GameStrings.actionLabels[1]});
        else if (GameSession.getHeaderText(10).equals(GameStrings.actionLabels[2]))
            ScreenStack.showNotice(rowText(p, 34005), "", 0x60, 3000L);
    }

    // ---------------------------------------------------------------- NPC shop 40, lists 41-43

    public static void confirmPanel40(GameScene p) {
        options(p, 40014, new String[]{GameStrings.actionLabels[9], GameStrings.actionLabels[2]});
    }

    /** "购买" asks for the count (id+1 sends the shop request). */
    public static void detailPanel40(GameScene p) {
        String label = GameSession.getHeaderText(10);
        Element cell = row(p, 40014);
        if (cell == null)
            return;
        if (label.equals(GameStrings.actionLabels[9]))
            ScreenStack.openDialog(GameStrings.messages[194], "", p.id + 1, -1, true, p, null);
        else if (label.equals(GameStrings.actionLabels[2]))
            ActionHandler.showItemInfo(cell.right);
    }

    public static void confirmPanel41(GameScene p) {
        options(p, 41005, new String[]{GameStrings.actionLabels[2], GameStrings.actionLabels[57]});
    }

    public final void detailPanel41(GameScene p) {
        Element cell = row(p, 41005);
        String label = GameSession.getHeaderText(10);
        if (cell == null)
            return;
        if (label.equals(GameStrings.actionLabels[2]))
            AppState.openProfile(null, 10, 0, new IntValue(cell.right));
        else if (label.equals(GameStrings.actionLabels[57]))
            ActionHandler.getInstance().startChat(rowText(p, 41005), "");
    }

    public static void confirmPanel42(GameScene p) {
        options(p, 42005, new String[]{GameStrings.actionLabels[2], GameStrings.actionLabels[1]});
    }

    public static void detailPanel42(GameScene p) {
        if (GameSession.getHeaderText(10).equals(GameStrings.actionLabels[2]))
            ScreenStack.showNotice(rowText(p, 42005), "", 0x60, 3000L);
    }

    /** Team: kick (id+6), hand over the lead (id+5), or leave (HUD result 10). */
    public static void confirmPanel43(GameScene p) {
        Element cell = GameScene.findChild(p, 43015, 1001);
        if (cell == null || row(p, 43015) == null)
            return;
        if (cell.right == AppState.getPlayerId())
            GameSession.showOptionsFor(new String[]{GameStrings.menuLabels[63], GameStrings.actionLabels[1]}, p);
        else
            GameSession.showOptionsFor(new String[]{GameStrings.menuLabels[61], GameStrings.actionLabels[64], GameStrings.actionLabels[2]}, p);
    }

    public final void detailPanel43(GameScene p) {
        Element cell = GameScene.findChild(p, 43015, 1001);
        String label = GameSession.getHeaderText(10);
        if (cell == null)
            return;
        String name = cell.getText();
        if (label.equals(GameStrings.menuLabels[61])) {
            ScreenStack.openDialog(GameStrings.messages[157] + name + GameStrings.messages[286], "", p.id + 6, -1, false, p, null);
        } else if (label.equals(GameStrings.actionLabels[64])) {
            ScreenStack.openDialog(GameStrings.messages[157] + name + GameStrings.messages[285], "", p.id + 5, -1, false, p, null);
        } else if (label.equals(GameStrings.menuLabels[63])) {
            ScreenStack.openDialog(GameStrings.messages[156], "", 3010, -1, false, ScreenStack.findByKind(3), null);
        } else if (label.equals(GameStrings.actionLabels[2])) {
            AppState.openProfile(null, 10, 0, new IntValue(cell.right));
        }
    }

    /** Security lock 46: a query panel sends its request; on a locked account (no request) it asks to unlock (id+2). */
    public static void confirmPanel46(GameScene p) {
        Object request = p.getData(1);
        if (request instanceof Value[]) {
            Packet.getInstance();
            Packet.sendFrom((Value[]) request, 0);
            GameView.setNetworkFlags(true, false);
            ScreenStack.closeKind(46);
            return;
        }
        ScreenStack.openDialog(GameStrings.messages[255], "", p.id + 2, -1, false, p, null);
    }

    public static void confirmPanel47(GameScene p) {
        ScreenStack.closeKind(47);
    }

    public static void selectPanel59(GameScene p) {
        reloadFor(p, 59006, 0);
    }

    public static void confirmPanel59(GameScene p) {
        Element cell = row(p, 59005);
        if (cell != null)
            ScreenStack.showNotice(rowText(p, 59005), "", 0x60, 3000L);
    }

    /** Loading overlay: it closes when loading is complete. */
    public static void handlePanel61(GameScene p) {
        if (GameView.loadProgress >= 100)
            ScreenStack.closeKind(61);
    }

    // ---------------------------------------------------------------- quests 66, 67

    public static void confirmPanel66(GameScene p) {
        if (row(p, p.right) != null)
            GameSession.showOptionsFor(new String[]{GameStrings.actionLabels[71], GameStrings.actionLabels[2]}, p);
    }

    public static void selectPanel66(GameScene p) {
        reloadFor(p, 66021, 0);
    }

    /** "追踪" travels (id+2), "查看" opens the details panel 67. */
    public final void detailPanel66(GameScene p) {
        Element cell = row(p, p.right);
        String label = GameSession.getHeaderText(10);
        if (cell == null)
            return;
        if (label.equals(GameStrings.actionLabels[71])) {
            p.onElementEvent(p.id + 2, p);
        } else if (label.equals(GameStrings.actionLabels[2])) {
            GameScene d = ScreenStack.createPanel(67);
            if (d != null) {
                // The row's texts: name, place, seconds left.
                Element time = GameScene.findChild(p, p.right, 1002);
                d.setData(0, new IntValue(p.right));
                d.setData(1, new IntValue(cell.right));
                d.setData(2, null);
                d.setData(3, new app.util.LongValue(System.currentTimeMillis()));
                d.setData(4, new IntValue(time == null || time.getText().equals("") ? 0 : Integer.parseInt(time.getText())));
                d.setTitle(rowText(p, p.right));
                GridWidget lines = (GridWidget) d.findElement(67007);
                lines.setItem(new MenuItem(cell.getText(), 16777215, 0), 0);
                lines.setItem(new MenuItem(rowText(p, p.right), 16777215, 0), 1);
            }
        }
    }

    /** Quest details: giving the quest up is asked first (id+2). */
    public static void confirmPanel67(GameScene p) {
        GameSession.showOptionsFor(new String[]{GameStrings.actionLabels[65], GameStrings.actionLabels[1]}, p);
    }

    public static void detailPanel67(GameScene p) {
        if (GameSession.getHeaderText(10).equals(GameStrings.actionLabels[65]))
            ScreenStack.openDialog(GameStrings.messages[283], "", p.id + 2, -1, false, p, null);
    }

    // ---------------------------------------------------------------- auction 70

    /** Tab 70003: 0 buy (list 70020 as pages of 1138), 1 sell (form 70005). */
    public static void selectPanel70(GameScene p, boolean reload) {
        Element tab = p.findElement(70003);
        boolean selling = tab instanceof ItemList && ((ItemList) tab).getSelectedIndex() == 1;
        AppState.show(p, 70020, !selling);
        AppState.show(p, 70005, selling);
        if (!selling && reload && p.pageSlots != null)
            p.changePage(0);
    }

    /**
     * A price field is typed in; buy list: bid or buy out; sale form: rows 1-5 take a price and
     * row 6 the count (onTextInput), and on the item row an empty form opens the picker, one with an
     * item offers to sell it or to put in another.
     */
    public final void confirmPanel70(GameScene p) {
        if (typeInto(p))
            return;
        if (p.right == 70005) {
            GridWidget form = (GridWidget) p.findElement(70005);
            int r = form.getCursorRow();
            if (r > 0 && form.getItem(0) != null)
                InputForm.show(GameStrings.messages[375], 10, r == 6 ? 0x20 : 0, "", p);
            else if (row(p, 70005) == null)
                ActionHandler.openPicker(p);
            else
                options(p, 70005, new String[]{GameStrings.actionLabels[10], GameStrings.menuLabels[105]});
            return;
        }
        options(p, 70020, new String[]{GameStrings.actionLabels[42], GameStrings.menuLabels[101], GameStrings.actionLabels[2]});
    }

    /** Picker result (1930000000): the item to sell, with its count, fills the form's first row. */
    public final void buyPanel70(GameScene p) {
        Vector picked = ActionHandler.getInstance().getPickedItems();
        GridWidget form = (GridWidget) p.findElement(70005);
        if (picked.size() == 0 || form == null)
            return;
        ItemRecord item = (ItemRecord) picked.elementAt(picked.size() - 1);
        putRow(form, 0, item, item.scaleX);
        // the rows below take what is typed in (onTextInput reads the row's first cell), captioned in
        // the last column: a price per currency on rows 1-5, the count on row 6
        String[] captions = {GameStrings.actionLabels[134], GameStrings.messages[388], GameStrings.messages[389], GameStrings.messages[386], GameStrings.messages[387], "\u6570\u91cf"};
        int cols = form.getColumnCount();
        for (int i = cols; i < form.getRowCount() * cols; i++)
            if (form.getItem(i) == null)
                form.setItem(new MenuItem(i % cols == cols - 1 && i / cols <= captions.length ? captions[i / cols - 1] : "", 16777215, 0), i);
    }

    /** Picker result (1940000000): the form is emptied. */
    public final void sellPanel70(GameScene p) {
        GridWidget form = (GridWidget) p.findElement(70005);
        if (form != null)
            form.clearItems();
    }

    /**
     * "出售" asks before the form's item is put up at the start price 70021, "放入" picks another;
     * "竞拍"/"一口价" confirm the bid in a dialog (id+2 sends 1138).
     */
    public final void detailPanel70(GameScene p) {
        String label = GameSession.getHeaderText(10);
        Element cell = GameScene.findChild(p, 70020, 0);
        if (label.equals(GameStrings.actionLabels[10])) {
            ScreenStack.openDialog(GameStrings.messages[190] + p.findElement(70021).getText() + "?", "", p.id + 2, -1, false, p, null);
        } else if (label.equals(GameStrings.menuLabels[105])) {
            ActionHandler.openPicker(p);
        } else if (cell == null) {
            return;
        } else if (label.equals(GameStrings.actionLabels[42]) || label.equals(GameStrings.menuLabels[101])) {
            // the amount that id+2 sends: the bid typed in 70021 (竞拍) or the buyout in 70023, in the lot's currency
            String typed = p.findElement(label.equals(GameStrings.actionLabels[42]) ? 70021 : 70023).getText();
            ScreenStack.openDialog(GameStrings.messages[259] + typed + (cell.left == 32 ? GameStrings.actionLabels[134] : GameStrings.messages[388]) + "?", "", p.id + 2, -1, false, p, null);
        } else if (label.equals(GameStrings.actionLabels[2])) {
            ActionHandler.showItemInfo(cell.bottom);
        }
    }

    /** Sale form input, shown in its row: the count (cost 0, number), a note (cost 0, text), or a price per currency. */
    public static void submitPrice(int cost, int n, String s) {
        GameMenu m = getInstance();
        GameScene p = ScreenStack.findByKind(70);
        Element shown = p == null ? null : GameScene.findChild(p, 70005, 1001);
        if (shown instanceof MenuItem)
            ((MenuItem) shown).setText(s.equals("") ? Integer.toString(n) : s);
        if (cost == 0) {
            if (s.equals(""))
                m.saleCount = n > 0 ? n : 1;
            return;
        }
        try {
            m.costs.put(new Integer(cost), new Integer(Integer.parseInt(s.trim())));
        } catch (Exception e) {
            ScreenStack.showTip(GameStrings.messages[192]);
        }
    }

    /** Price typed for a currency in the sale form; 0 when none. */
    public static int lookupCost(int cost) {
        Object v = getInstance().costs.get(new Integer(cost));
        return v == null ? 0 : ((Integer) v).intValue();
    }

    // ---------------------------------------------------------------- 72, 73 (1519)

    public static void confirmPanel72(GameScene p) {
        InputForm.show(GameStrings.messages[375], 20, 0, "", p);
    }

    public final void detailPanel72(GameScene p) {
        Element cell = row(p, 72005);
        if (cell != null && GameSession.getHeaderText(10).equals(GameStrings.actionLabels[2]))
            ScreenStack.showNotice(rowText(p, 72005), "", 0x60, 3000L);
    }

    /** Text typed on panel 72 is sent with 1519 sub 3; the page asked for again shows it. */
    public static void submitPanel72(GameScene p, int kind, String s) {
        if (s == null || s.equals(""))
            return;
        Packet.getInstance();
        Packet.send(1519, new ShortValue((short) 3), new ByteValue((byte) kind), new StringValue(s));
        GameView.setNetworkFlags(true, false);
        p.changePage(0);
    }

    public static void selectPanel73(GameScene p, boolean reload) {
        if (reload)
            reloadFor(p, 73012, 0);
    }

    /** Panel 73: the amount field is typed in, or the row is taken (id+1). */
    public static void confirmPanel73(GameScene p) {
        if (typeInto(p))
            return;
        if (row(p, 73014) != null)
            ScreenStack.openDialog(GameStrings.actionLabels[6] + rowText(p, 73014) + "?", "", p.id + 1, -1, false, p, null);
    }

    /** The amount typed in 73021 is offered after a confirm (id+2). */
    public static void offerPanel73(GameScene p, String s) {
        ScreenStack.openDialog(GameStrings.messages[259] + s + "?", "", p.id + 2, -1, false, p, null);
    }

    /** Confirm on a text field opens the input form for it, with the field's length and mode. */
    static boolean typeInto(GameScene p) {
        Element field = p.findElement(p.right);
        if (field instanceof TextInput)
            InputForm.showForItem(GameStrings.messages[375], -1, TextInput.inputFlag(((TextInput) field).getInputMode()), p.right, p);
        return field instanceof TextInput;
    }

    // ---------------------------------------------------------------- recharge 77, 78

    /**
     * Confirm on the recharge panel: 77013 opens card recharge (78); otherwise it asks before
     * leaving for the payment page (id+5).
     */
    public static void confirmPanel77(GameScene p) {
        if (p.right == 77013) {
            ScreenStack.createPanel(78);
            return;
        }
        ScreenStack.openDialog(GameStrings.messages[400], "", p.id + 5, -1, false, p, null);
    }

    /** The chosen amount in 77012. */
    public static void refreshPanel77() {
        GameScene p = ScreenStack.findByKind(77);
        if (p == null)
            return;
        Element amounts = p.findElement(77011);
        if (amounts != null && p.findElement(77012) instanceof MenuItem)
            p.setItemText(77012, GameStrings.actionLabels[132] + ": " + amounts.getText());
    }

    /** Card recharge: card number and password go to the server with id+12. */
    public static void confirmPanel78(GameScene p) {
        if (p.findElement(p.right) instanceof work.widget.TextInput) {
            InputForm.show(GameStrings.messages[375], 20, 0, p.findElement(p.right).getText(), p);
            return;
        }
        ScreenStack.openDialog(GameStrings.actionLabels[132] + "?", "", p.id + 12, -1, false, p, null);
    }

    /** Id+12: the card (78002, 78004) is sent for the server to check (1508 sub 5). */
    public static void detailPanel78(GameScene p) {
        Element card = p.findElement(78002);
        Element pwd = p.findElement(78004);
        if (card == null || card.getText().equals("")) {
            ScreenStack.showTip(GameStrings.menuLabels[176]);
            return;
        }
        Packet.getInstance();
        Packet.send(1508, new ByteValue((byte) 5), new StringValue(card.getText()), new StringValue(pwd == null ? "" : pwd.getText()));
        GameView.setNetworkFlags(true, false);
    }

    // ---------------------------------------------------------------- guild bank 104, 105

    /** Deposit grid 104009: options to put money or items in. */
    public static void confirmPanel104(GameScene p) {
        GameSession.showOptionsFor(new String[]{GameStrings.actionLabels[134], GameStrings.menuLabels[105], GameStrings.actionLabels[7]}, p);
    }

    /** Money (id+1), items (picker), or store what is in the grid (1500 sub 11). */
    public final void detailPanel104(GameScene p) {
        String label = GameSession.getHeaderText(10);
        if (label.equals(GameStrings.actionLabels[134])) {
            ScreenStack.openDialog(GameStrings.messages[418], "", p.id + 1, -1, true, p, null);
        } else if (label.equals(GameStrings.menuLabels[105])) {
            ActionHandler.openPicker(p);
        } else if (label.equals(GameStrings.actionLabels[7])) {
            GridWidget grid = (GridWidget) p.findElement(104009);
            int cols = grid.getColumnCount();
            for (int r = 0; r < grid.getRowCount(); r++) {
                Element cell = grid.getItem(r * cols);
                if (cell != null && cell.right != -1) {
                    Packet.getInstance();
                    Packet.send(1500, new ShortValue((short) 11), new IntValue(cell.right), new IntValue(cell.top));
                }
            }
            GameView.setNetworkFlags(true, false);
        }
    }

    /** Local paging (mode 6) of the bank list 105006 from itemList. */
    public static void pagePanel105(GameScene p) {
        Element e = p.findElement(105006);
        if (!(e instanceof GridWidget) || itemList == null)
            return;
        GridWidget grid = (GridWidget) e;
        int rows = grid.getRowCount();
        int first = p.getSlot(1002).intValue() * rows;
        Vector page = new Vector();
        for (int i = first; i < itemList.size() && i < first + rows; i++)
            page.addElement(itemList.elementAt(i));
        fillGrid(grid, page, null);
    }

    public static void confirmPanel105(GameScene p) {
        options(p, 105006, new String[]{GameStrings.actionLabels[76], GameStrings.actionLabels[2]});
    }

    /** "取出" asks first (id+2 sends 1500 sub 2). */
    public final void detailPanel105(GameScene p) {
        String label = GameSession.getHeaderText(10);
        Element cell = row(p, 105006);
        if (cell == null)
            return;
        // The request reads the item from the row's left id.
        cell.left = cell.right;
        if (label.equals(GameStrings.actionLabels[76]))
            ScreenStack.openDialog(GameStrings.actionLabels[76] + rowText(p, 105006) + "?", "", p.id + 2, -1, false, p, null);
        else if (label.equals(GameStrings.actionLabels[2]))
            ActionHandler.showItemInfo(cell.bottom);
    }

    /**
     * The treasury (1500 sub 1): i money, then (i type, i serial, str name, s count) per item. The
     * money goes into 104012 and the items into itemList, which the list 105 pages; the deposit
     * grid 104009 and the picks are emptied, as what they held is stored now.
     */
    public static void onTreasury(Packet body) {
        GameScene bank = ScreenStack.findByKind(104);
        if (bank == null || body.getShort(0) != 1)
            return;
        GridWidget money = (GridWidget) bank.findElement(104012);
        money.setItem(new MenuItem(GameStrings.actionLabels[134], 16777215, 0), 0);
        money.setItem(new MenuItem(Integer.toString(body.getInt(1)), 16777215, 0), 1);
        fillGrid((GridWidget) bank.findElement(104009), new Vector(), null);
        ActionHandler.getInstance().getPickedItems().removeAllElements();
        itemList = new Vector();
        for (int i = 2; i + 3 < body.values.size(); i += 4) {
            ItemRecord item = new ItemRecord(body.getInt(i), body.getInt(i + 1), body.getString(i + 2));
            item.scaleX = body.getShort(i + 3);
            itemList.addElement(item);
        }
        GameScene list = ScreenStack.findByKind(105);
        if (list == null && (list = ScreenStack.createPanel(105)) != null) {
            list.setTitle(GameStrings.actionLabels[67]);
            list.setData(0, new IntValue(6));
        }
        if (list == null)
            return;
        int rows = ((GridWidget) list.findElement(105006)).getRowCount();
        list.initSlots(105006, 1500, 6, rows, null);
        list.pageSlots[1].setValue(Math.max(1, (itemList.size() + rows - 1) / rows));
        pagePanel105(list);
    }

    /** Help: leaving for the site is asked first (id+2). */
    public static void confirmPanel110(GameScene p) {
        ScreenStack.openDialog(GameStrings.messages[400], "", p.id + 2, -1, false, p, null);
    }

    // ---------------------------------------------------------------- replies

    /**
     * A page under the code of its request: s sub, s page count, b texts per row, then rows of
     * (i right, i bottom, i top, i left, the texts). It fills the grid of the open panel whose
     * paging slots asked and sets their page count; null when no panel asked.
     */
    public static GameScene onPage(int code, Packet body) {
        GameScene p = ScreenStack.findPaging(code, body.getShort(0));
        if (p == null)
            return null;
        p.pageSlots[1].setValue(Math.max(1, body.getShort(1)));
        fillGrid((GridWidget) p.findElement(p.pageSlots[0].intValue()), pageRows(body), null);
        return p;
    }

    /** The rows of a page after its three header values (the third the texts per row): (i right, i bottom, i top, i left, texts). */
    static Vector pageRows(Packet body) {
        int width = 4 + body.getByte(2);
        return GameUtil.collectRows((body.values.size() - 3) / width, width, 3, body.values, new Vector());
    }

    /** Record 3018: s kind, i grid (0 = no list), i opcode, s sub, then (i element, str text) pairs. */
    public static void onOpenPanel(Packet body) {
        int kind = body.getShort(0);
        GameScene p = body.getInt(1) == 0 ? ScreenStack.createPanel(kind) : openPaged(kind, body.getInt(1), body.getInt(2), body.getShort(3), null);
        // The NPC shop keeps the sub it was opened with: 2884 buys from the NPC talked to.
        if (p != null && kind == 40)
            p.setData(0, new IntValue(body.getShort(3)));
        setTexts(p, body, 4);
        if (p != null && kind == 9)
            ActionHandler.pageMail(p, body);
        // 上交物品 starts with nothing picked: what another panel's picker left is not handed in
        if (p != null && kind == 122)
            ActionHandler.selectPanel122(p);
    }

    /** Sets the (i element, str text) pairs from value first on panel p. */
    static void setTexts(GameScene p, Packet body, int first) {
        for (int i = first; p != null && i + 1 < body.values.size(); i += 2)
            AppState.setText(p, body.getInt(i), body.getString(i + 1));
    }

    /** Pets (1130): (i id, i type, str name, s level, b out) each; an open pet panel 146 shows them. */
    public static void onPets(Packet body) {
        GameState.petList.removeAllElements();
        for (int i = 0; i + 4 < body.values.size(); i += 5) {
            ItemRecord pet = GameState.addEntry(body.getInt(i + 1), 0, body.getString(i + 2), GameState.petList);
            pet.id = body.getInt(i);
            pet.scaleX = body.getShort(i + 3);
        }
        GameScene p = ScreenStack.findByKind(146);
        if (p != null)
            ActionHandler.getInstance().loadItemList(p, 146005, 146004, 0, -1);
    }

    /**
     * The guide 118 under 1531: b sub, then 0 or 7 (the list): str header, (i id, str name)...;
     * 2 (an entry's list): str caption, (i id, str name)...; 4 (an entry): str text, i map, i x, i y.
     */
    public static void onGuide(Packet body) {
        int sub = body.getByte(0);
        if (sub == 5) {
            onRewards(body);
            return;
        }
        GameScene p = ScreenStack.findByKind(118);
        if (p == null)
            p = ScreenStack.createPanel(118);
        if (p == null)
            return;
        boolean entry = sub == 4;
        AppState.setText(p, sub == 2 ? 118004 : 118001, body.getString(1));
        AppState.show(p, 118001, sub != 2);
        AppState.show(p, 118003, entry);
        if (entry) {
            p.hide(118002);
            getInstance().pendingTargets.removeAllElements();
            getInstance().pendingTargets.addElement(new Value[]{new IntValue(body.getInt(2)), new IntValue(body.getInt(3)), new IntValue(body.getInt(4))});
            p.focus(118003);
            return;
        }
        AppState.show(p, 118004, sub == 2);
        Vector ids = new Vector();
        GridWidget grid = (GridWidget) p.findElement(118002);
        // The entry's list stands where the back key puts it; the guide's list under its header, as on opening.
        grid.setPosition(0, sub == 2 ? 35 : p.findElement(118001).posY + p.findElement(118001).height + 10);
        int n = (body.values.size() - 2) / 2;
        grid.setItemCount(Math.max(n, 1));
        grid.clearItems();
        for (int i = 0; i < n; i++) {
            ids.addElement(new IntValue(body.getInt(2 + i * 2)));
            grid.setItem(new MenuItem(body.getString(3 + i * 2), 16777215, 0), i);
        }
        p.setData(0, ids);
        p.showElement(118002, true);
        p.focus(118002);
    }

    /**
     * Timed rewards 90 under 1531 sub 5: (i reward id, s seconds, str label) for each of its
     * buttons 90006, 90016, 90026; the timer after each counts the seconds down (1% a second).
     */
    static void onRewards(Packet body) {
        GameScene p = ScreenStack.findByKind(90);
        if (p == null)
            p = ScreenStack.createPanel(90);
        if (p == null)
            return;
        p.setData(0, null);
        p.setData(1, new app.util.LongValue(System.currentTimeMillis()));
        for (int i = 0; i < 3; i++) {
            int button = 90006 + i * 10, k = 1 + i * 3;
            boolean shown = k + 2 < body.values.size();
            AppState.show(p, button, shown);
            AppState.show(p, button + 1, shown);
            if (shown) {
                p.findElement(button).value = body.getInt(k);
                AppState.setText(p, button, body.getString(k + 2));
                ((MenuItem) p.findElement(button + 1)).count = Math.min(99, body.getShort(k + 1)) * 10;
            }
        }
    }

    /** Mall page reply (1508 action 1): byte tab, then rows (int id, int type, string name, int price). */
    public static void onMallPage(Packet body) {
        AppState shop = AppState.getInstance();
        GameView.setNetworkFlags(false, false);
        int tab = body.getByte(1);
        if (shop.shopPages == null || tab < 0 || tab >= shop.shopPages.length)
            return;
        Vector page = shop.shopPages[tab];
        page.removeAllElements();
        int n = (body.values.size() - 2) / 4;
        for (int i = 0; i < n; i++) {
            int k = 2 + i * 4;
            ItemRecord item = new ItemRecord(body.getInt(k + 1), 0, body.getString(k + 2));
            item.id = body.getInt(k);
            item.price = body.getInt(k + 3);
            page.addElement(item);
        }
        GameScene p = ScreenStack.findByKind(145);
        if (p != null && p.getValue(1) != null && p.getValue(1).intValue() == 1 && p.getValue(2) != null && p.getValue(2).intValue() == tab + 1)
            fillGrid((GridWidget) p.findElement(145005), page, null);
    }
}
