/*
 * Holds the client's network session and a set of static helpers that the game screens call. Two
 * transports are kept, a primary HTTP one and a secondary one that is HTTP or socket depending on
 * connectionType. Records the transports deliver arrive through readFrom and are queued in
 * pending, and processPending later hands them in order to Protocol.dispatch. checkTimeouts and
 * countTicks, called repeatedly, drive retries, pings and keep-alive packets over those
 * connections. The static helpers build popup menus on screen kinds 28 to 30, load sprite layers,
 * send player actions, and save or load settings in the record store.
 */
package work.mainjt;

import app.sprite.SpriteSheet;
import app.util.BaseTask;
import app.util.ByteValue;
import app.util.SocketTransport;
import app.util.GameUtil;
import app.util.IntValue;
import app.util.ShortValue;
import app.util.StoreUtil;
import app.util.HttpTransport;
import app.util.StringValue;
import app.util.Value;
import app.util.ValueReader;
import app.util.ValueWriter;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import work.common.GameStrings;
import work.common.EventListener;
import work.mainjt.JtAct.MyMidlet;
import work.widget.Element;
import work.widget.ItemList;
import work.widget.ScreenStack;
import work.game.GameState;
import work.game.Item;
import work.game.ItemRecord;
import work.game.LocalPlayer;
import work.game.Monster;
import work.game.TileMap;
import work.game.Unit;
import work.game.MapUnit;

public final class GameSession implements EventListener
{

    /**
     * Builds the lazily created singleton and reads the start configuration; the value
     * loadStartConfig returns is not kept here, only its side effects on keyDelay and firstRun.
     */
    public GameSession()
    {
        timedOut = false;
        flags = 0;
        primaryConn = null;
        secondaryConn = null;
        tickCount = 0;
        timeout = 20;
        loadStartConfig();
        pending = new Vector();
    }

    /**
     * Looks the stat up as sprite names in three steps: id*100+slot, then for ids 20 to 61 the
     * shared key (id%2+20)*100+slot, then slot alone, and gives 0 if none exists. For example, id
     * 35 with slot 2 tries 3502, then 2102, then 2. Slot 3 clears flag bit 2 and is read as slot
     * 1, while slot 1 sets that bit, so both slots read the same keys under different flag states.
     */
    public static int getStatValue(int id, int slot, SpriteSheet sprite)
    {
        if(sprite == null)
            return 0;
        if(3 == slot)
        {
            sprite.setFlagBit(2, false);
            slot = 1;
        } else
        if(1 == slot)
            sprite.setFlagBit(2, true);
        // A name that is present but not numeric makes Integer.parseInt throw, and nothing here
        // catches it.
        String s = sprite.getName(id * 100 + slot);
        if(s != null)
            return Integer.parseInt(s);
        if(id >= 20 && id <= 61)
        {
            s = sprite.getName((id % 2 + 20) * 100 + slot);
            if(s != null)
                return Integer.parseInt(s);
        }
        s = sprite.getName(slot);
        if(s != null)
            return Integer.parseInt(s);
        else
            return 0;
    }

    /**
     * Splits id into a sheet base and a frame offset: id 12034 gives sheet 120000 and frame
     * 340000. Id 0 instead takes the sheet from the unit's stage code, but only when code/100000
     * is 1 or 2. When a unit is given, its sprite is replaced and keeps the old frame ids, and the
     * unit restarts its state sequence.
     */
    public static SpriteSheet loadLayer(int id, boolean cached, MapUnit unit)
    {
        int part = id / 1000;
        int base = part * 10000;
        int frame = id % 1000 * 10000;
        SpriteSheet sprite;
        if(id == 0)
        {
            if(unit != null)
            {
                int code = unit.getStage();
                if(code / 100000 == 1 || code / 100000 == 2)
                {
                    sprite = SpriteSheet.loadCached(MapUnit.unitKindBase(code / 10000), 1);
                } else
                {
                    sprite = null;
                }
            } else
            {
                sprite = null;
            }
        } else
        {
            sprite = SpriteSheet.loadCached(base, 0);
            if(sprite == null)
            {
                // fall back to the default sheet
                sprite = SpriteSheet.loadCached(8000000, 0);
                // The frame must change together with the sheet, or the old offset would be
                // applied to the fallback sheet.
                frame = 8000000;
            }
        }
        if(sprite != null)
        {
            SpriteSheet.setFrameValue(sprite, frame, cached);
            if(unit != null)
            {
                SpriteSheet.copyFrameIds(unit.sprite, sprite, Unit.anchor);
                unit.sprite = sprite;
                unit.sprite.setSequence(unit.getStatFor(unit.state), 0);
                unit.sprite.setFlagBit(1, true);
                // Only units with flag 64 rebuild their path after the sprite swap.
                if((unit instanceof Unit) && unit.hasFlag(64))
                    ((Unit)unit).initPath();
            }
        }
        return sprite;
    }

