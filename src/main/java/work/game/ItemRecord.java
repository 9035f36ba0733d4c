/*
 * Holds one item's numbers and text in public fields and supplies static helpers around them.
 * parseFlag and flagName translate between single-bit category flags and their display labels.
 * isInLevelRange tests a number against a fixed decimal band chosen by a kind code, and isAllowed
 * and isInRange build their rules on those bands. createDefault, draw and getIcon all reach
 * create, which builds an ImageCache whose resource id comes from the id's upper digits and whose
 * frame comes from its last two digits.
 */
package work.game;

import app.util.Value;
import work.common.GameStrings;
import work.common.ImageCache;

public final class ItemRecord {

    public short attackBonus;
    public short defenseBonus;
    public byte tier;

    /**
     * Bit 0x80 is read by isSpecial; no other bit is interpreted in this class.
     */
    public short flags;
    public short minLevel;
    public int price;

    public byte slot;


    public int weight;

    public int serial;
    public String description;
    public int experience;
    public Value[] attributes;


    public int typeId;
    /**
     * Starts empty, but the single constructor replaces it with its argument, which may be null.
     */
    public String name = "";
    public short durability;
    public int id;
    /**
     * Both scale factors start at 1 rather than 0.
     */
    public short scaleX = 1;
    public int remainingTime;
    public short scaleY = 1;

    public final boolean isSpecial() {
        return (this.flags & 0x80) != 0;
    }

    public ItemRecord(int typeId, int serial, String name) {
        this.typeId = typeId;
        this.serial = serial;
        this.name = name;
    }

    /**
     * Returns the flag bit whose label equals the argument, testing labels in a fixed order so the
     * first match wins; null, empty or unmatched text gives -1. Most labels are read from
     * GameStrings tables, so the result depends on those tables being loaded. For the flags both
     * methods share, parseFlag(flagName(f)) returns f when the labels are distinct.
     */
    public static int parseFlag(String label) {
        int flag = -1;
        if (label == null || label.equals("")) {
        } else if (label.equals(GameStrings.messages[175])) {
            flag = 1;
        } else if (label.equals(GameStrings.messages[169])) {
            flag = 2;
        } else if (label.equals(GameStrings.actionLabels[80])) {
            flag = 4;
        } else if (label.equals(GameStrings.actionLabels[33])) {
            flag = 8;
        } else if (label.equals(GameStrings.actionLabels[48])) {
            flag = 16;
        } else if (label.equals("宝/驹")) {
            flag = 1024;
        } else if (label.equals(GameStrings.actionLabels[148])) {
            flag = 256;
        } else if (label.equals(GameStrings.actionLabels[69])) {
            flag = 2048;
        } else if (label.equals(GameStrings.actionLabels[111])) {
            flag = 16384;
        } else if (label.equals(GameStrings.actionLabels[101])) {
            flag = 65536;
        } else if (label.equals(GameStrings.actionLabels[117])) {
            flag = 131072;
        } else if (label.equals(GameStrings.menuLabels[20])) {
            flag = 262144;
        } else if (label.equals(GameStrings.actionLabels[120])) {
            flag = 2097152;
        } else if (label.equals("建筑")) {
            flag = 524288;
        } else if (label.equals("地基")) {
            flag = 1048576;
        } else if (label.equals(GameStrings.actionLabels[120])) {
            flag = 2097152;
        } else if (label.equals("特殊")) {
            flag = 4194304;
        }
        return flag;
    }


    /**
     * Worked values: -1 becomes 4294967295 and 5 stays 5, since 94967296 + 4200000000 is 2^32.
     */
    public static long getId(int id) {  // 负数按无符号 32 位值返回
        return id < 0 ? id + 94967296L + 4200000000L : id;
    }

    /**
     * Example: id 12345 gives 4000000 + 123 * 10000 + 2222 = 5232222, and create uses 12345 % 100
     * = 45 as the frame. Ids that differ only in their last two digits share a resource id.
     */
    public static ImageCache createDefault(int id) {
        return create(4000000 + (id / 100 * 10000) + 2222, id);
    }

    /**
     * alternate picks the 4848 resource in the same 10000-wide block, so id 12345 gives 5234848;
     * otherwise the result equals createDefault.
     */
    public static ImageCache draw(int id, boolean alternate) {
        return alternate ? create(4000000 + (id / 100 * 10000) + 4848, id) : createDefault(id);
    }

