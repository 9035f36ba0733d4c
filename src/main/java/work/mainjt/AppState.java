package work.mainjt;

import app.util.BooleanValue;
import app.util.ByteValue;
import app.util.GameUtil;
import app.util.IntValue;
import app.util.LongValue;
import app.util.NetworkChecker;
import app.util.ShortValue;
import app.util.StoreUtil;
import app.util.StringValue;
import app.util.Value;
import app.util.ValueWriter;
import app.util2.Segment;
import graphics.compat.canvas.Graphics;

import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import work.common.GameStrings;
import work.common.ImageCache;
import work.common.EventListener;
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
import work.widget.TextInput;

/**
 * Login, server and role panels, the shared dialog (panel 1) and notice (panel 50), the team
 * state and the map panel. Replies to the login requests come back through the on*Reply
 * handlers, which the protocol dispatcher calls.
 */
public final class AppState {

    // Request codes of the login sequence. A reply carries the code of the request it answers.
    public static final int OP_LOGIN = 1001;
    public static final int OP_SERVER_LIST = 1002;
    public static final int OP_ROLE_LIST = 1003;
    public static final int OP_CREATE_ROLE = 1004;
    public static final int OP_ENTER_GAME = 1007;
    public static final int OP_DELETE_ROLE = 1008;

    // Command of the waiting dialog, which has no owner; panel 1 paints it on a plain background.
    private static final int CMD_WAIT = 127;

    private static AppState instance;

    /** Texts of 114007-9 (account, password, repeated password) for buildPacket. */
    public static String[] accountFields;
    /** Set by dialog result 30. */
    public static boolean confirmed = false;
    /** Persisted in PET_OL_SystemSet_A. */
    public static boolean helpEnabled = true;
    /** True while a registration on the login screen waits for its reply. */
    public static boolean loginPending = false;
    /** Team updates of marked units, {id, code, value}, applied by refreshMembers. */
    public static Vector queue = new Vector();
    /** Goods of the stall being viewed (panel 145). */
    public static Vector stallGoods = new Vector();

    // Server chosen on panel 4 in the last session, offered again on the title screen.
    private static int pendingServer = -1;
    private static int autoServer = -1;
    private static int dialogSerial = 0;
    private static boolean sessionOpen = false;
    private static boolean switchingRole = false;

    public GameSession session;
    public ActionHandler actions;
    public GameMenu menu;
    public String savedAccount;
    public String savedPassword;
    public String lastLoginTime;
    public Vector roleList;
    public Vector roleData;
    public long[] timers = new long[4];
    public int selection;
    public Vector[] shopPages;

    // Servers {IntValue id, StringValue name, ByteValue state} and roles {id, name, level, sex, look}.
    private Vector servers = new Vector();
    private Vector roles = new Vector();
    private int serverId = -1;
    private String serverName = "";
    private int createLook = 0;
    private int formCommand = 0;
    private Segment mapCursor;
    private Random random = new Random();

    private AppState() {
        // The network mode chosen in an earlier run.
        String s = StoreUtil.loadString(GameStrings.netSetResource, 1);
        if (s != null) {
            try {
                GameSession.connectionType = (byte) Integer.parseInt(s.trim());
            } catch (Exception e) {
            }
        } else {
            // None chosen yet: the network check picks one (setNetworkState) and tells the player.
            new NetworkChecker().setEnabled(true);
        }
    }

    public static AppState getInstance() {
        if (instance == null)
            instance = new AppState();
        return instance;
    }

    /** Before the program leaves: the login session and the lists of this run are dropped. */
    public static void reset() {
        AppState a = getInstance();
        sessionOpen = false;
        switchingRole = false;
        autoServer = -1;
        loginPending = false;
        queue.removeAllElements();
        stallGoods.removeAllElements();
        a.servers.removeAllElements();
        a.roles.removeAllElements();
        a.roleList = null;
        a.roleData = null;
        a.mapCursor = null;
    }

    // ---------------------------------------------------------------- helpers

    static void setText(GameScene p, int id, String s) {
        Element e = p == null ? null : p.findElement(id);
        if (e instanceof MenuItem) {
            ((MenuItem) e).setText(s);
        } else if (e instanceof TextInput) {
            ((TextInput) e).setText(s);
        } else if (e instanceof ScrollList) {
            ((ScrollList) e).clearItems();
            ((ScrollList) e).setItems(s);
        }
    }

    static void show(GameScene p, int id, boolean visible) {
        if (visible)
            p.reveal(id);
        else
            p.hide(id);
    }

    private static String text(GameScene p, int id) {
        Element e = p == null ? null : p.findElement(id);
        return e == null ? "" : e.getText();
    }

    private static void send(int opcode, Value v) {
        Packet.getInstance();
        Packet.send(opcode, v);
        GameView.setNetworkFlags(true, false);
    }

    private static String now() {
        Calendar c = Calendar.getInstance();
        StringBuffer b = GameUtil.appendLong(null, c.get(Calendar.YEAR));
        GameUtil.appendString(b, "-");
        GameUtil.appendLong(b, c.get(Calendar.MONTH) + 1);
        GameUtil.appendString(b, "-");
        GameUtil.appendLong(b, c.get(Calendar.DAY_OF_MONTH));
        GameUtil.appendString(b, " ");
        GameUtil.appendLong(b, c.get(Calendar.HOUR_OF_DAY));
        GameUtil.appendString(b, ":");
        if (c.get(Calendar.MINUTE) < 10)
            GameUtil.appendString(b, "0");
        GameUtil.appendLong(b, c.get(Calendar.MINUTE));
        return b.toString();
    }

    // ---------------------------------------------------------------- dialog, panel 1

    /**
     * Lays a dialog out in panel 1: the message (title, then text) in 1002, the input 1003 for a
     * locked dialog, the choices in 1006, the confirm button 1004 and, when there is a cancel
     * command, the cancel button 1005. Data slots: 0 lock, 1 deadline, 2 caller data, 3 cancel
     * command, 4 choice count, 5 confirm command, 6 title, 7 text, 8 owner, 9 progress mode, 10
     * progress text. The confirm command goes to the owner as owner.id-based event.
     */
    public static void openDialog(String title, String text, int confirmCmd, int cancelCmd, boolean locked, EventListener owner, GameScene dialog, String[] extra) {
        if (dialog == null)
            return;
        dialogSerial++;
        dialog.setData(0, new BooleanValue(locked));
        dialog.setData(1, new LongValue(0L));
        dialog.setData(2, dialog.getData(2));
        dialog.setData(3, new IntValue(cancelCmd));
        dialog.setData(4, new IntValue(extra == null ? 0 : extra.length));
        dialog.setData(5, new IntValue(confirmCmd));
        dialog.setData(6, new StringValue(title == null ? "" : title));
        dialog.setData(7, new StringValue(text == null ? "" : text));
        dialog.setData(8, owner);
        dialog.setData(9, new IntValue(0));
        dialog.setData(10, new StringValue(""));
        StringBuffer body = GameUtil.appendString(null, title == null ? "" : title);
        if (text != null && !text.equals("")) {
            GameUtil.appendString(body, "_");
            GameUtil.appendString(body, text);
        }
        setText(dialog, 1002, body.toString());
        boolean input = locked && extra == null;
        show(dialog, 1003, input);
        if (input)
            setText(dialog, 1003, "");
        Element choices = dialog.findElement(1006);
        if (extra != null && choices instanceof ItemList) {
            ((ItemList) choices).setItems(extra);
            ((ItemList) choices).resetScroll();
            dialog.reveal(1006);
        } else {
            dialog.hide(1006);
        }
        dialog.reveal(1004);
        show(dialog, 1005, cancelCmd != -1);
        if (dialog.findElement(1002) != null)
            dialog.centerChain(1002);
        dialog.focus(input ? 1003 : extra != null ? 1006 : 1004);
    }

