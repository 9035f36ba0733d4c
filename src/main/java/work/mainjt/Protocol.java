package work.mainjt;

import app.util.ByteValue;
import app.util.GameUtil;
import app.util.IntValue;
import app.util.ShortValue;
import app.util.StringValue;
import app.util.Value;
import app.util2.TaskWorker;

import java.util.Vector;

import work.common.GameStrings;
import work.game.GameState;
import work.game.Item;
import work.game.ItemRecord;
import work.game.LocalPlayer;
import work.game.Monster;
import work.game.TileMap;
import work.game.Unit;
import work.widget.ScreenStack;

/**
 * The game protocol: records go out through the session's game connection, and each incoming
 * record is handed to the handler that owns its code. A reply carries the code of the request it
 * answers; records the server sends on its own carry codes from 3001 up.
 */
public final class Protocol
{

    public Protocol(GameSession owner)
    {
        session = owner;
        instance = this;
    }

    // Every record goes out on the game connection, like the keep-alives 1074 and 1311.
    public final void sendPacket(byte data[])
    {
        session.sendBytesBackup(data);
    }

    // count is the entry's count as the client holds it (the bag's 使用 sends it, as the sale of a
    // special stack does); a use (action 3) spends one.
    public static void sendItemAction(short action, int typeId, int count, byte target)
    {
        Packet.send(1126, new ShortValue(action), new IntValue(typeId), new IntValue(count), new ByteValue(target));
    }

    public static void sendNpcAction(int kind, byte x, byte y)
    {
        Packet.send(1146, new IntValue(kind), new ByteValue(x), new ByteValue(y));
    }

    // Scene change: 130 warp (map, x, y, warp id), 228 own farm (0, 0, 0, player id).
    public static void sendRequest(short action, int mapId, short x, short y, int id)
    {
        Packet.send(1144, new ShortValue(action), new IntValue(mapId), new ShortValue(x), new ShortValue(y), new IntValue(id));
    }

    // NPC shop, laid out like the 1601 sent for mode 2 of panel 145.
    public static void sendItemRequest(byte action, int roleId, int itemId, short count)
    {
        Packet.send(1601, new ByteValue(action), new ByteValue((byte)roleId), new IntValue(itemId), new ShortValue(count));
    }

    public static void sendStallRequest(short action, int roleId, int itemId, byte count)
    {
        Packet.send(1603, new ShortValue(action), new IntValue(roleId), new IntValue(itemId), new ByteValue(count));
    }

    public static void sendChat(int opcode, String text, String target, String roleName)
    {
        Packet.send(opcode, new StringValue(text), new StringValue(target), new StringValue(roleName));
    }

