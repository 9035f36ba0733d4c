/*
 * Implements a screen made of child elements stored by id, where the scene kind, id / 1000, picks
 * the setup in onEnter, the key and command handling, the painting and the focus hooks. Keys enter
 * handleKey, which filters repeats, scrolls the scene, walks focus across visible neighbours,
 * forwards two soft keys to the elements named by left and top, and then runs the branch for the
 * kind. Touches go through onPointer and dispatchTouch, which focus the hit element and turn an
 * activation into a keyCodes[6] event. The focused child is held both as current and as its id in
 * right, and focus() keeps the two in step. Paging state lives in pageSlots, built by initSlots,
 * moved by stepPage and sent by changePage; per-scene values live in dataSlots, which must be
 * filled in index order and are dropped by release.
 */
package work.widget;

import app.sprite.SpriteSheet;
import app.util.ValueWriter;
import app.util.IntValue;
import app.util.ShortValue;
import app.util.Value;
import app.util.ByteValue;
import app.util.StringValue;
import app.util.LongValue;
import app.util.GameUtil;
import app.util.StoreUtil;

import java.io.DataInputStream;
import java.util.Vector;

import graphics.compat.canvas.Graphics;
import graphics.compat.canvas.Image;
import work.common.GameStrings;
import work.common.ImageCache;
import work.common.EventListener;
import work.common.Table;
import work.common.PageLayout;
import work.game.MapObject;
import work.game.GameState;
import work.game.Item;
import work.game.ItemRecord;
import work.game.LocalPlayer;
import work.game.MapView;
import work.game.Effects;
import work.highwnd.InputForm;
import work.mainjt.ActionHandler;
import work.mainjt.AppState;
import work.mainjt.Protocol;
import work.mainjt.Packet;
import work.mainjt.GameMenu;
import work.mainjt.GameView;
import work.mainjt.PetPanel;
import work.mainjt.JtAct.MyMidlet;
import work.mainjt.GameSession;
import work.game.TileMap;

public class GameScene extends Element implements EventListener {

    /**
     * Focused child, or null. focus() sets it together with right, the focused id; onEnter and
     * dispatchTouch also assign it directly. Neighbour moves, scroll steps and several panel
     * branches read it, and some branches cast it to a widget type without a check.
     */
    public Element current;
    /**
     * Paging record built by initSlots: [0] the id whose focus lets page keys act (0 or less means
     * any), [1] the page count, [2] the request opcode, [3] the parameter, optional caller slots
     * from [4], then the page index second from the end and the page size last. changePage sends
     * the whole array through Packet.sendFrom, getSlot(1001) and getSlot(1002) reach the last two
     * entries, and paintPageInfo compares [2] with 2 and 3 to choose what it draws.
     */
    public Value pageSlots[];
    /**
     * Scroll position in pixels, shared by scrollVertical and scrollHorizontal; each clamps it to
     * 0 through content size minus view size, and scrollVertical also records it through
     * saveScroll.
     */
    public short scrollOffset;
    /**
     * Height of the scrolling content. scrollVertical refuses to scroll while it is below the view
     * height, and paintPanel passes it to drawPopupFrame. relayout, layoutChain and centerChain
     * recompute it from the element that ends a chain; centerChain leaves it at 1, which turns
     * scrolling off.
     */
    public int contentHeight;
    /**
     * Width of the content; scrollHorizontal scrolls only when it is at least the screen width.
     */
    public int contentWidth;
    /**
     * Thumb offset computed by scrollVertical and drawn by paintPanel.
     */
    public short scrollBarY;
    /**
     * Paint order used by insertVisible: element ids taken modulo 1000000, with a 0 entry ending
     * the list. It stays null until assigned, and insertVisible reads it whenever the visible list
     * is non-empty and the element has none of the 0x8010 bits, so it must be set before such
     * elements are shown.
     */
    public int elementOrder[] = null;
    /**
     * Pixels moved by one scroll key; updateScrollStep derives it from the focused element on
     * entry and after every focus change.
     */
    private int scrollStep = 18;
    /**
     * Caption drawn by paintPanel and by the framed painters of kinds 16 and 93; setTitle fills
     * it.
     */
    public String title = "";
    public short designX = 0;
    public short designY = 0;
    private AppState appState;
    private ActionHandler actions;
    private GameMenu menu;
    private GameSession session;
    /**
     * Time of the last accepted key, used by handleKey to drop repeats that arrive within
     * GameStrings.keyDelay; kind 48 zeroes it on every event so its next key is not dropped.
     */
    private long lastKeyTime;
    /**
     * Every child registered by addElement, keyed by id. findElement, relayout and layoutChain
     * look ids up here, and release empties it.
     */
    private Table elements;
    /**
     * Shown children in paint order: paintElements draws from the front, so later entries cover
     * earlier ones, and dispatchTouch tests from the back, so the top-most element receives the
     * touch. insertVisible decides where each entry goes.
     */
    private Vector visibleElements;
    /**
     * Per-scene values read by getData and getValue and written by setData. Each kind gives its
     * own meaning to each index; kind 2, for example, keeps its splash state in slot 2. release
     * sets it to null, after which reads return null and writes are ignored.
     */
    private Vector dataSlots;

    /**
     * Starts with zero position and size, caches the shared singletons and sets the key timer to
     * now, so a repeat arriving within keyDelay of creation is dropped. The slot vector starts
     * with capacity 1 and grows as setData appends.
     */
    public GameScene() {
        super(0, 0, 0);
        this.appState = AppState.getInstance();
        this.actions = ActionHandler.getInstance();
        this.menu = GameMenu.getInstance();
        this.session = GameSession.getInstance();
        this.lastKeyTime = System.currentTimeMillis();
        this.elements = new Table();
        this.visibleElements = new Vector();
        this.dataSlots = new Vector(1);
    }

    // 记住当前界面的滚动位置
    private static void saveScroll(int sceneId, int offset) {
        // The value is stored only when this kind is on top of ScreenStack, packing kind and
        // offset as kind * 10000 + offset; kind 118 at offset 36 stores 1180036. The two parts
        // stay separable only while the offset is below 10000.
        if (ScreenStack.currentKind() == sceneId)
            savedScroll[sceneId] = (sceneId * 10000 + offset);
    }

    /**
     * Returns the text of the ItemList with id boxId, or an empty string when the scene has no
     * such element; the element is cast without a check, so it must be an ItemList. The stall
     * branch of handleKey compares this text with action labels to choose between paging and grid
     * scrolling.
     */
    public static String getLabel(GameScene gamescene, int boxId) {
        ItemList box = (ItemList) gamescene.findElement(boxId);
        if (box != null) {
            return box.getText();
        } else {
            return "";
        }
    }

    /**
     * Resolves a child of a grid (type 12). A cell of 1000 or more selects column cell%1000 of the
     * current row: with 4 columns, row 2 and cell 1001, that is cell 9. A cell from 0 to 999 selects
     * cell cell directly. A negative cell, a non-grid or a missing id returns findElement's result
     * unchanged, which may be null.
     */
    public static Element findChild(GameScene gamescene, int gridId, int cell) {
        Element component = gamescene.findElement(gridId);
        if (component != null && component.group == 12) {
            if (cell >= 1000) {
                GridWidget gridview = (GridWidget) component;
                int row = ((GridWidget) component).getCursorRow();
                component = gridview.getItem(((GridWidget) component).getColumnCount() * row + cell % 1000);
            } else if (cell >= 0)
                component = ((GridWidget) component).getItem(cell);
        }
        return component;
    }

    /**
     * Shows or hides target, then moves focus to focusTarget unless it is 0. When hiding, a
     * focusTarget equal to target is skipped, since focus() ignores hidden elements; showing never
     * takes focus by itself, so focusTarget alone decides it. The result is the show flag in every
     * path.
     */
    public static boolean switchElement(GameScene scene, int target, int focusTarget, boolean show) {
        if (show) {
            scene.showElement(target, false);
        } else {
            scene.hide(target);
            if (target == focusTarget) {
                return show;
            }
        }
        if (focusTarget != 0) {
            scene.focus(focusTarget);
        }
        return show;
    }

    /**
     * Reloads the page of the open scene of kind sceneId, first stepping back one page when grid
     * gridId has fewer than two rows and the page index, getSlot(1002), is above 0, so removing
     * the last row of a page does not leave an empty page. The grid must exist. changePage(-1)
     * only acts when pageSlots[0] is 0 or less or is the focused id, so the step back can be
     * refused and nothing is sent.
     */
    public static void refreshPage(int sceneId, int gridId) {
        GameScene scene = ScreenStack.findByKind(sceneId);
        if (scene != null) {
            if (((GridWidget) scene.findElement(gridId)).getRowCount() < 2 && scene.pageSlots != null
                    && scene.getSlot(1002).intValue() > 0) {
                scene.changePage(-1);
            } else {
                scene.changePage(0);
            }
        }
    }

    // 左右键切换选项框
    private static boolean handleChoiceKey(GameScene scene, int skey, int boxId) {
        // Returns true when the key was used. Left and right wrap around: with 3 options, left
        // from 0 gives 2 and right from 2 gives 0. When the box itself has focus, only the refresh
        // runs. Element boxId must exist whenever arrow keys arrive.
        boolean flag = true;
        // keyCodes[6] is used here only when the box is focused; otherwise it fails the arrow test
        // below and the method returns false, so callers can still treat it as a confirm key.
        if (skey == GameStrings.keyCodes[6] && scene.right == boxId) {
            ActionHandler.refreshScene(scene, false);
            return flag;
        }
        if ((skey == GameStrings.keyCodes[2] || skey == GameStrings.keyCodes[3]) &&
                scene.findElement(boxId).isVisible()) {
            ActionHandler.refreshScene(scene, false);
            if (scene.right == boxId) {
                return flag;
            }
            ItemList box = (ItemList) scene.findElement(boxId);
            int index = box.getSelectedIndex();
            if (skey == GameStrings.keyCodes[2]) {
                index--;
                if (index < 0)
                    index = box.itemCount - 1;
            } else {
                index++;
                if (index >= box.itemCount)
                    index = 0;
            }
            // onKey receives the wrapped index itself rather than a key code.
            box.onKey(index);
            return flag;
        }
        return false;
    }

    /**
     * Treats keyCodes[6] and keyCodes[1] alike; panels that call this confirm on either key, while
     * kinds 106 and 114 test the two keys separately.
     */
    private static boolean isConfirmKey(int skey) {
        return skey == GameStrings.keyCodes[6] || skey == GameStrings.keyCodes[1];
    }

    /**
     * Maps keyCodes[7] to the previous page and keyCodes[8] to the next. Any other key, or a page
     * key that sends nothing, returns false, which lets callers try their choice and confirm
     * handling next.
     */
    private boolean turnPage(int skey) {
        if (skey == GameStrings.keyCodes[7])
            return changePage(-1);
        if (skey == GameStrings.keyCodes[8])
            return changePage(1);
        return false;
    }

    /**
     * Centres a chain of elements above a 25-pixel bottom bar. The first relayout measures the
     * chain, the scene gets 24 pixels more than the content, the first element sits 8 pixels below
     * the scene top, and the second relayout moves the rest after it. With a 320-pixel screen and
     * contentHeight 200: height 224, posY (320 - 25 - 224) >> 1 = 35, first element at 43.
     * contentHeight ends as 1 so scrollVertical refuses to scroll. startId must exist.
     */
    public final void centerChain(int startId) {
        Element first = findElement(startId);
        relayout(startId);
        height = contentHeight + 24;
        posY = (short) (GameView.screenHeight - 25 - height >> 1);
        first.posY = (short) (posY + 8);
        relayout(startId);
        contentHeight = 1;
    }

    /**
     * Returns the page index and the last slot (the page size set by initSlots) of the open scene
     * of kind sceneId, or two zero shorts when none is open. The returned index is the scene's own
     * Value object, so the step back below also changes that scene's pageSlots.
     */
    public static Value[] loadSlots(int sceneId, int gridId, int change) {
        Value[] slots;
        GameScene gamescene = ScreenStack.findByKind(sceneId);
        if (gamescene == null) {
            slots = new Value[2];
            slots[0] = new ShortValue((short) 0);
            slots[1] = new ShortValue((short) 0);
        } else {
            Value paging[] = gamescene.pageSlots;
            Value page = paging[paging.length - 2];
            // change == -1 marks a removal. When the visible grid is down to one row and this is not
            // the first page, the page is stepped back so the request doesn't fetch a page that is
            // now empty.
            if (change == -1 && page.intValue() > 0) {
                GridWidget grid = (GridWidget) gamescene.findElement(gridId);
                if (grid.isVisible() && grid.getRowCount() == 1)
                    page.setValue(page.intValue() - 1);
            }
            slots = new Value[2];
            slots[0] = page;
            slots[1] = paging[paging.length - 1];
        }
        return slots;
    }

