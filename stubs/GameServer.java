/*
 * GameServer: a plain stand-in of the game's server, for running and testing the client here.
 * It is NOT the real server and knows nothing of it beyond what the client's own code sends and
 * reads: one account, a server list, roles, two small maps with NPCs, a bag, and replies to moves,
 * chat and item actions, all computed from the records it receives.
 *
 *     java stubs/GameServer.java [port]        (default 13012, as in res/raw/connect_b.o)
 *
 * One port takes both of the client's transports (app.util.StringReader and app.util.Connection):
 * - HTTP: a POST whose body is the client's records, each as u16 length + record; the answer
 *   (200) is one batch. "GET .../check/test.php" answers 200 (the network check).
 * - socket: the same u16 length + record frames; each is answered with a batch.
 * A record is u16 code + tagged values (02 i8, 03 i16, 04 i32, 06 u16 length + UTF-8, and 07
 * u16 length + bytes from the server); a batch is u8 count + count x (u16 length counting its
 * own 2 bytes + record). A reply carries the code of the request it answers; see
 * work.mainjt.Connection.dispatch for the codes the client reads.
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.CRC32;

public class GameServer {

    // ---- the world: one account, its roles, two maps ----

    static String account = "test", password = "123456";
    static final List<Object[]> roles = new ArrayList<>(); // {id, name, level, look}
    static int nextRoleId = 10001;

    static final int[][] SERVERS = {{1, 1}, {2, 0}};       // {id, status}
    static final String[] SERVER_NAMES = {"一区 江湖", "二区 侠客"};

    // map: {id, cols, rows, start x, start y}, title, warps {warp id, x, y, to map, to x, to y}
    static final int[][] MAPS = {{1001, 20, 15, 5, 7}, {1002, 12, 10, 4, 5}};
    static final String[] MAP_TITLES = {"新手村", "庄园"};
    static final int[][] WARPS = {{1, 18, 7, 1, 4, 5}, {1, 1, 5, 0, 16, 7}};   // one per map; "to map" is an index
    // NPCs and monsters: {id, map, x, y, kind, state, level}, name; state 5 (not a talk state) marks the monster
    static final int[][] NPCS = {{501, 1001, 8, 4, 300100, 1, 1}, {502, 1001, 12, 10, 300200, 1, 1}, {503, 1002, 6, 3, 300300, 1, 1},
            {601, 1001, 14, 6, 400100, 5, 3}};
    static final String[] NPC_NAMES = {"村长", "药店老板", "管家", "野狼"};
    // bag: {typeId, serial, count}, name
    static final List<int[]> bag = new ArrayList<>();
    static final List<String> bagNames = new ArrayList<>();

    // mall: four tabs of goods {id, typeId, price}, names; the role has no ingots here, so nothing is sold
    static final int[][][] MALL = {{{71, 1, 30}, {72, 2, 40}}, {{73, 3, 120}}, {{74, 4, 200}, {75, 5, 500}}, {}};
    static final String[][] MALL_NAMES = {{"金创药", "回气丹"}, {"天王护心丹"}, {"飞行符", "双倍经验卷"}, {}};

    // events {name, state, rules}
    static final String[][] EVENTS = {{"江湖试炼", "进行中", "每日一次，击败野狼十只可得经验。"}, {"村长的委托", "未开始", "与村长交谈后接受，限时一天。"}};

    // the role's character: attributes and points left, skill levels by id, quests, pets
    static final String[] ATTRS = {"力量", "体质", "敏捷", "智力"};
    static final int[] attrs = {10, 10, 10, 10};
    static int points = 5;
    static final String[][] SKILLS = {{"拳法", "剑法", "轻功"}, {"采药", "锻造"}};   // martial (mode 0), life (mode 1)
    static final String[] GRADES = {"初级", "中级", "高级"};
    static final Map<Integer, Integer> skillLevels = new HashMap<>();
    static List<Object> skillsAsked = List.of(1103, s(61), 0, 0, s(0), s(9));   // the last skill page asked for
    static final List<Object[]> quests = new ArrayList<>(List.of(new Object[]{2001, "村长的委托", 0, 86400}, new Object[]{2002, "管家的口信", 2, 3600}));  // {id, name, NPC, seconds}
    static final int[] rewards = {2, 30, 60};                       // the timed rewards' seconds
    static final List<Object[]> pets = new ArrayList<>(List.of(new Object[]{7001, 9001, "小白虎", 3, 0}, new Object[]{7002, 9002, "踏雪马", 1, 0}));  // {id, type, name, level, out}

    static Object[] player;        // the role in play
    static int mapIndex, playerX, playerY;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 13012;
        roles.add(new Object[]{nextRoleId++, "侠客", 5, 110000});   // level 5: the mall opens from level 5
        bag.add(new int[]{1, 102206, 5});
        bagNames.add("金创药");
        bag.add(new int[]{2, 102207, 3});
        bagNames.add("回气丹");
        ServerSocket server = new ServerSocket(port);
        System.out.println("GameServer (stand-in) on port " + port);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    // ---- transports ----

    static void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            in.mark(1);
            int first = in.read();
            in.reset();
            if (first == 'G' || first == 'P') {
                serveHttp(in, out);
                return;
            }
            DataInputStream din = new DataInputStream(in);
            while (true) {             // socket: one frame in, one batch out
                byte[] record = new byte[din.readUnsignedShort()];
                din.readFully(record);
                List<byte[]> replies = handle(record);
                if (!replies.isEmpty()) {
                    out.write(batch(replies));
                    out.flush();
                }
            }
        } catch (EOFException e) {
            // the client closed the socket
        } catch (IOException e) {
            System.out.println("connection: " + e);
        }
    }

    static void serveHttp(InputStream in, OutputStream out) throws IOException {
        String requestLine = line(in);
        int length = 0;
        for (String h = line(in); !h.isEmpty(); h = line(in)) {
            if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
        }
        String[] parts = requestLine.split(" ");
        String path = parts.length > 1 ? parts[1] : "";
        byte[] body;
        int status = 200;
        if (parts[0].equals("POST")) {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(in.readNBytes(length)));
            List<byte[]> replies = new ArrayList<>();
            while (din.available() >= 2) {
                byte[] record = new byte[din.readUnsignedShort()];
                din.readFully(record);
                replies.addAll(handle(record));
            }
            body = batch(replies);
        } else if (path.split("\\?")[0].endsWith("/check/test.php")) {
            body = "ok".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            body = new byte[0];
        }
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') b.append((char) c);
        return b.toString();
    }

    // ---- records ----

    /** Reads a record: u16 code, then tagged values (07 only in the server's own, for the log). */
    static List<Object> parse(byte[] record) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        List<Object> v = new ArrayList<>();
        v.add(in.readUnsignedShort());
        while (in.available() > 0) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 2 -> v.add(in.readByte());
                case 3 -> v.add(in.readShort());
                case 4 -> v.add(in.readInt());
                case 6 -> { byte[] b = new byte[in.readUnsignedShort()]; in.readFully(b); v.add(new String(b, StandardCharsets.UTF_8)); }
                case 7 -> { byte[] b = new byte[in.readUnsignedShort()]; in.readFully(b); v.add(b.length + " bytes"); }
                default -> throw new IOException("unknown tag " + tag);
            }
        }
        return v;
    }

    /** Builds a server record: Byte 02, Short 03, Integer 04, String 06, byte[] 07. */
    static byte[] rec(int code, Object... values) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeShort(code);
            for (Object o : values) {
                if (o instanceof Byte b) { out.writeByte(2); out.writeByte(b); }
                else if (o instanceof Short s) { out.writeByte(3); out.writeShort(s); }
                else if (o instanceof Integer i) { out.writeByte(4); out.writeInt(i); }
                else if (o instanceof String s) { byte[] b = s.getBytes(StandardCharsets.UTF_8); out.writeByte(6); out.writeShort(b.length); out.write(b); }
                else { byte[] b = (byte[]) o; out.writeByte(7); out.writeShort(b.length); out.write(b); }
            }
            return buf.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] batch(List<byte[]> records) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeByte(records.size());
        for (byte[] r : records) {
            out.writeShort(r.length + 2);
            out.write(r);
        }
        return buf.toByteArray();
    }

    static byte b(int v) { return (byte) v; }
    static short s(int v) { return (short) v; }

    // ---- what the server answers ----

    static synchronized List<byte[]> handle(byte[] record) throws IOException {
        List<Object> v = parse(record);
        int code = (Integer) v.get(0);
        System.out.println("<- " + v);
        List<byte[]> r = new ArrayList<>();
        try {
            answer(code, v, r);
        } catch (RuntimeException e) {                     // a record this stand-in cannot read
            System.out.println("?? " + e);
            r.clear();
            r.add(rec(code));
        }
        for (byte[] out : r) System.out.println("-> " + parse(out));
        return r;
    }

    static void answer(int code, List<Object> v, List<byte[]> r) {
        switch (code) {
            case 1001 -> {                                  // login: str account, str password
                boolean ok = account.equals(v.get(1)) && password.equals(v.get(2));
                r.add(rec(1001, b(ok ? 0 : 1), ok ? "登录成功" : "账号或密码错误"));
            }
            case 1055, 1097 -> {                            // register: account, password, password again
                account = (String) v.get(1);
                password = (String) v.get(2);
                r.add(rec(code, b(0), "注册成功：" + account));
            }
            case 1064 -> {                                  // password: b, old, name, new, s
                boolean ok = password.equals(v.get(2));
                if (ok) password = (String) v.get(4);
                r.add(rec(1064, b(ok ? 0 : 1), ok ? "密码已修改" : "原密码错误"));
            }
            case 1002 -> {                                  // server list
                List<Object> out = new ArrayList<>(List.of(s(SERVERS.length)));
                for (int i = 0; i < SERVERS.length; i++) out.addAll(List.of(s(SERVERS[i][0]), SERVER_NAMES[i], b(SERVERS[i][1])));
                r.add(rec(1002, out.toArray()));
            }
            case 1003 -> r.add(roleList(1003));            // s server id
            case 1004 -> {                                  // create: str name, i look
                roles.add(new Object[]{nextRoleId++, v.get(1), 1, v.size() > 2 ? ((Number) v.get(2)).intValue() : 110000});
                r.add(roleList(1004));
            }
            case 1008 -> {                                  // delete: i role id
                roles.removeIf(role -> role[0].equals(v.get(1)));
                r.add(roleList(1008));
            }
            case 1007 -> {                                  // enter the game: i role id
                player = roles.stream().filter(role -> role[0].equals(v.get(1))).findFirst().orElse(roles.get(0));
                mapIndex = 0;
                playerX = MAPS[0][3];
                playerY = MAPS[0][4];
                r.add(rec(1007, playerValues()));
                enterMap(r, 1144);
                List<Object> items = new ArrayList<>();
                for (int i = 0; i < bag.size(); i++) items.addAll(List.of(bag.get(i)[0], bag.get(i)[1], bagNames.get(i), s(bag.get(i)[2])));
                r.add(rec(3012, items.toArray()));
                r.add(rec(3001, b(0), "欢迎来到" + MAP_TITLES[0] + "，" + player[1]));
                r.add(petList());
            }
            case 1005 -> {                                  // step: i id, i group*1e6 + x*1000 + y, i map
                int pos = (Integer) v.get(2);
                playerX = pos / 1000 % 1000;
                playerY = pos % 1000;
                r.add(rec(1005, v.get(1), v.get(2)));
            }
            case 1144 -> {                                  // scene change: s 130 warp | 228 farm, i map, s x, s y, i id
                int action = (Short) v.get(1);
                int[] w = WARPS[mapIndex];
                if (action == 130 && w[0] == (Integer) v.get(5)) {
                    mapIndex = w[3];
                    playerX = w[4];
                    playerY = w[5];
                } else if (action == 228) {
                    mapIndex = 1;
                    playerX = MAPS[1][3];
                    playerY = MAPS[1][4];
                }
                enterMap(r, 1144);
            }
            case 1146 -> {                                  // talk to an NPC: i kind, b x, b y
                String name = "路人";
                for (int i = 0; i < NPCS.length; i++) if (NPCS[i][4] == (Integer) v.get(1)) name = NPC_NAMES[i];
                r.add(rec(1146, v.get(1), v.get(2), v.get(3), s(0), b(1), b(1), name + "：少侠，" + MAP_TITLES[mapIndex] + "一切安好。"));
                if ((Integer) v.get(1) == NPCS[0][4]) r.add(rec(1146, v.get(1), v.get(2), v.get(3), s(0), b(1), b(2), "限时奖励"));   // the form's choices
                r.add(rec(1146, v.get(1), v.get(2), v.get(3), s(0), b(1), b(100), ""));
            }
            case 1126 -> {                                  // item action: s 3 use, i typeId, i count, b target (count units are used)
                int typeId = (Integer) v.get(2);
                for (int i = 0; i < bag.size(); i++) {
                    if (bag.get(i)[0] == typeId) {
                        int left = bag.get(i)[2] -= Math.max(1, Math.min((Integer) v.get(3), bag.get(i)[2]));
                        r.add(rec(1126, typeId, s(left), "使用了" + bagNames.get(i)));
                        if (left <= 0) { bag.remove(i); bagNames.remove(i); }
                        break;
                    }
                }
                if (r.isEmpty()) r.add(rec(1126, typeId, s(0), "没有这件物品"));
            }
            case 1508 -> {                                  // mall: b 1 pages | b 3 b 1 i type i count (buy) | b 5 str card str password
                int action = (Byte) v.get(1);
                if (action == 1) {
                    for (int tab = 0; tab < MALL.length; tab++) {  // one page per tab: b tab, then (i id, i type, str name, i price)
                        List<Object> out = new ArrayList<>(List.of(b(tab)));
                        for (int i = 0; i < MALL[tab].length; i++) out.addAll(List.of(MALL[tab][i][0], MALL[tab][i][1], MALL_NAMES[tab][i], MALL[tab][i][2]));
                        r.add(rec(1508, out.toArray()));
                    }
                } else if (action == 3) {
                    int type = (Integer) v.get(3), n = (Integer) v.get(4);
                    String text = "没有这件商品";
                    for (int tab = 0; tab < MALL.length; tab++)
                        for (int i = 0; i < MALL[tab].length; i++)
                            if (MALL[tab][i][1] == type) text = "元宝不足：" + MALL_NAMES[tab][i] + " x" + n + " 需要" + MALL[tab][i][2] * n + "元宝";
                    r.add(rec(3001, b(0), text));
                } else {
                    r.add(rec(3001, b(0), "充值卡无效"));
                }
            }
            case 1601 -> {                                  // NPC shop: b action (1, 3 buy), b role, i item, s count
                int action = (Byte) v.get(1), item = (Integer) v.get(3), n = (Short) v.get(4);
                if (action == 1 || action == 3) {
                    int typeId = bag.size() + 100;
                    bag.add(new int[]{typeId, item, n});
                    bagNames.add("物品" + item);
                    r.add(rec(3012, typeId, item, "物品" + item, s(n)));
                    r.add(rec(1601, b(0), "买到物品" + item + " x" + n));
                } else {
                    r.add(rec(1601, b(1), "这里不收东西"));
                }
            }
            case 2026 -> r.add(rec(2026, b(0), player != null ? player[1] : v.get(3), v.get(1)));   // chat: str text, str to, str role (the speaker is the role in play)
            case 1311, 1074, 1006 -> { }                    // keep-alives and acknowledgements
            case 1157 -> {                                  // records: s kind, s page, s rows | s 3, i role, i row (an event's rules)
                if (v.get(2) instanceof Integer) {
                    int row = (Integer) v.get(3);
                    r.add(openPanel(89, 0, 0, 0, 89005, row > 0 && row <= EVENTS.length ? EVENTS[row - 1][0] + "：" + EVENTS[row - 1][2] : "没有这项活动"));
                } else {
                    int kind = (Short) v.get(1);
                    List<Object[]> rows = new ArrayList<>();
                    if (kind == 0)
                        for (int i = 0; i < EVENTS.length; i++) rows.add(new Object[]{i + 1, 0, 0, 0, EVENTS[i][0], EVENTS[i][1]});
                    else if (kind == 1)
                        for (int i = 1; i <= 12; i++) rows.add(new Object[]{0, 0, 0, 0, "公告" + i + "：" + MAP_TITLES[i % MAP_TITLES.length] + "开放", "12-" + i});
                    else if (kind == 2)
                        for (int i = 0; i < MAPS.length; i++) rows.add(new Object[]{0, 0, 0, 0, MAP_TITLES[i] + "副本", "等级" + (i + 1) * 10});
                    else
                        rows.add(new Object[]{0, 0, 0, 0, "登录游戏", player != null ? "10" : "0"});
                    r.add(page(1157, kind, v, rows));
                }
            }
            case 1531 -> {                                  // the guide, one entry a map: b 7 | 0 list, b 2 i map (its NPCs), b 4 i NPC (its place); b 5 i reward: claimed
                int sub = (Byte) v.get(1);
                if (sub == 5) {
                    int reward = (Integer) v.get(2);
                    r.add(rec(3001, b(0), reward > 0 && reward <= rewards.length ? "领取了奖励" + reward + "：经验" + rewards[reward - 1] * 10 : "没有这项奖励"));
                } else if (sub == 2) {
                    int e = (Integer) v.get(2);
                    List<Object> out = new ArrayList<>(List.of(b(2), MAP_TITLES[e]));
                    for (int i = 0; i < NPCS.length; i++) if (NPCS[i][1] == MAPS[e][0]) out.addAll(List.of(i + 1, NPC_NAMES[i]));
                    r.add(rec(1531, out.toArray()));
                } else if (sub == 4) {
                    int[] n = NPCS[(Integer) v.get(2) - 1];
                    r.add(rec(1531, b(4), NPC_NAMES[(Integer) v.get(2) - 1] + "在" + MAP_TITLES[n[1] == MAPS[0][0] ? 0 : 1] + "(" + n[2] + "," + n[3] + ")", n[1], n[2], n[3]));
                } else {
                    List<Object> out = new ArrayList<>(List.of(b(sub), "江湖之中，去处众多："));
                    for (int i = 0; i < MAP_TITLES.length; i++) out.addAll(List.of(i, MAP_TITLES[i]));
                    r.add(rec(1531, out.toArray()));
                }
            }
            case 1510 -> {                                  // profiles: s sub (1 attributes, 3 equipment, 5 another's, 6 titles, 7 achievements), [i id], s page, s rows
                int sub = (Short) v.get(1);
                r.add(page(1510, sub, v, profileRows(sub, v.size() > 4 ? (Integer) v.get(2) : 0)));
            }
            case 1128 -> {                                  // attribute points: i id, s kind, b row, s amount
                int row = (Byte) v.get(3), n = (Short) v.get(4);
                if (row < 0 || row >= ATTRS.length || n > points) {
                    r.add(rec(3001, b(0), "属性点不足"));
                } else {
                    attrs[row] += n;
                    points -= n;
                    r.add(rec(3001, b(0), ATTRS[row] + "+" + n));
                    r.add(page(1510, 1, List.of(1510, s(1), v.get(1), s(0), s(8)), profileRows(1, 0)));
                }
            }
            case 1537 -> {                                  // s 3 strength | 4 ranking, s page, s rows: the roles by level
                List<Object[]> ranked = new ArrayList<>(roles);
                ranked.sort((a, c) -> (Integer) c[2] - (Integer) a[2]);
                List<Object[]> rows = new ArrayList<>();
                for (Object[] role : ranked)
                    rows.add(new Object[]{role[0], 0, 0, 0, "" + (rows.size() + 1), role[1], "" + ((Short) v.get(1) == 3 ? (Integer) role[2] * 100 + (role == player ? Arrays.stream(attrs).sum() : 0) : (Integer) role[2])});
                r.add(page(1537, (Short) v.get(1), v, rows));
            }
            case 1103 -> {                                  // skills: s 61 i mode i grade s page s rows | s 62 i school i skill i list (learn, upgrade)
                if ((Short) v.get(1) == 62) {
                    int level = skillLevels.merge((Integer) v.get(3), 1, Integer::sum);
                    r.add(rec(3001, b(0), (level == 1 ? "学会了" : "升到了") + skillName((Integer) v.get(3)) + " " + level + "级"));
                } else {
                    skillsAsked = v;
                }
                int mode = (Integer) skillsAsked.get(2), grade = (Integer) skillsAsked.get(3);
                List<Object[]> rows = new ArrayList<>();
                for (int i = 0; i < SKILLS[mode].length; i++) {
                    int id = mode * 1000 + grade * 100 + i + 1;
                    rows.add(new Object[]{id, 0, 0, 0, skillName(id), skillLevels.getOrDefault(id, 0) + "级"});
                }
                r.add(page(1103, 61, skillsAsked, rows));
            }
            case 1403 -> {                                  // s 1 reputation | 22 quests, s page, s rows | s 7 i quest s page s rows (give up)
                int sub = (Short) v.get(1);
                if (sub == 7) quests.removeIf(q -> q[0].equals(v.get(2)));
                List<Object[]> rows = new ArrayList<>();
                if (sub == 1)
                    for (int i = 0; i < MAP_TITLES.length; i++) rows.add(new Object[]{i + 1, 0, 0, 0, MAP_TITLES[i], "声望" + (Integer) player[2] * (10 - i * 5), ""});
                else
                    for (Object[] q : quests) {           // right quest, bottom map, top y, left x: where its NPC stands
                        int[] n = NPCS[(Integer) q[2]];
                        rows.add(new Object[]{q[0], n[1], n[3], n[2], q[1], NPC_NAMES[(Integer) q[2]], "" + q[3]});
                    }
                if (sub == 1 || sub == 22 || sub == 7) r.add(page(1403, sub == 7 ? 22 : sub, v, rows));
            }
            case 1130, 1127 -> {                            // pets: b 11 out | 10 stay | 1 release i id | 15 i id str name; 1127 b 0 i id looks at one
                Object[] pet = pets.stream().filter(p -> p[0].equals(v.get(2))).findFirst().orElse(null);
                int act = (Byte) v.get(1);
                if (pet == null) {
                    r.add(rec(3001, b(0), "没有这只宝宝"));
                } else if (code == 1127) {
                    r.add(rec(3001, b(0), pet[2] + " 等级" + pet[3] + ((Integer) pet[4] == 1 ? " 出战中" : " 待命")));
                } else {
                    if (act == 10 || act == 11) pets.forEach(p -> p[4] = p == pet && act == 11 ? 1 : 0);
                    if (act == 1) pets.remove(pet);
                    if (act == 15) pet[2] = v.get(3);
                    r.add(rec(3001, b(0), pet[2] + (act == 11 ? "出战" : act == 10 ? "待命" : act == 1 ? "已放生" : "")));
                    r.add(petList());
                }
            }
            case 1132, 1312 -> {                            // 1132 s 28: the master's teaching; 1312 s 11 i role: a farm | s 14 s page s rows: farms to visit
                int sub = (Short) v.get(1);
                int level = (Integer) player[2];
                if (code == 1132 && sub == 28 && v.size() == 2)
                    r.add(rec(1132, s(28), 38004, "高人点化", 38005, "等级" + level + "：可领悟经验" + level * 100));
                else if (code == 1312 && sub == 11) {
                    Object[] owner = roles.stream().filter(role -> role[0].equals(v.get(2))).findFirst().orElse(player);
                    r.add(rec(1312, s(11), 38004, owner[1] + "的庄园", 38005, "良田" + ((Integer) owner[2] + 1) + "块_果树" + (Integer) owner[2] + "棵"));
                } else if (code == 1312 && sub == 14) {
                    List<Object[]> rows = new ArrayList<>();
                    for (Object[] role : roles) if (role != player) rows.add(new Object[]{role[0], 0, 0, 0, role[1], "等级" + role[2]});
                    r.add(page(1312, 14, v, rows));
                } else r.add(rec(code));
            }
            case 2032 -> {                                  // a form's answer: s, s, i form, s, b choice, b, str; form 1 choice 0: the timed rewards
                if ((Integer) v.get(3) == 1 && (Byte) v.get(5) == 0) {
                    List<Object> out = new ArrayList<>(List.of(b(5)));
                    for (int i = 0; i < rewards.length; i++) out.addAll(List.of(i + 1, s(rewards[i]), "奖励" + (i + 1)));
                    r.add(rec(1531, out.toArray()));
                } else r.add(rec(code));
            }
            default -> r.add(rec(code));                    // an empty reply ends the client's wait
        }
    }

    /**
     * The page a paged request asks for (its last two values: s page, s rows), under its code: s sub,
     * s page count, b texts per row, then rows of (i right, i bottom, i top, i left, texts).
     */
    static byte[] page(int code, int sub, List<Object> v, List<Object[]> rows) {
        int pageNo = (Short) v.get(v.size() - 2), size = Math.max(1, (Short) v.get(v.size() - 1));
        int texts = rows.isEmpty() ? 0 : rows.get(0).length - 4;
        List<Object> out = new ArrayList<>(List.of(s(sub), s((rows.size() + size - 1) / size), b(texts)));
        for (Object[] row : rows.subList(Math.min(rows.size(), pageNo * size), Math.min(rows.size(), pageNo * size + size)))
            out.addAll(Arrays.asList(row));
        return rec(code, out.toArray());
    }

    /** The rows of a profile page (1510): right = the attribute points left, then two texts. */
    static List<Object[]> profileRows(int sub, int id) {
        List<Object[]> rows = new ArrayList<>();
        if (sub == 1) {                                     // two rows before the attributes (1128 sends row - 2)
            rows.add(new Object[]{points, 0, 0, 0, "等级", "" + player[2]});
            rows.add(new Object[]{points, 0, 0, 0, "剩余属性点", "" + points});
            for (int i = 0; i < ATTRS.length; i++) rows.add(new Object[]{points, 0, 0, 0, ATTRS[i], "" + attrs[i]});
        } else if (sub == 3) {
            rows.add(new Object[]{1, 0, 0, 0, "武器", "木剑"});
            rows.add(new Object[]{2, 0, 0, 0, "衣服", "布衣"});
        } else if (sub == 5) {
            Object[] role = roles.stream().filter(o -> o[0].equals(id)).findFirst().orElse(null);
            for (int i = 0; role == null && i < NPCS.length; i++) if (NPCS[i][0] == id) role = new Object[]{id, NPC_NAMES[i], NPCS[i][6]};
            rows.add(new Object[]{0, 0, 0, 0, "名字", role == null ? "无此人" : role[1]});
            rows.add(new Object[]{0, 0, 0, 0, "等级", role == null ? "" : "" + role[2]});
        } else {                                            // 6 titles, 7 achievements, from the role's own state
            int level = (Integer) player[2];
            rows.add(new Object[]{1, 0, 0, 0, sub == 6 ? "初入江湖" : "踏入江湖", "已达成"});
            rows.add(new Object[]{2, 0, 0, 0, sub == 6 ? "江湖新秀" : "十级高手", level >= 10 ? "已达成" : "未达成"});
            rows.add(new Object[]{3, 0, 0, 0, sub == 6 ? "武学初成" : "学以致用", skillLevels.isEmpty() ? "未达成" : "已达成"});
        }
        return rows;
    }

    static String skillName(int id) {
        return GRADES[id / 100 % 10] + SKILLS[id / 1000][id % 100 - 1];
    }

    /** The pets (1130): (i id, i type, str name, s level, b out) ... */
    static byte[] petList() {
        List<Object> out = new ArrayList<>();
        for (Object[] p : pets) out.addAll(List.of(p[0], p[1], p[2], s((Integer) p[3]), b((Integer) p[4])));
        return rec(1130, out.toArray());
    }

    /** Record 3018, which opens a panel: s kind, i grid (0 = no list), i opcode, s sub, then (i element, str text) pairs. */
    static byte[] openPanel(int kind, int grid, int opcode, int sub, Object... texts) {
        List<Object> out = new ArrayList<>(List.of(s(kind), grid, opcode, s(sub)));
        out.addAll(Arrays.asList(texts));
        return rec(3018, out.toArray());
    }

    static byte[] roleList(int code) {
        List<Object> out = new ArrayList<>(List.of(b(roles.size())));
        for (Object[] role : roles) out.addAll(List.of(role[0], role[1], s((Integer) role[2]), role[3]));
        return rec(code, out.toArray());
    }

    /** The record 1007: b x, b y, i look, b icon, then the player's 49 values as MapScreen reads them. */
    static Object[] playerValues() {
        int id = (Integer) player[0], level = (Integer) player[2];
        Object[] v = new Object[49];
        Arrays.fill(v, 0);
        v[0] = id; v[2] = id; v[4] = player[1];
        v[5] = b(level); v[6] = b(10); v[10] = 100 + level * 10; v[11] = 100 + level * 20; v[13] = level; v[14] = s(0);
        v[17] = ""; v[21] = b(0); v[22] = b(0); v[23] = ""; v[25] = b(0); v[27] = "";
        v[34] = s(0); v[38] = ""; v[39] = b(0); v[41] = b(0); v[42] = ""; v[44] = 1; v[45] = s(0); v[46] = s(0); v[48] = b(0);
        List<Object> out = new ArrayList<>(List.of(b(playerX), b(playerY), player[3], b(0)));
        out.addAll(Arrays.asList(v));
        return out.toArray();
    }

    /** The map records: info (under the code of the request), the map's chunks, done, its NPCs. */
    static void enterMap(List<byte[]> r, int code) {
        int[] m = MAPS[mapIndex];
        int[] w = WARPS[mapIndex];
        r.add(rec(code, m[0], s(0), MAP_TITLES[mapIndex], b(playerX), b(playerY), b(w[0]), s(w[1]), s(w[2])));
        r.add(rec(3003, b(0), zipEntry("f" + m[0], frameTable())));
        byte[] blob = zipEntry("m" + m[0], mapData(m[1], m[2]));
        for (int off = 0; off < blob.length; off += 1024)
            r.add(rec(3003, b(4), Arrays.copyOfRange(blob, off, Math.min(blob.length, off + 1024))));
        r.add(rec(3004));
        for (int i = 0; i < NPCS.length; i++) {
            int[] n = NPCS[i];
            if (n[1] != m[0]) continue;
            // its values as Monster reads them: 0 i id, 1/2 s x/y, 3 i wander radius, 5/6 i hp/max hp, 7/8 i mp/max mp,
            // 9 i kind, 10 s state, 11 str name, 13 i flags, 14 s level, 15 i group
            int hp = 50 + n[6] * 50, mp = 20 + n[6] * 10;
            r.add(rec(3007, n[0], s(n[2]), s(n[3]), 0, 0, hp, hp, mp, mp, n[4], s(n[5]), NPC_NAMES[i], 0, 0, s(n[6]), 0));
        }
    }

    /**
     * The tile table (buffer 0, as work.common.ImageCache reads it): s16 entry count, s16 image count, one s16
     * offset per entry, then each entry: s16 flags (0x4000 plain tile | 0x1000 parts without offsets), b width
     * and b height in tiles, b part count, parts {s16 image, b transform}. Entry n draws image n: 0 grass, 1 wall.
     */
    static byte[] frameTable() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            out.writeShort(2);
            out.writeShort(2);
            out.writeShort(0);
            out.writeShort(8);
            for (int image = 0; image < 2; image++) {
                out.writeShort(0x4000 | 0x1000);
                out.write(new byte[]{1, 1, 1});
                out.writeShort(image);
                out.writeByte(0);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return buf.toByteArray();
    }

    /** [unused][cols][rows][tile w][tile h][tiles][blocked bits][layer bits][flag bits]: grass walled round. */
    static byte[] mapData(int cols, int rows) {
        int cells = cols * rows, bits = (cells + 7) / 8;
        byte[] d = new byte[5 + cells + 3 * bits];
        d[1] = b(cols); d[2] = b(rows); d[3] = 16; d[4] = 16;
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++) {
                int k = y * cols + x;
                boolean wall = x == 0 || y == 0 || x == cols - 1 || y == rows - 1;
                d[5 + k] = b(wall ? 1 : 0);
                if (wall) {                                          // TileMap.isWalkable: set bits block
                    d[5 + cells + k / 8] |= 1 << (k % 8);            // blocked
                    d[5 + cells + 2 * bits + k / 8] |= 1 << (k % 8); // for the player too
                }
            }
        return d;
    }

    /** A stored (uncompressed) ZIP local entry, as app.util2.Inflater.inflateEntry reads it. */
    static byte[] zipEntry(String name, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[][] fields = {{0x04034b50, 4}, {20, 2}, {0, 2}, {0, 2}, {0, 2}, {0, 2}, {(int) crc.getValue(), 4},
                {data.length, 4}, {data.length, 4}, {n.length, 2}, {0, 2}};
        for (int[] f : fields)
            for (int i = 0; i < f[1]; i++) out.write(f[0] >>> (8 * i));   // little-endian
        out.writeBytes(n);
        out.writeBytes(data);
        return out.toByteArray();
    }
}