    /** Panel 1 confirm: the confirm command goes to the owner, then the dialog closes. */
    public static void submitLogin(GameScene dialog) {
        finishDialog(dialog, 5);
    }

    /** Panel 1, button 1005: the cancel command goes to the owner, then the dialog closes. */
    public static void onLoginCommand(GameScene dialog) {
        finishDialog(dialog, 3);
    }

    private static void finishDialog(GameScene dialog, int slot) {
        // A running countdown takes no confirm; only back cancels it.
        if (dialog.getValue(9) != null && dialog.getValue(9).intValue() != 0 && slot == 5)
            return;
        int cmd = dialog.getValue(slot) == null ? -1 : dialog.getValue(slot).intValue();
        EventListener owner = (EventListener) dialog.getData(8);
        int serial = dialogSerial;
        if (cmd != -1 && owner != null) {
            owner.onElementEvent(cmd, dialog);
        }
        // The owner may have laid a new dialog (a progress) into this one; then it stays.
        if (serial == dialogSerial && ScreenStack.findByKind(1) == dialog) {
            ScreenStack.closeKind(1);
        }
    }

    /**
     * Runs each frame for panel 1. A dialog with a deadline (slot 1) shows the seconds left under
     * its progress text (slot 10) and, when the time is up, logs out (mode 1) or goes back to the
     * role list (mode 2).
     */
    public final void updateLoginHint(GameScene dialog) {
        Value deadline = dialog.getValue(1);
        if (!(deadline instanceof LongValue) || ((LongValue) deadline).value <= 0L)
            return;
        long left = ((LongValue) deadline).value - System.currentTimeMillis();
        int mode = dialog.getValue(9) == null ? 0 : dialog.getValue(9).intValue();
        if (left > 0L) {
            if (mode != 0) {
                StringBuffer b = GameUtil.appendString(null, dialog.getValue(10) == null ? "" : dialog.getValue(10).toString());
                GameUtil.appendLong(b, left / 1000L + 1L);
                setText(dialog, 1002, b.toString());
            }
            return;
        }
        ((LongValue) deadline).value = 0L;
        ScreenStack.closeKind(1);
        if (mode == 1) {
            GameSession.openPage("", false);
        } else if (mode == 2) {
            switchingRole = true;
            send(OP_ROLE_LIST, new ShortValue((short) getInstance().serverId));
        }
    }

    /**
     * A plain waiting dialog (command 127, no owner) shown while a request runs. The reply closes
     * it, or it closes by itself after 15 s; a cancellable one has a cancel button.
     */
    public final void setWaiting(boolean cancellable, String text) {
        GameScene dialog = ScreenStack.openDialog(text == null ? GameStrings.messages[375] + "..." : text, "", CMD_WAIT, cancellable ? CMD_WAIT : -1, false, null, null);
        if (dialog != null) {
            dialog.hide(1004);
            dialog.setData(1, new LongValue(System.currentTimeMillis() + 15000L));
        }
        GameView.setNetworkFlags(true, false);
    }

    /** Dialog result 12: the pending yes/no question was accepted. */
    public static void confirm() {
        confirmed = true;
        ScreenStack.closeKind(1);
    }

    /**
     * Team request 1023 sub 11 with a player's id: dialog result 14 answers the team question with
     * the player's own id, "组队" on a target asks that player to join.
     */
    public static void confirmWith(int playerId) {
        Packet.getInstance();
        Packet.send(1023, new ShortValue((short) 11), new IntValue(playerId));
        GameView.setNetworkFlags(true, false);
    }

    // ---------------------------------------------------------------- notice, panel 50

    /**
     * Lays a notice into panel 50: title in 50001, text in 50002. align holds the panel flags
     * (0x40 framed box, 0x20 any key closes it). Slot 0 is the closing time (0 = stays). Returns
     * the panel height.
     */
    public final int showNotice(String title, String text, int align, long ms, GameScene panel) {
        panel.setFlag(align, true);
        panel.setData(0, new LongValue(ms > 0L ? System.currentTimeMillis() + ms : 0L));
        panel.setData(1, new IntValue(align));
        int h = 12;
        Element t = panel.findElement(50001);
        if (t != null) {
            if (title == null || title.equals("")) {
                panel.hide(50001);
            } else {
                setText(panel, 50001, title);
                panel.reveal(50001);
                h += t.height + 4;
            }
        }
        Element body = panel.findElement(50002);
        if (body != null) {
            setText(panel, 50002, text == null ? "" : text);
            panel.reveal(50002);
            body.posY = (short) (panel.posY + h - 6);
            h += body.height;
        } else {
            h += GameStrings.fontHeight;
        }
        panel.height = h;
        return h;
    }

    /** Moves panel 50 and its children to y. */
    public final void setPanelY(int y, GameScene panel) {
        int dy = y - panel.posY;
        panel.posY = (short) y;
        for (int id = 50001; id <= 50002; id++) {
            Element e = panel.findElement(id);
            if (e != null)
                e.posY = (short) (e.posY + dy);
        }
    }

    /** Each frame while panel 50 is open: closes it on time, on a tap or after a key (timers[0]). */
    public final void handlePanel50Key(int code, GameScene panel) {
        Value end = panel.getValue(0);
        boolean close = timers[0] == 1L || code == 999;
        if (end instanceof LongValue && ((LongValue) end).value > 0L && System.currentTimeMillis() > ((LongValue) end).value)
            close = true;
        if (close) {
            timers[0] = 0L;
            ScreenStack.closeKind(50);
            GameMenu.getInstance().canPoll = true;
        }
    }

    // ---------------------------------------------------------------- scenes

    /** Every panel after its layout is read. */
    public final void onSceneOpened(int kind, GameScene panel) {
        switch (kind) {
        case 2:
            // A fresh login panel means the previous session is gone.
            sessionOpen = false;
            switchingRole = false;
            break;
        case 4:
            fillServers(panel);
            break;
        case 114:
        case 115:
            // Registering or changing the password from the login panel needs the connection the login would open.
            openSession();
            break;
        case 11:
            fillRoles(panel);
            break;
        case 48:
            mapCursor = null;
            break;
        case 45:
            // The item kinds: 全部 and the four that listFor filters by.
            ((ItemList) panel.findElement(45004)).setItems(ActionHandler.kindNames());
            selectPanel45(panel);
            break;
        default:
            break;
        }
    }

    /** Every panel when it is released. */
    public final void onSceneClosed(int kind) {
        switch (kind) {
        case 6:
            roleList = null;
            roleData = null;
            break;
        case 50:
            GameMenu.getInstance().canPoll = true;
            break;
        default:
            break;
        }
    }

    // ---------------------------------------------------------------- login, panel 2

    /** Hint line 2005 follows the focused field; the text from the layout is in slot 0. */
    public static void refreshLoginPanel(GameScene p) {
        if (p.findElement(2005) == null)
            return;
        if (p.right == 2003) {
            setText(p, 2005, GameStrings.messages[371]);
        } else if (p.right == 2004) {
            setText(p, 2005, GameStrings.messages[372]);
        } else if (p.getValue(0) != null) {
            setText(p, 2005, p.getValue(0).toString());
        }
    }

    public static int getPendingServer() {
        return pendingServer;
    }

    /** The server of the last session is chosen again once the next login succeeds. */
    public static void applyPendingServer(GameScene p) {
        autoServer = pendingServer;
        pendingServer = -1;
        if (p.findElement(2006) != null && !getInstance().serverName.equals(""))
            p.setItemText(2006, GameStrings.messages[401] + ":" + getInstance().serverName);
    }