    /**
     * Prepares a scene once it is opened and returns true. Focus is restored from right without
     * calling focus(), so onFocus and the focus hooks do not run here; the id is reduced modulo
     * 100000000 before lookup, and a missing or hidden element leaves current null. The shared
     * refresh and the app-state notice run before the per-kind setup, and updateScrollStep runs
     * last because the setup can move focus.
     */
    public boolean onEnter() {
        current = null;
        if (right != -1 && current == null) {
            Element focused = findElement(right % 100000000);
            if (focused != null && focused.isVisible()) {
                current = focused;
                current.setSelected(true);
            }
        }
        // kind is the thousands part of id; child ids in each branch carry the same prefix, such
        // as 57003 in kind 57.
        int kind = id / 1000;
        ActionHandler.refreshScene(this, true);
        appState.onSceneOpened(kind, this);
        switch (kind) {
        default:
            break;

        // The two items keep element ids as text in target, and showRolePreview starts from 10001,
        // one of the ids 10001 to 10016 that focus() passes on in this kind.
        case 10: {
            setTitle("创建角色");
            ((MenuItem) findElement(10017)).setIcon(new ImageCache(6070000));
            MenuItem w1 = (MenuItem) findElement(10018);
            MenuItem w2 = (MenuItem) findElement(10019);
            w1.target = "" + 10001;
            w2.target = "" + 10015;
            appState.showRolePreview(this, 10001, null);
            break;
        }

        case 11: {
            setTitle(GameStrings.menuLabels[5]);
            ((MenuItem) findElement(11004)).setIcon(new ImageCache(6070000));
            // A GlyphLabel showing 0 is created with id 11099, placed at 11013's position and
            // revealed so it joins the paint list; updatePanel11 then runs, as it does again on
            // each focus change in this kind.
            GlyphLabel label = new GlyphLabel(30, 16, 3, 8, "0");
            label.id = 11099;
            label.setPosition(findElement(11013).posX, findElement(11013).posY);
            addElement(label);
            reveal(11099);
            appState.updatePanel11(this);
            break;
        }

        case 20:
            // inventoryMode is set to 1 before the grids are styled, and relayout then stacks the
            // chain that starts at 20040.
            actions.inventoryMode = 1;
            ((GridWidget) findElement(20004)).setStyle(GridWidget.styleFlags[1]);
            ((GridWidget) findElement(20005)).setStyle(GridWidget.styleFlags[1]);
            relayout(20040);
            break;

        case 22:
            // Slot 0 is written before any other because setData appends indices past the end.
            setData(0, new ByteValue((byte) 0));
            findElement(22011).setFlag(512, true);
            break;

        case 23:
            setTitle(GameStrings.actionLabels[82]);
            break;

        case 36:
            ActionHandler.preparePanel36(this);
            break;

        case 56:
            setTitle("配方");
            findElement(56003).setFlag(32, true);
            findElement(56004).setFlag(32, true);
            ((GridWidget) findElement(56003)).setStyle(GridWidget.styleFlags[1]);
            break;

        case 57:
            // Grids 57003 to 57010 all get flag 32 and style flag 1, the same pair used for 56003.
            for (int gridId = 57003; gridId <= 57010; gridId++) {
                findElement(gridId).setFlag(32, true);
                ((GridWidget) findElement(gridId)).setStyle(GridWidget.styleFlags[1]);
            }
            break;

        // The three grids get style flag 0, and 8014 also style flag 1.
        case 8:
            ((GridWidget) findElement(8008)).setStyle(GridWidget.styleFlags[0]);
            ((GridWidget) findElement(8007)).setStyle(GridWidget.styleFlags[0]);
            ((GridWidget) findElement(8014)).setStyle(GridWidget.styleFlags[0] | GridWidget.styleFlags[1]);
            break;

        // Login setup. A stored record is split on |, with field 0 compared to 2, fields 1 and 2
        // feeding 2003 and 2004, and field 5 kept as the last-login text.
        case 2: {
            setTitle(GameStrings.menuLabels[3]);
            String record = StoreUtil.loadString(GameStrings.loginResource, 1);
            if (record != null) {
                String fields[] = GameUtil.splitString(record, "|");
                // A record with too few fields throws inside the try and is skipped, leaving any
                // fields already set before the failure.
                try {
                    if (fields[0].equals("2")) {
                        // Values held in appState take precedence over the stored ones, and the
                        // stored password is used only while bit 64 of LocalPlayer.bitFlags is
                        // clear.
                        if (appState.savedAccount != null)
                            setFieldText(2003, appState.savedAccount);
                        else
                            setFieldText(2003, fields[1]);
                        if (appState.savedPassword != null) {
                            setFieldText(2004, appState.savedPassword);
                            ActionHandler.loginPassword = appState.savedPassword;
                        } else if ((LocalPlayer.bitFlags & 64) == 0) {
                            setFieldText(2004, fields[2]);
                            ActionHandler.loginPassword = fields[2];
                        }
                        appState.lastLoginTime = fields[5];
                        setItemText(2006, "上次登录：" + fields[5]);
                    }
                } catch (Exception exception) {}
            } else {
                focus(2003);
            }
            // Slots 0 to 5 are filled in order: the text of 2005, cached image 5999, the splash
            // state, an empty slot, the stored rows and the background image. paint and handleKey
            // read slot 2 as a state: a start time while the splash runs, 0 while waiting for the
            // first input, and -1 once input has been taken.
            setData(0, new StringValue(findElement(2005).getText()));
            setData(1, ImageCache.loadCachedImage(5999));
            setData(2, new LongValue(GameSession.splashActive ? System.currentTimeMillis() : 0L));
            setData(3, (Object) null);
            // Four sprite sequences are loaded and started; paint draws K only during the splash
            // and the other three on the login background, advancing each once per frame.
            GameState.templateK = SpriteSheet.loadWithSequence(310000, 0);
            GameState.templateK.start(1000);
            GameState.templateL = SpriteSheet.loadWithSequence(5020000, 0);
            GameState.templateL.start(2000);
            GameState.templateM = SpriteSheet.loadWithSequence(30016, 0);
            GameState.templateM.start(2000);
            GameState.templateN = SpriteSheet.loadWithSequence(30016, 0);
            GameState.templateN.start(2000);
            setData(4, StoreUtil.loadRows(GameStrings.systemSetResource));
            setData(5, new ImageCache(5010000));
            ((MenuItem) findElement(2015)).setText((LocalPlayer.bitFlags & 64) != 0 ? GameUtil.replaceAll(((MenuItem) findElement(2015)).getText(), "√", "  ") : GameUtil.replaceAll(((MenuItem) findElement(2015)).getText(), "  ", "√"));
            AppState.refreshLoginPanel(this);
            break;
        }

        case 5:
            GameMenu.search(this, "", 0);
            // The search runs first, then paging is set up with focus id 5005, opcode 1537,
            // parameter 1 and the grid's row count as the page size, and changePage(0) sends the
            // request for page 0.
            initSlots(5005, 1537, 1, ((GridWidget) findElement(5005)).getRowCount(), null);
            changePage(0);
            break;

        case 6:
            // Fresh role containers replace any left from an earlier visit.
            appState.roleList = new Vector(5);
            appState.roleData = new Vector();
            break;

        case 89:
            setTitle(GameStrings.menuLabels[74]);
            // Flag 544 sets the bits of 512 and 32 together, the two flags used on their own
            // elsewhere in this method.
            findElement(89005).setFlag(544, true);
            break;

        case 110: {
            setTitle(GameStrings.messages[442]);
            ScrollList list = (ScrollList) findElement(110002);
            list.setSize(0, list.getContentHeight());
            // Sizes the list to its content and measures content to its bottom, less 10 as in
            // relayout.
            contentHeight = list.height + list.posY - 10;
            break;
        }

        case 114:
            setTitle(GameStrings.messages[588]);
            break;

        case 115:
            setTitle(GameStrings.messages[589]);
            break;

        case 77:
        case 78:
            setTitle("帐号充值");
            break;

        case 118:
            setTitle(GameStrings.actionLabels[119]);
            // The grid is focused and then placed 10 pixels below the bottom of 118001.
            focus(118002);
            findElement(118002).setPosition(0, findElement(118001).posY + findElement(118001).height + 10);
            ((GridWidget) findElement(118002)).setFlag(32, true);
            ((GridWidget) findElement(118002)).setStyle(GridWidget.styleFlags[0]);
            break;

        // Both grids get style flag 1, combined with style flag 3 for 145004 and style flag 2 for
        // 145005.
        case 145:
            ((GridWidget) findElement(145004)).setStyle(GridWidget.styleFlags[1] | GridWidget.styleFlags[3]);
            ((GridWidget) findElement(145005)).setStyle(GridWidget.styleFlags[1] | GridWidget.styleFlags[2]);
            break;

        case 146:
            ((GridWidget) findElement(146005)).setStyle(GridWidget.styleFlags[1]);
            break;

        case 103:
            // Slot 0 holds the time the scene opened.
            setData(0, new LongValue(System.currentTimeMillis()));
            ((GridWidget) findElement(103008)).setStyle(GridWidget.styleFlags[1] | GridWidget.styleFlags[3]);
            break;
        }
        updateScrollStep();
        return true;
    }

    /**
     * step is 0 to reload, -1 for the previous page or 1 for the next. Page keys act only when the
     * paging slots name no element or that element has focus. Returns true only when a page
     * request was sent and the view marked busy.
     */
    public final boolean changePage(int step) {
        boolean sent = false;
        if (pageSlots != null &&
                (step == 0 || pageSlots[0].intValue() <= 0 || right == pageSlots[0].intValue())) {
            sent = stepPage(pageSlots, step);
            if (sent) {
                Packet.getInstance();
                // As elsewhere in this file, Packet.getInstance() is called and its result
                // discarded before the static send.
                Packet.sendFrom(pageSlots, 2);
                GameView.setNetworkFlags(true, false);
            }
        }
        return sent;
    }

    // 依次显示或隐藏一串相连的控件
    public final Element layoutChain(int startId, boolean show, int mode) {
        // Walks the chain from startId, where each element's value / 100 names the next id,
        // showing or hiding each element without moving focus. The walk stops at a missing id or
        // after one step more than there are elements, so a cyclic chain still ends. Showing
        // relayouts the chain from startId. Returns the last element reached, or null when startId
        // is missing.
        Element w = (Element) elements.get(startId);
        int count = elements.resetEnumeration();
        Element last = null;
        int steps = 0;
        Element next;
        for (; steps <= count && w != null; w = next) {
            if (show) {
                showElement(w.id, false);
            } else {
                hide(w.id);
            }
            next = (Element) elements.get(w.value / 100);
            steps++;
            last = w;
        }
        if (show) {
            relayout(startId);
        }
        // mode 1 measures contentHeight to the chain's last element, mode 2 to the element named
        // by the scene's value / 100, and a mode above 1000 to the element with that id; other
        // modes leave it. With the end element at posY 300, height 40 and the scene at posY 20,
        // contentHeight is 300 + 40 - 10 - 20 = 310.
        if (mode == 1 && last != null) {
            contentHeight = last.posY + last.height - 10 - this.posY;
        } else if (mode == 2 || mode > 1000) {
            int endId = mode == 2 ? value / 100 : mode;
            Element end = (Element) elements.get(endId);
            if (end != null) {
                contentHeight = end.height + end.posY - 10 - this.posY;
            }
        }
        return last;
    }