    /**
     * Reads the label of list 28001 from the topmost open menu, searching kinds 30, 29 and then
     * 28. It returns an empty string when none is open. An id of 10 or more also closes all three
     * menu levels after the read.
     */
    public static String getHeaderText(int id)
    {
        String s = "";
        work.widget.GameScene element = null;
        for(int i = 2; i >= 0; i--)
        {
            element = ScreenStack.findByKind(i + 28);
            if(element != null)
                break;
        }

        if(element != null)
            s = element.findElement(28001).getText();
        if(id >= 10)
            closeWindows();
        return s;
    }

    /**
     * Opens a popup list at menu level stack, on screen kind 28+stack. The width is at least 45
     * and grows to the widest label plus 30, then is scaled by 5/3; a widest label of 60 gives 90
     * and then 150. Rows are the count of non-empty labels divided by cols, rounded up. Each item
     * is 50 high.
     */
    public static void showMenu(int x, int y, int cols, int stack, int colors[], String labels[], work.widget.GameScene owner)
    {
        int width = 45;
        for(int i = 0; i < labels.length; i++)
            if(width - 30 < GameStrings.font.stringWidth(labels[i]))
                width = GameStrings.font.stringWidth(labels[i]) + 30;

        // dispatchEvent uses this owner kind later to route the chosen entry back.
        GameStrings.menuOwnerKind = owner.getId() / 1000;
        work.widget.GameScene scene = ScreenStack.createPanel(stack + 28);
        scene.id += stack * 1000;
        ScreenStack.advanceHint(scene);
        ItemList itemlist = (ItemList)scene.findElement(28001);
        itemlist.setFlag(68, true);
        int shown = 0;
        for(int i = 0; i < labels.length; i++)
            if(!labels[i].equals(""))
                shown++;

        int rows = shown / cols;
        if(shown % cols > 0)
            rows++;
        width = width * 5 / 3;
        itemlist.setItemSize(width, 50);
        itemlist.width = cols * width;
        itemlist.height = rows * 50;
        itemlist.setItems(labels);
        if(colors != null)
        {
            itemlist.setFlag(256, true);
            itemlist.setColors(colors);
        }
        // For a submenu, x of -1 aligns to item 0 of the lower list, and x of -2 is left for
        // centring below. Any other x is replaced by the lower list's index -1 position plus half
        // an item width plus 10.
        if(stack > 0)
        {
            // place the submenu next to the menu one level below it
            ItemList refList = (ItemList)ScreenStack.findByKind((stack + 28) - 1).current;
            if(x == -1)
            {
                x = refList.itemX(0);
                y = refList.itemY(0);
            } else
            if(x != -2)
            {
                x = refList.itemX(-1) + (refList.itemWidth >> 1) + 10;
                y = refList.itemY(-1);
            }
        }
        ItemList.buildIcons(itemlist);
        // x or y of -2 centres the menu. A y below 5 anchors it above the bottom bar instead.
        if(x == -2 || y == -2)
        {
            x = (GameView.screenWidth - itemlist.width) / 2;
            y = (GameView.screenHeight - itemlist.height) / 2;
        } else
        if(y < 5)
            y = (GameView.screenHeight - itemlist.height) - (GameUtil.barHeight + 3);
        // A menu that would run past the right edge flips to the left of x and is centred if that
        // goes negative. The bottom keeps a 20-pixel margin the same way.
        if(itemlist.width + x > GameView.screenWidth)
        {
            x -= itemlist.width;
            if(x < 0)
                x = (GameView.screenWidth >> 1) - (itemlist.width >> 1);
        }
        if(itemlist.height + y > GameView.screenHeight - 20)
        {
            y = (GameView.screenHeight - 20) - itemlist.height;
            if(y < 0)
                y = (GameView.screenHeight >> 1) - (itemlist.height >> 1);
        }
        itemlist.resetScroll();
        itemlist.posX = (short)x;
        itemlist.posY = (short)y;
        scene.focus(28001);
    }