    /**
     * Confirm on the login panel: a field opens the login input form, 2021 the network mode
     * dialog, 2015 toggles its option, 2008 opens registration (114), 2009 the password change
     * (115), anything else logs in.
     */
    public final void confirmLoginPanel(GameScene p) {
        if (p.right == 2008) {
            openSecurity(0);
            return;
        }
        if (p.right == 2009) {
            ScreenStack.createPanel(115);
            return;
        }
        if (p.right == 2003 || p.right == 2004) {
            InputForm.showLogin(GameStrings.messages[370], p);
            return;
        }
        if (p.right == 2021) {
            String[] labels = {GameStrings.messages[351], GameStrings.messages[352], GameStrings.serverPaths[4]};
            ScreenStack.openDialog(GameStrings.actionLabels[95], "", p.id + 4, -1, false, p, labels);
            return;
        }
        if (p.right == 2015) {
            LocalPlayer.bitFlags ^= 64;
            MenuItem item = (MenuItem) p.findElement(2015);
            item.setText((LocalPlayer.bitFlags & 64) != 0 ? GameUtil.replaceAll(item.getText(), "\u221a", "  ") : GameUtil.replaceAll(item.getText(), "  ", "\u221a"));
            GameSession.saveSettings();
            return;
        }
        String account = text(p, 2003).trim();
        String password = text(p, 2004);
        if (account.equals("")) {
            ScreenStack.showTip(GameStrings.messages[376]);
            p.focus(2003);
            return;
        }
        if (!GameUtil.isAlphanumeric(account)) {
            ScreenStack.showTip(GameStrings.messages[377]);
            p.focus(2003);
            return;
        }
        if (password.equals("")) {
            ScreenStack.showTip(GameStrings.messages[378]);
            p.focus(2004);
            return;
        }
        if (!GameUtil.isAlphanumeric(password)) {
            ScreenStack.showTip(GameStrings.messages[379]);
            p.focus(2004);
            return;
        }
        savedAccount = account;
        savedPassword = password;
        ActionHandler.loginPassword = password;
        // Saved as "2|account|password|0|0|last login|label", read back when panel 2 opens.
        lastLoginTime = now();
        GameUtil.reportEvent(account, (LocalPlayer.bitFlags & 64) != 0 ? "" : password, lastLoginTime, serverName);
        openSession();
        Packet.getInstance();
        Packet.send(OP_LOGIN, new StringValue(account), new StringValue(password), new ByteValue(GameSession.connectionType));
        GameView.setNetworkFlags(true, true);
    }

    /** Opens the login session once: the connection for the login and registration requests. */
    private static void openSession() {
        if (sessionOpen)
            return;
        GameSession.getInstance().connect();
        // connect opens the game connection on the socket; mode 0 (Wap低速) takes it over HTTP.
        if (GameSession.connectionType == 0)
            GameSession.getInstance().reconnect();
        sessionOpen = true;
    }

    /** Id+2 on panels 2 and 4: opens the announcement overlay (id 16 of the panel). */
    public static void showAnnouncement() {
        GameScene p = ScreenStack.findByKind(4);
        if (p == null)
            p = ScreenStack.findByKind(2);
        if (p != null && p.findElement(p.id + 16) != null) {
            p.reveal(p.id + 16);
            p.focus(p.id + 16);
        }
    }

    /** The network mode dialog: 2 Wap high speed, 1 Net high speed, 0 Wap low speed (HTTP). */
    public static void setSoundLevel(int level) {
        setNetworkState(level);
        ScreenStack.showTip(level == 0 ? GameStrings.serverPaths[4] : GameStrings.messages[level == 1 ? 352 : 351]);
        if (sessionOpen) {
            GameSession.getInstance().reconnect();
        }
    }

    /** The network mode, kept for the next run: the probe's result (1 direct, 2 through the gateway) or the dialog's choice. */
    public static void setNetworkState(int state) {
        GameSession.connectionType = (byte) state;
        StoreUtil.saveString(GameStrings.netSetResource, 1, Integer.toString(state));
    }

    /** Reply to OP_LOGIN: byte result (0 = accepted), string message. */
    public static void onLoginReply(Packet body) {
        GameView.setNetworkFlags(false, false);
        if (body.getByte(0) != 0) {
            String msg = body.getString(1);
            ScreenStack.showTip(msg == null || msg.equals("") ? GameStrings.messages[583] : msg);
            return;
        }
        send(OP_SERVER_LIST, new ByteValue((byte) 0));
    }

    // ---------------------------------------------------------------- servers, panel 4

    /** Reply to OP_SERVER_LIST: short n, then n x (short id, string name, byte state). */
    public static void onServerList(Packet body) {
        AppState a = getInstance();
        GameView.setNetworkFlags(false, false);
        a.servers.removeAllElements();
        int n = body.getShort(0);
        for (int i = 0; i < n; i++) {
            a.servers.addElement(new Value[]{new IntValue(body.getShort(1 + i * 3)), new StringValue(body.getString(2 + i * 3)), new ByteValue(body.getByte(3 + i * 3))});
        }
        // A server from the last session is taken without showing the list.
        if (autoServer != -1) {
            for (int i = 0; i < a.servers.size(); i++) {
                Value[] server = (Value[]) a.servers.elementAt(i);
                if (server[0].intValue() == autoServer) {
                    autoServer = -1;
                    a.selectServer(i);
                    return;
                }
            }
            autoServer = -1;
        }
        GameScene p = ScreenStack.findByKind(4);
        if (p == null) {
            p = ScreenStack.show(4, (byte) 2, new GameScene());
        } else {
            a.fillServers(p);
        }
        if (p != null)
            p.setTitle(GameStrings.messages[401]);
    }

    private void fillServers(GameScene p) {
        Element list = p.findElement(4003);
        if (!(list instanceof ItemList))
            return;
        String[] names = new String[servers.size()];
        for (int i = 0; i < names.length; i++) {
            Value[] server = (Value[]) servers.elementAt(i);
            names[i] = server[1].toString();
        }
        ((ItemList) list).setItems(names);
        p.focus(4003);
    }

    private void selectServer(int index) {
        Value[] server = (Value[]) servers.elementAt(index);
        serverId = server[0].intValue();
        serverName = server[1].toString();
        pendingServer = serverId;
        send(OP_ROLE_LIST, new ShortValue((short) serverId));
    }

    /** Confirm on panel 4: asks the chosen server for the role list; id+103 asks before leaving the program. */
    public static void confirmServerList(GameScene p) {
        if (p.right == p.id + 103) {
            ScreenStack.openDialog("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", "", p.id + 103, -1, false, p, null);
            return;
        }
        AppState a = getInstance();
        Element list = p.findElement(4003);
        if (!(list instanceof ItemList) || a.servers.size() == 0)
            return;
        int i = ((ItemList) list).getSelectedIndex();
        if (i >= 0 && i < a.servers.size())
            a.selectServer(i);
    }

    /** Popup on panel 4: "选择" takes the server, "查看" opens the announcement. */
    public final void detailServer(GameScene p) {
        String label = GameSession.getHeaderText(10);
        if (label.equals(GameStrings.menuLabels[9]) || label.equals(GameStrings.actionLabels[6])) {
            confirmServerList(p);
        } else if (label.equals(GameStrings.actionLabels[2])) {
            showAnnouncement();
        }
    }

    // ---------------------------------------------------------------- roles, panels 10 and 11