    /**
     * Processes one key or touch event; x and y are -1 for keys. The stages run in a fixed order:
     * repeat filtering, a lock that passes only special codes, scrolling, neighbour focus moves,
     * forwarding of keyCodes[1] and keyCodes[0], and finally the branch for the kind. Calls with
     * key and skey both 0 still reach the kind branch, which is how sendKey's empty events drive
     * the timers of kinds 67, 90 and 145.
     */
    @Override
    public void handleKey(int key, int skey, int x, int y) {
        // Repeats are filtered only while the touch drift stays under 18 pixels: a key with no
        // soft key within keyDelay of the last accepted one is cleared to 0, and any other event
        // restarts the timer.
        if (key != 0 && Math.abs(GameView.touchOffsetY) < 18) {
            if (skey == 0 && System.currentTimeMillis() - lastKeyTime <= GameStrings.keyDelay) {
                skey = key = 0;
            } else {
                lastKeyTime = System.currentTimeMillis();
            }
        }
        // When actionState / 10 is 64 or actionState % 10 is 4, soft keys other than special codes
        // are cleared and the point becomes -1, -1; actionState 644 and 14 both match.
        if (GameView.actionState / 10 == 64 || GameView.actionState % 10 == 4) {
            if (skey != 0 && !GameUtil.isSpecialCode(skey))
                skey = key = 0;
            x = y = -1;
        }

        int kind = id / 1000;
        // The scene scrolls on keyCodes[4], or on any other key when nothing is focused or the
        // focused element lacks a visible bottom neighbour or attribute 0x10. keyCodes[4] and [5]
        // move by -scrollStep and +scrollStep vertically, [2] and [3] horizontally.
        if (key != 0 && (
                key == GameStrings.keyCodes[4] ||
                current == null ||
                current.bottom == -1 ||
                !findElement(current.bottom).isVisible() ||
                (current.attributes & 0x10) == 0)) {
            if (key == GameStrings.keyCodes[4])
                scrollVertical(-scrollStep);
            else if (key == GameStrings.keyCodes[5])
                scrollVertical(scrollStep);
            else if (key == GameStrings.keyCodes[2])
                scrollHorizontal(-scrollStep);
            else if (key == GameStrings.keyCodes[3])
                scrollHorizontal(scrollStep);
        }

        // 处理同级之间跳转
        int focusedBefore;
        // Focus moves to the neighbour the focused element names for this key, skipping hidden
        // neighbours by following their own neighbour the same way; an id with no element stops
        // the walk and focus() then ignores it. With no neighbour the key goes to the element
        // itself. A group 7 element also keeps the key when lastKey is keyCodes[11], [13], [15] or
        // [17], and a group 12 grid keeps it while it can still move its cursor.
        if (current != null && current.isVisible()) {
            // focusedBefore keeps the id from before this key; kinds 21 and 22 use it to act only
            // when focus did not just arrive on their field.
            focusedBefore = current.id;
            byte focusGroup = current.group;
            int neighbour = current.getNeighbour(key);
            while (neighbour != -1) {
                Element w = findElement(neighbour);
                if (w == null || w.isVisible())
                    break;
                neighbour = w.getNeighbour(key);
            }
            if (neighbour == -1)
                current.handleKey(key, skey, x, y);
            else if (focusGroup == 7) {
                if (GameView.lastKey == GameStrings.keyCodes[11] ||
                        GameView.lastKey == GameStrings.keyCodes[13] ||
                        GameView.lastKey == GameStrings.keyCodes[15] ||
                        GameView.lastKey == GameStrings.keyCodes[17]) {
                    current.handleKey(key, skey, x, y);
                } else
                    focus(neighbour);
            } else if (focusGroup == 12 && ((GridWidget) current).canMove(key)) {
                current.handleKey(key, skey, x, y);
            } else
                focus(neighbour);
        } else {
            focusedBefore = -1;
        }

        // 处理功能键
        if (skey != 0)
            menu.idleTime = 0L;
        // keyCodes[1] is replayed as a keyCodes[6] soft key on the element named by left and
        // keyCodes[0] on the element named by top; both replays are skipped when the focused
        // element's id equals top.
        if (skey == GameStrings.keyCodes[1]) {
            Element prev = findElement(left);
            if (prev != null && prev.isVisible()) {
                if (current == null || top != current.id)
                    prev.handleKey(0, GameStrings.keyCodes[6], -1, -1);
            }
        } else if (skey == GameStrings.keyCodes[0]) {
            Element next = findElement(top);
            if (next != null && next.isVisible()) {
                if (current == null || top != current.id)
                    next.handleKey(0, GameStrings.keyCodes[6], -1, -1);
            }
        }

        // 处理各种界面
        if (GameView.lastKey == GameStrings.keyCodes[14] && current != null && current.getGroup() == 7) {
            // do nothing;
        } else if (skey == GameStrings.keyCodes[0] && bottom == -1) {
            ScreenStack.closeKind(kind);
        } else {
            // Inside panelKeys, return ends handling, a plain break leaves the switch for the
            // shared tail of kinds 145 and 146 just after it, and break panelKeys skips that tail
            // and reaches the tail for kinds 7 and 8 at the end.
            panelKeys: {
                switch (kind) {
                // updateLoginHint runs on every event except keyCodes[0] or while 1005 is focused.
                // keyCodes[6] on 1003 opens the input form with that field's input mode, other
                // confirms submit, and keyCodes[7] away from 1003 opens the picker, with a label
                // only when countActiveItems is above 0.
                case 1:
                    if (skey != GameStrings.keyCodes[0] && right != 1005)
                        appState.updateLoginHint(this);
                    if (skey == GameStrings.keyCodes[6] && right == 1003) {
                        InputForm.showForItem(GameStrings.messages[375], -1, TextInput.inputFlag(((TextInput) current).getInputMode()), current.getId(), this);
                    } else if (skey == GameStrings.keyCodes[6] || skey == GameStrings.keyCodes[1]) {
                        AppState.submitLogin(this);
                    } else if (skey == GameStrings.keyCodes[7] && right != 1003) {
                        ActionHandler.getInstance().buildPartnerPicker(ActionHandler.getInstance().countActiveItems() > 0 ? GameStrings.actionLabels[12] : null);
                    }
                    return;

                // Nothing here runs while the splash is active. Slot 2 at 0 marks the first input
                // after the splash: an empty event outside the screen with no last key is ignored,
                // otherwise a pending server is applied, slot 2 becomes -1 and focus goes to 2007.
                case 2:
                    if (!GameSession.splashActive) {
                        if (((LongValue) getValue(2)).value == 0L) {
                            if (!GameView.isInBounds(x, y) && key == 0 && GameView.lastKey == 0) {
                                return;
                            }
                            if (AppState.getPendingServer() != -1) {
                                AppState.applyPendingServer(this);
                            }
                            setData(2, new LongValue(-1L));
                            focus(2007);
                            AppState.refreshLoginPanel(this);
                            return;
                        }
                        if (skey != 0) {
                            // Any soft key redraws 2021's icon, with frame 1 while 2021 is focused
                            // and frame 0 otherwise.
                            int frame = right == 2021 ? 1 : 0;
                            ((MenuItem) findElement(2021)).setIconFrame(new ImageCache(4554343, 0), frame);
                        }
                        // While 2016 is shown, an event hides it unless 2016 is focused and the
                        // point is out of bounds, which is the case for keys since they pass -1,
                        // -1.
                        if (findElement(2016).isVisible() && (right != 2016 || GameView.isInBounds(x, y))) {
                            hide(2016);
                            return;
                        }
                        if (isConfirmKey(skey)) {
                            appState.confirmLoginPanel(this);
                            return;
                        }
                        // keyCodes[0] opens the activity URL and exits when 2016 is hidden; the
                        // other path is reached only with 2016 focused, and it hides 2016 and
                        // returns focus to 2007.
                        if (skey == GameStrings.keyCodes[0]) {
                            if (!findElement(2016).isVisible()) {
                                MyMidlet.activity.openUrlAndExit();
                                return;
                            }
                            hide(2016);
                            focus(2007);
                            return;
                        }
                    }
                    return;

                // keyCodes[0] opens an empty page and closes kind 50 rather than this kind.
                case 4:
                    if (isConfirmKey(skey)) {
                        AppState.confirmServerList(this);
                        return;
                    }
                    if (skey == GameStrings.keyCodes[0]) {
                        GameSession.openPage("", false);
                        ScreenStack.closeKind(50);
                    }
                    return;

                // updatePanel5 runs before the key is examined, so it also runs on empty events.
                case 5:
                    GameMenu.updatePanel5(this);
                    if (isConfirmKey(skey)) {
                        GameMenu.confirmPanel5(this);
                        return;
                    }
                    turnPage(skey);
                    return;

                // Only confirm keys and keyCodes[0] reach handleRoleSelect.
                case 6:
                    if (!isConfirmKey(skey) && skey != GameStrings.keyCodes[0])
                        return;
                    appState.handleRoleSelect(this, skey);
                    return;

                // Kinds 7 and 8 leave panelKeys for the shared tail at the end; kind 7 first
                // refreshes on any key event.
                case 7:
                    if (key != 0)
                        appState.updatePanel7(this);
                    break panelKeys;

                case 8:
                    break panelKeys;

                // Keys other than the page keys act only as confirms on 9009, choosing by the
                // focused item: the text menuLabels[193] opens system mail, an empty target
                // composes mail, and any other target opens a dialog for id + 1.
                case 9:
                    if (skey != GameStrings.keyCodes[7] && skey != GameStrings.keyCodes[8]) {
                        if (isConfirmKey(skey) && right == 9009) {
                            if (((MenuItem) current).getText().equals(GameStrings.menuLabels[193])) {
                                ActionHandler.openSystemMail(this);
                                return;
                            }
                            if (((MenuItem) current).target.equals("")) {
                                ActionHandler.composeMail(this);
                                return;
                            }
                            ScreenStack.openDialog(((MenuItem) current).target, "", id + 1, -1, false, this, null);
                        }
                        return;
                    }
                    // Page keys page text held in the slots, with no request: getSlot(1003) holds
                    // the text, getSlot(1004) the characters per page and getSlot(1002) the page
                    // index. With 100 per page on page 2 of a 250-character text, start is 200 and
                    // end 300 is cut to 250.
                    if (pageSlots != null && stepPage(pageSlots, skey == GameStrings.keyCodes[7] ? -1 : 1)) {
                        ScrollList list = (ScrollList) findElement(9003);
                        list.clearItems();
                        String pagedText = getSlot(1003).toString();
                        int perPage = getSlot(1004).intValue();
                        int start = getSlot(1002).intValue() * perPage;
                        int end = perPage + start;
                        list.setItems(pagedText.substring(start, end > pagedText.length() ? pagedText.length() : end));
                    }
                    return;

                case 10:
                    if (isConfirmKey(skey)) {
                        appState.confirmCreateRole(this);
                        return;
                    }
                    if (skey == GameStrings.keyCodes[0]) {
                        AppState.cancelCreateRole(this);
                    }
                    return;

                case 11:
                    if (isConfirmKey(skey)) {
                        appState.confirmPanel11(this);
                        return;
                    }
                    if (skey == GameStrings.keyCodes[0]) {
                        GameSession.openPage("", false);
                    }
                    return;

                // A change in 12003 relabels grid cells 1 and 2 and maps index 0 to filter 15, 1
                // to 28 and 2 to 47; any other index is sent as it is. updateSlots stores the
                // filter as the parameter, resets the page to 0 and the page count to 1, and the
                // slots are sent at once.
                case 12:
                    if (!turnPage(skey)) {
                        if (handleChoiceKey(this, skey, 12003)) {
                            int filter = ((ItemList) findElement(12003)).getSelectedIndex();
                            GridWidget grid = (GridWidget) findElement(12004);
                            if (filter == 0) {
                                grid.setItem(new MenuItem(GameStrings.menuLabels[93], GameStrings.paletteColors[3], 0), 1);
                                grid.setItem(new MenuItem(GameStrings.menuLabels[94], GameStrings.paletteColors[3], 0), 2);
                                filter = 15;
                            } else if (filter == 1) {
                                grid.setItem(new MenuItem(GameStrings.menuLabels[95], GameStrings.paletteColors[3], 0), 1);
                                grid.setItem(new MenuItem(GameStrings.menuLabels[96], GameStrings.paletteColors[3], 0), 2);
                                filter = 28;
                            } else if (filter == 2) {
                                filter = 47;
                                grid.setItem(new MenuItem(GameStrings.menuLabels[160], GameStrings.paletteColors[3], 0), 1);
                                grid.setItem(new MenuItem(GameStrings.menuLabels[161], GameStrings.paletteColors[3], 0), 2);
                            }
                            Packet.getInstance();
                            Packet.sendFrom(updateSlots(0, filter, 0, 1, 0), 2);
                            return;
                        }
                        if (isConfirmKey(skey)) {
                            AppState.confirmPanel12(this);
                            return;
                        }
                    }
                    return;

                case 13:
                    if (!isConfirmKey(skey))
                        turnPage(skey);
                    return;

                case 15:
                    if (!turnPage(skey) && isConfirmKey(skey))
                        AppState.confirmPanel15(this);
                    return;

                case 16:
                    if (isConfirmKey(skey))
                        AppState.confirmPanel16(this);
                    return;

                case 17:
                    if (isConfirmKey(skey))
                        actions.confirmPanel17(this);
                    return;

                case 20:
                    if (isConfirmKey(skey)) {
                        appState.confirmPanel20(this);
                        return;
                    }
                    if (skey == GameStrings.keyCodes[8]) {
                        actions.refreshInventory();
                        return;
                    }
                    if (skey == GameStrings.keyCodes[0]) {
                        ActionHandler.cancelTrade(this);
                    }
                    return;

                // Empty events are ignored. A second keyCodes[4] on 21006 toggles it: the default
                // amount becomes empty, an empty field gets the default, and other text stays.
                case 21:
                    if (skey == 0 && key == 0)
                        return;
                    if (skey == GameStrings.keyCodes[4] && right == 21006 && focusedBefore == 21006) {
                        String amount = findElement(21006).getText();
                        if (amount.equals(actions.defaultAmount)) {
                            setFieldText(21006, "");
                            return;
                        }
                        if (amount.equals(""))
                            setFieldText(21006, actions.defaultAmount);
                        return;
                    }
                    // keyCodes[2] and [3] cycle the trade; keyCodes[7] focuses 21008 before
                    // confirming and keyCodes[8] focuses 21005 before refreshing the inventory.
                    if (skey != GameStrings.keyCodes[2] && skey != GameStrings.keyCodes[3]) {
                        if (isConfirmKey(skey)) {
                            actions.confirmTrade(this);
                            return;
                        }
                        if (skey == GameStrings.keyCodes[0]) {
                            ActionHandler.cancelTrade(this);
                            return;
                        }
                        if (skey == GameStrings.keyCodes[7]) {
                            focus(21008);
                            actions.confirmTrade(this);
                            return;
                        }
                        if (skey == GameStrings.keyCodes[8]) {
                            focus(21005);
                            actions.refreshInventory();
                        }
                        return;
                    }
                    actions.cycleTrade(this, skey);
                    return;

                case 22:
                    if (skey == 0 && key == 0)
                        return;
                    if (isConfirmKey(skey)) {
                        actions.confirmPanel22(this);
                        return;
                    }
                    if (skey == GameStrings.keyCodes[0]) {
                        actions.cancelPanel22(this);
                        return;
                    }
                    if (skey == GameStrings.keyCodes[8]) {
                        actions.inventoryMode = 1;
                        actions.refreshInventory();
                        return;
                    }
                    // A second keyCodes[4] on 22001 writes the default amount whatever the field
                    // holds.
                    if (skey == GameStrings.keyCodes[4] && right == 22001 && focusedBefore == 22001) {
                        setFieldText(22001, actions.defaultAmount);
                    }
                    return;

                // keyCodes[0] first closes the sub-panel 23005 when it is focused; otherwise it
                // closes the kind, saves settings and requests an update. A change in choice 23008
                // also closes 23005 when it is shown.
                case 23:
                    if (skey == GameStrings.keyCodes[0]) {
                        if (right == 23005) {
                            hide(23005);
                            focus(23003);
                            return;
                        }
                        ScreenStack.closeKind(23);
                        GameSession.saveSettings();
                        GameView.updateRequested = true;
                        return;
                    }
                    if (handleChoiceKey(this, skey, 23008)) {
                        if (findElement(23005).isVisible()) {
                            hide(23005);
                            focus(23003);
                        }
                        ActionHandler.refreshPanel23(this);
                        return;
                    }
                    if (isConfirmKey(skey))
                        actions.confirmPanel23(this);
                    return;

                case 25:
                    // Page keys scroll grid 25015 through scrollByKey instead of requesting pages,
                    // passing whether the grid is focused.
                    if (handleChoiceKey(this, skey, 25012)) {
                        ActionHandler.selectPanel25(this, true);
                        return;
                    }
                    if (skey != GameStrings.keyCodes[7] && skey != GameStrings.keyCodes[8]) {
                        if (isConfirmKey(skey))
                            ActionHandler.confirmPanel25(this);
                        return;
                    }
                    GridWidget.scrollByKey((GridWidget) findElement(25015), right == 25015, skey);
                    return;

                case 26:
                    if (isConfirmKey(skey))
                        GameMenu.confirmPanel26(this);
                    return;

                // Kinds 28 to 30 dispatch confirms; keyCodes[0] or an event with x above 0 closes
                // the kind, and kinds 29 and 30 first make the scene of the kind below visible
                // again.
                case 28:
                case 29:
                case 30:
                    if (isConfirmKey(skey)) {
                        GameSession.dispatchEvent(this);
                        return;
                    }
                    if (skey != GameStrings.keyCodes[0] && x <= 0)
                        return;
                    if (id / 1000 > 28) {
                        GameScene previous = ScreenStack.findByKind(id / 1000 - 1);
                        if (previous != null)
                            previous.setVisible(true);
                    }
                    ScreenStack.closeKind(id / 1000);
                    return;

                case 31:
                    turnPage(skey);
                    return;

                case 33:
                    if (!turnPage(skey)) {
                        if (handleChoiceKey(this, skey, 33002)) {
                            GameMenu.selectPanel33(this);
                            return;
                        }
                        if (isConfirmKey(skey)) {
                            menu.handlePanel33(this, 0);
                            return;
                        }
                    }
                    return;

                // updatePanel34 runs on every key event before paging and confirm; kind 43 does
                // the same with updatePanel43.
                case 34:
                    if (key != 0)
                        menu.updatePanel34(this);
                    if (!turnPage(skey) && isConfirmKey(skey))
                        menu.handlePanel34(this, 0);
                    return;

                case 35:
                    if (!turnPage(skey) && isConfirmKey(skey))
                        ActionHandler.confirmPanel35(this);
                    return;

                // Slot 0 equal to 1 enables paging here; otherwise page keys go on to the choice
                // and confirm tests.
                case 36:
                    if (getValue(0).intValue() == 1 && turnPage(skey))
                        return;
                    if (handleChoiceKey(this, skey, 36002)) {
                        ActionHandler.selectPanel36(this);
                        return;
                    }
                    if (isConfirmKey(skey))
                        ActionHandler.confirmPanel36(this, 0);
                    return;

                case 38:
                    // On a change in 38002, index 1 with the first literal label swaps 38004 and
                    // 38005 for grid 38003 and sets up its paging with opcode 1312, while index 1
                    // with another label sends 1132 with 27. Other indices show 38004 with focus
                    // when the label matches the second literal, else send 1132 with 28.
                    if (handleChoiceKey(this, skey, 38002)) {
                        if (((ItemList) findElement(38002)).getSelectedIndex() == 1) {
                            if (((ItemList) findElement(38002)).getText().equals("访友")) {
                                hide(38005);
                                hide(38004);
                                reveal(38006);
                                reveal(38003);
                                focus(38003);
                                initSlots(38003, 1312, 14, ((GridWidget) findElement(38003)).getRowCount(), null);
                                changePage(0);
                            } else {
                                Packet.getInstance();
                                Packet.send(1132, new ShortValue((short) 27));
                            }
                        } else {
                            if (((ItemList) findElement(38002)).getText().equals("庄园")) {
                                hide(38003);
                                hide(38006);
                                reveal(38005);
                                showElement(38004, true);
                            } else {
                                Packet.getInstance();
                                Packet.send(1132, new ShortValue((short) 28));
                            }
                        }
                    } else if (isConfirmKey(skey))
                        actions.confirmPanel38(this);
                    // turnPage runs after every key in this kind, after any choice or confirm
                    // handling.
                    turnPage(skey);
                    return;

                case 39:
                    if (!turnPage(skey)) {
                        if (handleChoiceKey(this, skey, 39002)) {
                            ActionHandler.handlePanel39(this, true);
                            return;
                        }
                        if (isConfirmKey(skey)) {
                            ActionHandler.handlePanel39(this, false);
                            return;
                        }
                    }
                    return;

                case 40:
                    if (!turnPage(skey)) {
                        if (handleChoiceKey(this, skey, 40011)) {
                            // A change resets paging only when slot 0 is 0: the parameter is left,
                            // the page goes to 0 and the count to 1, and the choice index is
                            // written into the third slot from the end before reloading. Kind 41
                            // writes the index plus 1 without the slot test, and kind 42 passes
                            // the index plus 1 as the parameter.
                            if (getValue(0).intValue() == 0) {
                                updateSlots(0, -1, 0, 1, 0);
                                getSlot(1003).setValue(((ItemList) findElement(40011)).getSelectedIndex());
                                changePage(0);
                            }
                            return;
                        }
                        if (isConfirmKey(skey)) {
                            GameMenu.confirmPanel40(this);
                            return;
                        }
                    }
                    return;

                case 41:
                    if (!turnPage(skey)) {
                        if (handleChoiceKey(this, skey, 41011)) {
                            updateSlots(0, -1, 0, 1, 0);
                            getSlot(1003).setValue(((ItemList) findElement(41011)).getSelectedIndex() + 1);
                            changePage(0);
                            return;
                        }
                        if (isConfirmKey(skey)) {
                            GameMenu.confirmPanel41(this);
                            return;
                        }
                    }
                    return;

                case 42:
                    if (!turnPage(skey)) {
                        if (handleChoiceKey(this, skey, 42011)) {
                            getValue(0);
                            updateSlots(0, ((ItemList) findElement(42011)).getSelectedIndex() + 1, 0, 1, 0);
                            changePage(0);
                            return;
                        }
                        if (isConfirmKey(skey)) {
                            GameMenu.confirmPanel42(this);
                            return;
                        }
                    }
                    return;

                case 43:
                    if (key != 0)
                        appState.updatePanel43(this);
                    if (!turnPage(skey) && isConfirmKey(skey))
                        GameMenu.confirmPanel43(this);
                    return;

                case 45:
                    if (handleChoiceKey(this, skey, 45004)) {
                        appState.selectPanel45(this);
                        return;
                    }
                    if (skey != GameStrings.keyCodes[7] && skey != GameStrings.keyCodes[8]) {
                        if (isConfirmKey(skey))
                            appState.confirmPanel45(this);
                        return;
                    }
                    GridWidget.scrollByKey((GridWidget) findElement(45003), right == 45003, skey);
                    return;

                case 46:
                    if (isConfirmKey(skey))
                        GameMenu.confirmPanel46(this);
                    return;

                case 47:
                    if (isConfirmKey(skey))
                        GameMenu.confirmPanel47(this);
                    return;

                // The key timer is zeroed so the next key is not filtered, and focus is cleared so
                // later keys skip the neighbour stage; only key events and keyCodes[1] go on to
                // handleMapKey, both narrowed to short.
                case 48:
                    lastKeyTime = 0L;
                    if (right != -1)
                        focus(-1);
                    if (key == 0 && skey != GameStrings.keyCodes[1])
                        return;
                    AppState.handleMapKey(this, (short) skey, (short) key);
                    return;

                case 50: {
                    // A point inside the screen bounds is passed as code 999 in place of the soft
                    // key.
                    int code = GameView.isInBounds(x, y) ? 999 : skey;
                    appState.handlePanel50Key(code, this);
                    return;
                }

                case 51:
                    if (!turnPage(skey)) {
                        if (handleChoiceKey(this, skey, 51004)) {
                            ActionHandler.selectPanel51(this);
                            return;
                        }
                        if (isConfirmKey(skey)) {
                            ActionHandler.confirmPanel51(this);
                            return;
                        }
                    }
                    return;

                case 56:
                    if (!turnPage(skey) && isConfirmKey(skey))
                        AppState.confirmPanel56(this);
                    return;

                // Empty events and a scene without slot 1 are ignored; slot 1 equal to 1 shows a
                // tip and focuses 57020. Slot 2's state picks the path: states other than 1, 3 and
                // 4, focus on 57004, or a current-row first cell of 57004 whose right is set allow
                // choice and confirm handling; any other case moves focus to 57004.
                case 57: {
                    if (key == 0 && skey == 0 || getValue(1) == null)
                        return;
                    if (getValue(1).intValue() == 1) {
                        ScreenStack.showTip(GameStrings.messages[73]);
                        focus(57020);
                        return;
                    }
                    int state = getValue(2).intValue();
                    if (state != 3 && state != 1 && state != 4 || right == 57004
                            || findChild(this, 57004, 1000) != null && findChild(this, 57004, 1000).right != -1) {
                        if (findElement(57040).isVisible() && handleChoiceKey(this, skey, 57040)) {
                            if (state == 0) {
                                Packet.getInstance();
                                // In state 0 a change in 57040 is sent at once, with the right of
                                // cell 0 in 57005 and the choice index plus 5.
                                Packet.send(1521, new ShortValue((short) 16), new IntValue(findChild(this, 57005, 0).right), new ByteValue((byte) (((ItemList) findElement(57040)).getSelectedIndex() + 5)));
                            }
                            return;
                        }
                        if (isConfirmKey(skey))
                            appState.confirmPanel57(this);
                        return;
                    }
                    focus(57004);
                    return;
                }

                case 59:
                    if (!turnPage(skey)) {
                        if (findElement(59006).isVisible() && handleChoiceKey(this, skey, 59006)) {
                            GameMenu.selectPanel59(this);
                            return;
                        }
                        if (isConfirmKey(skey)) {
                            GameMenu.confirmPanel59(this);
                            return;
                        }
                    }
                    return;

                case 61:
                    GameMenu.handlePanel61(this);
                    return;

                case 66:
                    if (turnPage(skey)) {
                        // A sent page request clears and hides each grid from 66004 up to the id
                        // in the scene's value / 100 before the refresh, so rows of the old page
                        // do not remain.
                        for (int gridId = 66004; gridId <= value / 100; gridId++) {
                            GridWidget grid = (GridWidget) findElement(gridId);
                            if (grid.getItem(0) != null)
                                grid.clearItems();
                            hide(gridId);
                        }
                        ActionHandler.refreshScene(this, true);
                        return;
                    }
                    if (isConfirmKey(skey)) {
                        GameMenu.confirmPanel66(this);
                        return;
                    }
                    if (handleChoiceKey(this, skey, 66021)) {
                        GameMenu.selectPanel66(this);
                    }
                    return;

                // The countdown in slot 4 is ticked from handleKey itself using the time in slot
                // 3, so it only advances when events arrive; each tick lowers it by 1 and shows it
                // in 67009. Starting at 10 with an event 1.2 seconds after the last tick, it shows
                // 9 and slot 3 becomes now.
                case 67:
                    if (findElement(67007) != null) {
                        Value countdown = getValue(4);
                        if (countdown.intValue() > 0 && System.currentTimeMillis() - ((LongValue) getValue(3)).value > 1000L) {
                            countdown.setValue(countdown.intValue() - 1);
                            ((LongValue) getValue(3)).value = System.currentTimeMillis();
                            setItemText(67009, GameUtil.appendLong((StringBuffer) null, countdown.intValue()).toString());
                        }
                        // While grid 67007 is focused with its cursor below 2, any event calls
                        // onKey(2) on it, and keyCodes[4] as key first focuses 67006.
                        if ((key != 0 || skey != 0) &&
                                right == 67007 &&
                                ((GridWidget) findElement(67007)).getCursor() < 2) {
                            if (key == GameStrings.keyCodes[4])
                                focus(67006);
                            ((GridWidget) findElement(67007)).onKey(2);
                        }
                        if (isConfirmKey(skey)) {
                            GameMenu.confirmPanel67(this);
                            return;
                        }
                    }
                    return;

                case 70:
                    if (handleChoiceKey(this, skey, 70003)) {
                        GameMenu.selectPanel70(this, true);
                        return;
                    }
                    if (isConfirmKey(skey))
                        menu.confirmPanel70(this);
                    return;

                case 72:
                    if (isConfirmKey(skey)) {
                        GameMenu.confirmPanel72(this);
                        return;
                    }
                    turnPage(skey);
                    return;

                case 73:
                    if (handleChoiceKey(this, skey, 73012)) {
                        GameMenu.selectPanel73(this, true);
                        return;
                    }
                    if (!turnPage(skey) && isConfirmKey(skey))
                        GameMenu.confirmPanel73(this);
                    return;

                case 77:
                    if (isConfirmKey(skey))
                        GameMenu.confirmPanel77(this);
                    if (handleChoiceKey(this, skey, 77011))
                        GameMenu.refreshPanel77();
                    return;

                case 78:
                    if (isConfirmKey(skey))
                        GameMenu.confirmPanel78(this);
                    return;

                case 84:
                    if (!appState.handlePanel84Key(this, key) && isConfirmKey(skey)) {
                        AppState.confirmPanel84(this);
                        return;
                    }
                    appState.touchPanel84(this, x, y);
                    return;

                case 88:
                    if (handleChoiceKey(this, skey, 88011)) {
                        AppState.selectPanel88(this);
                        return;
                    }
                    if (!turnPage(skey) && isConfirmKey(skey))
                        AppState.confirmPanel88(this);
                    return;

                case 89:
                    if (isConfirmKey(skey))
                        appState.confirmPanel89(this);
                    return;

                // Slot 1's time advances by exactly 1000 per tick, so after a gap the ticks catch
                // up one per event. Each tick lowers every visible timer among 90007, 90017 and
                // 90027, and when addCount reports true, tryPanel90 runs for the id just before
                // that timer; a true result ends handling and later timers skip that tick.
                case 90:
                    if (getValue(1) != null) {
                        if (System.currentTimeMillis() - ((LongValue) getValue(1)).value > 1000L) {
                            ((LongValue) getValue(1)).value += 1000L;
                            int[] timerIds = {90007, 90017, 90027};
                            for (int i = 0; i < timerIds.length; i++) {
                                MenuItem timer = (MenuItem) findElement(timerIds[i]);
                                if (timer.isVisible() && timer.addCount(-1) && ActionHandler.tryPanel90(this, timerIds[i] - 1))
                                    return;
                            }
                        }
                        if (isConfirmKey(skey) && ActionHandler.tryPanel90(this, right))
                            return;
                    }
                    return;

                // keyCodes[0] closes at once, page keys scroll grid 93005 instead of paging, and a
                // change in 93006 reloads the item list into 93005.
                case 93:
                    if (skey == GameStrings.keyCodes[0]) {
                        ScreenStack.closeKind(93);
                        return;
                    }
                    if (skey != GameStrings.keyCodes[7] && skey != GameStrings.keyCodes[8]) {
                        if (handleChoiceKey(this, skey, 93006)) {
                            actions.loadItemList(this, 93005, 93006, 0, -1);
                            return;
                        }
                        if (isConfirmKey(skey))
                            actions.confirmPanel93(this);
                        return;
                    }
                    GridWidget.scrollByKey((GridWidget) findElement(93005), right == 93005, skey);
                    return;

                case 94:
                    if (isConfirmKey(skey))
                        ScreenStack.closeKind(94);
                    return;

                case 103:
                    getValue(0);
                    // Any key, a last key, or a point in bounds closes the kind; other empty
                    // events are ignored.
                    if (key == 0 && GameView.lastKey == 0 && !GameView.isInBounds(x, y))
                        return;
                    ScreenStack.closeKind(kind);
                    return;

                case 104:
                    if (isConfirmKey(skey))
                        GameMenu.confirmPanel104(this);
                    return;

                case 105:
                    // With slot 0 at 6 the page keys step pageSlots locally and pagePanel105 runs,
                    // with no request; other values page through turnPage.
                    if (getValue(0).intValue() == 6) {
                        if ((skey == GameStrings.keyCodes[7] || skey == GameStrings.keyCodes[8])
                                && stepPage(pageSlots, skey == GameStrings.keyCodes[7] ? -1 : 1)) {
                            GameMenu.pagePanel105(this);
                            return;
                        }
                    } else if (turnPage(skey)) {
                        return;
                    }
                    if (isConfirmKey(skey))
                        GameMenu.confirmPanel105(this);
                    return;

                case 106:
                    if (skey == GameStrings.keyCodes[6]) {
                        AppState.confirmPanel106(this);
                        return;
                    }
                    // keyCodes[1] sends 1178 only when the text and both item labels are
                    // non-empty, then closes the kind; otherwise a tip is shown.
                    if (skey == GameStrings.keyCodes[1]) {
                        String feedback = ((TextInput) findElement(106001)).getText();
                        String topic = ((MenuItem) findElement(106004)).getText();
                        String category = ((MenuItem) findElement(106002)).getText();
                        if (!feedback.equals("") && !category.equals("") && !topic.equals("")) {
                            Packet.getInstance();
                            Packet.send(1178, new ShortValue((short) 0), new StringValue(feedback), new StringValue(topic), new StringValue(category));
                            ScreenStack.closeKind(106);
                            return;
                        }
                        ScreenStack.showTip(GameStrings.menuLabels[176]);
                    }
                    return;

                case 110:
                    if (isConfirmKey(skey))
                        GameMenu.confirmPanel110(this);
                    return;

                case 114:
                    if (skey == GameStrings.keyCodes[6]) {
                        AppState.confirmPanel114(this);
                        return;
                    }
                    if (skey == GameStrings.keyCodes[1]) {
                        // Each of 114007 to 114009 needs at least 6 characters and 114011 an empty
                        // target; the three texts are then stored in AppState.accountFields before
                        // the packet is built.
                        for (int i = 0; i < 3; i++) {
                            if (findElement(114007 + i).getText().length() < 6) {
                                ScreenStack.showTip(GameStrings.messages[583]);
                                return;
                            }
                        }
                        if (!((MenuItem) findElement(114011)).target.equals("")) {
                            ScreenStack.showTip(new StringBuilder(String.valueOf(GameStrings.messages[260])).append(GameStrings.messages[261])
                                    .toString());
                            focus(114011);
                            return;
                        }
                        AppState.accountFields = new String[]{findElement(114007).getText(), findElement(114008).getText(), findElement(114009).getText()};
                        // Slot 0 selects the path. 0 sends packet 1055 on the login session's HTTP
                        // task (it posts at once), any other value sends packet 1097 on the connection.
                        if (getValue(0).intValue() == 0) {
                            appState.setWaiting(false, null);
                            ValueWriter packet = AppState.buildPacket(1055);
                            session.sendBytes(packet.getData());
                            AppState.loginPending = false;
                        } else {
                            ValueWriter packet = AppState.buildPacket(1097);
                            Protocol.instance.sendPacket(packet.getData());
                        }
                        GameView.endTouch();
                        return;
                    }
                    return;

                case 115:
                    if (isConfirmKey(skey)) {
                        // Confirm on 115002, 115004, 115005 or 115008 opens an input form for that
                        // field; confirm on 115009 checks that the four texts are non-empty and
                        // that 115005 equals 115004 before sending; other focused ids do nothing.
                        if (right != 115002 && right != 115004 && right != 115005 && right != 115008) {
                            if (right == 115009) {
                                String oldText = ((TextInput) findElement(115002)).getText();
                                String account = ((TextInput) findElement(115008)).getText();
                                String newText = ((TextInput) findElement(115005)).getText();
                                String repeatText = ((TextInput) findElement(115004)).getText();
                                if (!oldText.equals("") && !account.equals("") && !newText.equals("") && !repeatText.equals("")) {
                                    if (!newText.equals(repeatText)) {
                                        ScreenStack.showTip("\u8f93\u5165\u65b0\u5bc6\u7801\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01");
                                        return;
                                    }
                                    appState.setWaiting(false, null);
                                    // Field order in the packet is opcode 1064, byte 0, old text, the
                                    // 115008 text, new text, then short 0.
                                    ValueWriter packet = new ValueWriter();
                                    packet.beginPacket(1064);
                                    packet.writeByteValue(0);
                                    packet.writeString(oldText);
                                    packet.writeString(account);
                                    packet.writeString(newText);
                                    packet.writeShortValue(0);
                                    session.sendBytes(packet.getData());
                                    return;
                                }
                                ScreenStack.showTip("\u8bf7\u628a\u4fe1\u606f\u586b\u5199\u5b8c\u6574\uff01");
                            }
                            return;
                        }
                        InputForm.showForItem(GameStrings.messages[375], 13, 512, right, this);
                    }
                    return;

                case 118:
                    if (isConfirmKey(skey)) {
                        // Confirm on 118002 ignores an empty cell, then reads the cell's IntValue
                        // from the Vector in data slot 0 at the cursor index: with 118001 shown it
                        // sends 1531 with byte 2, otherwise byte 4 and only for a non-zero value.
                        // Slot 1 keeps scrollOffset for the back key to restore.
                        if (right == 118002) {
                            int cell = ((GridWidget) findElement(118002)).getCursor();
                            if (((GridWidget) findElement(118002)).getItem(cell) == null) {
                                return;
                            }
                            Vector cellValues = (Vector) getData(0);
                            if (findElement(118001).isVisible()) {
                                Packet.getInstance();
                                Packet.send(1531, new ByteValue((byte) 2), new IntValue(((IntValue) cellValues.elementAt(cell)).value));
                            } else if (((IntValue) cellValues.elementAt(cell)).value != 0) {
                                Packet.getInstance();
                                Packet.send(1531, new ByteValue((byte) 4), new IntValue(((IntValue) cellValues.elementAt(cell)).value));
                            }
                            setData(1, new IntValue(scrollOffset));
                            ActionHandler.refreshScene(this, true);
                        } else if (right == 118003 && menu.pendingTargets.size() > 0) {
                            Value[] target = (Value[]) menu.pendingTargets.elementAt(0);
                            GameState.localPlayer.requestMove(target[0].intValue(), target[1].intValue(), target[2].intValue(), 0);
                        }
                        GameView.setNetworkFlags(true, false);
                        return;
                    }
                    // keyCodes[0] has three states: with 118001 and 118002 both shown it closes
                    // the kind; with only 118001 shown it restores the grid at y 35 with its saved
                    // scroll; otherwise 118004 is hidden and 1531 with byte 0 is sent.
                    if (skey == GameStrings.keyCodes[0]) {
                        if (findElement(118001).isVisible() && findElement(118002).isVisible()) {
                            ScreenStack.closeKind(118);
                            return;
                        }
                        if (findElement(118001).isVisible() && !findElement(118002).isVisible()) {
                            hide(118001);
                            showElement(118002, true);
                            hide(118003);
                            scrollOffset = (short) ((IntValue) getValue(1)).value;
                            saveScroll(id / 1000, scrollOffset);
                            ((GridWidget) findElement(118002)).setPosition(0, 35);
                            return;
                        }
                        if (!findElement(118001).isVisible() && findElement(118002).isVisible() || !findElement(118001).isVisible() && !findElement(118002).isVisible()) {
                            hide(118004);
                            Packet.getInstance();
                            Packet.send(1531, new ByteValue((byte) 0));
                            GameView.setNetworkFlags(true, false);
                            ActionHandler.refreshScene(this, true);
                            return;
                        }
                    }
                    return;

                case 122:
                    if (handleChoiceKey(this, skey, 122004)) {
                        ActionHandler.selectPanel122(this);
                        return;
                    }
                    if (isConfirmKey(skey))
                        actions.confirmPanel122(this);
                    return;

                case 145:
                    // 每 30 秒刷新一次摆摊剩余时间
                    if (getValue(0) != null && getValue(0).intValue() == 0
                            && System.currentTimeMillis() - ((LongValue) getValue(4)).value > 30000L) {
                        // Each pass subtracts 30 from the remaining time of every stall record and
                        // moves slot 4 on by exactly 30000, so missed periods are made up one per
                        // event; the list is reloaded only while 145003 shows actionLabels[120].
                        for (int i = AppState.stallGoods.size() - 1; i >= 0; i--) {
                            ((ItemRecord) AppState.stallGoods.elementAt(i)).remainingTime -= 30;
                        }
                        ((LongValue) getValue(4)).value += 30000L;
                        if (getLabel(this, 145003).equals(GameStrings.actionLabels[120])) {
                            actions.loadItemList(this, kind * 1000 + 5, 145003, 0, -1);
                        }
                    }
                    break;

                case 146:
                    break;

                default:
                    return;
                }
                // Shared tail for kinds 145 and 146: the choice box is 145003 or 146004, confirm
                // acts in kind 145 directly and in kind 146 only with a current row in 146005, and
                // page keys page only in kind 145 while 145003 shows actionLabels[120], otherwise
                // scrolling grid kind * 1000 + 5. Kind 145 then updates on any key event.
                if (handleChoiceKey(this, skey, kind == 145 ? 145003 : 146004)) {
                    actions.loadItemList(this, kind * 1000 + 5, kind == 145 ? 145003 : 146004, 0, -1);
                } else if (skey != GameStrings.keyCodes[7] && skey != GameStrings.keyCodes[8]) {
                    if (isConfirmKey(skey)) {
                        if (kind == 145) {
                            actions.confirmPanel145(this);
                        } else if (GameMenu.row(this, 146005) != null) {
                            String[] options = {GameStrings.actionLabels[2], GameStrings.messages[141]};
                            GameSession.getInstance();
                            GameSession.showOptionsFor(options, this);
                        }
                    }
                } else if (kind == 145 && getLabel(this, 145003).equals(GameStrings.actionLabels[120])) {
                    turnPage(skey);
                } else {
                    GridWidget.scrollByKey((GridWidget) findElement(kind * 1000 + 5), right == kind * 1000 + 5, skey);
                }
                if (key != 0 && kind == 145) {
                    actions.updatePanel145(this);
                }
                return;
            }
            // Shared tail for kinds 7 and 8: keyCodes[2] and [3] cycle the panel and confirm keys
            // apply it.
            if (skey != GameStrings.keyCodes[2] && skey != GameStrings.keyCodes[3]) {
                if (isConfirmKey(skey)) {
                    appState.confirmPanel8(this);
                }
            } else {
                ActionHandler.cyclePanel8(this, skey);
            }
        }
    }