    public static void showSimpleMenu(int x, int y, int cols, String labels[], work.widget.GameScene owner)
    {
        showMenu(x, y, cols, 0, null, labels, owner);
    }

    /**
     * Sends packet 1019 with sub-code 10, after marking the network as busy.
     */
    public static void sendFeedback(int targetId, String message)
    {
        GameView.setNetworkFlags(true, false);
        Packet.getInstance();
        Packet.send(1019, new ShortValue((short)10), new IntValue(targetId), new StringValue(message));
    }

    /**
     * Tears the session down to a fresh page. It stops and empties the secondary transport, closes
     * every screen except 0 and shows a new scene in slot 2. Then it either opens a dialog with
     * three choices or shows a tip when the message is non-empty. Finally it resets game state and
     * the session.
     */
    public static void openPage(String message, boolean showDialog)
    {
        GameView.setNetworkFlags(false, false);
        work.widget.GameScene element;
        if(getInstance().secondaryConn != null)
        {
            getInstance().secondaryConn.dropQueued();
            getInstance().secondaryConn.stop();
            getInstance().secondaryConn.mode = 0;
        }
        ScreenStack.closeExcept(0);
        element = ScreenStack.show(2, (byte)2, new work.widget.GameScene());
        String labels[] = {
            GameStrings.messages[351], GameStrings.messages[352], GameStrings.serverPaths[4]
        };
        if(showDialog)
        {
            ScreenStack.openDialog(message, "", element.id + 4, -1, false, element, labels);
        } else
        if(!message.equals(""))
            ScreenStack.showTip(message);
        GameState.resetState(true);
        getInstance().resetSession();
    }

    public static void useItem(ItemRecord item, int count)
    {
        GameView.setNetworkFlags(true, false);
        Protocol.sendItemAction((short)3, item.typeId, count, (byte)-2);
    }

    /**
     * Routes a chosen menu entry to the screen that opened it, using event id 1789450000. If that
     * screen is gone or the menu has no parent, the menu kind is simply closed.
     */
    public static void dispatchEvent(work.widget.GameScene scene)
    {
        work.widget.GameScene owner = ScreenStack.findByKind(GameStrings.menuOwnerKind);
        if(owner == null || scene.parent == null)
        {
            ScreenStack.closeKind(scene.id / 1000);
        } else
        if(GameStrings.menuOwnerKind == 3)
            ((MainScene) owner).onElementEvent(1789450000, (Element)scene);
        else
            owner.onElementEvent(1789450000, (Element)scene);
    }

    /**
     * Opens the next menu level above the highest one open, preferring kind 29 over 28. The level
     * passed is that panel's id/1000 minus 27. Nothing happens when labels is null or no menu is
     * open.
     */
    public static void showOptions(int colors[], String labels[], work.widget.GameScene owner)
    {
        if(labels != null)
        {
            work.widget.GameScene panel = ScreenStack.findByKind(28);
            work.widget.GameScene subMenu = ScreenStack.findByKind(29);
            if(subMenu != null)
                panel = subMenu;
            if(panel != null)
                showMenu(0, 0, 1, (panel.id / 1000) - 27, colors, labels, owner);
        }
    }

    /**
     * Anchors the menu at the centre of the owner's element named by its right field, or at (1,1)
     * if there is none. It uses one column for fewer than 6 labels and two otherwise.
     */
    public static void showOptionsFor(String labels[], work.widget.GameScene owner)
    {
        Element comp = owner.findElement(owner.right);
        int x;
        int y;
        if(comp != null)
        {
            x = comp.getCenterX();
            y = comp.getCenterY();
        } else
        {
            x = y = 1;
        }
        showSimpleMenu(x, y, labels.length < 6 ? 1 : 2, labels, owner);
    }

