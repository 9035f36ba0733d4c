/*
 * GameServer: a plain stand-in of the game's server, for running and testing the client here.
 * It is NOT the real server and knows nothing of it beyond what the client's own code sends and
 * reads: two accounts (one a guest's), a server list, roles, two small maps with NPCs and a monster, a bag, skills,
 * a guild, a second (scripted, friendly) player who answers friend, team, trade and master requests
 * and private lines, and replies to moves, chat, item actions, attacks, pick-ups and revives, all
 * computed from the records it receives. NPC form choices open panels (record 3018): the 药店老板's
 * shop, the 村长's auction, bids, trading lists, errands and the players around. Goods bought with silver arrive in the
 * bag; ingots (元宝) come only from the payment service, which is not here, so mall purchases and
 * card recharges are refused.
 *
 *     java stubs/GameServer.java [port]        (default 13012, as in res/raw/connect_b.o)
 *
 * One port takes both of the client's transports (app.util.HttpTransport and app.util.SocketTransport):
 * - HTTP: a POST whose body is the client's records, each as u16 length + record; the answer
 *   (200) is one batch. "GET .../check/test.php" answers 200 (the network check).
 * - socket: the same u16 length + record frames; each is answered with a batch.
 * A record is u16 code + tagged values (02 i8, 03 i16, 04 i32, 06 u16 length + UTF-8, and 07
 * u16 length + bytes from the server); a batch is u8 count + count x (u16 length counting its
 * own 2 bytes + record). A reply carries the code of the request it answers; see
 * work.mainjt.Protocol.dispatch for the codes the client reads.
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.CRC32;

public class GameServer {

    // ---- the world: accounts, their roles, two maps ----

    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, List<Object[]>> accountRoles = new HashMap<>(); // role: {id, name, level, look, guest (byte stat 41)}
    static String account = "test";                         // the account logged in last, and its roles
    static List<Object[]> roles;
    static int nextRoleId = 10001;

    static final int[][] SERVERS = {{1, 1}, {2, 0}};       // {id, status}
    static final String[] SERVER_NAMES = {"一区 江湖", "二区 侠客"};

    // map: {id, cols, rows, start x, start y}, title, warps {warp id, x, y, to map, to x, to y}
    static final int[][] MAPS = {{1001, 20, 15, 5, 7}, {1002, 12, 10, 4, 5}};
    static final String[] MAP_TITLES = {"新手村", "庄园"};
    static final int[][] WARPS = {{1, 18, 7, 1, 4, 5}, {1, 1, 5, 0, 16, 7}};   // one per map; "to map" is an index
    // NPCs and monsters: {id, map, x, y, kind, state, level}, name; state 5 (not a talk state) marks the monster
    static final int[][] NPCS = {{501, 1001, 8, 4, 300100, 1, 1}, {502, 1001, 12, 10, 300200, 1, 1}, {503, 1002, 6, 3, 300300, 1, 1},
            {601, 1001, 7, 8, 400100, 5, 3}};
    static final String[] NPC_NAMES = {"村长", "药店老板", "管家", "野狼"};
    static final int HOSTILE = 2;                          // the group of the monsters (value 15), hostile on every map (1144)
    static final Map<Integer, Integer> monsterHp = new HashMap<>();   // the monsters' HP, full again on each map entry
    // the role's skills (3015): {id, range, cooldown ms, power, MP cost}, names; the first is the basic attack
    // skill ids lie apart from the item types (1-7, 100 up), whose quick-slot faces (ItemRecord.draw, frame = id % 100) they share
    static final int[][] SKILLS = {{51, 1, 1000, 50, 0}, {52, 2, 5000, 90, 10}};
    static final String[] SKILL_NAMES = {"普通攻击", "重击"};
    // ground items: {id, x, y, serial}, name; a monster leaves one where it dies
    static final List<int[]> drops = new ArrayList<>();
    static final List<String> dropNames = new ArrayList<>();
    static int nextDropId = 9001, nextResult = 1;
    // bag: {typeId, serial, count}, name
    static final List<int[]> bag = new ArrayList<>();
    static final List<String> bagNames = new ArrayList<>();
    // usable items {serial, cooldown group, cooldown ms, kind (1 HP, 2 MP potion), amount}: a use starts the cooldown of every
    // item of its group and restores the amount; serials of 2020000000-2029999999 are 道具 with an action row (ItemRecord kinds 8, 219)
    static final int[][] USES = {{2020102206, 101, 10000, 1, 50}, {2020102207, 102, 10000, 2, 30}, {2020102208, 101, 30000, 1, 200}};

    // mall: four tabs of goods {id, typeId, price}, names; the role has no ingots here, so nothing is sold
    static final int[][][] MALL = {{{71, 1, 30}, {72, 2, 40}}, {{73, 3, 120}}, {{74, 4, 200}, {75, 5, 500}}, {}};
    static final String[][] MALL_NAMES = {{"金创药", "回气丹"}, {"天王护心丹"}, {"飞行符", "双倍经验卷"}, {}};

    // 村长's errands: {label, panel kind, then (element offset, text) pairs that the opening record sets}
    static final String[][] ERRANDS = {{"游戏帮助", "110"}, {"按键设置", "84"}, {"物品图鉴", "45"}, {"比武对阵", "32"}, {"江湖告示", "47", "2", "本周比武在新手村举行。"},
            {"江湖榜文", "94", "2", "野狼出没于新手村东侧。"}, {"战报", "18", "2", "昨日比武：侠客胜。"}, {"旧闻", "13", "2", "新手村开放。"}, {"意见簿", "106", "2", "建议", "4", "游戏"},
            {"告示牌", "103"}, {"闭关修炼", "9"}, {"上交物品", "122"}};
    // the errands' panels that show a list, kind -> {grid, opcode, sub}: the bracket and the notice board are pages of 1157
    static final Map<Integer, int[]> ERRAND_LISTS = Map.of(32, new int[]{32001, 1157, 4}, 103, new int[]{103008, 1157, 5});
    // the bracket (panel 32): the entrants in the cells that its chart joins by lines
    static final int[] BRACKET_CELLS = {0, 12, 15, 23, 43, 45, 52, 64};
    static int channel = 1;
    static boolean locked;

    // events {name, state, rules}
    static final String[][] EVENTS = {{"江湖试炼", "进行中", "每日一次，击败野狼十只可得经验。"}, {"村长的委托", "未开始", "与村长交谈后接受，限时一天。"}};

    // guilds {id, level, members of the others}, names; the role leads the first (rank 1 = 帮主, 7 a plain member, 0 none)
    static final int[][] GUILDS = {{1, 3, 0}, {2, 2, 12}, {3, 1, 5}};
    static final String[] GUILD_NAMES = {"逍遥帮", "青云帮", "铁剑门"};
    static int guild = 0, rank = 1, money = 50000, treasuryMoney = 2000;
    // members and applicants of the role's guild: {id, name, rank (0 = applies), level}
    static final List<Object[]> members = new ArrayList<>(List.of(new Object[]{20004, "张三", 2, 12}, new Object[]{20002, "李四", 7, 8},
            new Object[]{20003, "王五", 0, 6}));
    static final String[] NOTICES = {"本周六晚八点帮派集会", "捐献银两可提升帮派等级"};
    // guild arts {name, level or progress}: in research, finished; territories: {map index, owner guild index}
    static final String[][] RESEARCH = {{"强身术", "60%"}, {"疾行术", "20%"}}, FINISHED = {{"炼丹术", "2级"}, {"聚气术", "1级"}};
    static final int[][] TERRITORIES = {{0, 0}, {1, 1}};
    // the treasury {typeId, serial, count}, names; recipes {id, product typeId, (material typeId, n)...}, product names
    static final List<int[]> treasury = new ArrayList<>(List.of(new int[]{3, 2020102208, 2}));
    static final List<String> treasuryNames = new ArrayList<>(List.of("天王护心丹"));
    static final int[][] RECIPES = {{1, 6, 1, 2, 2, 1}, {2, 7, 1, 3}};
    static final String[] RECIPE_NAMES = {"大还丹", "金疮膏"};
    // the second player, a scripted role on the first map: {id, x, y, look, level}, name; its bag {typeId, serial, count}, names
    static final int[] OTHER = {20001, 7, 9, 110000, 8};
    static final String OTHER_NAME = "云游侠";
    static final List<int[]> otherBag = new ArrayList<>(List.of(new int[]{3, 102301, 2}));
    static final List<String> otherBagNames = new ArrayList<>(List.of("天王护心丹"));
    static boolean friends, inTeam, trading, apprentice;
    // the client's trade offer: money, item types, how many of each (asked in panel 22); locked once he has confirmed (panel 21)
    static int offerMoney, otherMoney, askedType;
    static final List<Integer> offerTypes = new ArrayList<>();
    static final Map<Integer, Integer> offerCounts = new HashMap<>();
    static boolean offerLocked;
    // the 药店老板's shop {typeId, price in silver, stock} and what each does; the role's ingots (元宝
    // come only from the payment service, which is not here); the NPC last talked to
    static final int[][] SHOP = {{1, 30, 20}, {2, 40, 20}};
    static final String[] SHOP_EFFECTS = {"回复生命", "回复内力"};
    static int ingots = 0, talkingTo = -1;
    // NPC form choices, each opening a panel: {NPC index, kind, grid, opcode, sub}, label
    static final int[][] CHOICES = {{1, 40, 40014, 1521, 2884}, {0, 70, 70020, 1138, 0}, {0, 5, 0, 0, 0}, {0, 72, 72005, 1519, 3},
            {0, 73, 73014, 1519, 0}, {0, 51, 51005, 1521, 0}, {0, 59, 59005, 1523, 0}};
    static final String[] CHOICE_LABELS = {"购买药品", "拍卖行", "竞拍", "求购", "寄售", "物品行情", "成交记录"};
    // auction lots {id, typeId, price, count, currency (32 silver, else ingots)}, newest first; bids {typeId, best bid}; want ads;
    // consignments {typeId, price}; deals {typeId, price, 1 bought by the role}
    static final List<int[]> lots = new ArrayList<>(List.of(new int[]{801, 3, 100, 1, 32}, new int[]{802, 4, 60, 2, 0}));
    static int nextLot = 803;
    static final int[][] bids = {{3, 50}, {5, 300}};
    static final List<String[]> ads = new ArrayList<>(List.<String[]>of(new String[]{"村长", "求购野狼皮十张"}));
    static final List<int[]> consigned = new ArrayList<>(List.of(new int[]{1, 25}, new int[]{4, 150}));
    static final List<int[]> deals = new ArrayList<>(List.of(new int[]{2, 35, 0}));
    // the role's character: attributes and points left, skill levels by id, quests, pets
    static final String[] ATTRS = {"力量", "体质", "敏捷", "智力"};
    static final int[] attrs = {10, 10, 10, 10};
    static int points = 5;
    static final String[][] ARTS = {{"拳法", "剑法", "轻功"}, {"采药", "锻造"}};   // martial (mode 0), life (mode 1)
    static final String[] GRADES = {"初级", "中级", "高级"};
    static final Map<Integer, Integer> skillLevels = new HashMap<>();
    static List<Object> skillsAsked = List.of(1103, s(61), 0, 0, s(0), s(9));   // the last skill page asked for
    static final List<Object[]> quests = new ArrayList<>(List.of(new Object[]{2001, "村长的委托", 0, 86400}, new Object[]{2002, "管家的口信", 2, 3600}));  // {id, name, NPC, seconds}
    static final int[] rewards = {2, 30, 60};                       // the timed rewards' seconds
    static int trainingSpeed = 1;                                   // the speed of 闭关修炼, 2 once 加速修炼
    static final List<Object[]> pets = new ArrayList<>(List.of(new Object[]{7001, 9001, "小白虎", 3, 0}, new Object[]{7002, 9002, "踏雪马", 1, 0}));  // {id, type, name, level, out}

    static Object[] player;        // the role in play
    static final Set<Object> entered = new HashSet<>();    // ids of the roles that have entered the game before
    static int mapIndex, playerX, playerY, playerHp, playerMp;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 13012;
        passwords.put("test", "123456");
        accountRoles.put("test", roles = new ArrayList<>());
        roles.add(new Object[]{nextRoleId++, "侠客", 5, 110000, 0});   // level 5: the mall opens from level 5
        passwords.put("guest01", "123456");                           // a guest's account: its role may register it (1097)
        accountRoles.put("guest01", new ArrayList<>(List.<Object[]>of(new Object[]{nextRoleId++, "游客", 1, 110000, 1})));
        entered.add(roles.get(0)[0]);                               // and it has played before
        bag.add(new int[]{1, 2020102206, 5});
        bagNames.add("金创药");
        bag.add(new int[]{2, 2020102207, 3});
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
                boolean ok = v.get(2).equals(passwords.get(v.get(1)));
                if (ok) roles = accountRoles.get(account = (String) v.get(1));
                r.add(rec(1001, b(ok ? 0 : 1), ok ? "登录成功" : "账号或密码错误"));
            }
            case 1055, 1097 -> {                            // register: str account, str password, str password again; 1097 the guest's account in play
                String name = (String) v.get(1), pass = (String) v.get(2);
                String refused = name.length() < 6 || pass.length() < 6 ? "账号和密码至少6位" : !pass.equals(v.get(3)) ? "两次输入的密码不一致"
                        : passwords.containsKey(name) ? "账号已被注册" : code == 1097 && (player == null || !player[4].equals(1)) ? "不是游客账号" : null;
                if (refused == null && code == 1097) {      // the guest's account takes the name; its roles are guests no more
                    passwords.remove(account);
                    accountRoles.remove(account);
                    for (Object[] role : roles) role[4] = 0;
                    account = name;
                    r.add(rec(3010, player[0], 41, 0));     // the role in play: byte stat 41 (guest) is 0 now
                }
                if (refused == null) {
                    passwords.put(name, pass);
                    accountRoles.put(name, code == 1097 ? roles : new ArrayList<>());
                }
                r.add(rec(code, b(refused == null ? 0 : 1), refused == null ? "注册成功：" + name : refused));
            }
            case 1064 -> {                                  // password: b 0, str old password, str account, str new password, s 0
                boolean ok = v.get(2).equals(passwords.get(v.get(3))) && !v.get(4).equals("");
                if (ok) passwords.put((String) v.get(3), (String) v.get(4));
                r.add(rec(1064, b(ok ? 0 : 1), ok ? "密码已修改" : "账号或原密码错误"));
            }
            case 1002 -> {                                  // server list
                List<Object> out = new ArrayList<>(List.of(s(SERVERS.length)));
                for (int i = 0; i < SERVERS.length; i++) out.addAll(List.of(s(SERVERS[i][0]), SERVER_NAMES[i], b(SERVERS[i][1])));
                r.add(rec(1002, out.toArray()));
            }
            case 1003 -> r.add(roleList(1003));            // s server id
            case 1004 -> {                                  // create: str name, i look
                roles.add(new Object[]{nextRoleId++, v.get(1), 1, v.size() > 2 ? ((Number) v.get(2)).intValue() : 110000, 0});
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
                playerHp = maxHp();
                playerMp = maxMp();
                r.add(rec(1007, playerValues()));
                enterMap(r, 1144);
                List<Object> items = new ArrayList<>();
                for (int i = 0; i < bag.size(); i++) items.addAll(bagEntry(bag.get(i), bagNames.get(i)));
                r.add(rec(3012, items.toArray()));
                useRows(r);
                List<Object> skills = new ArrayList<>(List.of(b(0), SKILLS.length));
                for (int[] k : SKILLS) skills.addAll(skillRow(k));
                r.add(rec(3015, skills.toArray()));
                r.add(rec(3001, b(0), "欢迎来到" + MAP_TITLES[0] + "，" + player[1]));
                if (entered.add(player[0]))                 // a role's first entry: hints (element, selection, label) from the HUD to the bag
                    r.add(rec(3025, 3009, 0, "菜单", 28001, 0, "行囊物品"));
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
            case 1146 -> {                                  // talk to an NPC: i kind, b x, b y; the form's command is the NPC's index + 1
                String name = "路人";
                talkingTo = -1;
                for (int i = 0; i < NPCS.length; i++) if (NPCS[i][4] == (Integer) v.get(1)) { name = NPC_NAMES[i]; talkingTo = i; }
                r.add(rec(1146, v.get(1), v.get(2), v.get(3), s(0), b(talkingTo + 1), b(1), name + "：少侠，" + MAP_TITLES[mapIndex] + "一切安好。"));
                for (int i = 0; i < CHOICES.length; i++)        // status 2: a choice
                    if (CHOICES[i][0] == talkingTo) r.add(rec(1146, v.get(1), v.get(2), v.get(3), s(0), b(talkingTo + 1), b(2), CHOICE_LABELS[i]));
                for (String[] errand : talkingTo == 0 ? ERRANDS : new String[0][])   // then the 村长's errands
                    r.add(rec(1146, v.get(1), v.get(2), v.get(3), s(0), b(1), b(2), errand[0]));
                if (talkingTo == 0) r.add(rec(1146, v.get(1), v.get(2), v.get(3), s(0), b(1), b(2), "限时奖励"));   // and the timed rewards
                if (talkingTo == 0) r.add(rec(1146, v.get(1), v.get(2), v.get(3), s(0), b(1), b(2), "队伍列表"));   // and the players around (panel 25)
                r.add(rec(1146, v.get(1), v.get(2), v.get(3), s(0), b(talkingTo + 1), b(100), ""));
            }
            case 1126 -> {                                  // item action: s 3 use, i typeId, i count the client holds, b target; a use spends one,
                                                            // starts its group's cooldown and restores a potion's HP or MP (use)
                int typeId = (Integer) v.get(2);
                for (int i = 0; i < bag.size(); i++) {
                    if (bag.get(i)[0] == typeId) {
                        use(r, i);
                        break;
                    }
                }
                if (r.isEmpty()) r.add(rec(1126, typeId, s(0), "没有这件物品"));
            }
            case 1508 -> {                                  // mall: b 1 pages | b 3 b 1 i type i count (buy) | b 5 str card str password
                int action = (Byte) v.get(1);                   // replies: b action, then b tab and rows (1) or b result, str text
                if (action == 1) {
                    for (int tab = 0; tab < MALL.length; tab++) {  // one page per tab: b tab, then (i id, i type, str name, i price)
                        List<Object> out = new ArrayList<>(List.of(b(1), b(tab)));
                        for (int i = 0; i < MALL[tab].length; i++) out.addAll(List.of(MALL[tab][i][0], MALL[tab][i][1], MALL_NAMES[tab][i], MALL[tab][i][2]));
                        r.add(rec(1508, out.toArray()));
                    }
                } else if (action == 3) {
                    int type = (Integer) v.get(3), n = (Integer) v.get(4), cost = Math.max(1, n) * Arrays.stream(MALL).flatMap(Arrays::stream)
                            .filter(g -> g[1] == type).mapToInt(g -> g[2]).findFirst().orElse(0);
                    if (cost <= 0) r.add(rec(1508, b(3), b(1), "没有这件商品"));
                    else if (cost > ingots) r.add(rec(1508, b(3), b(1), "元宝不足：" + itemName(type) + " x" + n + " 需要" + cost + "元宝，现有" + ingots + "元宝"));
                    else {
                        ingots -= cost;
                        toBag(r, type, n);
                        r.add(rec(1508, b(3), b(0), "买到" + itemName(type) + " x" + n));
                    }
                } else {
                    r.add(rec(1508, b(5), b(1), "充值卡未通过支付服务的验证，没有充值"));
                }
            }
            case 1601 -> {                                  // NPC shop: b action (13 buy here, 2 sell, 1 and 3 buy), b role, i item, s count
                int action = (Byte) v.get(1), item = (Integer) v.get(3), n = (Short) v.get(4);
                int[] goods = Arrays.stream(SHOP).filter(g -> g[0] == item).findFirst().orElse(null);
                if (action == 13 || action == 11) {
                    if (talkingTo != 1 || goods == null) r.add(rec(1601, b(1), "这里不卖这件东西"));
                    else if (n > goods[2]) r.add(rec(1601, b(1), "库存不足"));
                    else if (goods[1] * n > money) r.add(rec(1601, b(1), "银两不足：需要" + goods[1] * n + "两，现有" + money + "两"));
                    else {
                        money -= goods[1] * n;
                        goods[2] -= n;
                        toBag(r, item, n);
                        r.add(rec(1601, b(0), "买到" + itemName(item) + " x" + n + "，余银" + money + "两"));
                    }
                } else if (action == 2) {                       // sell: half the shop's price a unit
                    int i = bagIndex(item), left = i < 0 ? 0 : bag.get(i)[2] - Math.min(n, bag.get(i)[2]);
                    if (i < 0) r.add(rec(1601, b(1), "没有这件物品"));
                    else {
                        money += (goods == null ? 2 : goods[1]) / 2 * (bag.get(i)[2] - left);
                        r.add(rec(1126, item, s(left), "卖出" + bagNames.get(i) + "，余银" + money + "两"));
                        bag.get(i)[2] = left;
                        if (left == 0) { bag.remove(i); bagNames.remove(i); }
                    }
                } else if (action == 1 || action == 3) {
                    int typeId = bag.size() + 100;
                    bag.add(new int[]{typeId, item, n});
                    bagNames.add("物品" + item);
                    r.add(rec(3012, bagEntry(bag.get(bag.size() - 1), "物品" + item).toArray()));
                    r.add(rec(1601, b(0), "买到物品" + item + " x" + n));
                } else {
                    r.add(rec(1601, b(1), "这里不收东西"));
                }
            }
            case 1041 -> {                                  // action 2: an item's action row (the auto-use), its serial in the skill's place
                if ((Integer) v.get(1) != 2) {
                    attack(v, r);
                    break;
                }
                for (int i = 0; i < bag.size(); i++) {
                    if (bag.get(i)[1] == (Integer) v.get(6)) {
                        use(r, i);
                        break;
                    }
                }
                if (r.isEmpty()) r.add(rec(3001, b(0), "没有这件物品"));
            }
            case 1127 -> {                                  // pick up: b 0 own | 29 other's, i id; a pet's id looks at the pet
                int id = (Integer) v.get(2);
                if (pets.stream().anyMatch(p -> p[0].equals(id))) {
                    petAction(code, v, r);
                    break;
                }
                for (int i = 0; i < drops.size(); i++) {
                    if (drops.get(i)[0] != id) continue;
                    int serial = drops.get(i)[3];
                    String name = dropNames.get(i);
                    drops.remove(i);
                    dropNames.remove(i);
                    int[] entry = bag.stream().filter(e -> e[1] == serial).findFirst().orElse(null);
                    if (entry == null) {
                        entry = new int[]{bag.size() + 100, serial, 0};
                        bag.add(entry);
                        bagNames.add(name);
                    }
                    entry[2]++;
                    r.add(rec(3012, bagEntry(entry, bagNames.get(bag.indexOf(entry))).toArray()));
                    useRows(r);
                    r.add(rec(1127, id, "拾取了" + name));
                }
                if (r.isEmpty()) r.add(rec(1127, id, "物品已经不在了"));
            }
            case 1049 -> {                                  // revive: s 1, b mode (0 here, 1 in town), i id
                if ((Byte) v.get(2) == 1) {
                    mapIndex = 0;
                    playerX = MAPS[0][3];
                    playerY = MAPS[0][4];
                    enterMap(r, 1144);
                }
                playerHp = maxHp();
                playerMp = maxMp();
                r.add(rec(3010, player[0], 10, playerHp, player[0], 12, playerMp, player[0], 33, 0));
                r.add(rec(1049, b(1), player[0]));
            }
            case 2026 -> {                                  // chat: str text, str to, str role (the speaker is the role in play)
                String text = (String) v.get(1), toOther = "【私】" + OTHER_NAME + "：";
                if (text.startsWith(toOther))               // a private line to the second player: he answers in private
                    r.add(rec(2026, b(1), OTHER_NAME, "你说“" + text.substring(toOther.length()) + "”？我记下了。"));
                else
                    r.add(rec(2026, b(0), player != null ? player[1] : v.get(3), text));
            }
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
                    else if (kind == 4) {                   // the bracket: rows of four cells, the entrants (the role, the second player, guild members) in its cells
                        List<String> names = new ArrayList<>(List.of(roleName(), OTHER_NAME));
                        for (Object[] m : members) names.add((String) m[1]);
                        for (int i = 0; i < 17; i++) rows.add(new Object[]{0, 0, 0, 0, "", "", "", ""});
                        for (int i = 0; i < BRACKET_CELLS.length && i < names.size(); i++) rows.get(BRACKET_CELLS[i] / 4)[4 + BRACKET_CELLS[i] % 4] = names.get(i);
                    } else if (kind == 5)                   // the notice board: the events and their state
                        for (String[] e : EVENTS) rows.add(new Object[]{0, 0, 0, 0, e[0], e[1]});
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
                    r.add(rec(1531, b(4), NPC_NAMES[(Integer) v.get(2) - 1] + "在" + MAP_TITLES[n[1] == MAPS[0][0] ? 0 : 1] + "(" + n[2] + "," + n[3] + ")", n[1], n[2], n[3] + 1));   // the cell below the NPC
                } else {
                    List<Object> out = new ArrayList<>(List.of(b(sub), "江湖之中，去处众多："));
                    for (int i = 0; i < MAP_TITLES.length; i++) out.addAll(List.of(i, MAP_TITLES[i]));
                    r.add(rec(1531, out.toArray()));
                }
            }
            case 2032 -> {                                  // a script call or a form's answer: s, s, i command (a form's: NPC index + 1), s, b choice, b 102, str text
                int command = (Integer) v.get(3), choice = (Byte) v.get(5);
                if (command == 150000 || command == 150002) {           // 更换通道 (form 100), 推荐玩法 (form 101)
                    boolean channels = command == 150000;
                    r.add(rec(1146, 0, b(0), b(0), s(0), b(channels ? 100 : 101), b(1), channels ? "当前通道：" + channel + "，请选择：" : "推荐玩法：江湖试炼、村长的委托"));
                    for (int i = 1; channels && i <= 3; i++) r.add(rec(1146, 0, b(0), b(0), s(0), b(100), b(2), "通道" + i));
                    r.add(rec(1146, 0, b(0), b(0), s(0), b(channels ? 100 : 101), b(100), ""));
                } else if (command == 100) {
                    channel = choice + 1;
                    r.add(rec(3001, b(0), "已切换到通道" + channel));
                } else {
                    for (int i = 0; i < CHOICES.length; i++)
                        if (CHOICES[i][0] == command - 1 && choice-- == 0) r.add(openPanel(CHOICES[i][1], CHOICES[i][2], CHOICES[i][3], CHOICES[i][4]));
                    if (r.isEmpty() && command == 1 && choice >= 0 && choice < ERRANDS.length) {   // the 村长's errands, after his choices
                        String[] e = ERRANDS[choice];
                        List<Object> texts = new ArrayList<>();
                        for (int i = 2; i + 1 < e.length; i += 2) texts.addAll(List.of(Integer.parseInt(e[1]) * 1000 + Integer.parseInt(e[i]), e[i + 1]));
                        int[] list = ERRAND_LISTS.getOrDefault(Integer.parseInt(e[1]), new int[3]);
                        r.add(e[1].equals("9") ? training() : openPanel(Integer.parseInt(e[1]), list[0], list[1], list[2], texts.toArray()));
                    } else if (r.isEmpty() && command == 1 && choice == ERRANDS.length) {      // the timed rewards
                        List<Object> out = new ArrayList<>(List.of(b(5)));
                        for (int i = 0; i < rewards.length; i++) out.addAll(List.of(i + 1, s(rewards[i]), "奖励" + (i + 1)));
                        r.add(rec(1531, out.toArray()));
                    } else if (r.isEmpty() && command == 1 && choice == ERRANDS.length + 1) {
                        r.add(openPanel(25, 25015, 1023, 0));
                    }
                    if (r.isEmpty()) r.add(rec(2032));
                }
            }
            case 1205 -> {                                  // security lock: s 0 its state (answered with b 1 when locked), s 7 lock, s 6 unlock
                int sub = (Short) v.get(1);
                if (sub == 0)
                    r.add(rec(1205, b(0), locked ? "账号已加锁，交易和丢弃物品需先解锁。确定：解锁" : "加锁后，交易和丢弃物品需先解锁。确定：加锁", b(locked ? 1 : 0)));
                else {
                    locked = sub == 7;
                    r.add(rec(1205, b(0), locked ? "账号已加锁" : "账号已解锁"));
                }
            }
            case 1403 -> {                                  // s 8 s page s rows: destinations | s 9: the NPCs here | s 6 i map i NPC: go there | quests (1, 22, 7)
                int sub = (Short) v.get(1);
                if (sub == 1 || sub == 22 || sub == 7) {         // s 1 reputation | 22 quests, s page, s rows | s 7 i quest s page s rows (give up)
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
                } else if (sub == 9) {                       // 搜索区域: the NPCs on the role's map, right = the NPC's id, bottom map, top y, left x
                    List<Object[]> rows = new ArrayList<>();
                    for (int i = 0; i < NPCS.length; i++)
                        if (NPCS[i][1] == MAPS[mapIndex][0]) rows.add(new Object[]{NPCS[i][0], NPCS[i][1], NPCS[i][3], NPCS[i][2], NPC_NAMES[i], "(" + NPCS[i][2] + "," + NPCS[i][3] + ")"});
                    r.add(page(1403, sub, v, rows));
                } else if (sub == 6) {
                    for (int[] n : NPCS)
                        if (n[0] == (Integer) v.get(3)) { mapIndex = n[1] == MAPS[0][0] ? 0 : 1; playerX = n[2]; playerY = n[3] + 1; }
                    enterMap(r, 1144);
                } else {
                    List<Object[]> rows = new ArrayList<>();
                    for (int i = 0; i < NPCS.length; i++) rows.add(new Object[]{NPCS[i][1], NPCS[i][0], 0, 0, NPC_NAMES[i], MAP_TITLES[NPCS[i][1] == MAPS[0][0] ? 0 : 1]});
                    r.add(page(1403, sub, v, rows));
                }
            }
            case 1178 -> r.add(rec(1178, b(0), "已收到：" + v.get(2)));      // the three-field form 106
            case 1107 -> guild(v, r);
            case 1500 -> {                                  // the treasury: s 1 i role | s 11 i item (3200 money) i count | s 2 i item
                int sub = (Short) v.get(1), id = (Integer) v.get(2);
                if (guild < 0) {
                    r.add(rec(3001, b(0), "你还没有加入帮派"));
                    return;
                }
                if (sub == 11 && id == 3200) {
                    int n = (Integer) v.get(3);
                    if (n > 0 && n <= money) {
                        money -= n;
                        treasuryMoney += n;
                        r.add(rec(3010, player[0], 15, money));
                        r.add(rec(3001, b(0), "存入银两" + n));
                    }
                } else if (sub == 11) {
                    int i = indexOf(bag, id), n = Math.min((Integer) v.get(3), i < 0 ? 0 : bag.get(i)[2]);
                    if (n > 0) {
                        move(bag, bagNames, i, treasury, treasuryNames, n);
                        r.add(rec(1126, id, s(have(id)), "存入" + treasuryNames.get(indexOf(treasury, id)) + " x" + n));
                    }
                } else if (sub == 2) {
                    int i = indexOf(treasury, id);
                    if (i >= 0) {
                        String name = treasuryNames.get(i);
                        move(treasury, treasuryNames, i, bag, bagNames, treasury.get(i)[2]);
                        int[] e = bag.get(indexOf(bag, id));
                        r.add(rec(3012, bagEntry(e, name).toArray()));
                        r.add(rec(3001, b(0), "取出" + name));
                    }
                }
                List<Object> out = new ArrayList<>(List.of(s(1), treasuryMoney));  // s 1, i money, then (i type, i serial, str name, s count)
                for (int i = 0; i < treasury.size(); i++) out.addAll(List.of(treasury.get(i)[0], treasury.get(i)[1], treasuryNames.get(i), s(treasury.get(i)[2])));
                r.add(rec(1500, out.toArray()));
            }
            case 1521 -> {                                  // s 37 s page s rows recipes | s 16 i recipe b (count + 4) | pages of goods: 2884 the 药店老板's shop, 0-2 prices by kind
                int sub = (Short) v.get(1);
                List<Object[]> rows = new ArrayList<>();
                if (sub == 16) {
                    r.add(recipe((Integer) v.get(2), (Byte) v.get(3) - 4));
                    return;
                }
                if (sub == 37)
                    for (int i = 0; i < RECIPES.length; i++) {
                        StringBuilder m = new StringBuilder();
                        for (int k = 2; k + 1 < RECIPES[i].length; k += 2) m.append(bagName(RECIPES[i][k])).append("x").append(RECIPES[i][k + 1]).append(" ");
                        rows.add(new Object[]{RECIPES[i][0], RECIPES[i][1], 0, 0, RECIPE_NAMES[i], m.toString().trim()});
                    }
                else if (sub == 2884)
                    for (int i = 0; i < SHOP.length; i++) rows.add(new Object[]{SHOP[i][0], SHOP[i][0], SHOP[i][1], 0, itemName(SHOP[i][0]), SHOP[i][1] + "两", SHOP_EFFECTS[i], "" + SHOP[i][2]});
                else
                    for (int[] g : Arrays.stream(MALL).flatMap(Arrays::stream).toList())
                        if (sub == 0 || (sub == 1) == (g[1] <= 3)) rows.add(new Object[]{g[1], g[1], g[2], 0, itemName(g[1]), "均价" + g[2] * 10 + "两"});
                r.add(page(1521, sub, v, rows));
            }
            case 1019 -> {                                  // friends: s 10 add | 11 delete, i id, str name
                boolean other = (Integer) v.get(2) == OTHER[0], add = (Short) v.get(1) == 10;
                if (other) friends = add;
                r.add(rec(1019, b(other ? 0 : 1), !other ? "找不到这位玩家" : add ? OTHER_NAME + "同意了你的好友请求" : "已删除好友" + OTHER_NAME));
                if (other && add) r.add(rec(2026, b(1), OTHER_NAME, "多谢加我为好友，有事私聊我。"));
            }
            case 1132 -> {                                  // social: pages (s sub, s page, s rows) | s sub, i player (an act on one)
                int sub = (Short) v.get(1);
                if (sub == 30) {                                // 加速修炼 (panel 9): the training's text again
                    trainingSpeed = 2;
                    r.add(training());
                } else if (sub == 28 && v.size() == 2) {            // the master's teaching (panel 38)
                    int level = (Integer) player[2];
                    r.add(rec(1132, s(28), 38004, "高人点化", 38005, "等级" + level + "：可领悟经验" + level * 100));
                } else if (v.get(v.size() - 1) instanceof Short) {   // 15 friends, 28 enemies, 47 rescues; 40 and 1-2 master and apprentices
                    List<Object[]> rows = new ArrayList<>();
                    if (sub == 15 && friends) rows.add(new Object[]{OTHER[0], 0, 0, 0, OTHER_NAME, "10", MAP_TITLES[0]});
                    if ((sub == 40 || sub == 1) && apprentice) rows.add(new Object[]{OTHER[0], 0, 0, 0, OTHER_NAME, "师父"});
                    r.add(page(1132, sub, v, rows));
                } else {
                    boolean other = (Integer) v.get(2) == OTHER[0];
                    if (other && sub == 4) apprentice = true;
                    r.add(rec(3001, b(0), !other ? "找不到这位玩家" : sub == 4 ? OTHER_NAME + "收你为徒" : sub == 1 ? OTHER_NAME + "等级太高，不能拜你为师"
                            : sub == 26 ? "你点化了" + OTHER_NAME : OTHER_NAME + "谢过你的传功"));
                }
            }
            case 1023 -> {                                  // team: s 11 i id (invite; own id leaves) | 12 i id kick | 34 i id lead | 9 | 18 page | 0-1 pages: players around
                int sub = (Short) v.get(1);
                if (sub == 18) {
                    List<Object[]> rows = new ArrayList<>();
                    if (inTeam) {
                        rows.add(new Object[]{player[0], 0, 0, 0, "队长", player[1], "" + player[2]});
                        rows.add(new Object[]{OTHER[0], 0, 0, 0, "队员", OTHER_NAME, "" + OTHER[4]});
                    }
                    r.add(page(1023, 18, v, rows));
                } else if ((sub == 0 || sub == 1) && v.size() == 4) {   // the players around (panel 25): 0 all, 1 those in no team
                    List<Object[]> rows = new ArrayList<>();
                    if (mapIndex == 0 && (sub == 0 || !inTeam)) rows.add(new Object[]{OTHER[0], 0, 0, 0, OTHER_NAME, "等级" + OTHER[4], inTeam ? "队友" : "未组队"});
                    r.add(page(1023, sub, v, rows));
                } else if (sub == 11 || sub == 12 || sub == 34) {
                    boolean other = (Integer) v.get(2) == OTHER[0];
                    if (sub != 34) inTeam = other && sub == 11;
                    r.add(rec(3001, b(0), sub == 34 ? OTHER_NAME + "不愿当队长" : inTeam ? OTHER_NAME + "加入了你的队伍" : sub == 12 ? OTHER_NAME + "离开了队伍" : "你离开了队伍"));
                } else {
                    r.add(rec(1023));
                }
            }
            case 1056 -> {                                  // trade: s 1 i target (ask) | 3 i money, i types (offer) | 4 i own id (cancel); s 2 i target: a duel
                int sub = (Short) v.get(1);
                boolean other = (Integer) v.get(2) == OTHER[0] && mapIndex == 0;
                if (sub == 1 && other) {                    // he accepts and shows his offer: b 1, str text, b 3, rows (i type, i type, i count, i 0, "", name, count)
                    endTrade();
                    trading = true;
                    List<Object> out = new ArrayList<>(List.of(b(1), OTHER_NAME + "接受了交易", b(3)));
                    for (int i = 0; i < otherBag.size(); i++) out.addAll(List.of(otherBag.get(i)[0], otherBag.get(i)[0], otherBag.get(i)[2], 0, "", otherBagNames.get(i), "" + otherBag.get(i)[2]));
                    r.add(rec(1056, out.toArray()));
                } else if (sub == 3 && trading && !offerLocked) {   // the client's offer: i money, i types; amounts asked, then he confirms
                    if ((Integer) v.get(2) > money) r.add(rec(3001, b(0), "银两不足：现有" + money + "两"));
                    else {
                        offerMoney = (Integer) v.get(2);
                        offerTypes.clear();
                        for (Object type : v.subList(3, v.size())) if (bagIndex((Integer) type) >= 0) offerTypes.add((Integer) type);
                        offerStep(r);
                    }
                } else if (sub == 3 && offerLocked) {       // both sides confirmed: the offers change hands
                    money -= offerMoney;
                    otherMoney += offerMoney;
                    r.add(rec(3010, player[0], 15, money));
                    List<int[]> given = new ArrayList<>();
                    for (int type : offerTypes) {
                        int i = bagIndex(type), n = Math.min(bag.get(i)[2], offerCounts.getOrDefault(type, 1));
                        given.add(new int[]{type, bag.get(i)[1], n});
                        r.add(rec(1126, type, s(bag.get(i)[2] -= n), "交给" + OTHER_NAME + "：" + bagNames.get(i) + " x" + n));
                        if (bag.get(i)[2] == 0) { bag.remove(i); bagNames.remove(i); }
                    }
                    for (int[] item : otherBag) toBag(r, item[0], item[2]);
                    otherBag.clear();
                    otherBagNames.clear();
                    for (int[] item : given) { otherBag.add(item); otherBagNames.add(itemName(item[0])); }
                    endTrade();
                    r.add(rec(1056, b(0), "交易完成，" + OTHER_NAME + "收到银两" + offerMoney + "两"));
                } else if (sub == 2 && other) {
                    r.add(rec(3001, b(0), OTHER_NAME + "：切磋就免了，咱们是朋友。"));
                } else {
                    endTrade();
                    r.add(rec(1056, b(0), sub == 4 ? "交易已取消" : "对方不在附近"));
                }
            }
            case 1701 -> r.add(rec(1701, b(0), (Integer) v.get(2) == OTHER[0] ? "已收到对" + OTHER_NAME + "的举报，理由" + v.get(3) : "找不到这位玩家"));   // report: s 1, i id, b reason
            case 1537 -> {                                  // bidding: s 1 page | s 2, i row, i amount, s page, s rows; rows {typeId, best bid} | s 3 strength, 4 ranking
                if ((Short) v.get(1) == 3 || (Short) v.get(1) == 4) {
                List<Object[]> ranked = new ArrayList<>(roles);
                ranked.sort((a, c) -> (Integer) c[2] - (Integer) a[2]);
                List<Object[]> rows = new ArrayList<>();
                for (Object[] role : ranked)
                    rows.add(new Object[]{role[0], 0, 0, 0, "" + (rows.size() + 1), role[1], "" + ((Short) v.get(1) == 3 ? (Integer) role[2] * 100 + (role == player ? Arrays.stream(attrs).sum() : 0) : (Integer) role[2])});
                r.add(page(1537, (Short) v.get(1), v, rows));
                    return;
                }
                if ((Short) v.get(1) == 2) {
                    int[] bid = Arrays.stream(bids).filter(x -> x[0] == (Integer) v.get(2)).findFirst().orElse(null);
                    int amount = (Integer) v.get(3);
                    if (bid == null) r.add(rec(3001, b(0), "没有这件拍品"));
                    else if (amount <= bid[1]) r.add(rec(3001, b(0), "出价须高于" + bid[1] + "两"));
                    else if (amount > money) r.add(rec(3001, b(0), "银两不足：现有" + money + "两"));
                    else r.add(rec(3001, b(0), itemName(bid[0]) + "出价" + (bid[1] = amount) + "两，领先"));
                }
                List<Object[]> rows = new ArrayList<>();
                for (int[] bid : bids) rows.add(new Object[]{bid[0], bid[0], bid[1], 0, itemName(bid[0]), bid[1] + "两"});
                r.add(page(1537, 1, v, rows));
            }
            case 1138 -> {                                  // auction: s 0 page | s 1, i lot, i type, i price, b count, i bid, i buyout (the larger is offered)
                if ((Short) v.get(1) == 1) {                // | s 1, i item, i type, i price, b count, i start, i buyout: an item of the bag is put up
                    int[] lot = lots.stream().filter(x -> x[0] == (Integer) v.get(2)).findFirst().orElse(null);
                    int offer = Math.max((Integer) v.get(6), (Integer) v.get(7)), i = bagIndex((Integer) v.get(3));
                    String text;
                    if (lot == null && i >= 0 && (Integer) v.get(6) > 0) {
                        int n = Math.min((Byte) v.get(5), bag.get(i)[2]), start = (Integer) v.get(6);
                        lots.add(0, new int[]{nextLot++, bag.get(i)[0], start, n, 32});
                        r.add(rec(1126, bag.get(i)[0], s(bag.get(i)[2] -= n), "寄卖" + bagNames.get(i) + " x" + n + "，起拍价" + start + "两"));
                        if (bag.get(i)[2] == 0) { bag.remove(i); bagNames.remove(i); }
                        return;
                    }
                    if (lot == null) text = i >= 0 ? "请填写起拍价" : "这件拍品已经卖出";
                    else if (lot[4] != 32) text = "元宝不足：现有" + ingots + "元宝";
                    else if (offer < lot[2]) text = "出价低于底价" + lot[2] + "两";
                    else if (offer > money) text = "银两不足：现有" + money + "两";
                    else {
                        money -= offer;
                        lots.remove(lot);
                        deals.add(new int[]{lot[1], offer, 1});
                        toBag(r, lot[1], lot[3]);
                        text = "拍得" + itemName(lot[1]) + "，花去" + offer + "两";
                    }
                    r.add(rec(1138, s(1), text));
                } else {
                    List<Object[]> rows = new ArrayList<>();
                    for (int[] lot : lots) rows.add(new Object[]{lot[0], lot[1], lot[3], lot[4], itemName(lot[1]), lot[2] + (lot[4] == 32 ? "两" : "元宝"), "x" + lot[3]});
                    r.add(page(1138, 0, v, rows));
                }
            }
            case 1519 -> {                                  // s sub, s page, s rows: 3 want ads, 0-1 consignments (all, 药品);
                int sub = (Short) v.get(1);                 // s 3 b 0 str ad | s 1 b 2 i typeId (take) | s 2 b 1 i amount (offer)
                if (sub == 3 && v.get(2) instanceof Byte) {
                    ads.add(new String[]{roleName(), (String) v.get(3)});
                    r.add(rec(3001, b(0), "求购已发布"));
                } else if (v.get(2) instanceof Byte) {
                    int[] c = consigned.stream().filter(x -> x[0] == (Integer) v.get(3)).findFirst().orElse(null);
                    int amount = sub == 1 ? (c == null ? 0 : c[1]) : (Integer) v.get(3);
                    if (sub == 1 && c == null) r.add(rec(3001, b(0), "这件东西已经卖出"));
                    else if (amount <= 0 || amount > money) r.add(rec(3001, b(0), "银两不足：现有" + money + "两"));
                    else if (sub == 2) {
                        ads.add(new String[]{roleName(), "出价" + amount + "两求购"});
                        r.add(rec(3001, b(0), "出价" + amount + "两已挂上求购"));
                    } else {
                        money -= amount;
                        consigned.remove(c);
                        deals.add(new int[]{c[0], amount, 1});
                        toBag(r, c[0], 1);
                        r.add(rec(3001, b(0), "买到" + itemName(c[0]) + "，花去" + amount + "两"));
                    }
                } else {
                    List<Object[]> rows = new ArrayList<>();
                    if (sub == 3) for (String[] ad : ads) rows.add(new Object[]{0, 0, 0, 0, ad[0], ad[1]});
                    else for (int[] c : consigned) if (sub == 0 || c[0] <= 3) rows.add(new Object[]{c[0], c[0], c[1], 0, itemName(c[0]), c[1] + "两"});
                    r.add(page(1519, sub, v, rows));
                }
            }
            case 1523 -> {                                  // deals, s sub (0 all, 1 the role's), s page, s rows | b 4 or 9, i typeId...: items handed in (panel 122)
                if (v.get(1) instanceof Byte) {                 // answered by 1126 (none left) each, then s 4|9, str text
                    List<String> given = new ArrayList<>();
                    for (Object type : v.subList(2, v.size())) {
                        int i = bagIndex((Integer) type);
                        if (i < 0) continue;
                        r.add(rec(1126, type, s(0), ""));
                        given.add(bagNames.remove(i) + " x" + bag.remove(i)[2]);
                    }
                    r.add(rec(1523, s((Byte) v.get(1)), given.isEmpty() ? "没有可交的物品" : ((Byte) v.get(1) == 4 ? "交还了" : "捐出了") + String.join("、", given)));
                } else {
                    int sub = (Short) v.get(1);
                    List<Object[]> rows = new ArrayList<>();
                    for (int[] d : deals) if (sub == 0 || d[2] == 1) rows.add(new Object[]{d[0], d[0], d[1], 0, itemName(d[0]), d[1] + "两", d[2] == 1 ? "买入" : "成交"});
                    r.add(page(1523, sub, v, rows));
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
            case 1103 -> {                                  // skills: s 61 i mode i grade s page s rows | s 62 i school i skill i list (learn, upgrade)
                if ((Short) v.get(1) == 62) {
                    int level = skillLevels.merge((Integer) v.get(3), 1, Integer::sum);
                    r.add(rec(3001, b(0), (level == 1 ? "学会了" : "升到了") + skillName((Integer) v.get(3)) + " " + level + "级"));
                } else {
                    skillsAsked = v;
                }
                int mode = (Integer) skillsAsked.get(2), grade = (Integer) skillsAsked.get(3);
                List<Object[]> rows = new ArrayList<>();
                for (int i = 0; i < ARTS[mode].length; i++) {
                    int id = mode * 1000 + grade * 100 + i + 1;
                    rows.add(new Object[]{id, 0, 0, 0, skillName(id), skillLevels.getOrDefault(id, 0) + "级"});
                }
                r.add(page(1103, 61, skillsAsked, rows));
            }
            case 1312 -> {                                  // s 11 i role: a farm | s 14 s page s rows: farms to visit
                int sub = (Short) v.get(1);
                int level = (Integer) player[2];
                if (sub == 11) {
                    Object[] owner = roles.stream().filter(role -> role[0].equals(v.get(2))).findFirst().orElse(player);
                    r.add(rec(1312, s(11), 38004, owner[1] + "的庄园", 38005, "良田" + ((Integer) owner[2] + 1) + "块_果树" + (Integer) owner[2] + "棵"));
                } else if (sub == 14) {
                    List<Object[]> rows = new ArrayList<>();
                    for (Object[] role : roles) if (role != player) rows.add(new Object[]{role[0], 0, 0, 0, role[1], "等级" + role[2]});
                    r.add(page(1312, 14, v, rows));
                } else r.add(rec(code));
            }
            case 1130 -> petAction(code, v, r);             // pets: b 11 out | 10 stay | 1 release i id | 15 i id str name
            case 1303 -> {                                  // b 11 i n: how many of the item the trade asked about (panel 22)
                int i = bagIndex(askedType);
                int n = (Integer) v.get(2);
                if (i < 0) r.add(rec(3001, b(0), "没有要放入的物品"));
                else if (n > bag.get(i)[2]) r.add(rec(3001, b(0), bagNames.get(i) + "只有" + bag.get(i)[2] + "个"));
                else {
                    offerCounts.put(askedType, n);
                    askedType = 0;
                    offerStep(r);
                }
            }
            default -> r.add(rec(code));                    // an empty reply ends the client's wait
        }
    }

    /** Guild requests 1107: s sub, then a page (s page, s rows) or the sub's values. */
    static void guild(List<Object> v, List<byte[]> r) {
        int sub = (Short) v.get(1);
        List<Object[]> rows = new ArrayList<>();
        String text = null;
        switch (sub) {
            case 12 -> {                                    // the guilds
                for (int i = 0; i < GUILDS.length; i++)
                    rows.add(new Object[]{GUILDS[i][0], 0, 0, 0, GUILD_NAMES[i], GUILDS[i][1] + "级", (i == 0 ? count(1) + (guild == 0 ? 1 : 0) : GUILDS[i][2]) + "人"});
            }
            case 10, 11 -> {                                // management (members, applicants) and the notices
                if (guild < 0) text = "你还没有加入帮派";
                else if (sub == 11) for (int i = 0; i < NOTICES.length; i++) rows.add(new Object[]{i + 1, 0, 0, 0, NOTICES[i], "公告"});
                else {
                    rows.add(new Object[]{player[0], 0, 0, 0, player[1], rankName(rank), player[2] + "级"});
                    for (Object[] m : members) rows.add(new Object[]{m[0], 0, 0, 0, m[1], (Integer) m[2] == 0 ? "申请入帮" : rankName((Integer) m[2]), m[3] + "级"});
                }
            }
            case 31 -> {                                    // the titles (帮派功称, panel 43): right = the member's id, the title, his name, level
                if (guild < 0) text = "你还没有加入帮派";
                else {
                    rows.add(new Object[]{player[0], 0, 0, 0, rankName(rank), player[1], player[2] + "级"});
                    for (Object[] m : members) if ((Integer) m[2] != 0) rows.add(new Object[]{m[0], 0, 0, 0, rankName((Integer) m[2]), m[1], m[3] + "级"});
                }
            }
            case 32, 34 -> {                                // guild arts: in research, finished
                for (String[] a : sub == 32 ? RESEARCH : FINISHED) rows.add(new Object[]{0, 0, 0, 0, a[0], a[1]});
            }
            case 1, 2, 22 -> {                              // territories: all (22, 1) or the guild's own (2)
                for (int[] t : TERRITORIES)
                    if (sub != 2 || t[1] == guild) rows.add(new Object[]{t[0], 0, 0, 0, MAP_TITLES[t[0]], GUILD_NAMES[t[1]], MAPS[t[0]][1] * MAPS[t[0]][2] + "亩"});
            }
            case 3 -> {                                     // leave the guild
                text = guild < 0 ? "你还没有加入帮派" : "你离开了" + GUILD_NAMES[guild];
                guild = -1;
                rank = 0;
                r.add(rec(3010, player[0], 22, 0));
            }
            case 30, 25 -> {                                // i id: take in (30) or turn away (25) an applicant
                int id = (Integer) v.get(2);
                Object[] m = members.stream().filter(x -> x[0].equals(id)).findFirst().orElse(null);
                if (m == null || (Integer) m[2] != 0) {
                    text = m == null ? "没有这个申请" : m[1] + "已是本帮成员";
                } else if (sub == 30) {
                    m[2] = 7;
                    text = m[1] + "加入了本帮";
                } else {
                    members.remove(m);
                    text = "拒绝了" + m[1] + "的申请";
                }
            }
            case 40 -> {                                    // i 0, str the player's ID (the dialog asks for one): recruit that player
                String typed = ((String) v.get(3)).trim();
                int id = typed.matches("\\d{1,9}") ? Integer.parseInt(typed) : -1;
                Object[] m = members.stream().filter(x -> x[0].equals(id)).findFirst().orElse(null);
                String name = m != null ? (String) m[1] : id == OTHER[0] ? OTHER_NAME : null;
                text = guild < 0 || rank < 1 || rank > 4 ? "你无权招收成员" : name == null ? "没有ID为" + typed + "的玩家"
                        : m != null && (Integer) m[2] != 0 ? name + "已是本帮成员" : "已向" + name + "发出入帮邀请";
            }
            case 44 -> {                                    // craft: b recipe, then b material per row and i count
                int id = (Byte) v.get(2), n = (Integer) v.get(v.size() - 1);
                int[] rc = Arrays.stream(RECIPES).filter(x -> x[0] == id).findFirst().orElse(null);
                text = rc == null || n < 1 ? "没有这个配方" : null;
                for (int k = 2; text == null && k + 1 < rc.length; k += 2)
                    if (have(rc[k]) < rc[k + 1] * n) text = bagName(rc[k]) + "不足";
                if (text == null) {
                    for (int k = 2; k + 1 < rc.length; k += 2) {
                        int i = indexOf(bag, rc[k]), left = bag.get(i)[2] -= rc[k + 1] * n;
                        r.add(rec(1126, rc[k], s(left), ""));
                        if (left <= 0) { bag.remove(i); bagNames.remove(i); }
                    }
                    String name = RECIPE_NAMES[id - 1];
                    int i = indexOf(bag, rc[1]);
                    if (i < 0) { bag.add(new int[]{rc[1], 102300 + rc[1], 0}); bagNames.add(name); i = bag.size() - 1; }
                    bag.get(i)[2] += n;
                    r.add(rec(3012, bagEntry(bag.get(i), name).toArray()));
                    r.add(recipe(id, n));
                    text = "制成" + name + " x" + n;
                }
            }
            default -> text = "";
        }
        if (text != null) r.add(rec(3001, b(0), text));
        else r.add(page(1107, sub, v, rows));
    }

    static int count(int minRank) { return (int) members.stream().filter(m -> (Integer) m[2] >= minRank).count(); }
    static String rankName(int rank) { return rank == 1 ? "帮主" : rank <= 3 ? "副帮主" : "帮众"; }
    static int indexOf(List<int[]> items, int typeId) {
        for (int i = 0; i < items.size(); i++) if (items.get(i)[0] == typeId) return i;
        return -1;
    }
    static int have(int typeId) { int i = indexOf(bag, typeId); return i < 0 ? 0 : bag.get(i)[2]; }
    static String bagName(int typeId) {
        for (int i = 0; i < MALL_NAMES.length; i++) for (int k = 0; k < MALL[i].length; k++) if (MALL[i][k][1] == typeId) return MALL_NAMES[i][k];
        return "物品" + typeId;
    }

    /** Moves n of entry i from one list of {typeId, serial, count} to another. */
    static void move(List<int[]> from, List<String> fromNames, int i, List<int[]> to, List<String> toNames, int n) {
        int[] e = from.get(i);
        int k = indexOf(to, e[0]);
        if (k < 0) { to.add(new int[]{e[0], e[1], 0}); toNames.add(fromNames.get(i)); k = to.size() - 1; }
        to.get(k)[2] += n;
        if ((e[2] -= n) <= 0) { from.remove(i); fromNames.remove(i); }
    }

    /** A recipe's materials for n pieces (1521): s 16, i recipe, str product, s n, then (i type, str name, i need, i have). */
    static byte[] recipe(int id, int n) {
        int[] rc = RECIPES[Math.max(0, Math.min(RECIPES.length - 1, id - 1))];
        List<Object> out = new ArrayList<>(List.of(s(16), rc[0], RECIPE_NAMES[rc[0] - 1], s(Math.max(1, n))));
        for (int k = 2; k + 1 < rc.length; k += 2) out.addAll(List.of(rc[k], bagName(rc[k]), rc[k + 1] * Math.max(1, n), have(rc[k])));
        return rec(1521, out.toArray());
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
            if (id == OTHER[0]) role = new Object[]{id, OTHER_NAME, OTHER[4]};
            for (int i = 0; role == null && i < NPCS.length; i++) if (NPCS[i][0] == id) role = new Object[]{id, NPC_NAMES[i], NPCS[i][6]};
            rows.add(new Object[]{0, 0, 0, 0, "名字", role == null ? "无此人" : role[1]});
            rows.add(new Object[]{0, 0, 0, 0, "等级", role == null ? "" : "" + role[2]});
        } else {                                            // 6 titles, 7 achievements: the role's own, or those of the second player (id), who has learned his arts
            boolean his = id == OTHER[0];
            int level = his ? OTHER[4] : (Integer) player[2];
            rows.add(new Object[]{1, 0, 0, 0, sub == 6 ? "初入江湖" : "踏入江湖", "已达成"});
            rows.add(new Object[]{2, 0, 0, 0, sub == 6 ? "江湖新秀" : "十级高手", level >= 10 ? "已达成" : "未达成"});
            rows.add(new Object[]{3, 0, 0, 0, sub == 6 ? "武学初成" : "学以致用", skillLevels.isEmpty() && !his ? "未达成" : "已达成"});
        }
        return rows;
    }

    static String skillName(int id) {
        return GRADES[id / 100 % 10] + ARTS[id / 1000][id % 100 - 1];
    }

    /** The pets (1130): (i id, i type, str name, s level, b out) ... */
    static byte[] petList() {
        List<Object> out = new ArrayList<>();
        for (Object[] p : pets) out.addAll(List.of(p[0], p[1], p[2], s((Integer) p[3]), b((Integer) p[4])));
        return rec(1130, out.toArray());
    }

    /** Panel 9, 闭关修炼: its text from the role's level and the speed; 加速修炼 asks 1132 s 30. */
    static byte[] training() {
        return openPanel(9, 0, 1132, 30, 9003, "闭关修炼中：" + roleName() + "每小时可得经验" + (Integer) player[2] * 20 * trainingSpeed
                + "。修炼不误行走江湖，下线之后照常累积，上线时一并领取。" + (trainingSpeed > 1 ? "现已加速，修炼速度翻倍。" : "加速修炼可使修炼速度翻倍。"), 9009, "加速修炼");
    }

    /** Record 3018, which opens a panel: s kind, i grid (0 = no list), i opcode, s sub, then (i element, str text) pairs. */
    static byte[] openPanel(int kind, int grid, int opcode, int sub, Object... texts) {
        List<Object> out = new ArrayList<>(List.of(s(kind), grid, opcode, s(sub)));
        out.addAll(Arrays.asList(texts));
        return rec(3018, out.toArray());
    }

    static String itemName(int type) {
        for (int tab = 0; tab < MALL.length; tab++)
            for (int i = 0; i < MALL[tab].length; i++) if (MALL[tab][i][1] == type) return MALL_NAMES[tab][i];
        int i = bagIndex(type);
        return i < 0 ? "物品" + type : bagNames.get(i);
    }

    static String roleName() {
        return player == null ? "侠客" : (String) player[1];
    }

    /** The next step of the client's offer: the amount of a stack not asked yet (panel 22), or his confirmation (panel 21). */
    static void offerStep(List<byte[]> r) {
        StringBuilder mine = new StringBuilder("你放入：银两" + offerMoney + "两");
        for (int type : offerTypes) {
            int i = bagIndex(type);
            if (bag.get(i)[2] > 1 && !offerCounts.containsKey(type)) {
                askedType = type;
                r.add(openPanel(22, 0, 0, 0, 22003, "放入多少个" + bagNames.get(i) + "？现有" + bag.get(i)[2] + "个", 22001, "" + bag.get(i)[2]));
                return;
            }
            mine.append("，").append(bagNames.get(i)).append(" x").append(offerCounts.getOrDefault(type, 1));
        }
        StringBuilder his = new StringBuilder(OTHER_NAME + "放入：");
        for (int i = 0; i < otherBag.size(); i++) his.append(i > 0 ? "，" : "").append(otherBagNames.get(i)).append(" x").append(otherBag.get(i)[2]);
        offerLocked = true;
        r.add(openPanel(21, 0, 0, 0, 21001, mine + "_" + his + "_" + OTHER_NAME + "已确定，请确定交易"));
    }

    static void endTrade() {
        trading = offerLocked = false;
        offerCounts.clear();
        askedType = 0;
    }

    /** A bag entry {typeId, serial, count} as 3012 carries it: i typeId, i serial, str name, s count, s flags (0x80: a stack,
     *  as all of this stand-in's goods are), str the item's text (a potion's use from USES). */
    static List<Object> bagEntry(int[] e, String name) {
        int[] use = useOf(e[1]);
        String text = use == null ? "可以交易和寄卖" : (use[3] == 1 ? "回复气血" : "回复内力") + use[4] + "点，冷却" + use[2] / 1000 + "秒";
        return List.of(e[0], e[1], name, s(e[2]), s(0x80), text);
    }

    /** The use of a usable item (USES) by its serial, or null. */
    static int[] useOf(int serial) {
        return Arrays.stream(USES).filter(u -> u[0] == serial).findFirst().orElse(null);
    }

    static int bagIndex(int type) {
        for (int i = 0; i < bag.size(); i++) if (bag.get(i)[0] == type) return i;
        return -1;
    }

    /** n more of an item in the bag, and the record 3012 with its stack. */
    static void toBag(List<byte[]> r, int type, int n) {
        int i = bagIndex(type);
        if (i < 0) {
            bagNames.add(itemName(type));
            bag.add(new int[]{type, 2020102205 + type, 0});
            i = bag.size() - 1;
        }
        bag.get(i)[2] += n;
        r.add(rec(3012, bagEntry(bag.get(i), bagNames.get(i)).toArray()));
        useRows(r);
    }

    /** Pets: 1130 b 11 out | 10 stay | 1 release i id | 15 i id str name; 1127 b 0 i id looks at one. */
    static void petAction(int code, List<Object> v, List<byte[]> r) {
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

    static byte[] roleList(int code) {
        List<Object> out = new ArrayList<>(List.of(b(roles.size())));
        for (Object[] role : roles) out.addAll(List.of(role[0], role[1], s((Integer) role[2]), role[3]));
        return rec(code, out.toArray());
    }

    /** The record 1007: b x, b y, i look, b icon, then the player's 49 values as LocalPlayer reads them. */
    static Object[] playerValues() {
        int id = (Integer) player[0], level = (Integer) player[2];
        Object[] v = new Object[49];
        Arrays.fill(v, 0);
        v[0] = id; v[2] = id; v[3] = player[3]; v[4] = player[1];   // 3 the look: its ten-thousands digit is the class
        v[5] = b(level); v[6] = b(10); v[10] = playerHp; v[11] = maxHp(); v[12] = playerMp; v[13] = maxMp(); v[14] = s(0); v[15] = money;
        v[17] = ""; v[21] = b(0); v[22] = b(rank); v[23] = ""; v[25] = b(0); v[27] = "";
        v[34] = s(0); v[38] = guild < 0 ? "" : GUILD_NAMES[guild]; v[39] = b(0); v[41] = b((Integer) player[4]); v[42] = ""; v[44] = 50 + level * 10; v[45] = s(0); v[46] = s(0); v[48] = b(0);   // 44 the most energy (14)
        List<Object> out = new ArrayList<>(List.of(b(playerX), b(playerY), player[3], b(0)));
        out.addAll(Arrays.asList(v));
        return out.toArray();
    }

    static int maxHp() { return 100 + (Integer) player[2] * 20; }
    static int maxMp() { return 50 + (Integer) player[2] * 10; }

    /** A skill row of 22 values as GameState.loadRowsFrom reads it: 1 id, 3 b kind (1 skill), 5/6 cost (2 MP, amount*10+2),
     *  7 use (1 attack), 8 action 10 (a hostile unit), 12 range, 13 cooldown left (0), 18 cooldown group. */
    static List<Object> skillRow(int[] k) {
        Object[] row = new Object[22];
        Arrays.fill(row, 0);
        row[1] = k[0]; row[2] = 1; row[3] = b(1); row[5] = k[4] > 0 ? 2 : 0; row[6] = k[4] * 10 + 2; row[7] = 1; row[8] = 10; row[12] = k[1]; row[18] = k[0];
        return Arrays.asList(row);
    }

    /**
     * 1041, an attack: i action, i caster, i caster mode, i target, i target mode, i skill, i level, s x, s y. The outcome as
     * CombatState.applyUseOutcome reads it: a result list (3013: s key, s row length 4, rows of i unit, i code, i amount, i left)
     * and then 1041 (i skill*1000 + level, i caster, i target, i key*100000 + target type*1000 + caster type*10 + 1), where a type t
     * stands for the unit mode 1 << t (0 the player, 3 a map unit). Row codes are type*10000 + effect*10 (+1 plays the
     * hit): effect 22 damage (amount, negative for a hit as the client reads it; HP left; 1000000000 = dead and gone),
     * 37 cooldown (group, ms). The player's MP follows in 3010; a dead monster leaves a ground item (3019), and the
     * monster strikes back while it lives.
     */
    static void attack(List<Object> v, List<byte[]> r) {
        int target = (Integer) v.get(4), id = (Integer) player[0];
        int[] skill = Arrays.stream(SKILLS).filter(k -> k[0] == (Integer) v.get(6)).findFirst().orElse(SKILLS[0]);
        int n = -1;
        for (int i = 0; i < NPCS.length; i++) if (NPCS[i][0] == target && NPCS[i][1] == MAPS[mapIndex][0]) n = i;
        if (n < 0 || monsterHp.getOrDefault(target, 0) <= 0 || playerHp <= 0 || playerMp < skill[4]) {
            r.add(rec(3001, b(0), playerMp < skill[4] ? "内力不足" : "目标无效"));
            return;
        }
        int level = NPCS[n][6], damage = Math.max(1, skill[3] - level * 5), hp = Math.max(0, monsterHp.get(target) - damage);
        monsterHp.put(target, hp);
        playerMp -= skill[4];
        List<Object> rows = new ArrayList<>(List.of(s(0), s(4), target, 30221, -damage, hp > 0 ? hp : 1000000000, id, 370, skill[0], skill[2]));
        if (hp > 0) {
            int hit = level * 5;
            playerHp = Math.max(0, playerHp - hit);
            rows.addAll(List.of(id, 221, -hit, playerHp));
        }
        outcome(r, skill[0] * 1000 + (Integer) v.get(7), target, 3001, rows);
        r.add(rec(3010, id, 12, playerMp));
        if (hp == 0) {
            int drop = nextDropId++;
            drops.add(new int[]{drop, NPCS[n][2], NPCS[n][3], 2020102206});
            dropNames.add("金创药");
            r.add(rec(3019, drop, 300100, b(NPCS[n][2]), b(NPCS[n][3]), drop, 0, id, "", s(0), b(0), 0, 0, s(0), 2020102206, "金创药"));
        }
        if (playerHp == 0) r.add(rec(1049, b(0), "你被" + NPC_NAMES[n] + "打倒了", "原地复活", "回城复活"));
    }

    /** An outcome: the result list (3013) under a new key, then 1041 (action, the role as caster, target, key*100000 + types). */
    static void outcome(List<byte[]> r, int action, int target, int types, List<Object> rows) {
        int key = nextResult++ % 20000 + 1;
        rows.set(0, s(key));
        r.add(rec(3013, rows.toArray()));
        r.add(rec(1041, action, player[0], target, key * 100000 + types));
    }

    /** A use of bag entry i: one fewer (1126), the cooldown of its group (code 37) on the role, and a potion's HP or MP (3010). */
    static void use(List<byte[]> r, int i) {
        int left = --bag.get(i)[2], serial = bag.get(i)[1];
        r.add(rec(1126, bag.get(i)[0], s(left), "使用了" + bagNames.get(i)));
        int[] use = useOf(serial);
        if (use != null && player != null) {
            outcome(r, use[0] * 1000 + 1, (Integer) player[0], 1, new ArrayList<>(List.of(s(0), s(4), player[0], 370, use[1], use[2])));
            if (use[3] == 1) r.add(rec(3010, player[0], 10, playerHp = Math.min(maxHp(), playerHp + use[4])));
            if (use[3] == 2) r.add(rec(3010, player[0], 12, playerMp = Math.min(maxMp(), playerMp + use[4])));
        }
        if (left <= 0) { bag.remove(i); bagNames.remove(i); }
    }

    /** The action rows of the usable items in the bag (3026: b 0, i count, rows of 22 as 3015's; 3 the serial, 8 action
     *  type 5 (the role itself, at once), 9 a potion's kind (10 HP, 20 MP: ItemRecord.defenseBonus, read by the auto-use), 13 cooldown
     *  left (0), 18 the cooldown group). */
    static void useRows(List<byte[]> r) {
        List<Object> rows = new ArrayList<>(List.of(b(0), 0));
        for (int[] use : USES) {
            if (bag.stream().noneMatch(e -> e[1] == use[0])) continue;
            Object[] row = new Object[22];
            Arrays.fill(row, 0);
            row[1] = use[0]; row[2] = 1; row[3] = use[0]; row[8] = 50; row[9] = use[3] * 10; row[18] = use[1];
            rows.addAll(Arrays.asList(row));
            rows.set(1, (Integer) rows.get(1) + 1);
        }
        r.add(rec(3026, rows.toArray()));
    }

    /** The map records: info (under the code of the request), the map's chunks, done, its NPCs. */
    static void enterMap(List<byte[]> r, int code) {
        int[] m = MAPS[mapIndex];
        int[] w = WARPS[mapIndex];
        drops.clear();                                          // ground items stay behind on the map that is left
        dropNames.clear();
        r.add(rec(code, m[0], s(0), MAP_TITLES[mapIndex], b(playerX), b(playerY), b(1), HOSTILE, b(w[0]), s(w[1]), s(w[2])));
        r.add(rec(3003, b(0), zipEntry("f" + m[0], frameTable())));
        byte[] blob = zipEntry("m" + m[0], mapData(m[1], m[2]));
        for (int off = 0; off < blob.length; off += 1024)
            r.add(rec(3003, b(4), Arrays.copyOfRange(blob, off, Math.min(blob.length, off + 1024))));
        r.add(rec(3004));
        for (int i = 0; i < NPCS.length; i++) {
            int[] n = NPCS[i];
            if (n[1] != m[0]) continue;
            // its values as Monster reads them: 0 i id, 1/2 s x/y, 3 i wander radius, 5/6 i hp/max hp, 7/8 i mp/max mp,
            // 9 i kind, 10 s state, 11 str name, 13 i flags, 14 s level, 15 i group (HOSTILE for a monster)
            int hp = 50 + n[6] * 50, mp = 20 + n[6] * 10;
            monsterHp.put(n[0], hp);
            r.add(rec(3007, n[0], s(n[2]), s(n[3]), 0, 0, hp, hp, mp, mp, n[4], s(n[5]), NPC_NAMES[i], 0, 0, s(n[6]), n[5] == 5 ? HOSTILE : 0));
        }
        if (mapIndex == 0) {                                // the second player: i id, str name, b x, b y, i look, b icon, then his values
            Object[] u = new Object[35];                    // as Unit reads them: 5 s level, 17/23/27 str, 19/21/25 b, 29-32 hp/mp, 33/34 s
            Arrays.fill(u, 0);
            u[5] = s(OTHER[4]); u[17] = ""; u[23] = ""; u[27] = OTHER_NAME; u[19] = b(0); u[21] = b(0); u[25] = b(1);
            u[29] = u[30] = 200; u[31] = u[32] = 80; u[33] = s(0); u[34] = s(0);
            List<Object> out = new ArrayList<>(List.of(OTHER[0], OTHER_NAME, b(OTHER[1]), b(OTHER[2]), OTHER[3], b(0)));
            out.addAll(Arrays.asList(u));
            r.add(rec(3005, out.toArray()));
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
                if (wall) {                                          // TileMap.isBlocked: set bits block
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