    /**
     * Runs on the game thread. Indices below are those of the record's values (0 = the first
     * value after the code).
     */
    public static void dispatch(StreamedRecord record)
    {
        Packet body = record.body;
        Vector values = body == null ? null : body.values;
        // Any reply ends the wait for one and gives input back.
        GameView.setNetworkFlags(false, false);
        switch(record.opcode)
        {
        case 1001: // login
            AppState.onLoginReply(body);
            break;

        case 1002: // server list
            AppState.onServerList(body);
            break;

        case 1003: // roles; also the answer to creating (1004) and deleting (1008) one
        case 1004:
        case 1008:
            AppState.onRoleList(body);
            break;

        case 1055: // register, guest register
        case 1097:
            AppState.onRegisterReply(body);
            break;

        case 1007: // enter the game: b x, b y, i look, b icon, then the player's values (2 id, 4 name, ...)
        {
            // LocalPlayer's arguments go to Unit's constructor: tile x, tile y, look, icon, id, name.
            LocalPlayer player = new LocalPlayer(body.getByte(0), body.getByte(1), body.getInt(2), body.getByte(3), body.getInt(6), body.getString(8));
            player.items = GameUtil.copyVectorRange(values.size() - 4, 4, values, new Vector());
            GameState.localPlayer = player;
            break;
        }

        case 1144: // a new map: i mapId, s flags, str title, b x, b y, b n, n x i hostile group, then warp points (b id, s x, s y)
        {
            // Path searches for the old map are dropped; the worker takes jobs again once the new map is loaded.
            TaskWorker.getInstance().setEnabled(false);
            TileMap.reset();
            TileMap.getInstance().setInfo(body.getShort(1), body.getInt(0), body.getString(2));
            GameState.localPlayer.setPosition(body.getByte(3), body.getByte(4));
            // Units whose group (value 15) is listed here turn hostile on their next tick (MapUnit.updateStance).
            int groups = body.getByte(5);
            LocalPlayer.cityLevels = new int[groups];
            for(int i = 0; i < groups; i++)
                LocalPlayer.cityLevels[i] = body.getInt(6 + i);
            GameUtil.collectRows((values.size() - 6 - groups) / 3, 3, 6 + groups, values, GameState.routeListRef);
            // Ends the wait that checkWarp started.
            GameSession.getInstance().setFlag(0x4000, true);
            break;
        }

        case 3003: // map chunk: b buffer, bytes
            TileMap.appendBlock(body.getBytes(1), body.getByte(0));
            break;

        case 3004: // map complete
            TileMap.getInstance().load();
            // A map that fails to load has already gone back to the login page.
            if(GameState.localPlayer != null)
            {
                TileMap.getInstance().scrollTo(GameState.localPlayer);
                GameState.localPlayer.setMoving(false);
                TaskWorker.getInstance().setEnabled(true);
                ScreenStack.closeExcept(0);
                ScreenStack.show(3, (byte)3, MainScene.getInstance());
            }
            break;

        case 1005: // a unit's step: i id, i group*1000000 + x*1000 + y
        {
            Unit mover = GameState.findMonster(body.getInt(0));
            if(mover != null && mover != GameState.localPlayer)
                Unit.relocate(mover, body.getInt(1) / 1000 % 1000, body.getInt(1) % 1000, (byte)0);
            break;
        }

        case 3005: // a unit: i id, str name, b x, b y, i look, b icon, then its values
        {
            Unit unit = GameState.getOrCreateMonster(body.getInt(0), body.getString(1), body.getByte(2), body.getByte(3), body.getInt(4), body.getByte(5));
            unit.items = GameUtil.copyVectorRange(values.size() - 6, 6, values, new Vector());
            Unit.relocate(unit, body.getByte(2), body.getByte(3), (byte)0);
            break;
        }

        case 3006: // i id
            GameState.removeMonster(body.getInt(0), null);
            break;

        case 3007: // an NPC, its own values: 0 id, 1 x, 2 y (shorts), 9 look, 10 state, 11 name, 13 flags, 15 group
        {
            Monster npc = GameState.getOrCreateMapObject(body.getInt(0), body.getInt(9));
            npc.items = values;
            npc.setPosition(body.getShort(1), body.getShort(2));
            break;
        }

        case 3008: // i id
            GameState.removeMapObject(body.getInt(0));
            break;

        case 3009: // i id, b state
            GameState.setLayerState(body.getInt(0), body.getByte(1));
            break;

        case 3010: // (i id, i key, i value) ...
            for(int i = 0; i + 2 < values.size(); i += 3)
                GameState.applyValue(body.getInt(i), body.getInt(i + 1), body.getInt(i + 2));
            break;

        case 3011: // i id, i field, i value
            GameState.setPlayerField(body.getInt(0), body.getInt(1), body.getInt(2));
            break;

        case 3012: // bag entries: (i typeId, i serial, str name, s count, s flags (0x80: a stack, counted by scaleX), str text) ...
            for(int i = 0; i + 5 < values.size(); i += 6)
            {
                ItemRecord entry = GameState.findEntryByKey(body.getInt(i), GameState.bagItems);
                if(entry == null)
                    entry = GameState.addEntry(body.getInt(i), body.getInt(i + 1), body.getString(i + 2), GameState.bagItems);
                entry.scaleX = body.getShort(i + 3);
                entry.flags = body.getShort(i + 4);
                entry.description = body.getString(i + 5);
            }
            AppState.fillSlots();
            break;

        case 1126: // item used: i typeId, s count left, str text
        {
            ItemRecord used = GameState.findEntryByKey(body.getInt(0), GameState.bagItems);
            if(body.getShort(1) <= 0)
                GameState.removeEntryByKey(body.getInt(0), GameState.bagItems);
            else
            if(used != null)
                used.scaleX = body.getShort(1);
            showText(body.getString(2));
            // The bag and the quick slot badges show the count the server gave.
            if(used != null)
                AppState.getInstance().refreshItem(used.serial);
            break;
        }

        case 1508: // mall: b the request's action, then 1 (a page): b tab, (i id, i type, str name, i price) per row;
                   // 3 (a purchase) or 5 (a card recharge): b result, str text
            if(body.getByte(0) == 1)
                GameMenu.onMallPage(body);
            else
                showText(body.getString(2));
            break;

        case 1146: // NPC talk: the server form
            MainScene.getInstance().onPacket(body);
            break;

        case 2026: // chat line: b channel, str speaker, str text
            // A private line (channel 1) from another player makes its speaker a partner with unread lines.
            if(body.getByte(0) == 1 && GameState.localPlayer != null && !body.getString(1).equals(GameState.localPlayer.getName()))
                ActionHandler.getInstance().addPartner(body.getString(1));
            if(ScreenStack.findByKind(3) != null)
                MainScene.getInstance().showNotice(GameStrings.channelTags[body.getByte(0)] + body.getString(1) + "\uff1a" + body.getString(2), false);
            break;

        case 1023: // paged lists: a page under the code of its request (GameMenu.onPage)
        case 1103:
        case 1107:
        case 1157:
        case 1403:
        case 1510:
        case 1519:
        case 1537:
            GameMenu.onPage(record.opcode, body);
            break;

        case 1531: // the guide 江湖指南 (panel 118)
            GameMenu.onGuide(body);
            break;

        case 3018: // open a panel: s kind, i grid, i opcode, s sub, then (i element, str text) pairs
            GameMenu.onOpenPanel(body);
            break;

        case 3025: // hints: (i element id, i selection, str label) per step; the arrow starts at the first
            ScreenStack.hintSteps = GameUtil.collectRows(values.size() / 3, 3, 0, values, new Vector());
            ScreenStack.currentHint = ScreenStack.hintSteps.isEmpty() ? -1 : 0;
            break;

        case 3019: // a ground item: i id, i look, b x, b y, then its values (0 id, 2 owner, 3 title, 9 item type, 10 name)
        {
            Item drop = new Item(body.getInt(0), body.getInt(1));
            drop.items = GameUtil.copyVectorRange(values.size() - 4, 4, values, new Vector());
            drop.setPosition(body.getByte(2), body.getByte(3));
            GameState.tradeList.addElement(drop);
            break;
        }

        case 1127: // picked up: i id, str text (the bag's entry follows in 3012)
            for(int i = GameState.tradeList.size() - 1; i >= 0; i--)
            {
                Item drop = (Item)GameState.tradeList.elementAt(i);
                if(drop.getKind() == body.getInt(0))
                {
                    GameState.tradeList.removeElementAt(i);
                    TileMap.getInstance().removeUnit(drop, true);
                }
            }
            showText(body.getString(1));
            break;

        case 1049: // b 0: the revive choices (str title, str choice...); b 1: i id revived, its values came before in 3010
            if(body.getByte(0) == 0)
            {
                String choices[] = new String[values.size() - 2];
                for(int i = 0; i < choices.length; i++)
                    choices[i] = body.getString(2 + i);
                MainScene.getInstance().showOptionMenu(body.getString(1), choices);
            } else
            {
                Unit revived = GameState.findMonster(body.getInt(1));
                if(revived != null)
                    revived.applyStateChange(0x20, revived.getFlagBits());
            }
            break;

        case 1500: // the guild treasury: a page, or s 1, i money, then (i type, i serial, str name, s count) per item
            if(GameMenu.onPage(record.opcode, body) == null)
                GameMenu.onTreasury(body);
            break;

        case 1521: // recipes: a page, or s 16, a recipe's materials for panel 57
            if(GameMenu.onPage(record.opcode, body) == null)
                AppState.fillRecipe(body);
            break;

        case 1056: // trade: b 1 the partner accepted (his offer follows as page rows), b 0 ended; str text
            ActionHandler.onTrade(body);
            break;

        case 1138: // auction: pages of lots (panel 70), or a bid's result: s 1, str text
            if(GameMenu.onPage(1138, body) == null)
                showText(body.getString(1));
            break;

        case 1064: // password change (panel 115): b result (0 = changed), str text; the reply ends the wait
            ScreenStack.closeKind(1);
            if(body.getByte(0) == 0)
                ScreenStack.closeKind(115);
            showText(body.getString(1));
            break;

        case 1132: // a page, or else for 高人点化 and the farm (panel 38): s sub, then (i element, str text) pairs
        case 1312:
            if(GameMenu.onPage(record.opcode, body) == null)
                GameMenu.setTexts(ScreenStack.findByKind(38), body, 1);
            break;

        case 1130: // pets: (i id, i type, str name, s level, b out) ...
            GameMenu.onPets(body);
            break;

        case 3026: // the bag items' action rows: b 0, i count, rows of 22 as in 3015; each row goes to the bag entries whose serial is its [3],
                   // its [9] is a potion's kind (defenseBonus / 10: 1 HP, 2 MP, as the auto-use's GameState.findActiveEntry reads it)
        {
            Vector rows = new Vector();
            GameState.loadRowsFrom(false, body, rows);
            for(int i = 0; i < rows.size(); i++)
                for(int k = 0; k < GameState.bagItems.size(); k++)
                {
                    ItemRecord entry = (ItemRecord)GameState.bagItems.elementAt(k);
                    if(entry.serial == ((Value[])rows.elementAt(i))[3].intValue())
                    {
                        entry.attributes = (Value[])rows.elementAt(i);
                        entry.defenseBonus = (short)entry.attributes[9].intValue();
                    }
                }
            break;
        }

        case 1523: // a page, or the answer to panel 122's hand-in: s 4|9, str text (the bag's counts come in 1126)
            if(GameMenu.onPage(record.opcode, body) == null && ScreenStack.findByKind(122) != null)
            {
                ActionHandler.selectPanel122(ScreenStack.findByKind(122));
                showText(body.getString(1));
            }
            break;

        case 1205: // the lock: b result, str text; the answer to 1205/0 (panel 46 opened) adds b 1 when locked
            if(values.size() > 2)
            {
                work.widget.GameScene lock = ScreenStack.findByKind(46);
                AppState.setText(lock, 46002, body.getString(1));
                // A locked account's confirm then asks to unlock (GameMenu.confirmPanel46: id+2, 1205/6), not to lock.
                if(lock != null && body.getByte(2) == 1)
                    lock.setData(1, null);
            } else
            {
                ScreenStack.closeKind(46);
                showText(body.getString(1));
            }
            break;

        case 1019: // results: b result, str text
        case 1601:
        case 1603:
        case 1701: // report
        case 1178: // the form 106 (意见簿): b result, str text
        case 3001: // notice
            showText(body.getString(1));
            break;

        case 1041: // the outcome of an attack or skill
            CombatState.applyUseOutcome(toArray(values));
            break;

        case 3013: // result list: s key, s row length, rows
            CombatState.storeResults(body.getShort(0), GameUtil.collectRows((values.size() - 2) / body.getShort(1), body.getShort(1), 2, values, new Vector()));
            break;

        case 3014: // (code, value) pairs for the log
            CombatState.showGains(toArray(values));
            break;

        case 3015: // b merge, i count, rows of 22
        {
            Value row[] = GameState.loadRowsFrom(body.getByte(0) != 0, body, GameState.skillRows);
            if(row != null)
                CombatState.inheritCooldown(row);
            // The role's first skill row is its basic attack, the one a plain attack on a hostile unit uses.
            if(GameState.basicAttack == null && GameState.skillRows.size() > 0)
                GameState.basicAttack = (Value[])GameState.skillRows.firstElement();
            AppState.fillSlots();
            break;
        }

        case 3016: // b, rows of 7
            GameState.loadRows(body, GameState.questList);
            break;

        case 3017: // b echo, bytes
            CombatState.loadEffectTable(body.getByte(0) != 0, body.getBytes(1));
            break;
        }
    }

    private static void showText(String text)
    {
        if(text != null && !text.equals(""))
            ScreenStack.showTip(text);
    }

    private static Value[] toArray(Vector values)
    {
        Value array[] = new Value[values.size()];
        values.copyInto(array);
        return array;
    }

    public static Protocol instance;
    private GameSession session;
}