    /**
     * Acts on a tapped map unit and returns whether an action was taken. If the player has state
     * parameters for slot 1, the target is checked against them and used with request kind 1 when
     * info[3] is a ByteValue, otherwise kind 2. With no such parameters, the unit's mode chooses
     * the action.
     */
    public static boolean handleInput(MapUnit target)
    {
        boolean attacked = false;
        if(target != null)
        {
            Value info[] = GameState.localPlayer.getStateParams(1);
            if(info != null)
            {
                if(CombatState.checkTargetType(info, target, true))
                {
                    CombatState.applyItemUse(GameState.localPlayer, target, info);
                    CombatState.sendUseRequest((info[3] instanceof ByteValue) ? 1 : 2, GameState.localPlayer, target, info[1].intValue(), info[2].intValue(), 0, 0);
                    attacked = true;
                } else
                {
                    attacked = false;
                }
            } else
            {
                switch(target.mode)
                {
                // Monster: its title and kind are stored on MainScene before any request is sent.
                // The NPC request goes out only for the listed states, but true is returned for
                // every monster.
                case 8:
                    MainScene.getInstance();
                    MainScene.pendingText = target.getTitle();
                    MainScene.unitLimit = target.getKind();
                    Monster monster = (Monster)target;
                    int tbase = monster.getState();
                    GameView.setNetworkFlags(true, false);
                    switch(tbase)
                    {
                    case 1:
                    case 2:
                    case 3:
                    case 9:
                    case 10:
                    case 38:
                    case 200:
                    case 201:
                    case 204:
                        Protocol.sendNpcAction(monster.getKind(), monster.tileX, monster.tileY);
                        break;
                    }
                    attacked = true;
                    break;

                // Item: for an item owned by the local player, states targeting it are cleared
                // locally; for any other item, packet 1127 with sub-code 29 is sent.
                case 2:
                    if(((Item)target).getOwnerId() == GameState.localPlayer.getKind())
                    {
                        AppState.getInstance();
                        AppState.clearStatesTarget(0, target.getKind());
                        attacked = true;
                    } else
                    {
                        Packet.getInstance();
                        Packet.send(1127, new ByteValue((byte)29), new IntValue(target.getKind()));
                        attacked = true;
                    }
                    break;

                case 64:
                    attacked = false;
                    break;
                }
            }
            // Runs for every non-null target, whatever the outcome, so the player's slot-1 action
            // is always cancelled after a tap.
            GameState.localPlayer.cancelAction(1);
        }
        return attacked;
    }