    /**
     * Each kind maps to one inclusive band, and kinds without a case return false. number arrives
     * as an int, so bands above 2147483647 are written in negative int form: case 204 accepts
     * -1994967296..-1894967297, which read unsigned is 2300000000..2399999999.
     */
    public static boolean isInLevelRange(int kind, int number) {  // 判断 number 是否落在 kind 对应的编号区间内
        boolean result = false;
        long nn = number;
        switch (kind) {
            case 1:
                if (nn >= 100000L && nn <= 99999999L) {
                    result = true;
                }
                break;
            case 2:
                if (nn >= 100000000L && nn <= 199999999L) {
                    result = true;
                }
                break;
            case 3:
                if (nn >= 200000000L && nn <= 299999999L) {
                    result = true;
                }
                break;
            case 4:
                if (nn >= 400000000L && nn <= 499999999L) {
                    result = true;
                }
                break;
            case 5:
                if (nn >= 500000000L && nn <= 599999999L) {
                    result = true;
                }
                break;
            case 6:
                if (nn >= 800000000L && nn <= 899999999L) {
                    result = true;
                }
                break;
            case 7:
                if (nn >= 1000000000L && nn <= 1099999999L) {
                    result = true;
                }
                break;
            case 10:
                if (nn >= 600000000L && nn <= 699999999L) {
                    result = true;
                }
                break;
            case 11:
                if (nn >= 900000000L && nn <= 999999999L) {
                    result = true;
                }
                break;
            case 12:
                if (nn >= 1500000000L && nn <= 1599999999L) {
                    result = true;
                }
                break;
            case 20:
                if (nn >= 1110000000L && nn <= 1119999999L) {
                    result = true;
                }
                break;
            case 22:
                if (nn >= 1130000000L && nn <= 1139999999L) {
                    result = true;
                }
                break;
            case 24:
                if (nn >= 1150000000L && nn <= 1159999999L) {
                    result = true;
                }
                break;
            case 34:
                if (nn >= 1310000000L && nn <= 1319999999L) {
                    result = true;
                }
                break;
            case 36:
                if (nn >= 1330000000L && nn <= 1339999999L) {
                    result = true;
                }
                break;
            // Spans 1110000000..1199999999, so it contains the narrower bands of kinds 20, 22 and
            // 24.
            case 38:
                if (nn >= 1350000000L && nn <= 1359999999L) {
                    result = true;
                }
                break;
            case 60:
                if (nn >= 2030000000L && nn <= 2039999999L) {
                    result = true;
                }
                break;
            // Broadest band: anything from 32768 to 1999999999 passes, overlapping many narrower
            // bands.
            case 110:
                if (nn < 32768L || nn > 1999999999L) break;
                result = true;


                break;
            case 160:
                if (nn >= 1600000000L && nn <= 1699999999L) {
                    result = true;
                }
                break;
            // isInRange uses this band for its kind 9.
            case 170:
                if (nn >= 1700000000L && nn <= 1799999999L) {
                    result = true;
                }
                break;
            case 180:
                if (nn >= 1110000000L && nn <= 1199999999L) {
                    result = true;
                }
                break;
            case 200:
                if (nn >= 2000000000L && nn <= 2099999999L) {
                    result = true;
                }
                break;
            case 202:
                if (nn >= 2000000000L && nn <= 2009999999L) {
                    result = true;
                }
                break;
            // Compares the unsigned reading of number: getId(-2094967297) is 2199999999, so the
            // band is 2100000000..2199999999 and accepts positive ints from 2100000000 as well as
            // negative ints up to -2094967297.
            case 203:
                if (getId((int) nn) >= 2100000000L && getId((int) nn) <= getId(-2094967297)) {
                    result = true;
                }
                break;
            case 204:
                if (nn >= -1994967296L && nn <= -1894967296L + -1) {
                    result = true;
                }
                break;
            case 205:
                if (nn >= -1894967296L && nn <= -1794967296L + -1) {
                    result = true;
                }
                break;
            case 207:
                if (nn >= -1979967296L && nn <= -1974967296L + -1) {
                    result = true;
                }
                break;
            case 208:
                if (nn >= -1974967296L && nn <= -1964967296L + -1) {
                    result = true;
                }
                break;
            case 209:
                if (nn >= -1952857296L && nn <= -1952767296L + -1) {
                    result = true;
                }
                break;
            case 210:
                if (nn >= -1952757296L && nn <= -1952667296L + -1) {
                    result = true;
                }
                break;
            case 211:
                if (nn >= -1942157296L && nn <= -1942097296L + -1) {
                    result = true;
                }
                break;
            case 212:
                if (nn >= -1951757296L && nn <= -1951747296L + -1) {
                    result = true;
                }
                break;
            case 213:
                if (nn >= -1951857296L && nn <= -1951847296L + -1) {
                    result = true;
                }
                break;
            case 214:
                if (nn >= -1951847296L && nn <= -1951837296L + -1) {
                    result = true;
                }
                break;
            case 215:
                if (nn >= -1951747296L && nn <= -1951737296L + -1) {
                    result = true;
                }
                break;
            case 216:
                if (nn >= -1939967296L && nn <= -1939467296L + -1) {
                    result = true;
                }
                break;
            case 217:
                if (nn >= -1294967296L && nn <= -294967296L + -1) {
                    result = true;
                }
                break;
            case 218:
                if (nn >= -1939467296L && nn <= -1938967296L + -1) {
                    result = true;
                }
                break;
            case 219:
                if (nn >= 2020000000L && nn <= 2029999999L) {
                    result = true;
                }
                break;
            // Covers 1310000000..1399999999, containing the bands of kinds 34, 36 and 38.
            case 780:
                if (nn >= 1310000000L && nn <= 1399999999L) {
                    result = true;
                }
            default:
        }
        return result;
    }