    /**
     * Reply to OP_ROLE_LIST, and to creating and deleting a role: byte n, then n x (int id, string
     * name, short level, int look).
     */
    public static void onRoleList(Packet body) {
        AppState a = getInstance();
        GameView.setNetworkFlags(false, false);
        a.roles.removeAllElements();
        int n = body.getByte(0);
        for (int i = 0; i < n; i++) {
            int k = 1 + i * 4;
            a.roles.addElement(new Value[]{new IntValue(body.getInt(k)), new StringValue(body.getString(k + 1)), new ShortValue(body.getShort(k + 2)), new IntValue(body.getInt(k + 3))});
        }
        // Switching roles leaves the game: every panel, the HUD included, is released.
        byte flags = switchingRole ? (byte) 2 : (byte) 3;
        if (switchingRole) {
            switchingRole = false;
            GameState.resetState(true);
        }
        ScreenStack.closeKind(4);
        ScreenStack.closeKind(10);
        if (a.roles.size() == 0) {
            ScreenStack.closeKind(11);
            ScreenStack.show(10, flags, new GameScene());
            return;
        }
        GameScene p = ScreenStack.findByKind(11);
        if (p == null) {
            ScreenStack.show(11, flags, new GameScene());
        } else {
            a.fillRoles(p);
        }
    }

    /** Role slots 11005-11009: name and level, an empty slot offers creation. */
    private void fillRoles(GameScene p) {
        int first = -1;
        for (int i = 0; i < 5; i++) {
            int id = 11005 + i;
            if (p.findElement(id) == null)
                continue;
            if (i < roles.size()) {
                Value[] role = (Value[]) roles.elementAt(i);
                p.setItemText(id, role[1].toString() + " Lv" + role[2].intValue());
                p.reveal(id);
                if (first == -1)
                    first = id;
            } else if (i == roles.size()) {
                p.setItemText(id, GameStrings.menuLabels[57]);
                p.reveal(id);
            } else {
                p.hide(id);
            }
        }
        p.focus(first != -1 ? first : 11005);
        updatePanel11(p);
    }

    /** The role of the slot focused last (11005-11009): the one to enter or delete, null on an empty slot. */
    private Value[] chosenRole(GameScene p) {
        if (p.right >= 11005 && p.right <= 11009)
            selection = p.right - 11005;
        return selection < roles.size() ? (Value[]) roles.elementAt(selection) : null;
    }

    /** Focus change on panel 11: the level of the chosen role in 11099. */
    public final void updatePanel11(GameScene p) {
        Value[] role = chosenRole(p);
        Element level = p.findElement(11099);
        if (level instanceof work.widget.GlyphLabel) {
            ((work.widget.GlyphLabel) level).setText(role == null ? "0" : Integer.toString(role[2].intValue()));
        }
        if (p.findElement(11004) instanceof MenuItem) {
            ((MenuItem) p.findElement(11004)).setIcon(new ImageCache(6070000));
        }
    }

    /** Confirm on panel 11: enters the game with the focused role, or opens creation; 11014 asks before leaving for the site (id+13). */
    public final void confirmPanel11(GameScene p) {
        if (p.right == 11004) {
            GameSession.showOptionsFor(new String[]{GameStrings.actionLabels[41], GameStrings.actionLabels[1]}, p);
            return;
        }
        if (p.right == 11014) {
            ScreenStack.openDialog(GameStrings.messages[400], "", p.id + 13, -1, false, p, null);
            return;
        }
        Value[] role = chosenRole(p);
        if (role == null) {
            if (roles.size() < 5)
                ScreenStack.show(10, (byte) 3, new GameScene());
            return;
        }
        send(OP_ENTER_GAME, new IntValue(role[0].intValue()));
    }

    /** Popup on panel 11: "删除" asks first, "确定" then deletes the chosen role. */
    public final void detailPanel11(GameScene p) {
        String label = GameSession.getHeaderText(10);
        Value[] role = chosenRole(p);
        if (label.equals(GameStrings.actionLabels[41])) {
            if (role != null) {
                ScreenStack.showTip(GameStrings.messages[428]);
                GameSession.showOptionsFor(new String[]{GameStrings.actionLabels[6], GameStrings.actionLabels[142]}, p);
            }
        } else if (label.equals(GameStrings.actionLabels[6]) && role != null) {
            send(OP_DELETE_ROLE, new IntValue(role[0].intValue()));
        }
    }

    /** Focus on look 10001-10016 (8 male, 8 female) chooses it; 10017 shows the look image 6070000, whose id gives no frame width. */
    public final void showRolePreview(GameScene p, int id, Value unused) {
        if (id < 10001 || id > 10016)
            return;
        createLook = id - 10001;
        if (p.findElement(10017) instanceof MenuItem)
            ((MenuItem) p.findElement(10017)).setIcon(new ImageCache(6070000));
    }

    /**
     * Id+15 on panel 10, the result of the name dialog: the name typed there (1003) goes into
     * field 10020; an empty one is replaced by a random name.
     */
    public final void randomizeRole(GameScene p) {
        GameScene dialog = ScreenStack.findByKind(1);
        String typed = dialog == null || dialog.findElement(1003) == null ? "" : dialog.findElement(1003).getText().trim();
        if (!typed.equals("")) {
            setText(p, 10020, typed);
            return;
        }
        String first = "\u674e\u738b\u5f20\u5218\u9648\u6768\u8d75\u9ec4\u5468\u5434\u6797\u4f55";
        String second = "\u4e91\u98ce\u9038\u5929\u5251\u5fc3\u661f\u9f99\u6708\u96ea\u5c71\u7fbd\u8f69\u5c18";
        StringBuffer b = new StringBuffer();
        b.append(first.charAt(Math.abs(random.nextInt()) % first.length()));
        b.append(second.charAt(Math.abs(random.nextInt()) % second.length()));
        b.append(second.charAt(Math.abs(random.nextInt()) % second.length()));
        setText(p, 10020, b.toString());
    }

    /** Confirm on panel 10: sends the new role (name, sex, look). */
    public final void confirmCreateRole(GameScene p) {
        if (p.right >= 10001 && p.right <= 10016)
            showRolePreview(p, p.right, null);
        if (p.right == 10020) {
            // The name dialog (confirm command 10015) takes typed text through the input form; the
            // dialog's input is numeric unless set to text, as for the pet name (PetPanel).
            GameScene dialog = ScreenStack.openDialog(GameStrings.messages[151], "", p.id + 15, -1, true, p, null);
            if (dialog != null)
                ((TextInput) dialog.findElement(1003)).setInputMode(2);
            return;
        }
        String name = text(p, 10020).trim();
        if (name.equals("")) {
            ScreenStack.showTip(GameStrings.messages[152]);
            return;
        }
        Packet.getInstance();
        // Looks 0-7 are male (1x0000), 8-15 female (2x0000).
        Packet.send(OP_CREATE_ROLE, new StringValue(name), new IntValue((createLook < 8 ? 100000 : 200000) + (createLook % 8 + 1) * 10000));
        GameView.setNetworkFlags(true, false);
    }

    /** Back on panel 10: to the role list when there are roles, else to the login panel. */
    public static void cancelCreateRole(GameScene p) {
        ScreenStack.closeKind(10);
        if (getInstance().roles.size() == 0)
            GameSession.openPage("", false);
        else if (ScreenStack.findByKind(11) == null)
            ScreenStack.show(11, (byte) 3, new GameScene());
    }

    // ---------------------------------------------------------------- register, panel 114

    /** Confirm on panel 114: a field opens the input form, the agreement 114011 toggles. */
    public static void confirmPanel114(GameScene p) {
        if (p.right >= 114007 && p.right <= 114009) {
            InputForm.show(GameStrings.messages[375], 13, 512, text(p, p.right), p);
            return;
        }
        if (p.right == 114011) {
            MenuItem agree = (MenuItem) p.findElement(114011);
            // An empty target means the agreement is accepted.
            agree.target = agree.target.equals("") ? "0" : "";
            agree.setText(agree.target.equals("") ? "\u221a" + GameStrings.messages[260] : GameStrings.messages[260]);
        }
    }