    /**
     * Handles a command raised by child element source, branching on kind and then on command.
     * Small commands are id plus an offset, so with id 7000 command 7004 is id + 4; the large
     * constants 1789450000, 1930000000, 1940000000 and 1970000000 are compared as they stand. Many
     * branches read typed text from element 1003 of the open kind 1 scene without a null check, so
     * that scene must be open when those commands arrive.
     */
    @Override
    public void onElementEvent(int command, Element source) {
        int sourceId = source.id;
        switch (id / 1000) {
        case 1:
            if (sourceId == 1005) {
                AppState.onLoginCommand(this);
            }
            break;
        case 2: {
            if (command == id + 2) {
                AppState.showAnnouncement();
                break;
            }
            if (id + 4 != command && id + 3 != command) {
                break;
            }
            // The sound choice read from element 1006 of the kind 1 scene is reversed: index 0
            // becomes 2, 2 becomes 0, 1 stays, and any other index passes unchanged.
            int level = ((ItemList) ScreenStack.findByKind(1).findElement(1006)).getSelectedIndex();
            if (level == 0) {
                level = 2;
            } else if (level == 1) {
                level = 1;
            } else if (level == 2) {
                level = 0;
            }
            AppState.setSoundLevel(level);
            break;
        }
        case 4:
            if (command == 1789450000) {
                appState.detailServer(this);
                break;
            }
            if (command == id + 2) {
                AppState.showAnnouncement();
                break;
            }
            if (command == id + 103) {
                MyMidlet.activity.openUrlAndExit();
            }
            break;
        case 5:
            if (command == 1789450000) {
                GameMenu.detailPanel5(this);
                break;
            }
            if (command == id + 14) {
                GameScene input = ScreenStack.findByKind(1);
                if (input != null) {
                    // A negative entry becomes 0; the request carries the right of the current
                    // row's first cell in 5005, the amount, the page index and the page size.
                    int entered = ((TextInput) input.findElement(1003)).getIntValue();
                    int amount = entered < 0 ? 0 : entered;
                    Packet.getInstance();
                    Packet.send(1537, new ShortValue((short) 2), new IntValue(findChild(this, 5005, 1000).right), new IntValue(amount), getSlot(1002),
                            getSlot(1001));
                }
            }
            break;
        case 7:
            if (command == id + 2) {
                Packet.getInstance();
                Packet.send(1129, new ShortValue((short) 3));
                break;
            }
            if (command == id + 3) {
                Packet.getInstance();
                Packet.send(1510, new ByteValue((byte) 4), new IntValue(findChild(this, 7012, 1000).right));
                break;
            }
            // Commands id + 4 and id + 5 swap 7045 and 7046, record the shown one in slot 4 and
            // send 1006 with 0 or 1; other kind 7 commands continue into the kind 8 branch.
            if (command == id + 4) {
                hide(7045);
                getValue(4).setValue(7046);
                showElement(7046, true);
                Packet.getInstance();
                Packet.send(1006, new ByteValue((byte) 15), new ByteValue((byte) 0));
                GameView.setNetworkFlags(true, false);
                break;
            }
            if (command == id + 5) {
                hide(7046);
                getValue(4).setValue(7045);
                showElement(7045, true);
                Packet.getInstance();
                Packet.send(1006, new ByteValue((byte) 15), new ByteValue((byte) 1));
                GameView.setNetworkFlags(true, false);
                break;
            }
            // 其余命令按 case 8 处理
        case 8:
            // Command id + 1 spends points: the typed number must be a positive int not above the
            // right of cell 6 of grid id + 8 in kind 7, or cell 0 in kind 8. Kind 8 sends type 2
            // with the cursor row; kind 7 sends type 1 with the row less 2, so row 3 goes out as
            // 1.
            if (command == id + 1) {
                String typed = ScreenStack.findByKind(1).findElement(1003).getText();
                // Empty text and a number beyond the int range get the tip below.
                if (PageLayout.isInteger(typed)) {
                    int points = Integer.parseInt(typed);
                    if (points > 0) {
                        if (points > findChild(this, id + 8, id / 1000 == 7 ? 6 : 0).right) {
                            ScreenStack.showTip("\u5bf9\u4e0d\u8d77\uff0c\u5269\u4f59\u5c5e\u6027\u70b9\u6570\u4e0d\u8db3");
                            break;
                        }
                        int row = ((GridWidget) findElement(id + 8)).getCursorRow();
                        int kind;
                        if (id / 1000 == 8) {
                            kind = 2;
                        } else {
                            row -= 2;
                            kind = 1;
                        }
                        Packet.getInstance();
                        // Data slot 1 is sent as the first value of the request.
                        Packet.send(1128, getValue(1), new ShortValue((short) kind), new ByteValue((byte) row), new ShortValue((short) points));
                        break;
                    }
                }
                ScreenStack.showTip("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6570\u503c");
            } else if (command == 1930000000) {
                appState.applyPanel8(this);
            } else if (command == 1789450000) {
                appState.detailPanel8(this);
            }
            break;
        case 9:
            if (command == id + 1) {
                ActionHandler.composeMail(this);
            }
            break;
        case 10:
            if (command == id + 15) {
                appState.randomizeRole(this);
            }
            break;
        case 11:
            if (command == 1789450000) {
                appState.detailPanel11(this);
                break;
            }
            if (command == id + 4) {
                actions.resendNotice();
                break;
            }
            if (command == id + 13) {
                // The activity URL is replaced by its header before it is opened.
                MyMidlet.activity.url = MyMidlet.activity.header;
                MyMidlet.activity.openUrlAndExit();
            }
            break;
        case 12:
            // Only commands id + 1 to id + 3 and 1789450000 reach commandPanel12.
            if (id + 1 != command && id + 2 != command && id + 3 != command && 1789450000 != command) {
                break;
            }
            appState.commandPanel12(command, this);
            break;
        case 15:
            if (command == 1789450000) {
                appState.detailPanel15(this);
            }
            break;
        case 17:
            if (command == 1789450000) {
                ActionHandler.detailPanel17(this);
                break;
            }
            if (command == 1930000000) {
                actions.inputPanel17(this, this.right);
            }
            break;
        case 20: {
            if (command == id + 1) {
                String typed = ScreenStack.findByKind(1).findElement(1003).getText();
                // Empty or negative input counts as 0, and a number beyond the int range as the
                // largest int. The amount must not exceed stat 15 and must not exceed 90000000
                // before it is written into the grid.
                if (typed.equals("") || PageLayout.isInteger(typed) && Integer.parseInt(typed) < 0) {
                    typed = "0";
                }
                int amount = PageLayout.isInteger(typed) ? Integer.parseInt(typed) : Integer.MAX_VALUE;
                if (amount > GameState.localPlayer.getProp(15)) {
                    ScreenStack.showTip(GameStrings.messages[485]);
                    break;
                }
                if (amount > 90000000) {
                    ScreenStack.showTip("\u4ea4\u6613\u91d1\u989d\u592a\u5927\uff0c\u5355\u6b21\u4ea4\u6613\u6700\u5927\u91d1\u989d\u4e3a9\u5343\u4e07!");
                    break;
                }
                ((MenuItem) findChild(this, 20004, 1)).setText(typed);
                break;
            }
            if (1789450000 == command) {
                appState.detailPanel20(this);
                break;
            }
            if (command != 1930000000 && command != 1940000000) {
                break;
            }
            // For these two commands with 20004 focused, the grid is refilled from the picked
            // items and scanned upward from its last row while each row's first cell has right
            // set; reaching row 1 means every row from 1 down is taken and shows the full tip.
            // With 4 rows all set, rows 3, 2 and 1 are checked and the tip appears once.
            int focused = this.right;
            if (focused == 20004) {
                GridWidget grid = (GridWidget) findElement(20004);
                GameMenu.fillGrid(grid, actions.getPickedItems(), null);
                int columns = grid.getColumnCount();
                for (int row = grid.getRowCount() - 1; row > 0 && grid.getItem(row * columns).right != -1; row--) {
                    if (row == 1) {
                        ScreenStack.showTip("\u4ea4\u6613\u680f\u5df2\u6ee1\uff01");
                    }
                }
                break;
            }
            if (focused == 20022) {
                actions.onAmountCommand(this, command, 20023);
            }
            break;
        }
        case 21:
            if (1789450000 != command && 1930000000 != command && 1940000000 != command) {
                if (command == id + 2) {
                    // A positive amount is sent with 1303; zero or negative input sends nothing.
                    int entered = ((TextInput) ScreenStack.findByKind(1).findElement(1003)).getIntValue();
                    if (entered > 0) {
                        Packet.getInstance();
                        Packet.send(1303, new ByteValue((byte) 11), new IntValue(entered));
                        GameView.setNetworkFlags(true, false);
                    }
                }
                break;
            }
            actions.onAmountCommand(this, command, 21006);
            break;
        case 22:
            if (1789450000 != command && 1930000000 != command && 1940000000 != command) {
                break;
            }
            actions.onAmountCommand(this, command, 22001);
            break;
        case 23:
            if (command == 1789450000) {
                ActionHandler.detailPanel23(this);
            }
            break;
        case 26:
            if (command == 1789450000) {
                GameMenu.detailPanel26(this);
            }
            break;
        case 33:
            if (command != 1789450000 && command != id + 1 && command != id + 3 && command != id + 4) {
                break;
            }
            menu.handlePanel33(this, command);
            break;
        case 34:
            if (command == 1789450000) {
                menu.handlePanel34(this, command);
            }
            break;
        case 35:
            if (command == 1789450000) {
                ActionHandler.detailPanel35(this);
            }
            break;
        case 36:
            if (command == 1789450000) {
                ActionHandler.detailPanel36(this, command);
                break;
            }
            if (command == id + 2) {
                // level is column 1 and cell column 0 of the current row in the focused grid. An
                // even focused id sends level * 1000 plus the cell's right, or plus 1 when that
                // right is 0; an odd id sends the level alone. With level 3 and right 0 that is
                // 3001, with right 5 it is 3005.
                MenuItem level = (MenuItem) findChild(this, this.right, 1001);
                Element cell = findChild(this, this.right, 1000);
                int code = this.right % 2 == 0 ? cell.right == 0 ? level.right * 1000 + cell.right + 1 : level.right * 1000 + cell.right
                        : level.right;
                Packet.getInstance();
                Packet.send(1103, new ShortValue((short) 62), new IntValue(findChild(this, this.right - 1, 1001).bottom), new IntValue(code),
                        new IntValue(this.right));
            }
            break;
        case 38:
            if (command == 1789450000) {
                actions.confirmPanel38(this);
            }
            break;
        case 40:
            if (command == id + 1) {
                int entered = ((TextInput) ScreenStack.findByKind(1).findElement(1003)).getIntValue();
                // The amount must be 1 to 99 and not above a numeric value in column 3 of 40014's
                // current row; slot 0 equal to 2884 picks request type 13, other values type 11,
                // and the page is reloaded afterwards.
                if (entered > 0 && entered <= 99) {
                    String cellText = findChild(this, 40014, 1003).getText();
                    if (PageLayout.isInteger(cellText) && Integer.parseInt(cellText) < entered) {
                        ScreenStack.showTip(findElement(40020).getText());
                        break;
                    }
                    if (getValue(0).intValue() == 2884) {
                        Protocol.sendItemRequest((byte) 13, work.mainjt.MainScene.unitLimit, findChild(this, 40014, 1000).right, (short) entered);
                    } else {
                        Protocol.sendItemRequest((byte) 11, 0, findChild(this, 40014, 1000).right, (short) entered);
                    }
                    changePage(0);
                    break;
                }
                ScreenStack.showTip(GameStrings.messages[189]);
                break;
            }
            if (command == 1789450000) {
                GameMenu.detailPanel40(this);
            }
            break;
        case 41:
            if (command == 1789450000) {
                menu.detailPanel41(this);
            }
            break;
        case 42:
            if (command == 1789450000) {
                GameMenu.detailPanel42(this);
            }
            break;
        case 43:
            if (command == id + 6) {
                // The target is the right of column 1 in 43015's current row; nothing is sent when
                // it equals the player's own id.
                int target = findChild(this, 43015, 1001).right;
                if (target != AppState.getPlayerId()) {
                    Packet.getInstance();
                    Packet.send(1023, new ShortValue((short) 12), new IntValue(target));
                }
                break;
            }
            if (command == id + 5) {
                int target = findChild(this, 43015, 1001).right;
                if (target != AppState.getPlayerId()) {
                    // The two requests are sent one after the other, so each goes out as its
                    // own packet.
                    Packet.getInstance();
                    Packet.send(1023, new ShortValue((short) 9));
                    Packet.getInstance();
                    Packet.send(1023, new ShortValue((short) 34), new IntValue(target));
                }
                break;
            }
            if (command == 1789450000) {
                menu.detailPanel43(this);
            }
            break;
        case 45:
            if (command == 1789450000) {
                appState.detailPanel45(this);
            }
            break;
        case 46:
            if (command == id + 2) {
                Packet.getInstance();
                Packet.send(1205, new ShortValue((short) 6));
                GameView.setNetworkFlags(true, false);
            }
            break;
        case 48:
            if (command == 1789450000) {
                appState.detailMap(this);
                break;
            }
            if (command == 1970000000) {
                appState.extraMap(this);
            }
            break;
        case 51:
            if (command == 1789450000) {
                ActionHandler.detailPanel51(this);
            }
            break;
        case 56:
            if (command == 1789450000) {
                AppState.detailPanel56(this);
                break;
            }
            if (sourceId == 56002) {
                ScreenStack.closeKind(56);
            }
            break;
        case 57:
            if (command == 1789450000) {
                appState.detailPanel57(this);
                break;
            }
            if (command != 1930000000 && command != 1940000000) {
                if (command == id + 1) {
                    // One value per row of 57004: a row whose first cell has right -1 sends the
                    // number parsed from column 2's text, which must parse as an int, and other
                    // rows send that right as a byte.
                    GridWidget grid = (GridWidget) findElement(57004);
                    int columns = grid.getColumnCount();
                    Value[] values = new Value[grid.getRowCount()];
                    for (int row = 0; row < values.length; row++) {
                        Element cell = grid.getItem(row * columns);
                        if (cell.right == -1) {
                            values[row] = new IntValue(Integer.parseInt(grid.getItem(row * columns + 2).getText()));
                        } else {
                            values[row] = new ByteValue((byte) cell.right);
                        }
                    }
                    Packet.getInstance();
                    Packet.sendWithArray(1107, new ShortValue((short) 44), new ByteValue((byte) findChild(this, 57003, 0).right), values);
                    GameView.setNetworkFlags(true, false);
                }
                break;
            }
            appState.amountPanel57(this);
            break;
        case 66:
            if (command == 1789450000) {
                menu.detailPanel66(this);
                break;
            }
            if (command == id + 2) {
                Element cell = findChild(this, this.right, 1000);
                // requestMove receives the cell's bottom, left and top together with 66.
                GameState.localPlayer.requestMove(cell.bottom, cell.left, cell.top, 66);
            }
            break;
        case 67:
            if (command == 1789450000) {
                GameMenu.detailPanel67(this);
                break;
            }
            if (command == id + 2) {
                // When scene 66 is open with slot 0 at 22, target is its focused id raised to the
                // next odd id, so 66008 becomes 66009. A grid with at most one row steps the page
                // back when possible, clears grids from value / 100 down to 66004 and drops the
                // second request; otherwise only that grid is cleared and paging is sent as zeros.
                // Without such a scene, loadSlots gives the paging.
                GameScene listScene = ScreenStack.findByKind(66);
                int target;
                Value[] page;
                if (listScene != null && listScene.getValue(0).intValue() == 22) {
                    target = listScene.right;
                    if (target % 2 == 0) {
                        target++;
                    }
                    if (((GridWidget) listScene.findElement(target)).getRowCount() <= 1) {
                        Value pageIndex = listScene.getSlot(1002);
                        if (pageIndex.intValue() > 0 && !listScene.findElement(66006).isVisible()) {
                            pageIndex.setValue(pageIndex.intValue() - 1);
                        }
                        page = new Value[]{pageIndex, listScene.getSlot(1001)};
                        for (int slot = listScene.value / 100; slot >= 66004; slot--) {
                            listScene.hide(slot);
                            ((GridWidget) listScene.findElement(slot)).clearItems();
                        }
                        target = 0;
                    } else {
                        page = new Value[]{new ShortValue((short) 0), new ShortValue((short) 0)};
                        ((GridWidget) listScene.findElement(target)).clearItems();
                    }
                } else {
                    page = loadSlots(66, 66006, -1);
                    target = 0;
                }
                Packet.getInstance();
                Packet.send(1403, new ShortValue((short) 7), getValue(1), page[0], page[1]);
                // The second request names the first cell of the current row in grid target - 1
                // and target itself.
                if (target > 0) {
                    Packet.getInstance();
                    Packet.send(1403, new ShortValue((short) 6), new IntValue(findChild(listScene, target - 1, 1000).right), new IntValue(target));
                }
                ScreenStack.closeKind(67);
                GameView.setNetworkFlags(true, false);
            }
            break;
        case 70:
            if (1930000000 == command) {
                menu.buyPanel70(this);
                break;
            }
            if (1940000000 == command) {
                menu.sellPanel70(this);
                break;
            }
            if (1789450000 == command) {
                menu.detailPanel70(this);
                break;
            }
            if (command == id + 2) {
                // The cell comes from 70005 when it is shown, else from 70020; a cell whose left
                // is 32 picks cost 2808 and others 2833, and a top of 0 or less is sent as 1.
                Element cell = findChild(this, findElement(70005).isVisible() ? 70005 : 70020, 0);
                GameView.setNetworkFlags(true, false);
                Packet.getInstance();
                Packet.send(1138, new ShortValue((short) 1), new IntValue(cell.right), new IntValue(cell.bottom),
                        new IntValue(GameMenu.lookupCost(cell.left == 32 ? 2808 : 2833)),
                        new ByteValue((byte) (cell.top > 0 ? cell.top : 1)), new IntValue(((TextInput) findElement(70021)).getIntValue()),
                        new IntValue(((TextInput) findElement(70023)).getIntValue()));
                GameMenu.selectPanel70(this, true);
            }
            break;
        case 72:
            if (command == 1789450000) {
                menu.detailPanel72(this);
            }
            break;
        case 73:
            if (command == id + 1) {
                Element cell = findChild(this, 73014, 1000);
                if (cell != null) {
                    GameView.setNetworkFlags(true, false);
                    Packet.getInstance();
                    Packet.send(1519, new ShortValue((short) 1), new ByteValue((byte) 2), new IntValue(cell.right));
                }
                break;
            }
            if (command == id + 2) {
                GameView.setNetworkFlags(true, false);
                Packet.getInstance();
                Packet.send(1519, new ShortValue((short) 2), new ByteValue((byte) 1), new IntValue(((TextInput) findElement(73021)).getIntValue()));
            }
            break;
        case 77:
            // The activity URL is replaced with a fixed address before exiting.
            if (command == id + 5) {
                MyMidlet.activity.url = "http://www.payment.example/pay_to.php?gCode=jt";
                MyMidlet.activity.openUrlAndExit();
            }
            break;
        case 78:
            if (command == id + 12) {
                GameMenu.detailPanel78(this);
            }
            break;
        case 88:
            if (1789450000 == command) {
                appState.detailPanel88(this);
            }
            break;
        case 93:
            if (command == 1789450000) {
                actions.detailPanel93(this);
                break;
            }
            if (command == id + 1) {
                actions.usePanel93(this);
                break;
            }
            if (command == id + 2) {
                ActionHandler.selectPanel93(this);
                break;
            }
            if (command == id + 3) {
                ActionHandler.removePanel93(this);
            }
            break;
        case 104:
            if (command != 1930000000 && command != 1940000000) {
                if (command == 1789450000) {
                    menu.detailPanel104(this);
                    break;
                }
                if (command == id + 1) {
                    int entered = ((TextInput) ScreenStack.findByKind(1).findElement(1003)).getIntValue();
                    if (entered > 0) {
                        int money = GameState.localPlayer.getProp(15);
                        // The amount is capped at stat 15 minus 10000: with 50000 and an entry of
                        // 45000 it becomes 40000.
                        int amount = entered > money - 10000 ? money - 10000 : entered;
                        GameMenu.fillGrid((GridWidget) findElement(104009), new ItemRecord(3200, 0, ""), new IntValue(amount));
                    }
                    break;
                }
                if (command == id + 2) {
                    int entered = ((TextInput) ScreenStack.findByKind(1).findElement(1003)).getIntValue();
                    if (entered > 0) {
                        Packet.getInstance();
                        Packet.send(1500, new ShortValue((short) 10), new IntValue(entered));
                        GameView.setNetworkFlags(true, false);
                    }
                    break;
                }
                if (command == id + 3) {
                    int entered = ((TextInput) ScreenStack.findByKind(1).findElement(1003)).getIntValue();
                    // Negative entries become 0 and are written as text into column 1 of 104012's
                    // current row.
                    int amount = entered < 0 ? 0 : entered;
                    ((MenuItem) findChild(this, 104012, 1001)).setText(Integer.toString(amount));
                }
                break;
            }
            GameMenu.fillGrid((GridWidget) findElement(104009), actions.getPickedItems(), null);
            break;
        case 105:
            if (command == 1789450000) {
                menu.detailPanel105(this);
                break;
            }
            if (command == id + 2) {
                GameView.setNetworkFlags(true, false);
                Packet.getInstance();
                // The request carries the left of the first cell in 105006's current row.
                Packet.send(1500, new ShortValue((short) 2), new IntValue(findChild(this, 105006, 1000).left));
            }
            break;
        case 110:
            if (command == id + 2) {
                MyMidlet.activity.openUrlAndExit();
            }
            break;
        case 122:
            if (command == id + 2) {
                Packet.getInstance();
                // Byte 4 is sent when choice 122004 is at index 0 and byte 9 otherwise, followed
                // by the picked types.
                Packet.sendWithArray(1523, new ByteValue(((ItemList) findElement(122004)).getSelectedIndex() == 0 ? (byte) 4 : (byte) 9), actions.pickedTypes());
                break;
            }
            if (command != 1970000000 && command != 1930000000) {
                break;
            }
            ActionHandler.applyPicked(this, actions.getPickedItems());
            break;
        case 145:
            if (command == id + 6) {
                int entered = ((TextInput) ScreenStack.findByKind(1).findElement(1003)).getIntValue();
                ItemRecord item = GameState.findEntryByKey(findChild(this, 145005, 1000).right, AppState.stallGoods);
                // The record is found among the stall goods by the right of 145005's current first
                // cell and must exist; the amount must be 1 to its scaleX.
                if (entered > 0 && entered <= item.scaleX) {
                    Protocol.sendStallRequest((short) 38, work.mainjt.MainScene.unitLimit, item.id, (byte) entered);
                    break;
                }
                ScreenStack.showTip(GameStrings.messages[200]);
                break;
            }
            if (command == id + 4) {
                ItemList kind = (ItemList) findElement(145003);
                String typed = ScreenStack.findByKind(1).findElement(1003).getText();
                if (PageLayout.isInteger(typed) && Integer.parseInt(typed) > 0) {
                    // A positive typed number is sent with request 11 when 145003 shows
                    // actionLabels[76], else with request 10.
                    if (kind.getText().equals(GameStrings.actionLabels[76])) {
                        Protocol.sendStallRequest((short) 11, work.mainjt.MainScene.unitLimit, Integer.parseInt(typed), (byte) 0);
                    } else {
                        Protocol.sendStallRequest((short) 10, work.mainjt.MainScene.unitLimit, Integer.parseInt(typed), (byte) 0);
                    }
                    GameView.setNetworkFlags(true, false);
                    break;
                }
                ScreenStack.showTip(GameStrings.messages[17]);
                break;
            }
            if (command == id + 3) {
                ItemRecord item = GameState.findEntryByKey(findChild(this, 145005, 1000).right, GameState.bagItems);
                // Records with flag 0x80 send their whole scaleX as the count, others a count of
                // 1.
                short count = (item.flags & 0x80) != 0 ? item.scaleX : (short) 1;
                GameState.localPlayer.items.elementAt(21);
                GameView.setNetworkFlags(true, false);
                Protocol.sendItemRequest((byte) 2, work.mainjt.MainScene.unitLimit, item.typeId, count);
                appState.refreshItem(item.id);
                break;
            }
            if (command == id + 1) {
                int itemId = findChild(this, 145005, 1000).bottom;
                int entered = ((TextInput) ScreenStack.findByKind(1).findElement(1003)).getIntValue();
                if (entered > 0 && entered <= 99) {
                    // For an amount of 1 to 99, slot 1 picks the request: mode 1 sends 1508, mode
                    // 2 sends 1601 with a short amount, and other modes go through sendItemRequest
                    // type 1.
                    int mode = getValue(1).intValue();
                    if (mode == 1) {
                        Packet.getInstance();
                        Packet.send(1508, new ByteValue((byte) 3), new ByteValue((byte) 1), new IntValue(itemId), new IntValue(entered));
                        break;
                    }
                    if (mode == 2) {
                        Packet.getInstance();
                        Packet.send(1601, new ByteValue((byte) 3), new ByteValue((byte) work.mainjt.MainScene.unitLimit), new IntValue(itemId),
                                new ShortValue((short) entered));
                        break;
                    }
                    Protocol.sendItemRequest((byte) 1, work.mainjt.MainScene.unitLimit, itemId, (short) entered);
                    break;
                }
                ScreenStack.showTip(GameStrings.messages[189]);
                break;
            }
            if (command == id + 2) {
                ItemRecord item = GameState.findEntryByKey(findChild(this, 145005, 1000).right, GameState.bagItems);
                GameSession.useItem(item, item.scaleX);
                appState.refreshItem(item.id);
                break;
            }
            if (command == 1789450000) {
                actions.detailPanel145(this);
            }
            break;
        case 146:
            if (command == id + 2) {
                String typed = ScreenStack.findByKind(1).findElement(1003).getText();
                // An empty text shows a tip; otherwise the text goes out with 1130 and the right
                // of 146005's current first cell.
                if (typed.equals("")) {
                    ScreenStack.showTip(GameStrings.messages[152]);
                    break;
                }
                Packet.getInstance();
                Packet.send(1130, new ByteValue((byte) 15), new IntValue(findChild(this, 146005, 1000).right), new StringValue(typed));
                break;
            }
            if (command == 1789450000) {
                PetPanel.getInstance();
                PetPanel.handleAction(this);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws the scene by kind. Kind 66 with slot 0 equal to 10 falls into the framed style of 6,
     * 16, 93 and 103, kind 10 draws its background and falls into 28 to 30, and kind 11 falls into
     * the default. The default sits mid-switch and ends with break, so 21 and 22 are reached only
     * through their own labels.
     */
    @Override
    public void paint(Graphics g) {
        switch (id / 1000) {
        case 1:
            // Slot 5 equal to 127 picks a frame box; other values fill the background and draw the
            // border after the children, so the border lies on top.
            if (getValue(5).intValue() == 127) {
                GameUtil.drawFrameBox(g, posX, posY, width, height, false);
                paintElements(g);
                break;
            }
            GameUtil.drawFilledRect(g, posX, posY, width, height, GameStrings.frameColorSecondary);
            paintElements(g);
            GameUtil.drawBoxWithBorder(g, posX, posY, width - 1, height);
            break;
        case 2:
            // Splash sequence: animation K plays on black and, when it ends, slot 2 gets the time;
            // the logo from slot 1 then shows for 3000 ms; after that slot 2 goes to 0 and
            // splashActive is cleared, which the key branch treats as waiting for the first input.
            if (GameSession.splashActive) {
                g.setColor(0);
                g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                if (GameState.templateK.isPlaying()) {
                    GameState.templateK.drawFrame(GameView.screenWidth >> 1, GameView.screenHeight >> 1, g);
                    GameState.templateK.advanceFrame();
                    if (!GameState.templateK.isPlaying()) {
                        setData(2, new LongValue(System.currentTimeMillis()));
                    }
                    break;
                }
                if (getData(1) != null && System.currentTimeMillis() - ((LongValue) getValue(2)).value < 3000L) {
                    Image logo = (Image) getData(1);
                    g.drawImage(logo, GameView.screenWidth - logo.getWidth() >> 1, GameView.screenHeight - logo.getHeight() >> 1, 0);
                    break;
                }
                setData(2, new LongValue(0L));
                GameSession.splashActive = false;
            }
            g.setColor(GameStrings.frameColorSecondary);
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            ((ImageCache) getData(5)).drawAt(g, 0, 0, 0);
            if (((LongValue) getValue(2)).value == -1L) {
                paintElements(g);
            } else if (System.currentTimeMillis() / 100L / 3L % 2L != 0L) {
                GameUtil.drawShadowText(g, "\u516c\u6d4b:1.18", 5, 1, 16777215, 0);
                GameUtil.drawShadowText(g, "\u6309\u4efb\u610f\u952e\u8fdb\u5165",
                        GameView.screenWidth - GameStrings.font.stringWidth("\u6309\u4efb\u610f\u952e\u8fdb\u5165") >> 1,
                        GameView.screenHeight - 40, 16711680, 0);
            }
            // M and N animate 80 pixels either side of the centre and L near the top right, each
            // advanced once per paint.
            GameState.templateM.drawFrame((GameView.screenWidth >> 1) - 80, GameView.screenHeight - 150, g);
            GameState.templateM.advanceFrame();
            GameState.templateN.drawFrame((GameView.screenWidth >> 1) + 80, GameView.screenHeight - 150, g);
            GameState.templateN.advanceFrame();
            GameState.templateL.drawFrame(GameView.screenWidth - 70, 90, g);
            GameState.templateL.advanceFrame();
            break;
        case 4:
        case 5:
        case 7:
        case 8:
        case 9:
        case 12:
        case 13:
        case 15:
        case 17:
        case 18:
        case 20:
        case 23:
        case 25:
        case 26:
        case 31:
        case 33:
        case 34:
        case 35:
        case 36:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 45:
        case 46:
        case 47:
        case 51:
        case 56:
        case 57:
        case 59:
        case 67:
        case 70:
        case 72:
        case 73:
        case 77:
        case 78:
        case 88:
        case 89:
        case 94:
        case 104:
        case 105:
        case 106:
        case 110:
        case 114:
        case 115:
        case 118:
        case 122:
        case 145:
        case 146:
            paintPanel(g);
            break;
        case 66:
            if (getValue(0).intValue() != 10) {
                paintPanel(g);
                break;
            }
        case 6:
        case 16:
        case 93:
        case 103:
            GameUtil.drawFilledRect(g, posX, posY, width, height, GameStrings.frameColorSecondary);
            paintElements(g);
            // Only kinds 16 and 93 add a title and page info here, and only 93 the header icons.
            if (id / 1000 == 93 || id / 1000 == 16) {
                GameUtil.drawPanelTitle(g, title, posX, posY, width);
                if (id / 1000 == 93) {
                    GameUtil.drawHeaderIcons(g, GameView.screenWidth);
                }
                paintPageInfo(g);
            }
            GameUtil.drawBoxWithBorder(g, posX, posY, width, height);
            break;
        case 10:
            new ImageCache(5010000).drawAt(g, 0, 0, 0);
            GameUtil.drawHeaderIcons(g, GameView.screenWidth);
        case 28:
        case 29:
        case 30:
            paintElements(g);
            break;
        case 11:
            new ImageCache(5010000).drawAt(g, 0, 0, 0);
            GameUtil.drawHeaderIcons(g, GameView.screenWidth);
        default:
            paintElements(g);
            break;
        case 21:
        case 22: {
            paintPanel(g);
            // Shifts bind after subtraction, so hintX is (screenWidth - textWidth) / 2 and the
            // text is centred one font height above the bottom; the white box around it is 20
            // pixels wider and 10 taller than the text.
            int hintX = GameView.screenWidth - GameStrings.font.stringWidth("0\u952e\u67e5\u770b\u7269\u54c1") >> 1;
            int hintY = GameView.screenHeight - GameStrings.fontHeight;
            g.setColor(16777215);
            g.fillRect(hintX - 10, hintY - 5, GameStrings.font.stringWidth("0\u952e\u67e5\u770b\u7269\u54c1") + 20, GameStrings.fontHeight + 10);
            GameUtil.drawShadowText(g, "0\u952e\u67e5\u770b\u7269\u54c1", hintX, hintY, 65280, 0);
            break;
        }
        case 32: {
            paintPanel(g);
            // 需要画连线的格子序号
            int[] cells = new int[8];
            cells[0] = 43;
            cells[1] = 45;
            cells[3] = 52;
            cells[4] = 15;
            cells[5] = 12;
            cells[6] = 64;
            cells[7] = 23;
            g.setClip(posX, posY, width, height);
            GridWidget grid = (GridWidget) findElement(32001);
            int colWidth = grid.getColumnWidth(1);
            // Each listed cell gets connector lines from its right edge, adjusted by getScrollX:
            // entries 0 and 1 draw a single stub, entries 4 and 7 join rows four cell heights
            // apart, and others two. Entries after 4 are mirrored, starting at the cell's left
            // edge and running left by one column width.
            for (int i = 0; i < cells.length; i++) {
                MenuItem cell = (MenuItem) grid.getItem(cells[i]);
                if (cell != null) {
                    int cellRight = cell.posX + cell.width - getScrollX();
                    int midY = cell.posY + cell.height / 2;
                    int span;
                    // With colWidth 20 and height 16, entry 3 draws from its right edge x to x +
                    // 10 at midY and at midY + 32, joins those at x + 10, and runs from x + 10 to
                    // x + 20 at midY + 16.
                    if (i < 2) {
                        span = 0;
                    } else if (i != 4 && i != 7) {
                        span = cell.height * 2;
                    } else {
                        span = cell.height * 4;
                    }
                    int baseX = cellRight - (i > 4 ? cell.width + colWidth : 0);
                    int mirrored;
                    if (i > 4) {
                        mirrored = 1;
                    } else {
                        mirrored = 0;
                    }
                    g.drawLine((mirrored != 0 ? colWidth : 0) + baseX, midY, colWidth / 2 + baseX, midY);
                    g.drawLine(colWidth / 2 + baseX, span / 2 + midY, colWidth + baseX - (mirrored != 0 ? colWidth : 0), span / 2 + midY);
                    if (span > 0) {
                        g.drawLine((mirrored != 0 ? colWidth : 0) + baseX, midY + span, colWidth / 2 + baseX, midY + span);
                        g.drawLine(colWidth / 2 + baseX, midY, baseX + colWidth / 2, span + midY);
                    }
                }
            }
            break;
        }
        case 48: {
            // The map is drawn first, then the app state's overlay. The actor in data slot 2 is
            // drawn unclipped, as an Effects offset by slot 4 when its mode is 32, with onDeselect
            // after each draw; a non-null slot 3 outlines the 16-pixel tile of the object in slot
            // 0, converted from tiles to screen pixels relative to the camera.
            TileMap.getInstance().paintMap(g);
            AppState.paintMap(g, this);
            MapObject actor = (MapObject) getData(2);
            if (actor != null) {
                GameUtil.resetClip(g);
                if (actor.mode == 32) {
                    ((Effects) actor).drawOffset(g, getValue(4).intValue());
                } else {
                    actor.render(g);
                }
                actor.onDeselect();
            }
            if (getData(3) != null) {
                MapView view = TileMap.getInstance();
                MapObject marker = (MapObject) getData(0);
                GameUtil.resetClip(g);
                int markX = marker.tileX * TileMap.tileWidth;
                int markY = marker.tileY * TileMap.tileHeight;
                g.drawRect(markX - view.cameraX, markY - view.cameraY, 16, 16);
            }
            GameUtil.drawHeaderIcons(g, GameView.screenWidth);
            paintElements(g);
            break;
        }
        case 50:
            // Attribute 0x200 draws image 6002 centred 9 pixels above the scene; otherwise 0x40 or
            // 0x80 draws a filled, outlined box inset one pixel on the left and two on the right.
            if ((attributes & 0x200) != 0) {
                Image icon = ImageCache.loadCachedImage(6002);
                if (icon != null) {
                    g.drawImage(icon, posX + (width - icon.getWidth()) / 2, posY - 9, 0);
                }
            } else if ((attributes & 0x40) != 0 || (attributes & 0x80) != 0) {
                GameUtil.drawFilledRect(g, posX + 1, posY, width - 3, height, GameStrings.frameColorSecondary);
                GameUtil.drawOutlineRect(g, posX + 1, posY, width - 3, height, 16777215);
            }
            paintElements(g);
            break;
        case 84:
            AppState.paintPanel84(g, this);
            break;
        }
    }

    // 画带标题、命令栏和滚动条的面板
    private void paintPanel(Graphics g) {
        // Bit 0x1000 confines the panel to the scene's bounds; otherwise it covers the whole
        // screen. The drawing order sets the layering: background, children, title, header icons,
        // scroll bar for a view height of panelHeight - 50, border, the menu overlay and last the
        // page info.
        short screenW = GameView.screenWidth;
        short screenH = GameView.screenHeight;
        int panelHeight;
        short panelLeft;
        short panelTop;
        int panelWidth;
        if ((attributes & 0x1000) != 0) {
            panelWidth = this.width;
            panelHeight = height;
            panelLeft = this.posX;
            panelTop = this.posY;
        } else {
            panelTop = 0;
            panelHeight = screenH;
            panelLeft = 0;
            panelWidth = screenW;
        }
        GameUtil.drawFilledRect(g, panelLeft, panelTop, panelWidth, panelHeight, GameStrings.frameColorSecondary);
        paintElements(g);
        GameUtil.drawPanelTitle(g, title, panelLeft, panelTop, panelWidth);
        GameUtil.drawHeaderIcons(g, panelWidth);
        GameUtil.drawPopupFrame(g, scrollBarY, panelHeight - 50, contentHeight);
        GameUtil.drawBoxWithBorder(g, panelLeft, panelTop, panelWidth, panelHeight);
        menu.paintOverlay(g, this);
        paintPageInfo(g);
    }

    // 画页码或翻页提示
    private void paintPageInfo(Graphics g) {
        // Draws nothing without paging or when pageSlots[2] is 3. Other values draw the side
        // icons; value 2 marks the grid's scroll position, and any other value prints page index +
        // 1 over the page count 35 pixels above the bottom, so index 0 of 5 pages prints 1/5.
        if (pageSlots != null && pageSlots[2].intValue() != 3) {
            GameUtil.drawSideIcons(g, GameView.screenWidth >> 1, GameView.screenHeight - 40);
            if (pageSlots[2].intValue() != 2) {
                StringBuffer buffer = GameUtil.appendLong((StringBuffer) null, pageSlots[pageSlots.length - 2].intValue() + 1);
                GameUtil.appendString(buffer, "/");
                GameUtil.appendLong(buffer, pageSlots[1].intValue());
                g.setColor(16580532);
                g.drawString(buffer.toString(), (GameView.screenWidth >> 1) - (g.getFont().stringWidth(buffer.toString()) >> 1),
                        GameView.screenHeight - 35);
            } else {
                GridWidget grid = (GridWidget) findElement(pageSlots[0].intValue());
                if (grid != null) {
                    // The state is 20 when scrollState[0] plus the cursor row equals
                    // scrollState[2] - 1, 0 at the very top and 10 otherwise; with scrollState[0]
                    // 3, scrollState[2] 9 and cursor row 5, 3 + 5 = 8 gives 20. A second marker 20
                    // pixels lower is requested only when scrollState[2] exceeds scrollState[1].
                    int state = grid.scrollState[0] + grid.getCursorRow() == grid.scrollState[2] - 1 ? 20 : grid.scrollState[0] <= 0 && grid.getCursorRow() <= 0 ? 0 : 10;
                    int markY = GameView.screenHeight - 50;
                    GameUtil.drawPopupFrame(g, state, markY, grid.scrollState[2] > grid.scrollState[1] ? markY + 20 : markY);
                }
            }
        }
    }

    /**
     * Paints visible children in list order, so later ones cover earlier; entries that are listed
     * but hidden are skipped.
     */
    private void paintElements(Graphics g) {
        if (visibleElements != null) {
            for (int i = 0; i < visibleElements.size(); i++) {
                Element w = (Element) visibleElements.elementAt(i);
                if (w.isVisible()) {
                    w.paint(g);
                }
            }
        }
    }

    /**
     * Shows a registered child: an element already visible, or one whose id is not in elements, is
     * left alone. It is placed in paint order before the visible flag is set, and takeFocus moves
     * focus only after it is visible, since focus() ignores hidden elements.
     */
    public final void showElement(Element w, boolean takeFocus) {
        if (w.isVisible() || elements.get(w.getId()) == null)
            return;
        insertVisible(w);
        w.setVisible(true);
        if (takeFocus) {
            focus(w.getId());
        }
    }

    /**
     * Decides whether an event passes while a ScreenStack hint step is current. Events pass when
     * no step is current or the step's element belongs to another kind; otherwise the pending
     * touch offset is folded into touchY, ids 29001 and 30001 are treated as 28001, and a missing
     * element resets the steps and lets the event through.
     */
    public final boolean acceptsInput(int command, int x, int y) {
        if (ScreenStack.currentHint < 0)
            return true;
        Value entry[] = (Value[]) ScreenStack.hintSteps.elementAt(ScreenStack.currentHint);
        int elementId = entry[0].intValue();
        if (elementId / 1000 != id / 1000)
            return true;
        if (GameView.touchOffsetY != 0) {
            GameView.touchY += GameView.touchOffsetY;
            GameView.touchOffsetY = 0;
        }
        if (elementId == 29001 || elementId == 30001)
            elementId = 28001;
        Element w = findElement(elementId);
        if (w == null) {
            ScreenStack.reset();
            return true;
        }
        // Element 3013 blocks every event; confirm keys pass except that 3009 needs keyCodes[1];
        // other events need a point in bounds. A visible step element outside kind 3 is focused
        // and given the step's second value through onKey, and non-confirm events must then hit
        // it.
        if (elementId == 3013)
            return false;
        if (isConfirmKey(command)) {
            if (elementId == 3009 && command != GameStrings.keyCodes[1])
                return false;
        } else if (!GameView.isInBounds(x, y)) {
            return false;
        }
        if (w.isVisible()) {
            if (right != elementId && elementId / 1000 != 3) {
                focus(elementId);
                w.onKey(entry[1].intValue());
            }
            if (!isConfirmKey(command) &&
                    !w.hitTest(x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps touches in the bar regions to soft keys: the bottom region to keyCodes[0], the top
     * right to keyCodes[1], and bottom left and right to the page keys only when paging is set up.
     * This test compares id itself with 48 and 1. sendKey forwards these only in action state
     * group 32, and other touches go to dispatchTouch.
     */
    public boolean onPointer(int x, int y) {
        if (id != 48 && id != 1) {
            if (GameUtil.isInBottomRegion(x, y, GameUtil.panelWidth, GameUtil.barHeight)) {
                sendKey(0, GameStrings.keyCodes[0]);
                return true;
            }
            if (GameUtil.isInTopRight(x, y, GameUtil.panelWidth, GameUtil.barHeight)) {
                sendKey(0, GameStrings.keyCodes[1]);
                return true;
            }
            if (getSlot(0) != null && GameUtil.isInBottomLeft(x, y)) {
                sendKey(0, GameStrings.keyCodes[7]);
                return true;
            }
            if (getSlot(0) != null && GameUtil.isInBottomRight(x, y)) {
                sendKey(0, GameStrings.keyCodes[8]);
                return true;
            }
        }
        return dispatchTouch(x, y);
    }

    /**
     * Hit-tests visible children from the top of the paint order down, considering only those with
     * attribute bit 0x1 and offsetting each rectangle by the child's vertical scroll. The first
     * hit becomes current and right even if focus() ignored it, then may activate: group 7 always,
     * group 2 when its own test accepts the point, and grids, scroll lists and item lists only
     * while the drag stays within a row or line. A hit counts as handled even when nothing
     * activates.
     */
    protected final boolean dispatchTouch(int x, int y) {
        for (int j = visibleElements.size() - 1; j >= 0; j--) {
            Element w = (Element) visibleElements.elementAt(j);
            if ((w.attributes & 0x1) != 0) {
                int scrollY = w.getScrollY();
                if (GameUtil.isInRect(x, y,
                        w.posX,
                        w.posX + w.width,
                        w.posY - scrollY,
                        w.posY - scrollY + w.height)) {
                    int hitId = w.id;
                    if (right != hitId) {
                        focus(hitId);
                        current = w;
                        right = hitId;
                    }
                    boolean activated = false;
                    switch (w.getGroup()) {
                    case 7:
                        activated = true;
                        break;

                    case 2:
                        activated = ((MenuItem) w).isTouchable(x, y);
                        break;

                    case 12:
                        if (Math.abs(GameView.touchOffsetY) <= ((GridWidget) w).getRowHeight(0))
                            activated = ((GridWidget) w).selectAt(x, y);
                        break;

                    case 11:
                        if (Math.abs(GameView.touchOffsetY) <= GameStrings.fontHeight)
                            activated = ((ScrollList) w).dispatchEvent(x, y);
                        break;

                    case 4:
                        if (Math.abs(GameView.touchOffsetY) <= ((ItemList) w).itemHeight)
                            activated = ((ItemList) w).onPointer(x, y);
                        break;
                    }
                    if (activated) {
                        onElementActivated(w);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Grids scroll by their first row height, item lists by item height, scroll lists and the
     * no-focus case by 18, and other elements by their own height.
     */
    public final void updateScrollStep() {
        if (current == null) {
            scrollStep = 18;
        } else if (current.group == 12) {
            scrollStep = ((GridWidget) current).getRowHeight(0);
        } else if (current.group == 4) {
            scrollStep = ((ItemList) current).itemHeight;
        } else if (current.group == 11) {
            scrollStep = 18;
        } else {
            scrollStep = current.height;
        }
    }

    /**
     * Moves scrollOffset by step within 0 to contentWidth - screenWidth and copies it into
     * scrollX; returns false for a zero step or content narrower than the screen. With a 240-pixel
     * screen, content 400 and offset 150, step 18 clamps to 160. Unlike scrollVertical it does not
     * save the offset.
     */
    public final boolean scrollHorizontal(int step) {
        if (step == 0) return false;
        short viewSize = GameView.screenWidth;
        if (contentWidth < viewSize)
            return false;
        if (step > 0) {
            if (scrollOffset + step + viewSize > contentWidth)
                scrollOffset = (short) (contentWidth - viewSize);
            else
                scrollOffset += step;
        } else if (step < 0) {
            if (scrollOffset + step < 0)
                scrollOffset = 0;
            else
                scrollOffset += step;
        }
        scrollX = scrollOffset;
        return true;
    }

    public final boolean scrollVertical(int step) {
        if (step == 0) return false;
        // Viewport height is the screen height minus 56 for the title and command bars. For
        // example, a 320-pixel screen gives viewSize = 264.
        int viewSize = GameView.screenHeight - 40 - 16;
        // Thumb length is proportional to the visible part. With viewSize 264 and contentHeight 528, thumb is
        // 132.
        int thumb = contentHeight < viewSize ? 0 : viewSize * viewSize / contentHeight;
        if (contentHeight < viewSize)
            return false;
        // Clamped like scrollHorizontal: with viewSize 264, content 528 and offset 250, step 18
        // stops at 264.
        if (step > 0) {
            if (scrollOffset + step + viewSize > contentHeight)
                scrollOffset = (short) (contentHeight - viewSize);
            else
                scrollOffset += step;
        } else if (step < 0) {
            if (scrollOffset + step < 0)
                scrollOffset = 0;
            else
                scrollOffset += step;
        }
        // The equal case is tested so the division never sees a zero divisor; at offset 264 in
        // that example the thumb sits at (264 - 132) * 264 / 264 = 132.
        if (contentHeight == viewSize)
            scrollBarY = 0;
        else
            scrollBarY = (short) ((viewSize - thumb) * scrollOffset / (contentHeight - viewSize));
        saveScroll(id / 1000, scrollOffset);
        return true;
    }

    /**
     * Moves the page index, second from the end, by delta within 0 to values[1] - 1 and reports
     * whether it moved; delta 0 is accepted without change, and any delta other than -1, 0 or 1 is
     * refused. With 3 pages, +1 from index 2 and -1 from index 0 both return false.
     */
    private static boolean stepPage(Value[] values, int delta) {
        int counter = values[values.length - 2].intValue();
        if (delta == 0)
            return true;
        if (delta == -1 && counter > 0 ||
                delta == 1 && counter < (values[1].intValue() - 1))
            values[values.length - 2].setValue(counter + delta);
        else
            return false;
        return true;
    }

    /**
     * Reads no fields from the stream.
     */
    @Override
    public final void readFrom(DataInputStream datainputstream) {}

    /**
     * The caption is framed by the same escaped mark on both sides before it is stored.
     */
    public final void setTitle(String caption) {
        title = "\u203b" + caption + "\u203b";
    }

    /**
     * Activations of 48007 to 48010 become keys keyCodes[2] to [5] through handleKey directly, so
     * 48009 acts as keyCodes[4]; any other element becomes a keyCodes[6] event through sendKey,
     * which passes it only in action state group 32.
     */
    public void onElementActivated(Element w) {
        if (w.getId() >= 48007 &&
                w.getId() <= 48010) {
            handleKey(GameStrings.keyCodes[w.getId() - 48007 + 2], 0, -1, -1);
        } else {
            sendKey(GameStrings.keyCodes[6], GameStrings.keyCodes[6]);
        }
    }

    // 按 elementOrder 给出的顺序插入显示列表
    private void insertVisible(Element w) {
        // Adds w to the visible list once. Into an empty list, or for an element with any of the
        // 0x8010 bits, it is appended. Otherwise it goes before the first element after it in
        // elementOrder that is already visible: with order 5, 7, 9 and visible [9], showing 7
        // gives [7, 9]. If none is visible or w is not in the order, it goes after the last
        // visible element without those bits, or to the front.
        if (w != null && !visibleElements.contains(w)) {
            int visibleCount = visibleElements.size();
            if (visibleCount > 0 && (w.attributes & 0x8010) == 0) {
                int orderLength = elementOrder.length;
                for (int i = 0; i < orderLength; i++) {
                    int mark = elementOrder[i] % 1000000;
                    if (mark == 0)
                        break;
                    if (mark == w.id) {
                        for (; i < orderLength; i++) {
                            if (i + 1 < orderLength) {
                                int nextMark = elementOrder[i + 1] % 1000000;
                                if (nextMark != 0) {
                                    Element other = (Element) elements.get(nextMark);
                                    if (other != null) {
                                        int pos = visibleElements.indexOf(other);
                                        if (pos != -1) {
                                            visibleElements.insertElementAt(w, pos);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                for (int i = visibleCount - 1; i >= 0; i--) {
                    Element other = (Element) visibleElements.elementAt(i);
                    if ((other.attributes & 0x8010) == 0) {
                        visibleElements.insertElementAt(w, visibleElements.indexOf(other) + 1);
                        return;
                    }
                }
                visibleElements.insertElementAt(w, 0);
                return;
            }
            visibleElements.addElement(w);
        }
    }

    /**
     * Sets a MenuItem's text; the id must name a MenuItem.
     */
    public final void setItemText(int elementId, String label) {
        ((MenuItem) findElement(elementId)).setText(label);
    }

    /**
     * Tears the scene down: a hint sequence whose last step belongs to this kind is reset, the app
     * state is told the kind closed, each child is released, the table and visible list are
     * emptied, right is set to -1 and dataSlots becomes null, so later setData calls are ignored.
     */
    @Override
    public final void release() {
        if (ScreenStack.currentHint >= 0 &&
                ScreenStack.currentHint == ScreenStack.hintSteps.size() - 1 &&
                ((Value[]) ScreenStack.hintSteps.elementAt(ScreenStack.currentHint))[0].intValue() / 1000 == id / 1000)
            ScreenStack.reset();
        appState.onSceneClosed(id / 1000);
        super.release();
        int count = elements.resetEnumeration();
        for (int i = 0; i < count; i++)
            ((Element) elements.nextValue()).release();
        elements.clear();
        visibleElements.removeAllElements();
        right = -1;
        dataSlots = null;
    }

    /**
     * Registers a child by id and makes the scene its owner; an element whose id is already
     * present is not registered, though if visible it is still put in the paint list.
     */
    public final void addElement(Element component) {
        Element existing = findElement(component.getId());
        if (existing == null) {
            elements.put(component.getId(), component);
            component.setOwner(this);
        }
        if (component.isVisible())
            insertVisible(component);
    }

    /**
     * Out-of-range indices, and any index after release, give null.
     */
    public final Object getData(int index) {
        if (dataSlots == null || index >= dataSlots.size())
            return null;
        return dataSlots.elementAt(index);
    }

    /**
     * Same lookup as getData, cast to Value, so the slot must hold a Value or null.
     */
    public final Value getValue(int index) {
        if (dataSlots == null || index >= dataSlots.size())
            return null;
        return (Value) dataSlots.elementAt(index);
    }

    /**
     * Forwards the key only while actionState / 10 is 32; otherwise an empty event still runs
     * handleKey, so per-kind timers tick but no key acts.
     */
    public final void sendKey(int key, int skey) {
        if (GameView.actionState / 10 == 32) {
            handleKey(key, skey, -1, -1);
        } else {
            handleKey(0, 0, -1, -1);
        }
    }

    /**
     * Builds or resets pageSlots for a paged request and returns it. When the length already fits,
     * the array and its Value objects are kept, so holders of those objects, such as loadSlots
     * results, keep seeing the scene's values.
     */
    public final Value[] initSlots(int focusId, int opcode, int parameter, int pageSize, Value[] userSlots) {
        int slotsLength = 6 + (userSlots == null ? 0 : userSlots.length);
        if (pageSlots == null || pageSlots.length != slotsLength) {
            pageSlots = new Value[slotsLength];
            for (int i = 1; i < 4; i++) {
                pageSlots[i] = new ShortValue((short) 1);
            }
            pageSlots[pageSlots.length - 2] = new ShortValue((short) 0);
            pageSlots[pageSlots.length - 1] = new ShortValue((short) 1);
        }
        pageSlots[0] = new IntValue(focusId);
        // The arguments shift by one position here. opcode goes to slot [2], parameter to [3], the
        // page index is reset to 0, [1] is set to 1 and pageSize goes to the last slot. For example,
        // initSlots(5005, 1537, 1, rows, null) gives [0]=5005, [2]=1537, [3]=1, [1]=1, page 0 and
        // last = rows.
        updateSlots(opcode, parameter, 0, 1, pageSize);
        // Caller slots go in from index 4, so two of them make an 8-long array with the page index
        // at 6 and the page size at 7.
        if (userSlots != null)
            System.arraycopy(userSlots, 0, pageSlots, 4, userSlots.length);
        return pageSlots;
    }

    /**
     * Writes the given fields into pageSlots in place and returns it; pageSlots must already
     * exist.
     */
    public final Value[] updateSlots(int opcode, int parameter, int page, int pageCount, int pageSize) {
        // Zero for opcode, pageCount or pageSize and -1 for parameter or page mean "leave unchanged". A
        // page of 0 is a real value and resets the page to the first one.
        if (pageCount != 0) {
            pageSlots[1].setValue(pageCount);
        }
        if (opcode != 0) {
            pageSlots[2].setValue(opcode);
        }
        if (parameter != -1) {
            pageSlots[3].setValue(parameter);
        }
        if (page != -1) {
            pageSlots[pageSlots.length - 2].setValue(page);
        }
        if (pageSize != 0) {
            pageSlots[pageSlots.length - 1].setValue(pageSize);
        }
        return pageSlots;
    }

    /**
     * Reads a paging slot, or null when no paging is set up.
     */
    public final Value getSlot(int index) {
        if (pageSlots != null) {
            // Indices below the array length are read directly. Indices above 1000 count from the
            // end: with a length of 7, 1001 gives pageSlots[6] (the last entry) and 1002 gives
            // pageSlots[5] (the page index).
            if (pageSlots.length > index)
                return pageSlots[index];
            // Only reached when index is at least the array length. A plain index between the length
            // and 1000 therefore returns null.
            if (index > 1000)
                return pageSlots[pageSlots.length - index % 1000];
        }
        return null;
    }

    public final void setData(int index, Object data) {
        // An index at or past the end is appended at position size rather than at index. Slots must
        // therefore be filled in order 0, 1, 2, and so on. After dispose, writes are dropped.
        if (dataSlots != null) {
            if (index < dataSlots.size())
                dataSlots.setElementAt(data, index);
            else
                dataSlots.addElement(data);
        }
    }

    /**
     * Sets a TextInput's text; the id must name a TextInput.
     */
    public final void setFieldText(int elementId, String content) {
        ((TextInput) findElement(elementId)).setText(content);
    }

    /**
     * null for an id that was never added, and for every id after release.
     */
    public final Element findElement(int elementId) {
        return (Element) elements.get(elementId);
    }

    /**
     * Shows an element without moving focus; unknown ids are ignored.
     */
    public final void reveal(int elementId) {
        Element w = findElement(elementId);
        if (w != null)
            showElement(w, false);
    }

    /**
     * Hides a child and drops it from the paint list. If it was the focused element, focus passes
     * to its first visible neighbour in the order left, top, right, bottom, or is cleared. The
     * child's release() runs only when it was visible.
     */
    public final void hide(int elementId) {
        Element w = findElement(elementId);
        if (w != null) {
            if (w.isVisible()) {
                w.setVisible(false);
                if (current != null && w.id == current.id && visibleElements.size() != 0 && visibleElements.contains(current)) {
                    int neighbour;
                    if (current.left != -1 && findElement(current.left).isVisible())
                        neighbour = current.left;
                    else if (current.top != -1 && findElement(current.top).isVisible())
                        neighbour = current.top;
                    else if (current.right != -1 && findElement(current.right).isVisible())
                        neighbour = current.right;
                    else if (current.bottom != -1 && findElement(current.bottom).isVisible())
                        neighbour = current.bottom;
                    else
                        neighbour = -1;
                    focus(neighbour);
                }
                w.release();
            }
            visibleElements.removeElement(w);
        }
    }

    /**
     * Moves focus to targetId, or clears it with -1; an unknown or hidden target is ignored and
     * leaves focus unchanged. The old element is deselected, right and current are updated, the
     * new element is selected and told through onFocus, the kind's hook runs, and the scroll step
     * follows the new element.
     */
    public final void focus(int targetId) {
        Element w = targetId != -1 ? findElement(targetId) : null;
        if (targetId != -1 && (w == null || !w.isVisible()))
            return;
        if (current != null)
            current.setSelected(false);
        this.right = targetId;
        current = w;
        if (current != null) {
            current.setSelected(true);
            w.onFocus();
            int focusedId = w.id;
            switch (id / 1000) {
            case 2:
                AppState.refreshLoginPanel(this);
                break;

            case 10:
                if (focusedId >= 10001 && focusedId <= 10016)
                    appState.showRolePreview(this, focusedId, null);
                break;

            case 11:
                appState.updatePanel11(this);
                break;

            // Tabs 36021 to 36028: the previous tab from slot 1 gets sprite 40025, the new one
            // 40026, and slot 1 records it; a locked tab hands focus to the id before it, which
            // repeats until an unlocked tab. With 36024 locked and 36023 unlocked, focus ends on
            // 36023.
            case 36:
                if (focusedId >= 36021 && focusedId <= 36028) {
                    int previousTab = getValue(1).intValue();
                    if (focusedId != previousTab) {
                        if (previousTab >= 36021 && previousTab <= 36028) {
                            MenuItem previous = (MenuItem) findElement(previousTab);
                            previous.getIcon().setSpriteId(40025);
                        }
                        getValue(1).setValue(focusedId);
                    }
                    ((MenuItem) w).getIcon().setSpriteId(40026);
                    if (!ActionHandler.isSlotUnlocked(focusedId - 36021)) {
                        focus(focusedId - 1);
                    }
                }
                break;

            default:
                break;
            }
        }
        updateScrollStep();
    }

    // 按 chain 字段重新排列一串控件的纵向位置
    public final void relayout(int startId) {
        // Repositions a chain from startId, which must exist: each element's value holds the next
        // id times 100 plus a gap, where a gap above 50 means 50 minus it (53 gives -3). A visible
        // element with a non-zero gap puts the next one gap pixels below its bottom; a hidden one
        // or a zero gap gives the next element the same y. An element at y 40, height 20 and value
        // 1200512 moves 12005 to y 72.
        Element w = (Element) elements.get(startId);
        int count = elements.resetEnumeration();
        int steps = 0;
        while (steps <= count) {
            int link = w.value;
            Element next = (Element) elements.get(link / 100);
            if (next == null) {
                break;
            }
            if (w.isVisible() && link % 100 != 0) {
                int gap = link % 100;
                if (gap > 50) {
                    gap = -(gap - 50);
                }
                next.setPosition(0, w.height + w.posY + gap);
            } else {
                next.setPosition(0, w.posY);
            }
            steps++;
            w = next;
        }
        // contentHeight is measured to the element named by the scene's value / 100, less 10 and
        // relative to the scene top.
        Element end = (Element) elements.get(value / 100);
        if (end != null) {
            contentHeight = end.height + end.posY - 10 - this.posY;
        }
    }

    /**
     * Handles a numeric code by kind. Code 32 first records keyCodes[6] as the last and direction
     * key. The kind picks a mode: bit 1 lets the code pick an option of the focused ItemList and
     * confirm it, and bit 2 maps codes 29, 31, 33 and 35 to keyCodes[4], [2], [3] and [5]. Kinds
     * 1, 21 and 22 act and return without a mode.
     */
    public void onCommand(int code, EventListener listener) {
        if (code == 32) {
            GameView.lastKey = GameView.dirKey = GameStrings.keyCodes[6];
        }
        int mode;
        switch (id / 1000) {
        case 1:
            if (getValue(5).intValue() == 10015) {
                InputForm.showForItem(GameStrings.messages[375], -1, TextInput.inputFlag(((TextInput) current).getInputMode()), current.getId(), this);
            }
            return;
        case 2:
            if (right != 2003 && right != 2004) {
                if (right != -1) {
                    mode = 2;
                    break;
                }
                mode = 0;
                break;
            }
            InputForm.showLogin(GameStrings.messages[370], listener);
            mode = 0;
            break;
        case 21:
        case 22:
            if (code == 27) {
                if (id / 1000 == 21) {
                    ((ScrollList) findElement(21001)).handleKey(GameStrings.keyCodes[3], 0, -1, -1);
                    return;
                }
                ((ScrollList) findElement(22003)).handleKey(GameStrings.keyCodes[3], 0, -1, -1);
            }
            return;
        case 28:
        case 29:
        case 30:
            mode = 3;
            break;
        case 48:
            mode = 2;
            break;
        case 50:
            // With attribute 0x20 the scene gains 0x10 and the first app timer is set to 1.
            if ((attributes & 0x20) != 0) {
                attributes |= 0x10;
                appState.timers[0] = 1L;
                mode = 0;
                break;
            }
            mode = 0;
            break;
        default:
            // A focused ItemList gets both modes, another element outside group 7 gets direction
            // mapping only, and no focus or a group 7 element gets neither.
            if (current != null && current.group != 7) {
                if (current.group == 4) {
                    mode = 3;
                    break;
                }
                mode = 2;
                break;
            }
            mode = 0;
            break;
        }
        // 数字键直接选择选项
        if ((mode & 1) != 0) {
            int index = ItemList.indexToCode(code);
            // indexToCode gives the option index for the code, or -1; a valid index that
            // selectLabel accepts is confirmed with a keyCodes[6] event.
            if (index != -1 && index < ((ItemList) current).labels.size()) {
                if (!((ItemList) current).selectLabel(index)) {
                    return;
                }
                handleKey(GameStrings.keyCodes[6], GameStrings.keyCodes[6], -1, -1);
                return;
            }
        }
        // 数字键映射为方向键
        if ((mode & 2) != 0) {
            int keyIndex;
            if (code == 29) {
                keyIndex = 4;
            } else if (code == 31) {
                keyIndex = 2;
            } else if (code == 33) {
                keyIndex = 3;
            } else if (code == 35) {
                keyIndex = 5;
            } else {
                keyIndex = -1;
            }
            if (keyIndex != -1) {
                GameView.lastKey = GameView.dirKey = GameStrings.keyCodes[keyIndex];
            }
        }
    }

    /**
     * Takes text from an input form. After the type check and the two-field case of kind 2, a
     * focused group 7 element receives the text, and kinds 3, 12, 57, 70, 72 and 73 then act on
     * it.
     */
    @Override
    public final void onTextInput(String input, String secondInput, int inputType) {
        // The first text is validated by type inputType before anything changes.
        if (!isValidInput(input, inputType)) {
            ScreenStack.showTip(GameStrings.messages[562]);
            return;
        }
        int kind = id / 1000;
        // Scene 2's input carries two texts: input fills 2003 and secondInput fills 2004, and secondInput is validated
        // too.
        if (kind == 2) {
            if (!isValidInput(secondInput, inputType)) {
                ScreenStack.showTip(GameStrings.messages[562]);
                return;
            }
            setFieldText(2004, secondInput);
            setFieldText(2003, input);
            return;
        }
        if (findElement(right) != null && findElement(right).getGroup() == 7)
            setFieldText(right, input);
        switch (kind) {
        case 3:
        case 12:
            // Text that is empty or starts with / is not sent; other text goes out as chat 2026,
            // prefixed by *1 and encoded, with the player's name.
            if (!input.equals("") && !input.substring(0, 1).equals("/")) {
                StringBuffer buffer = GameUtil.appendString((StringBuffer) null, "*1");
                Protocol.sendChat(2026,
                        ActionHandler.wrapChat(buffer.toString(), ActionHandler.encodeText(GameUtil.appendString(buffer, input).toString())), "",
                        GameState.localPlayer.getName());
            }
            break;

        case 57:
            // Slot 0 picks the use: 100 writes the text into column 2 of 57004's current row, and
            // 2877 submits a non-empty text parsed as an int.
            if (getValue(0).intValue() == 100) {
                ((MenuItem) findChild(this, 57004, 1002)).setText(input);
            } else if (!input.equals("") && getValue(0).intValue() == 2877) {
                AppState.submitRecipe(this, (short) 2, null, Integer.parseInt(input));
            }
            break;

        case 70:
            if (right == 70005) {
                // For 70005 the cursor row picks the field: row 6 sends a number when the input
                // type is 0x20 and text otherwise, row 0 goes with 2808, and other rows with 2833
                // and the top of the current row's first cell.
                switch (((GridWidget) current).getCursorRow()) {
                case 6:
                    if (inputType == 0x20) {
                        GameMenu.submitPrice(0, Integer.parseInt(input), "");
                        break;
                    } else {
                        GameMenu.submitPrice(0, 0, input);
                        break;
                    }
                case 0:
                    GameMenu.submitPrice(2808, 0, input);
                    break;
                default:
                    GameMenu.submitPrice(2833, findChild(this, 70005, 1000).top, input);
                    break;
                }
            }
            break;

        case 72:
            GameMenu.submitPanel72(this, 0, input);
            break;

        case 73:
            GameMenu.offerPanel73(this, input);
            break;

        default:
            break;
        }
    }

    /**
     * Checks text by input type: 0x20 needs GameUtil's long-number test, 0x40 and 0x200 the
     * alphanumeric test on the trimmed text, and 0x2 the email test; other types accept any text.
     */
    private static boolean isValidInput(String input, int inputType) {
        switch (inputType) {
        case 0x20:
            if (!GameUtil.isLongNumber(input)) {
                return false;
            }
            break;

        case 0x40:
        case 0x200:
            if (!GameUtil.isAlphanumeric(input.trim())) {
                return false;
            }
            break;

        case 0x2:
            if (!GameUtil.isEmail(input)) {
                return false;
            }
            break;

        default:
            break;
        }
        return true;
    }

    /**
     * Unknown ids are ignored.
     */
    public final void showElement(int elementId, boolean takeFocus) {
        Element w = findElement(elementId);
        if (w != null)
            showElement(w, takeFocus);
    }
}