    /**
     * kind picks one rule per single bit: 1 always passes; 2 passes band 110 unless the number is
     * in the band whose kind code is id; 4 passes band 203; 8 passes anything outside bands 110
     * and 203; 16 passes band 205. Any other kind, including combined bits, returns false, and id
     * is read only for kind 2. Example: kind 8 with number 10000 is below 32768 and outside band
     * 203, so it passes.
     */
    public final static boolean isAllowed(int kind, int number, int id) {
        boolean allowed = false;
        if (kind == 1) {
            allowed = true;


        } else if (kind == 2) {
            if (isInLevelRange(id, number)) {
                allowed = false;
            } else if (isInLevelRange(110, number)) {
                allowed = true;


            }
        } else if (kind == 4) {
            if (isInLevelRange(203, number)) {
                allowed = true;

            }
        } else if (kind == 8) {
            if (isInLevelRange(110, number)) {
                allowed = false;
            } else if (isInLevelRange(203, number)) {
                allowed = false;


            } else {
                allowed = true;
            }
        } else if (kind == 16) {
            if (isInLevelRange(205, number)) {
                allowed = true;

            }
        }
        return allowed;
    }

    /**
     * Kinds 1 to 7, 10 to 12, 20 to 26 and 34, 36, 38 go to isInLevelRange unchanged; 21, 23, 25
     * and 26 have no band there and return false. Kind 9 uses band 170, and kind 13 tests
     * 1600000000..1799999999, the union of bands 160 and 170.
     */
    public final static boolean isInRange(int kind, int number) {
        boolean inRange = false;
        switch (kind) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 34:
            case 36:
            case 38:
                inRange = isInLevelRange(kind, number);
                break;
            case 9:
                inRange = isInLevelRange(170, number);
                break;
            case 13:
                // An out-of-range number falls through to default and leaves inRange false.
                if (number >= 1600000000 && number <= 1799999999) {
                    inRange = true;
                    break;
                }
            default:
        }
        return inRange;
    }

    /**
     * Same result as createDefault; within this class the 4848 variant is reached only through
     * draw.
     */
    public static ImageCache getIcon(int id) {
        return createDefault(id);
    }


    // 资源不存在时改用 5610000
    private static ImageCache create(int resourceId, int id) {
        // The last two digits of the id pick the frame; a negative id gives a negative frame
        // because Java's % keeps the sign.
        int frame = id % 100;
        ImageCache image = new ImageCache(resourceId, frame);

        // The frame-specific image is kept only when resourceId resolves; the replacement is built
        // without a frame argument.
        if (ImageCache.resolveImage(resourceId, null) == null) {
            image = new ImageCache(5610000);
        }

        image.getWidth();
        return image;
    }

    /**
     * Returns the label for a single flag bit, or an empty string for any other value. 8192 has a
     * label here, but parseFlag has no branch that returns it.
     */
    public static String flagName(int flag) {

        String name = "";
        switch (flag) {
            case 1:
                name = GameStrings.messages[175];
                break;
            case 2:

                name = GameStrings.messages[169];
                break;
            case 4:
                name = GameStrings.actionLabels[80];
                break;
            case 8:
                name = GameStrings.actionLabels[33];
                break;
            case 16:
                name = GameStrings.actionLabels[48];
                break;
            case 256:
                name = GameStrings.actionLabels[148];
                break;
            case 1024:
                name = "宝/驹";
                break;
            case 2048:
                name = GameStrings.actionLabels[69];
                break;
            case 8192:
                name = "妖兽";
                break;
            case 16384:
                name = GameStrings.actionLabels[111];
                break;
            case 65536:
                name = GameStrings.actionLabels[101];
                break;
            case 131072:
                name = GameStrings.actionLabels[117];
                break;
            case 262144:

                name = GameStrings.menuLabels[20];
                break;
            case 524288:
                name = "建筑";
                break;
            case 1048576:
                name = "地基";
                break;
            case 2097152:
                name = GameStrings.actionLabels[120];
                break;
            case 4194304:
                name = "特殊";
        }

        return name;
    }

}
