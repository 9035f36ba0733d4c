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
import work.game.Item2;
import work.game.MapScreen;
import work.game.Monster;
import work.game.TileMap;
import work.game.Unit;
import work.widget.ScreenStack;

/**
 * The game protocol: records go out through the session's game connection, and each incoming
 * record is handed to the handler that owns its code. A reply carries the code of the request it
 * answers; records the server sends on its own carry codes from 3001 up.
 */
public final class Connection
{

    public Connection(GameSession owner)
    {
        session = owner;
        instance = this;
    }

    // Every record goes out on the game connection, like the keep-alives 1074 and 1311.
    public final void sendPacket(byte data[])
    {
        session.sendBytesBackup(data);
    }

    public static void sendItemAction(short action, int typeId, int count, byte target)
    {
        ConstantPool.send(1126, new ShortValue(action), new IntValue(typeId), new IntValue(count), new ByteValue(target));
    }

    public static void sendNpcAction(int kind, byte x, byte y)
    {
        ConstantPool.send(1146, new IntValue(kind), new ByteValue(x), new ByteValue(y));
    }

    // Scene change: 130 warp (map, x, y, warp id), 228 own farm (0, 0, 0, player id).
    public static void sendRequest(short action, int mapId, short x, short y, int id)
    {
        ConstantPool.send(1144, new ShortValue(action), new IntValue(mapId), new ShortValue(x), new ShortValue(y), new IntValue(id));
    }

    // NPC shop, laid out like the 1601 sent for mode 2 of panel 145.
    public static void sendItemRequest(byte action, int roleId, int itemId, short count)
    {
        ConstantPool.send(1601, new ByteValue(action), new ByteValue((byte)roleId), new IntValue(itemId), new ShortValue(count));
    }

    public static void sendStallRequest(short action, int roleId, int itemId, byte count)
    {
        ConstantPool.send(1603, new ShortValue(action), new IntValue(roleId), new IntValue(itemId), new ByteValue(count));
    }

    public static void sendChat(int opcode, String text, String target, String roleName)
    {
        ConstantPool.send(opcode, new StringValue(text), new StringValue(target), new StringValue(roleName));
    }

    /**
     * Runs on the game thread. Indices below are those of the record's values (0 = the first
     * value after the code).
     */
    public static void dispatch(StreamedRecord record)
    {
        ConstantPool body = record.body;
        Vector values = body == null ? null : body.values;
        // Any reply ends the wait for one and gives input back.
        GameView.setNetworkFlags(false, false);
        switch(record.version)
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
            // MapScreen's arguments go to Unit's constructor: tile x, tile y, look, icon, id, name.
            MapScreen player = new MapScreen(body.getByte(0), body.getByte(1), body.getInt(2), body.getByte(3), body.getInt(6), body.getString(8));
            player.items = GameUtil.copyVectorRange(values.size() - 4, 4, values, new Vector());
            GameState.localPlayer = player;
            break;
        }

        case 1144: // a new map: i mapId, s flags, str title, b x, b y, then warp points (b id, s x, s y)
            // Path searches for the old map are dropped; the worker takes jobs again once the new map is loaded.
            TaskWorker.getInstance().setEnabled(false);
            TileMap.reset();
            TileMap.getInstance().setInfo(body.getShort(1), body.getInt(0), body.getString(2));
            GameState.localPlayer.setPosition(body.getByte(3), body.getByte(4));
            GameUtil.collectRows((values.size() - 5) / 3, 3, 5, values, GameState.routeListRef);
            // Ends the wait that checkWarp started.
            GameSession.getInstance().setFlag(0x4000, true);
            break;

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
                ScreenStack.show(3, (byte)3, GameScene.getInstance());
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

        case 3012: // bag entries: (i typeId, i serial, str name, s count) ...
            for(int i = 0; i + 3 < values.size(); i += 4)
            {
                Item2 entry = GameState.findEntryByKey(body.getInt(i), GameState.buffList);
                if(entry == null)
                    entry = GameState.addEntry(body.getInt(i), body.getInt(i + 1), body.getString(i + 2), GameState.buffList);
                entry.scaleX = body.getShort(i + 3);
            }
            break;

        case 1126: // item used: i typeId, s count left, str text
        {
            Item2 used = GameState.findEntryByKey(body.getInt(0), GameState.buffList);
            if(body.getShort(1) <= 0)
                GameState.removeEntryByKey(body.getInt(0), GameState.buffList);
            else
            if(used != null)
                used.scaleX = body.getShort(1);
            showText(body.getString(2));
            // The bag and the quick slot badges show the count the server gave.
            if(used != null)
                AppState.getInstance().refreshItem(used.serial);
            break;
        }

        case 1508: // mall page: b tab, then (i id, i type, str name, i price) per row
            GameMenu.onMallPage(body);
            break;

        case 1146: // NPC talk: the server form
            GameScene.getInstance().onPacket(body);
            break;

        case 2026: // chat line: b channel, str speaker, str text
            if(ScreenStack.findByKind(3) != null)
                GameScene.getInstance().showNotice(GameStrings.channelTags[body.getByte(0)] + body.getString(1) + "\uff1a" + body.getString(2), false);
            break;

        case 1023: // paged lists: a page under the code of its request (GameMenu.onPage)
        case 1103:
        case 1107:
        case 1157:
        case 1403:
        case 1500:
        case 1510:
        case 1519:
        case 1521:
        case 1523:
        case 1537:
            GameMenu.onPage(record.version, body);
            break;

        case 1531: // the guide 江湖指南 (panel 118)
            GameMenu.onGuide(body);
            break;

        case 3018: // open a panel: s kind, i grid, i opcode, s sub, then (i element, str text) pairs
            GameMenu.onOpenPanel(body);
            break;

        case 1132: // a page, or else for 高人点化 and the farm (panel 38): s sub, then (i element, str text) pairs
        case 1312:
            if(GameMenu.onPage(record.version, body) == null)
                GameMenu.setTexts(ScreenStack.findByKind(38), body, 1);
            break;

        case 1130: // pets: (i id, i type, str name, s level, b out) ...
            GameMenu.onPets(body);
            break;

        case 1019: // results: b result, str text
        case 1064:
        case 1601:
        case 1603:
        case 3001: // notice
            showText(body.getString(1));
            break;

        case 1041: // the outcome of an attack or skill
            Renderer.processSpawn(toArray(values));
            break;

        case 3013: // result list: s key, s row length, rows
            Renderer.addToList(body.getShort(0), GameUtil.collectRows((values.size() - 2) / body.getShort(1), body.getShort(1), 2, values, new Vector()));
            break;

        case 3014: // (code, value) pairs for the log
            Renderer.showLogLines(toArray(values));
            break;

        case 3015: // b merge, i count, rows of 22
        {
            Value row[] = GameState.loadRowsFrom(body.getByte(0) != 0, body, GameState.dropList);
            if(row != null)
                Renderer.mergeQueue(row);
            break;
        }

        case 3016: // b, rows of 7
            GameState.loadRows(body, GameState.questList);
            break;

        case 3017: // b echo, bytes
            Renderer.readRecords(body.getByte(0) != 0, body.getBytes(1));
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

    public static Connection instance;
    private GameSession session;
}