    /** Register packet (1055 on the login screen, 1097 for a guest in the game) from accountFields. */
    public static ValueWriter buildPacket(int opcode) {
        ValueWriter w = new ValueWriter();
        w.beginPacket(opcode);
        for (int i = 0; i < accountFields.length; i++)
            w.writeString(accountFields[i]);
        return w;
    }

    /** Reply to 1055 and 1097: byte result (0 = done), string message. The new account fills panel 2. */
    public static void onRegisterReply(Packet body) {
        AppState a = getInstance();
        GameView.setNetworkFlags(false, false);
        ScreenStack.closeKind(1);
        loginPending = false;
        String msg = body.getString(1);
        if (msg != null && !msg.equals(""))
            ScreenStack.showTip(msg);
        if (body.getByte(0) != 0 || accountFields == null)
            return;
        GameUtil.reportLog(accountFields[0], accountFields[1]);
        GameUtil.reportEvent(accountFields[0], accountFields[1], now(), a.serverName);
        a.savedAccount = accountFields[0];
        a.savedPassword = accountFields[1];
        ScreenStack.closeKind(114);
        GameScene login = ScreenStack.findByKind(2);
        if (login != null) {
            login.setFieldText(2003, a.savedAccount);
            login.setFieldText(2004, a.savedPassword);
        }
    }

    /** Registration: mode 0 from the login panel (1055), 1 guest registration from the game menu (1097), in slot 0. */
    public static void openSecurity(int mode) {
        GameScene p = ScreenStack.createPanel(114);
        if (p != null)
            p.setData(0, new IntValue(mode));
    }

    // ---------------------------------------------------------------- server forms, panel 6

    /** Server form 6005: 0 adds a text line, 3 a choice, 2 the input prompt, 1 ends the form. */
    public final void updateBinding(int mode, byte cmd, String content) {
        if (roleList == null)
            roleList = new Vector(5);
        if (roleData == null)
            roleData = new Vector();
        formCommand = cmd;
        switch (mode) {
        case 0:
            roleList.addElement(content);
            break;
        case 3:
            roleData.addElement(content);
            break;
        case 2:
            roleList.addElement(content);
            break;
        default:
            break;
        }
    }

    /** Lays the collected form into panel 6: text lines in 6003, choices in 6004, input 6005. */
    public final void fillForm(GameScene p) {
        StringBuffer b = GameUtil.appendString(null, "");
        for (int i = 0; roleList != null && i < roleList.size(); i++) {
            if (i > 0)
                GameUtil.appendString(b, "_");
            GameUtil.appendString(b, (String) roleList.elementAt(i));
        }
        setText(p, 6003, b.toString());
        Element choices = p.findElement(6004);
        if (choices instanceof ItemList && roleData != null && roleData.size() > 0) {
            String[] labels = new String[roleData.size()];
            roleData.copyInto(labels);
            ((ItemList) choices).setItems(labels);
            p.reveal(6004);
            p.focus(6004);
        } else {
            p.hide(6004);
            p.focus(6005);
        }
    }

    /** Panel 6: confirm answers the form (2032 with the form's command), back closes it. */
    public final void handleRoleSelect(GameScene p, int skey) {
        if (skey == GameStrings.keyCodes[0]) {
            ScreenStack.closeKind(6);
            return;
        }
        if (p.right == 6005) {
            InputForm.show(GameStrings.messages[375], 20, 0, text(p, 6005), p);
            return;
        }
        Element choices = p.findElement(6004);
        int choice = choices instanceof ItemList && choices.isVisible() ? ((ItemList) choices).getSelectedIndex() : 0;
        Packet.getInstance();
        Packet.send(2032, new ShortValue((short) 0), new ShortValue((short) 0), new IntValue(formCommand), new ShortValue((short) 0), new ByteValue((byte) choice), new ByteValue((byte) 102), new StringValue(text(p, 6005)));
        GameView.setNetworkFlags(true, false);
        ScreenStack.closeKind(6);
    }

    // ---------------------------------------------------------------- HUD

    /** Team state of the local player: 0 none, 1 in a team. */
    public static byte getTeamState() {
        return (byte) (GameState.sessionList != null && GameState.sessionList.size() > 0 ? 1 : 0);
    }

    /** Whether the unit id is a member of the player's team. */
    public static boolean isMarked(int id) {
        for (int i = GameState.sessionList == null ? -1 : GameState.sessionList.size() - 1; i >= 0; i--) {
            Value[] member = (Value[]) GameState.sessionList.elementAt(i);
            if (member[0].intValue() == id)
                return true;
        }
        return false;
    }

    /** A team member changed: 3 HP, 4 MP, 6 kills, 7 level. Applied by refreshMembers. */
    public static void sendUnitEvent(int id, int code, int value) {
        for (int i = queue.size() - 1; i >= 0; i--) {
            int[] e = (int[]) queue.elementAt(i);
            if (e[0] == id && e[1] == code) {
                e[2] = value;
                return;
            }
        }
        queue.addElement(new int[]{id, code, value});
    }

    /** Applies queued member changes to the team rows {id, name, level, maxHp, hp, rank, mp, maxMp}. */
    public final void refreshMembers() {
        while (queue.size() > 0) {
            int[] e = (int[]) queue.elementAt(0);
            queue.removeElementAt(0);
            for (int i = GameState.sessionList.size() - 1; i >= 0; i--) {
                Value[] member = (Value[]) GameState.sessionList.elementAt(i);
                if (member[0].intValue() != e[0])
                    continue;
                int column = e[1] == 3 ? 4 : e[1] == 4 ? 6 : e[1] == 7 ? 2 : -1;
                if (column != -1 && column < member.length)
                    member[column].setValue(e[2]);
            }
        }
    }

    /** Team panel 43 with no team rows known here: the members come as pages of 1023 sub 18, as in a team. */
    public static void openTeamPanel() {
        GameMenu.openDialog(null, -1, 0, 2);
    }

    /** Focus change on panel 43: a member's row shows whether kick and lead apply. */
    public final void updatePanel43(GameScene p) {
        Element cell = GameScene.findChild(p, 43015, 1001);
        boolean other = cell != null && cell.right != getPlayerId() && cell.right > 0;
        show(p, 43005, other);
        show(p, 43006, other);
    }

    public static int getPlayerId() {
        return GameState.localPlayer != null ? GameState.localPlayer.getId() : -1;
    }