    /**
     * Sends a move only when changeTarget(true) reports a step. The position is packed as
     * map*1000000 + x*1000 + y, so map 3, tile (12, 40) becomes 3012040. That packing relies on x
     * and y staying below 1000. The first successful move also reports the connection status, once
     * per run.
     */
    public static boolean sendMove(LocalPlayer target)
    {
        if(target.changeTarget(true))
        {
            Packet.getInstance();
            Packet.send(1005, new IntValue(target.getKind()), new IntValue((target.mapIndex * 1000000 + target.tileX * 1000) + target.tileY), new IntValue(TileMap.getInstance().posX));
            // the step has landed: a warp point within a tile takes the player to its map
            TileMap.getInstance().checkWarp(target.tileX, target.tileY);
            byte xbase = target.tileX;
            byte ybase = target.tileY;
            // drop monsters that are now out of range
            int index = 0;
            // A monster more than 18 tiles away on either axis is removed. The index advances only
            // for monsters kept, so this loop ends only if removeMonster takes the unit out of
            // monsterList.
            while(index < GameState.monsterList.size())
            {
                Unit monster = (Unit)GameState.monsterList.elementAt(index);
                if(Math.abs(xbase - monster.tileX) <= 18 && Math.abs(ybase - monster.tileY) <= 18)
                {
                    index++;
                    continue;
                }
                GameState.removeMonster(monster.getKind(), monster);
            }

            if(!initialized)
            {
                initialized = true;
                reportStatus();
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * id%10 picks the menu kind 28 to 30 and returns its selected index, or -1 when that menu is
     * not open. An id of 10 or more then closes all three levels.
     */
    public static int getWindowValue(int id)
    {
        int result = -1;
        work.widget.GameScene dialog = ScreenStack.findByKind(id % 10 + 28);
        if(dialog != null)
        {
            ItemList list = (ItemList)dialog.findElement(28001);
            result = list.getSelectedIndex();
        }
        if(id >= 10)
            closeWindows();
        return result;
    }

    public static String buildServerUrl(String baseUrl, boolean secure)
    {
        String result = "";
        int part = 0;
        try
        {
            // stored address is read as a.b.c.d:port
            ValueReader in = new ValueReader("connect_b.o");
            result = "";
            for(; in.hasNext(); part++)
            {
                result = result + Integer.toString(in.readNextInt());
                if(part == 3)
                    result = result + ":";
                else
                if(part < 3)
                    result = result + ".";
            }
        }
        catch(Exception e) { }
        if(!result.equals(""))
        {
            if(secure)
                result = baseUrl + result;
        } else
        if(secure)
            result = "http://account.server.example:13012";
        else
            result = "";
        return result;
    }

    public static GameSession getInstance()
    {
        if(instance == null)
            instance = new GameSession();
        return instance;
    }

    /**
     * Like loadLayer, it splits frame into sheet base and offset, but with no fallback sheet. It
     * also zeroes slots 1 to 4, so only slot 0 carries the offset.
     */
    public static SpriteSheet createLayer(int frame)
    {
        SpriteSheet sprite;
        if(frame == 0)
        {
            sprite = null;
        } else
        {
            int base = frame / 1000 * 10000;
            int offset = frame % 1000 * 10000;
            sprite = SpriteSheet.loadCached(base, 0);
            SpriteSheet.setSlot(sprite, 0, offset);
            SpriteSheet.setSlot(sprite, 1, 0);
            SpriteSheet.setSlot(sprite, 2, 0);
            SpriteSheet.setSlot(sprite, 3, 0);
            SpriteSheet.setSlot(sprite, 4, 0);
        }
        return sprite;
    }

    // reports the detected runtime environment flags to the server
    public static final int checkEnvironment()
    {
        // Bit 2 is tried only when bit 1 was not set, and bit 4 only when neither was. Packet 1311
        // with sub-code 8 goes over the secondary transport only when some bit is set.
        int flags = 0;
        Class p = null;
        try
        {
            p = Class.forName(new String(new byte[0]));
            if(p != null)
                flags |= 1;
        }
        catch(Exception e) { }
        if(flags == 0)
            try
            {
                p = Class.forName(new String(new byte[0]));
                if(p != null)
                    flags |= 2;
            }
            catch(Exception e) { }
        if(flags == 0 && Runtime.getRuntime().totalMemory() == 8888888L)
            flags |= 4;
        if(flags != 0)
        {
            ValueWriter w = new ValueWriter();
            w.beginPacket(1311);
            w.writeByteValue(8);
            w.writeIntValue(flags);
            getInstance().sendBytesBackup(w.getData());
        }
        return flags;
    }

    /**
     * Resends the local player's position through sendMove, which does nothing unless a step is
     * pending.
     */
    public static void flushPending()
    {
        LocalPlayer my = GameState.localPlayer;
        if(my != null)
            sendMove(my);
    }

    public static void closeWindows()
    {
        for(int i = 0; i < 3; i++)
            ScreenStack.closeKind(i + 28);

    }

    /**
     * The first stored record becomes the returned string and the second sets keyDelay. A store
     * that reports itself closed marks this as the first run. Read errors are swallowed, leaving
     * whatever was read so far.
     */
    public static String loadStartConfig()
    {
        String part0 = "";
        try
        {
            ValueReader in = new ValueReader("start.o");
            if(!in.isClosed())
            {
                int count = 0;
                while(in.hasNext()) 
                {
                    count++;
                    if(count == 1)
                        part0 = part0 + in.readObject();
                    if(count == 2)
                        GameStrings.keyDelay = in.readNextInt();
                }
            } else
            {
                firstRun = true;
            }
        }
        catch(Exception e) { }
        return part0;
    }

    /**
     * Writes 15 values joined by '|' as one string. The field order is the format loadSettings
     * reads by index, so both methods must change together. The buffer starts as null and is the
     * one returned by the first appendLong.
     */
    public static void saveSettings()
    {
        try
        {
            String v = "";
            StringBuffer buf = null;
            buf = GameUtil.appendLong(buf, (long)MainScene.maxNoticeLines);
            GameUtil.appendString(buf, "|");
            GameUtil.appendLong(buf, AppState.helpEnabled ? 1 : 0);
            GameUtil.appendString(buf, "|");
            GameUtil.appendLong(buf, MainScene.cheatMode ? 1 : 0);
            GameUtil.appendString(buf, "|");
            GameUtil.appendLong(buf, MainScene.showGrid ? 1 : 0);
            GameUtil.appendString(buf, "|");
            GameUtil.appendLong(buf, MainScene.pageOffset);
            GameUtil.appendString(buf, "|");
            GameUtil.appendLong(buf, LocalPlayer.bitFlags);
            GameUtil.appendString(buf, "|");
            GameUtil.appendLong(buf, MainScene.showMinimap ? 1 : 0);
            GameUtil.appendString(buf, "|");
            GameUtil.appendLong(buf, MainScene.visibleSlots);
            GameUtil.appendString(buf, "|");
            GameUtil.appendLong(buf, MainScene.selectedSlot);
            GameUtil.appendString(buf, "|");
            GameUtil.appendLong(buf, MapUnit.initialRate);
            GameUtil.appendString(buf, "|");
            GameUtil.appendLong(buf, MapUnit.paletteIndex);
            GameUtil.appendString(buf, "|");
            GameUtil.appendLong(buf, MainScene.showFps ? 1 : 0);
            GameUtil.appendString(buf, "|");
            GameUtil.appendLong(buf, GameUtil.displayMode);
            GameUtil.appendString(buf, "|");
            GameUtil.appendLong(buf, LocalPlayer.paused ? 1 : 0);
            GameUtil.appendString(buf, "|");
            GameUtil.appendLong(buf, MainScene.autoBattle ? 1 : 0);
            v = buf.toString();
            StoreUtil.saveString(GameStrings.systemSetResource, 1, v);
        }
        catch(Exception e) { }
    }

    /**
     * Indexes 9 and 10 are read out of order but match the write order: 9 is initialRate and 10 is
     * paletteIndex. Any parse or index error rewrites the store from the current values, so fields
     * already read are kept.
     */
    public static void loadSettings()
    {
        try
        {
            String v = StoreUtil.loadString(GameStrings.systemSetResource, 1);
            if(v != null)
            {
                String vs[] = GameUtil.splitString(v, "|");
                MainScene.maxNoticeLines = Integer.parseInt(vs[0]);
                AppState.helpEnabled = vs[1].equals("1");
                MainScene.cheatMode = vs[2].equals("1");
                MainScene.showGrid = vs[3].equals("1");
                MainScene.pageOffset = Integer.parseInt(vs[4]);
                LocalPlayer.bitFlags = Integer.parseInt(vs[5]);
                MainScene.showMinimap = vs[6].equals("1");
                MainScene.visibleSlots = Integer.parseInt(vs[7]);
                MainScene.selectedSlot = Integer.parseInt(vs[8]);
                MapUnit.paletteIndex = Integer.parseInt(vs[10]);
                MainScene.showFps = vs[11].equals("1");
                MapUnit.initialRate = (byte)Integer.parseInt(vs[9]);
                GameUtil.displayMode = (byte)Integer.parseInt(vs[12]);
                LocalPlayer.paused = vs[13].equals("1");
                MainScene.autoBattle = vs[14].equals("1");
            }
        }
        catch(Exception e)
        {
            saveSettings();
        }
        // A selected slot other than -1 overrides the stored visible-slot count.
        if(MainScene.selectedSlot != -1)
            MainScene.visibleSlots = MainScene.selectedSlot;
        MainScene.getInstance();
    }

    /**
     * Entry 0 is written through intValue and the rest through toString, all joined by '|'.
     */
    public static void saveAutoUse()
    {
        try
        {
            StringBuffer buf = GameUtil.appendLong(null, (long)MainScene.autoUseSettings[0].intValue());
            for(int i = 1; i < MainScene.autoUseSettings.length; i++)
            {
                GameUtil.appendString(buf, "|");
                GameUtil.appendString(buf, MainScene.autoUseSettings[i].toString());
            }

            StoreUtil.saveString(GameStrings.autoAddResource, 1, buf.toString());
        }
        catch(Exception e) { }
    }

    /**
     * Entries 1 and 5 are labels kept as strings, and every other entry is parsed as an int. The
     * defaults give entries 0 and 4 item ids, entries 1 and 5 labels, and the rest 0.
     */
    public static void loadAutoUse()
    {
        String v = StoreUtil.loadString(GameStrings.autoAddResource, 1);
        if(v != null)
        {
            String vs[] = GameUtil.splitString(v, "|");
            for(int i = 0; i < vs.length; i++)
                if(i != 1 && i != 5)
                {
                    MainScene.autoUseSettings[i] = new IntValue(Integer.parseInt(vs[i]));
                } else
                {
                    MainScene.autoUseSettings[i] = new StringValue(vs[i]);
                }

            return;
        }
        // no stored slots: fill in the defaults
        for(int i = 0; i < MainScene.autoUseSettings.length; i++)
            switch(i)
            {
            case 0:
                MainScene.autoUseSettings[i] = new IntValue(102206);
                break;

            case 1:
                MainScene.autoUseSettings[i] = new StringValue(GameStrings.menuLabels[147] + GameStrings.menuLabels[149]);
                break;

            case 4:
                MainScene.autoUseSettings[i] = new IntValue(102207);
                break;

            case 5:
                MainScene.autoUseSettings[i] = new StringValue(GameStrings.menuLabels[147] + GameStrings.menuLabels[148]);
                break;

            default:
                MainScene.autoUseSettings[i] = new IntValue(0);
                break;
            }

    }

    /**
     * Probes the connection once unless connectionType is already 2. Setting connecting first
     * means a later call, while the type is still not 2, returns without sending anything.
     * Otherwise it sends packet 1074 carrying the connection type over the secondary transport.
     */
    private static void reportStatus()
    {
        javax.microedition.io.Connection handle = null;
        if(HttpTransport.connectionType != 2)
        {
            if(connecting)
                return;
            connecting = true;
            String address = new String(probeAddress);
            handle = BaseTask.openConnection(address);
            if(handle != null)
                HttpTransport.connectionType = 2;
            BaseTask.closeQuietly(handle);
        }
        ValueWriter w = new ValueWriter();
        w.beginPacket(1074);
        w.writeByteValue(HttpTransport.connectionType);
        getInstance().sendBytesBackup(w.getData());
    }

    @Override
    public final void onElementEvent(int eventId, Element elem) {
    }

    public final void resetSession()
    {
        timedOut = false;
        TileMap.release();
    }

    /**
     * A true clear removes the mask bits, and false sets them.
     */
    public final void setFlag(int mask, boolean clear)
    {
        if(clear)
            flags &= ~mask;
        else
            flags |= mask;
    }

    @Override
    public final void readFrom(DataInputStream in)
        throws IOException
    {
        // In the legacy or HTTP framing, a count byte is followed by records that each have a
        // 2-byte big-endian length. That length includes its own two bytes, so a header of 0x00
        // 0x0A carries 8 payload bytes. Other framings wrap the whole stream as one record.
        if(legacyFormat || connectionType == 0)
        {
            int count = in.read();
            for(int i = 0; i < count; i++)
            {
                int len = (in.read() << 8 | in.read()) - 2;
                byte output[] = new byte[len];
                HttpTransport.readFully(in, output);
                pending.addElement(new StreamedRecord(HttpTransport.unpack(output)));
            }

            GameView.mode = 0;
        } else
        {
            pending.addElement(new StreamedRecord(in));
        }
    }

    @Override
    public final void onTextInput(String title, String text, int code)
    {
    }

    /**
     * Silently drops the bytes when there is no primary transport or sending fails.
     */
    public final void sendBytes(byte[] b)
    {
        if(primaryConn != null)
            try
            {
                primaryConn.send(b);
            }
            catch(Exception e) { }
    }

    public final void sendBytesBackup(byte[] b)
    {
        if(secondaryConn != null)
            try
            {
                secondaryConn.send(b);
            }
            catch(Exception e) { }
    }

    public final boolean isPaused()
    {
        return (flags & 0x4000) != 0;
    }

    /**
     * Always pairs an HTTP primary with a socket secondary, whatever connectionType is, and always
     * returns true.
     */
    public final boolean connect()
    {
        primaryConn = new HttpTransport();
        primaryConn.setOwner(this);
        secondaryConn = new SocketTransport();
        secondaryConn.setOwner(this);
        new Protocol(this);
        return true;
    }

    /**
     * Replaces the secondary transport, using HTTP when connectionType is 0 and a socket
     * otherwise.
     */
    public final void reconnect()
    {
        if(secondaryConn != null)
        {
            secondaryConn.stop();
            secondaryConn = null;
        }
        if(connectionType == 0)
        {
            secondaryConn = new HttpTransport();
            secondaryConn.setOwner(this);
        } else
        {
            secondaryConn = new SocketTransport();
            secondaryConn.setOwner(this);
        }
    }

    /**
     * Clears the view globals and game state before stopping both transports and dropping them.
     */
    public final void disconnect()
    {
        GameView.running = true;
        GameView.gameThread = null;
        MyMidlet.view = null;
        GameState.resetState(true);
        if(primaryConn != null)
        {
            primaryConn.stop();
            primaryConn = null;
        }
        if(secondaryConn != null)
        {
            secondaryConn.stop();
            secondaryConn = null;
        }
    }

    /**
     * Every 351st call resets the counter and sends keep-alive packet 1311 with sub-code 7.
     */
    public final void countTicks()
    {
        tickCount++;
        if(tickCount > 350)
        {
            tickCount = 0;
            Packet.getInstance();
            Packet.send(1311, new ByteValue((byte)7));
        }
    }

    /**
     * Runs only while a secondary transport exists, has not timed out and has mode bit 1 set. In
     * HTTP mode, a request pending for 50 s is retried and its timestamp restarted while
     * retryCount is 0 to 2. After that, both transports are stopped and the session is marked
     * timed out with mode bit 4.
     */
    public final void checkTimeouts()
    {
        try
        {
            GameUtil.startTime = System.currentTimeMillis();
            if(secondaryConn != null && !timedOut && (secondaryConn.mode & 1) != 0)
            {
                if(connectionType == 0 && BaseTask.requestPending != 0 && GameUtil.startTime - secondaryConn.timestamp >= 50000L)
                    if(retryCount > 2)
                    {
                        if(primaryConn != null)
                        {
                            primaryConn.stop();
                            primaryConn.dropQueued();
                        }
                        if(secondaryConn != null)
                        {
                            secondaryConn.stop();
                            secondaryConn.dropQueued();
                            secondaryConn.mode |= 4;
                            timedOut = true;
                        }
                    } else
                    {
                        if(secondaryConn != null)
                        {
                            secondaryConn.retry();
                            secondaryConn.timestamp = GameUtil.startTime;
                        }
                        retryCount++;
                    }
                // Every 30 s it pings with the time modulo 1000000000 so the value fits an int.
                // The first ping comes 30 s after class load.
                if(GameUtil.startTime - lastPingTime > 30000L)
                {
                    lastPingTime = GameUtil.startTime;
                    Packet.getInstance();
                    Packet.send(1311, new ByteValue((byte)0), new IntValue((int)(lastPingTime % 1000000000L)));
                    reportStatus();
                }
            }
        }
        catch(Exception e) { }
    }

    /**
     * Drains the queue oldest first and returns true if anything was queued. If dispatch throws,
     * the records not yet taken stay queued for the next call and the result is false.
     */
    public final boolean processPending()
    {
        boolean result = false;
        try
        {
            if(pending.size() > 0)
            {
                while(pending.size() != 0)
                {
                    if(pending.elementAt(0) != null)
                    {
                        StreamedRecord record = (StreamedRecord)pending.elementAt(0);
                        pending.removeElementAt(0);
                        Protocol.dispatch(record);
                    }
                }
                result = true;
            } else
            {
                result = false;
            }
        }
        catch(Exception e) { }
        return result;
    }

    public static long sequenceId = 0L;
    /**
     * 0 selects the HTTP framing in readFrom and the HTTP secondary in reconnect.
     */
    public static byte connectionType = 0;
    public static boolean legacyFormat = true;
    public static byte state = 0;
    public static boolean initialized = false;
    private static GameSession instance;
    private static boolean firstRun = false;
    public static boolean splashActive = true;
    private static byte pendingMode = 0;
    /**
     * Counts HTTP retries in checkTimeouts; the cutoff comes after 3 retries.
     */
    private static byte retryCount;
    /**
     * Once set, checkTimeouts stops checking until resetSession clears it.
     */
    public boolean timedOut;
    private int flags;
    public BaseTask primaryConn;
    public BaseTask secondaryConn;
    private int tickCount;
    private int timeout;
    /**
     * Filled by readFrom as transports deliver data and emptied by processPending.
     */
    private Vector pending;
    private static long lastPingTime = System.currentTimeMillis();
    public static byte probeAddress[] = new byte[0];
    /**
     * Set by the first reportStatus probe and never cleared in this class.
     */
    public static boolean connecting = false;

}