    /** Per frame with auto attack on and no team: the nearest monster becomes the target. */
    public final void autoAct() {
        LocalPlayer player = GameState.localPlayer;
        if (player == null || GameState.lastTarget != null || GameState.monsterList == null)
            return;
        Unit best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = GameState.monsterList.size() - 1; i >= 0; i--) {
            Unit u = (Unit) GameState.monsterList.elementAt(i);
            if (u == player || isMarked(u.getId()))
                continue;
            int d = Math.abs(u.tileX - player.tileX) + Math.abs(u.tileY - player.tileY);
            if (d < bestDistance) {
                bestDistance = d;
                best = u;
            }
        }
        if (best != null) {
            GameState.lastTarget = best;
            GameSession.handleInput(best);
        }
    }

    /** Auto-target settings: 3 only hostile players, 4 any player (bits of LocalPlayer.bitFlags). */
    public final boolean checkFlag(int n) {
        return (LocalPlayer.bitFlags & (1 << n)) != 0;
    }

    /** A new map: the map panel's cursor is dropped. */
    public final void resetLayers() {
        mapCursor = null;
    }

    /** A unit leaves the visible list. */
    public static void detachUnit(MapUnit unit) {
        if (GameState.lastTarget == unit && !unit.isActive())
            GameState.lastTarget = null;
    }

    /** 3: arrived at the chosen NPC, so it is talked to. */
    public final void setScreen(int mode) {
        if (mode == 3 && GameState.lastTarget != null)
            GameSession.handleInput(GameState.lastTarget);
    }

    /** Picking up one's own drop (0, kind): take it. */
    public static void clearStatesTarget(int action, int kind) {
        Packet.getInstance();
        Packet.send(1127, new ByteValue((byte) action), new IntValue(kind));
        GameView.setNetworkFlags(true, false);
    }

    private void openNearby(int tab) {
        GameScene p = ScreenStack.createPanel(39);
        if (p == null)
            return;
        Element tabs = p.findElement(39002);
        if (tabs instanceof ItemList) {
            ((ItemList) tabs).setItems(new String[]{GameStrings.menuLabels[18], GameStrings.menuLabels[17]});
            ((ItemList) tabs).selectLabel(tab);
        }
        ActionHandler.handlePanel39(p, true);
        p.focus(39003);
    }

    /**
     * The nearby list (panel 39) when nothing is selected: tab `selection` (0 NPCs), or the
     * units around for auto battle (5).
     */
    public final void openPanel(int which) {
        openNearby(which == 5 ? 1 : selection > 1 ? 0 : selection);
    }

    /** System menu: nearby players (0), or the destinations of auto pathing (1) in panel 88. */
    public final void selectChannel(int which) {
        if (which == 0) {
            openNearby(1);
            return;
        }
        GameMenu.openPaged(88, 88005, 1403, 8, GameStrings.actionLabels[79]);
    }

    /** Map cell to minimap cell: the cursor of the map panel follows the chosen cell. */
    public final Segment adjustPoint(Segment cell) {
        if (cell == null)
            return null;
        TileMap map = TileMap.getInstance();
        int x = Math.max(0, Math.min(cell.column, map.cols - 1));
        int y = Math.max(0, Math.min(cell.row, map.rows - 1));
        mapCursor = new Segment(x, y);
        return mapCursor;
    }

    // ---------------------------------------------------------------- openers

    /**
     * Character panel 7 (tab 0, sub 0 attributes in 7008; sub 2 equipment in 7012); 10 another
     * player's profile in 8008. The grid pages 1510 (sub+1, or 5) with the id; data 0 sub, 1 id,
     * 2 the text GameState clears, 4 the shown one of 7045/7046 (commands id+4, id+5).
     */
    public static void openProfile(GameScene owner, int tab, int sub, IntValue id) {
        GameScene p = ScreenStack.createPanel(tab == 10 ? 8 : 7);
        if (p == null)
            return;
        p.setData(0, new IntValue(sub));
        p.setData(1, id);
        p.setData(2, new StringValue(""));
        p.setData(3, null);
        p.setData(4, new IntValue(7045));
        int grid = tab == 10 ? 8008 : sub == 2 ? 7012 : 7008;
        if (tab != 10)
            p.hide(sub == 2 ? 7008 : 7012);
        p.focus(grid);
        p.initSlots(grid, 1510, tab == 10 ? 5 : sub + 1, ((GridWidget) p.findElement(grid)).getRowCount(), new Value[]{id});
        p.changePage(0);
    }

    /** Records lists 0..3 (events, dungeon, announcements, activity) in panel 15 as pages of 1157. */
    public static void openRecords(GameScene owner, int kind, int page) {
        GameScene p = GameMenu.openPaged(15, 15005, 1157, kind, null);
        if (p != null)
            p.setData(0, new IntValue(kind));
    }

    /** Social tabs (0 friends, 3 farm friends, 5 sworn) in panel 12 as pages of 1132. */
    public static void openTab(GameScene owner, int tab) {
        GameScene p = GameMenu.openPaged(12, 12004, 1132, tab == 0 ? 15 : tab == 3 ? 28 : 47, null);
        if (p != null)
            p.setData(0, new IntValue(tab));
    }

    /** Guild skills store: panel 56 as pages of the request. */
    public static void openStore(GameScene owner, int kind, int page) {
        GameScene p = GameMenu.openPaged(56, 56003, 1521, page, null);
        if (p != null)
            p.setData(0, new IntValue(kind));
    }

    /** Search area panel 16: pages of what the area holds (1403 sub 9), under its title 搜索区域. */
    public static void openContacts(GameScene owner, int kind) {
        GameScene p = GameMenu.openPaged(16, 16005, 1403, 9, GameStrings.menuLabels[54]);
        if (p != null)
            p.setData(0, new IntValue(kind));
    }

    /** World map panel 48. */
    public final void openSearch(GameScene owner) {
        GameScene p = ScreenStack.createPanel(48);
        if (p != null) {
            p.setData(0, null);
            p.setData(1, null);
            p.setData(2, null);
            p.setData(3, null);
        }
    }

    /**
     * Question dialog whose confirm sends the request values (1205/7: lock the account). The lock's
     * state is asked (1205/0); its answer gives the text and, on a locked account, the unlock (Protocol).
     */
    public static GameScene openQuery(GameScene owner, String title, String text, Value[] request) {
        GameScene p = ScreenStack.createPanel(46);
        if (p != null) {
            p.setData(0, new StringValue(title));
            p.setData(1, request);
            setText(p, 46002, text);
            Packet.getInstance();
            Packet.send(1205, new ShortValue((short) 0));
            GameView.setNetworkFlags(true, false);
        }
        return p;
    }

    // ---------------------------------------------------------------- in-game panels

    public final void updatePanel7(GameScene p) {
        // Points left show in 7006; the grid's cell 6 holds them.
        Element cell = GameScene.findChild(p, 7008, 6);
        if (cell != null && p.findElement(7006) != null)
            p.setItemText(7006, Integer.toString(cell.right));
    }

    /** Confirm on 7 and 8: the amount dialog for the focused attribute row. */
    public final void confirmPanel8(GameScene p) {
        ScreenStack.openDialog(GameStrings.messages[194], "", p.id + 1, -1, true, p, null);
    }

    /** Command 1930000000 on panels 7 and 8: a picked item is applied to the pet (1128). */
    public final void applyPanel8(GameScene p) {
        Vector picked = ActionHandler.getInstance().getPickedItems();
        if (picked == null || picked.size() == 0)
            return;
        work.game.ItemRecord item = (work.game.ItemRecord) picked.elementAt(0);
        Packet.getInstance();
        Packet.send(1130, new ByteValue((byte) 2), new IntValue(item.typeId), new ByteValue((byte) 0));
        GameView.setNetworkFlags(true, false);
    }

    /** Popup on panels 7/8: "使用" uses the points, "返回" closes. */
    public final void detailPanel8(GameScene p) {
        String label = GameSession.getHeaderText(10);
        if (label.equals(GameStrings.actionLabels[3]))
            confirmPanel8(p);
        else if (label.equals(GameStrings.actionLabels[1]))
            ScreenStack.closeKind(p.id / 1000);
    }

    /** Friends list: confirm offers private chat, view and delete. */
    public static void confirmPanel12(GameScene p) {
        GameMenu.options(p, 12004, new String[]{GameStrings.actionLabels[12], GameStrings.actionLabels[2], GameStrings.actionLabels[41]});
    }

    public final void commandPanel12(int command, GameScene p) {
        Element cell = GameMenu.row(p, 12004);
        if (cell == null)
            return;
        if (command == 1789450000) {
            String label = GameSession.getHeaderText(10);
            if (label.equals(GameStrings.actionLabels[12])) {
                ActionHandler.getInstance().startChat(cell.getText(), "");
            } else if (label.equals(GameStrings.actionLabels[2])) {
                openProfile(null, 10, 0, new IntValue(cell.right));
            } else if (label.equals(GameStrings.actionLabels[41])) {
                ScreenStack.openDialog(GameStrings.messages[162] + cell.getText() + GameStrings.messages[163], "", p.id + 1, -1, false, p, null);
            }
        } else if (command == p.id + 1) {
            Packet.getInstance();
            Packet.send(1019, new ShortValue((short) 11), new IntValue(cell.right), new StringValue(""));
            GameScene.refreshPage(12, 12004);
        }
    }

    /** Records: confirm opens the focused entry's page (1157 sub 3). */
    public static void confirmPanel15(GameScene p) {
        Element cell = GameScene.findChild(p, 15005, 1000);
        if (cell != null && cell.right > 0) {
            Packet.getInstance();
            Packet.send(1157, new ShortValue((short) 3), new IntValue(getPlayerId()), new IntValue(cell.right));
            GameView.setNetworkFlags(true, false);
        }
    }

    public final void detailPanel15(GameScene p) {
        if (GameSession.getHeaderText(10).equals(GameStrings.actionLabels[2]))
            confirmPanel15(p);
    }

    /** Search area: confirm walks to the row's NPC or unit (right = its id), as the pathing menu that opens it does. */
    public static void confirmPanel16(GameScene p) {
        Element cell = GameMenu.row(p, 16005);
        ScreenStack.closeKind(16);
        MapUnit unit = cell == null ? null : GameState.findMapObject(cell.right);
        if (unit == null && cell != null)
            unit = GameState.findMonster(cell.right);
        if (unit != null)
            TileMap.autoWalk(unit, null);
    }

    /**
     * Trade: the money row of 20004 asks for the amount (id+1), its other rows and 20022 take
     * items from the picker (1930000000 comes back), anything else locks the offer.
     */
    public final void confirmPanel20(GameScene p) {
        if (p.right == 20004 && ((GridWidget) p.findElement(20004)).getCursorRow() == 0) {
            ScreenStack.openDialog(GameStrings.messages[122], "", p.id + 1, -1, true, p, null);
            return;
        }
        if (p.right == 20004 || p.right == 20022) {
            ActionHandler.openPicker(p);
            return;
        }
        ActionHandler.getInstance().confirmTrade(p);
    }

    public final void detailPanel20(GameScene p) {
        String label = GameSession.getHeaderText(10);
        if (label.equals(GameStrings.actionLabels[6]))
            ActionHandler.getInstance().confirmTrade(p);
        else if (label.equals(GameStrings.actionLabels[142]))
            ActionHandler.cancelTrade(p);
    }

    /** Panel 45 choice: reloads its grid with the chosen kind. */
    public final void selectPanel45(GameScene p) {
        ActionHandler.getInstance().loadItemList(p, 45003, 45004, 0, -1);
    }

    public final void confirmPanel45(GameScene p) {
        GameMenu.options(p, 45003, new String[]{GameStrings.actionLabels[43], GameStrings.actionLabels[1]});
    }

    public final void detailPanel45(GameScene p) {
        Element cell = GameScene.findChild(p, 45003, 1000);
        if (cell != null && GameSession.getHeaderText(10).equals(GameStrings.actionLabels[43]))
            ActionHandler.showItemInfo(cell.right);
    }

    // ---------------------------------------------------------------- map panel 48

    /** Arrow keys move the cursor over the map, confirm walks there. */
    public static void handleMapKey(GameScene p, short skey, short key) {
        AppState a = getInstance();
        LocalPlayer player = GameState.localPlayer;
        if (player == null)
            return;
        if (a.mapCursor == null)
            a.mapCursor = new Segment(player.tileX, player.tileY);
        if (key == GameStrings.keyCodes[2])
            a.mapCursor.column--;
        else if (key == GameStrings.keyCodes[3])
            a.mapCursor.column++;
        else if (key == GameStrings.keyCodes[4])
            a.mapCursor.row--;
        else if (key == GameStrings.keyCodes[5])
            a.mapCursor.row++;
        a.adjustPoint(a.mapCursor);
        TileMap.getInstance().centerOn(a.mapCursor.column * TileMap.tileWidth, a.mapCursor.row * TileMap.tileHeight);
        if (skey == GameStrings.keyCodes[6] || skey == GameStrings.keyCodes[1]) {
            player.commitRoute(a.mapCursor.column, a.mapCursor.row, false, null);
            ScreenStack.closeKind(48);
        }
    }

    /** Cursor frame and player mark over the map view. */
    public static void paintMap(Graphics g, GameScene p) {
        AppState a = getInstance();
        LocalPlayer player = GameState.localPlayer;
        TileMap map = TileMap.getInstance();
        if (player != null) {
            g.setColor(0xFF0000);
            g.fillRect(player.tileX * TileMap.tileWidth - map.cameraX + 4, player.tileY * TileMap.tileHeight - map.cameraY + 4, 8, 8);
        }
        if (a.mapCursor != null) {
            g.setColor(0xFFFFFF);
            g.drawRect(a.mapCursor.column * TileMap.tileWidth - map.cameraX, a.mapCursor.row * TileMap.tileHeight - map.cameraY, TileMap.tileWidth, TileMap.tileHeight);
        }
    }

    public final void detailMap(GameScene p) {
        if (GameSession.getHeaderText(10).equals(GameStrings.actionLabels[79]) && mapCursor != null && GameState.localPlayer != null)
            GameState.localPlayer.commitRoute(mapCursor.column, mapCursor.row, false, null);
    }

    /** Command 1970000000 on the map: back to the player's position. */
    public final void extraMap(GameScene p) {
        mapCursor = null;
        if (GameState.localPlayer != null)
            TileMap.getInstance().centerOn(GameState.localPlayer.tileX * TileMap.tileWidth, GameState.localPlayer.tileY * TileMap.tileHeight);
    }

    public static void selectPanel88(GameScene p) {
        p.changePage(0);
    }

    /** Map list: confirm travels to the focused map (1403 sub 6). */
    public static void confirmPanel88(GameScene p) {
        Element cell = GameScene.findChild(p, 88005, 1000);
        if (cell != null && cell.right > 0) {
            Packet.getInstance();
            Packet.send(1403, new ShortValue((short) 6), new IntValue(cell.right), new IntValue(cell.bottom));
            GameView.setNetworkFlags(true, false);
            ScreenStack.closeKind(88);
        }
    }

    public final void detailPanel88(GameScene p) {
        if (GameSession.getHeaderText(10).equals(GameStrings.actionLabels[79]))
            confirmPanel88(p);
    }

    /** Event rules: confirm closes. */
    public final void confirmPanel89(GameScene p) {
        ScreenStack.closeKind(89);
    }

    // ---------------------------------------------------------------- recipes, 56 and 57

    public static void confirmPanel56(GameScene p) {
        GameMenu.options(p, 56003, new String[]{GameStrings.menuLabels[97], GameStrings.actionLabels[2]});
    }

    /** Popup on 56: "制作" opens crafting 57 for the recipe (1521 sub 16 fills it). */
    public static void detailPanel56(GameScene p) {
        Element cell = GameScene.findChild(p, 56003, 1000);
        if (cell == null)
            return;
        String label = GameSession.getHeaderText(10);
        if (label.equals(GameStrings.menuLabels[97])) {
            GameScene craft = ScreenStack.createPanel(57);
            if (craft != null) {
                craft.setTitle(label);
                craft.setData(0, new IntValue(cell.right));
                craft.setData(1, new IntValue(0));
                craft.setData(2, new IntValue(0));
            }
            Packet.getInstance();
            Packet.send(1521, new ShortValue((short) 16), new IntValue(cell.right), new ByteValue((byte) 5));
            GameView.setNetworkFlags(true, false);
        } else if (label.equals(GameStrings.actionLabels[2])) {
            ActionHandler.showItemInfo(cell.right);
        }
    }

    /** Crafting: confirm asks for the count (id+1 sends 1107/44). */
    public final void confirmPanel57(GameScene p) {
        ScreenStack.openDialog(GameStrings.messages[194], "", p.id + 1, -1, false, p, null);
    }

    public final void detailPanel57(GameScene p) {
        if (GameSession.getHeaderText(10).equals(GameStrings.menuLabels[97]))
            confirmPanel57(p);
    }

    /** A picked material (1930000000) goes into the focused row of grid 57004. */
    public final void amountPanel57(GameScene p) {
        Vector picked = ActionHandler.getInstance().getPickedItems();
        GridWidget grid = (GridWidget) p.findElement(57004);
        if (picked == null || picked.size() == 0 || grid == null)
            return;
        work.game.ItemRecord item = (work.game.ItemRecord) picked.elementAt(0);
        Element cell = grid.getItem(grid.getCursorRow() * grid.getColumnCount());
        if (cell != null)
            cell.right = item.typeId;
        if (grid.getItem(grid.getCursorRow() * grid.getColumnCount() + 1) instanceof MenuItem)
            ((MenuItem) grid.getItem(grid.getCursorRow() * grid.getColumnCount() + 1)).setText(item.name);
    }

    /**
     * A recipe's materials for panel 57 (1521 sub 16): i recipe, str product, s count, then
     * (i type, str name, i need, i have) per material. Grid 57004 gets one row per material (its
     * type in the first cell) and a last row with the count, which 1107/44 sends.
     */
    public static void fillRecipe(Packet body) {
        GameScene p = ScreenStack.findByKind(57);
        if (p == null || body.getShort(0) != 16)
            return;
        MenuItem product = new MenuItem(body.getString(2), 16777215, 0);
        product.right = body.getInt(1);
        ((GridWidget) p.findElement(57003)).setItem(product, 0);
        ((GridWidget) p.findElement(57005)).setItem(product, 0);
        GridWidget grid = (GridWidget) p.findElement(57004);
        int n = (body.values.size() - 4) / 4;
        grid.setItemCount((n + 1) * grid.getColumnCount());
        grid.clearItems();
        for (int i = 0; i <= n; i++) {
            int k = 4 + i * 4;
            String[] texts = i < n ? new String[]{body.getString(k + 1), body.getInt(k + 2) + "/" + body.getInt(k + 3), ""}
                    : new String[]{GameStrings.messages[194], "", Integer.toString(body.getShort(3))};
            for (int c = 0; c < texts.length && c < grid.getColumnCount(); c++) {
                MenuItem cell = new MenuItem(texts[c], 16777215, 0);
                cell.right = i < n ? body.getInt(k) : -1;
                grid.setItem(cell, i * grid.getColumnCount() + c);
            }
        }
    }

    /** Input on panel 57 (2877): the count for the recipe goes out with 1107 sub 44. */
    public static void submitRecipe(GameScene p, short sub, Value unused, int count) {
        Packet.getInstance();
        Packet.send(1521, new ShortValue(sub), new IntValue(p.getValue(0) == null ? 0 : p.getValue(0).intValue()), new IntValue(count));
        GameView.setNetworkFlags(true, false);
    }

    // ---------------------------------------------------------------- key settings, panel 84

    /** Panel 84 (key settings): up/down choose the logical key. Returns false when not used. */
    public final boolean handlePanel84Key(GameScene p, int key) {
        if (key == GameStrings.keyCodes[4] && selection > 0) {
            selection--;
            return true;
        }
        if (key == GameStrings.keyCodes[5] && selection < 8) {
            selection++;
            return true;
        }
        return false;
    }

    public static void confirmPanel84(GameScene p) {
        ScreenStack.closeKind(84);
    }

    public final void touchPanel84(GameScene p, int x, int y) {
        if (x < 0 || y < 0)
            return;
        int row = (y - 40) / (GameStrings.fontHeight + 6);
        if (row >= 0 && row <= 8)
            selection = row;
    }

    public static void paintPanel84(Graphics g, GameScene p) {
        AppState a = getInstance();
        g.setColor(0);
        g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString(GameStrings.messages[112], (GameView.screenWidth - GameStrings.font.stringWidth(GameStrings.messages[112])) >> 1, 8);
        int h = GameStrings.fontHeight + 6;
        for (int i = 0; i <= 8; i++) {
            int y = 40 + i * h;
            if (i == a.selection) {
                g.setColor(0x3273FF);
                g.fillRect(10, y - 2, GameView.screenWidth - 20, h);
            }
            g.setColor(0xFFFFFF);
            // Logical keys 2-5 are the four moves; the others are shown by number.
            String name = i >= 2 && i <= 5 ? GameStrings.menuLabels[30 + i] : GameStrings.actionLabels[61] + i;
            g.drawString(name + "  " + GameStrings.keyCodes[i], 14, y);
        }
    }

    // ---------------------------------------------------------------- panel 106 and items

    public static void confirmPanel106(GameScene p) {
        if (p.findElement(p.right) instanceof TextInput)
            InputForm.show(GameStrings.messages[375], 20, 0, text(p, p.right), p);
    }

    /**
     * Quick slots 28-35 of the two bars (inventory, then storage) take what the role holds and no
     * slot has yet: the bag's items (kind 8, by serial) and the skill rows (kind 9, by key), each
     * while a slot is free. A slot row is {kind * 1000000 + icon, slot, 0, id}; the icon is the
     * item's type, as the bag draws it (ItemRecord), and a skill's key.
     */
    public static void fillSlots() {
        Vector held = new Vector();
        for (int i = 0; i < GameState.bagItems.size(); i++) {
            ItemRecord item = (ItemRecord) GameState.bagItems.elementAt(i);
            held.addElement(new int[] {8, item.serial, item.typeId});
        }
        for (int i = 0; i < GameState.skillRows.size(); i++) {
            int key = ((Value[]) GameState.skillRows.elementAt(i))[1].intValue();
            held.addElement(new int[] {9, key, key});
        }
        Vector[] bars = {GameState.inventory, GameState.storage};
        next:
        for (int i = 0; i < held.size(); i++) {
            int[] entry = (int[]) held.elementAt(i);
            for (Vector bar : bars)
                for (int k = 0; k < bar.size(); k++) {
                    Value[] row = (Value[]) bar.elementAt(k);
                    if (row[0].intValue() / 1000000 == entry[0] && row[3].intValue() == entry[1])
                        continue next;
                }
            for (Vector bar : bars)
                for (int slot = 28; slot <= 35; slot++)
                    if (GameState.findRowByKey(slot, bar) == null) {
                        bar.addElement(new Value[] {new IntValue(entry[0] * 1000000 + entry[2]), new IntValue(slot), new IntValue(0), new IntValue(entry[1])});
                        continue next;
                    }
        }
        GameScene hud = ScreenStack.findByKind(3);
        if (hud instanceof work.mainjt.MainScene)
            ((work.mainjt.MainScene) hud).refreshSlots();
    }

    /** After an item was used or sold: the bag grid and the quick slot badges follow. */
    public final void refreshItem(int itemId) {
        GameScene bag = ScreenStack.findByKind(145);
        if (bag != null)
            ActionHandler.getInstance().loadItemList(bag, 145005, 145003, 0, -1);
        GameScene hud = ScreenStack.findByKind(3);
        if (hud instanceof work.mainjt.MainScene)
            ((work.mainjt.MainScene) hud).refreshItemBadge(itemId, true);
    }
}
