/*
 * Holds the program's shared static tables and settings, and has no behaviour of its own. Callers
 * read the label, menu, message and channel-tag string arrays by position, so the order of entries
 * is their contract. Input tables, colour tables, resource and file names, timing values and mode
 * flags sit beside them, along with a shared Font and its height. Three parallel arrays link item
 * codes to drawables and to pairs of numbers. The first use of any non-constant member initialises
 * the whole class, which runs Font.getInstance(). The public non-final fields act as global
 * mutable state that any class can change.
 */
package work.common;

import graphics.compat.canvas.Font;
import work.mainjt.JtAct.R;

/**
 * Final and made only of static members, so it serves as one global namespace. No constructor is
 * declared, so Java still supplies a default one, but an instance would add nothing.
 */
public final class GameStrings {
    /**
     * Callers look entries up by index only, so the index is the key. Inserting or removing an
     * entry shifts every later label and breaks any caller that holds a fixed position. Some texts
     * appear more than once: the escape sequences at positions 33 and 47 are identical, and
     * another pair repeats further on. A search by text would therefore return the first match,
     * which is not always the position a caller meant.
     */
    public static String[] actionLabels = {"\u4e0b\u6ce8", "\u8fd4\u56de", "\u67e5\u770b", "\u4f7f\u7528",
            "\u5176\u5b83\u5e2e\u6d3e", "\u4e22\u5f03", "\u786e\u5b9a", "\u5b58\u653e", "\u63d0\u53d6", "\u8d2d\u4e70",
            "\u51fa\u552e", "\u5e2e\u6d3e\u516c\u544a", "\u79c1\u804a", "\u65ad\u4ea4", "\u9ed1\u540d", "\u5b97\u65e8",
            "\u5de5\u8d44", "\u9635\u8425\u58f0\u671b", "\u53c2\u609f", "\u5378\u4e0b", "\u4ea4\u6613", "\u590d\u5236",
            "\u7ec4\u961f", "\u52a0\u53cb", "\u5c4f\u853d", "\u89e3\u9664", "\u5b66\u4e60", "\u5347\u7ea7",
            "\u7814\u7a76", "\u5efa\u9020", "\u653b\u51fb", "\u4efb\u52a1\u6d3b\u52a8", "\u6cd5\u5b9d", "\u9053\u5177",
            "\u53ec\u5524", "\u6349\u5ba0", "\u9632\u5fa1", "\u81ea\u52a8", "\u9003\u8dd1", "\u95e8\u6d3e",
            "\u7279\u6b8a", "\u5220\u9664", "\u7ade\u62cd", "\u67e5\u770b\u7269\u54c1", "\u67e5\u770b\u5bf9\u65b9",
            "\u6dfb\u52a0", "\u63a8\u8350", "\u9053\u5177", "\u6750\u6599", "\u5b9d\u5b9d", "\u5143\u5b9d\u5546\u57ce",
            "\u79d1\u6280", "\u4efb\u547d", "\u5f00\u9664", "\u63a5\u6536", "\u62d2\u6536", "\u79cd\u65cf",
            "\u8054\u7cfb", "\u804a\u5929\u4ea4\u6d41", "\u8f85\u52a9", "\u5f92\u5b59", "\u952e", "\u6ee1",
            "\u89d2\u8272\u4fe1\u606f", "\u7985\u8ba9", "\u9057\u5fd8", "\u4e0b\u67b6", "\u5e2e\u6d3e\u5b9d\u5e93",
            "\u9886\u5730\u4fe1\u606f", "\u4f8d\u536b", "\u884c\u56ca\u7a7a\u95f4\u4e0d\u8db3", "\u8ffd\u8e2a",
            "\u70b9\u5316", "\u57fa\u7840", "\u4ea4\u6362", "\u5b58\u5165", "\u53d6\u51fa", "\u9635\u8425",
            "\u52a0\u5165\u5e2e\u6d3e", "\u81ea\u52a8\u5bfb\u8def", "\u4efb\u52a1", "\u5730\u56fe\u5bfb\u8def",
            "\u7cfb\u7edf\u8bbe\u7f6e", "\u6574\u7406", "\u641c\u7d22", "\u597d\u53cb", "\u753b\u8d28",
            "\u5207\u6362\u76ee\u6807", "\u4e0a", "\u4e0b", "\u5de6", "\u53f3", "\u7cbe\u826f\u653b\u51fb",
            "\u6cd5\u672f", "\u6b66\u5b66", "\u8bbe\u7f6e", "\u6700\u9ad8", "", "\u65e0\u6548\u679c",
            "\u672a\u5f00\u542f", "\u9000\u51fa\u5e2e\u6d3e", "\u62db\u5f0f", "\u5185\u529f", "\u4fe1\u606f",
            "\u7edd\u5b66", "\u5e2e\u6d3e\u7ba1\u7406", "\u884c\u56ca\u7269\u54c1", "\u89d2\u8272\u5c5e\u6027",
            "\u6539\u540d", "\u653e\u751f", "\u751f\u6d3b", "\u5750\u9a91", "\u4ea4\u8fd8", "\u5bf9\u6bd4",
            "\u6e05\u9664", "\u793e\u4ea4\u5173\u7cfb", "\u533a\u57df", "\u7279\u6280", "\u6bd4\u6b66",
            "\u6c5f\u6e56\u6307\u5357", "\u4e34\u65f6", "\u7269\u54c1", "\u6210\u5458", "\u6536\u56de", "\u659c\u7ebf",
            "\u76f4\u7ebf", "\u6d77\u84dd", "\u4eae\u91d1", "\u9752\u7070", "\u6c99\u9ec4", "\u58a8\u7eff",
            "\u8273\u7ea2", "\u5145\u503c", "\u6e38\u5ba2\u6ce8\u518c", "\u94f6\u4e24", "\u6728\u6750", "\u77f3\u6599",
            "\u94c1\u77ff", "\u6676\u77ff", "\u9ed1\u706b", "\u5168\u53d6", "\u66f4\u6362", "\u53d6\u6d88",
            "\u8d22\u5bcc", "\u5b8c\u6210", "\u627e\u602a", "\u9057\u5fd8", "\u66f4\u6362\u901a\u9053", "\u73a9\u5bb6"};
    /**
     * Also indexed by position. The many empty strings are placeholders that keep later entries at
     * fixed indices, so an empty slot must stay even if nothing reads it. Replacing one with text
     * is safe, but deleting one moves every entry after it. A few entries are pure ASCII, such as
     * ID and the +1~+5 style ranges, and one holds a bracketed label.
     */
    public static String[] menuLabels = {"\u5546\u5e97", "\u62db\u6536\u6210\u5458", "\u4ed3\u5e93", "\u767b\u5f55",
            "\u884c\u56ca", "\u9009\u62e9\u89d2\u8272", "\u62cd\u5356", "\u5c5e\u6027", "\u8d60\u9001", "\u9009\u62e9",
            "\u8d4e\u56de", "\u52a0\u5165", "\u6210\u5c31", "\u4e16\u754c", "\u529f\u80fd", "\u9891\u9053",
            "[\u70b9\u51fb]", "\u5468\u56f4\u73a9\u5bb6", "NPC\u5217\u8868", "\u519c\u5e84", "\u5929\u8d4b",
            "\u6027\u522b", "\u52a0\u4e3a\u597d\u53cb", "\u52a0\u5165\u9ed1\u540d", "\u5c55\u5f00", "\u6536\u8d77",
            "\u9053\u5177\u4f7f\u7528", "\u5e2e\u6d3e", "\u6bcf\u65e5\u6d3b\u8dc3", "\u62d2\u7edd\u52a0\u53cb",
            "\u804a\u5929", "\u6069\u4eba", "\u79fb\u52a8(\u5de6)", "\u79fb\u52a8(\u53f3)", "\u79fb\u52a8(\u4e0a)",
            "\u79fb\u52a8(\u4e0b)", "\u5207\u6362\u5feb\u6377\u680f", "\u6253\u5750", "\u72b6\u6001",
            "\u4e16\u754c\u5730\u56fe", "\u597d\u53cb\u519c\u5e84", "\u961f\u5458\u540d\u79f0",
            "\u961f\u4f0d\u5217\u8868", "\u65b0\u54c1", "\u73cd\u5b9d", "\u5947\u6750", "\u65f6\u88c5",
            "\u89d2\u8272\u88c5\u5907", "\u6b66\u5b66\u62db\u5f0f", "\u6280\u80fd\u8bf4\u660e", "\u53db\u5e08",
            "\u7269\u54c1\u4fe1\u606f", "\u4f8d\u536b\u5750\u9a91", "\u5e08\u5f92\u5173\u7cfb",
            "\u641c\u7d22\u533a\u57df", "\u62dc\u5e08", "\u6536\u5f92", "\u521b\u5efa", "\u81ea\u52a8", "\u961f\u4f0d",
            "\u751f\u6d3b\u6280\u80fd", "\u8e22\u51fa", "\u63d0\u5347", "\u79bb\u961f", "\u67e5\u770b\u8d21\u732e",
            "\u9886\u53d6\u8d21\u732e", "\u89d2\u8272\u5b9e\u529b", "\u526f\u672c\u8be6\u60c5", "\u9080\u8bf7",
            "\u6d3b\u52a8\u8be6\u60c5", "\u5185\u529b", "\u6c14\u8840", "\u771f\u6c14", "\u961f\u4f0d\u67e5\u770b",
            "\u6d3b\u52a8\u7ec6\u5219", "\u5916\u4ea4", "\u8d44\u6e90", "\u5ba1\u6838", "\u5386\u53f2",
            "\u597d\u53cb\u4ec7\u4eba", "\u81ea\u521b", "\u704c\u6ce8", "\u5bfc\u51fa", "\u53ef\u63a5\u4efb\u52a1",
            "\u5df2\u63a5\u4efb\u52a1", "\u89d2\u8272", "\u9ad8\u4eba\u70b9\u5316", "\u8fdb\u5165\u519c\u5e84",
            "\u5e2e\u6d3e\u79d8\u672f", "\u7cfb\u7edf\u529f\u80fd", "\u5feb\u901f\u793e\u4ea4", "\u67e5\u8be2",
            "\u5e2e\u6d3e\u4fe1\u606f", "\u4eb2\u5bc6\u5ea6", "\u5730\u70b9", "\u88ab\u6740", "\u590d\u4ec7",
            "\u5236\u4f5c", "\u91c7\u96c6", "", "\u8fdb\u5165", "\u4e00\u53e3\u4ef7", "ID", "\u4efb\u52a1\u8be6\u60c5",
            "\u5e2e\u6d3e\u529f\u79f0", "\u653e\u5165", "\u529f\u52b3", "\u79f0\u53f7", "\u6388\u4e88", "\u64a4\u9500",
            "\u65e0", "\u9ed1", "\u84dd", "\u62c6\u5206", "\u5ef6\u65f6", "\u62dc\u5e08\u754c\u9762",
            "\u6536\u5f92\u754c\u9762", "", "\u70b9\u609f", "\u7ed3\u62dc", "\u4e16\u754c\u9891\u9053",
            "\u79c1\u804a\u9891\u9053", "\u961f\u4f0d\u9891\u9053", "\u5e2e\u6d3e\u9891\u9053",
            "\u533a\u57df\u9891\u9053", "\u9635\u8425\u9891\u9053", "", "", "\u4f20\u529f", "\u7533\u8bf7",
            "\u6309\u989c\u8272", "\u6309\u8d44\u8d28", "\u6309\u7279\u6548", "\u4e00\u822c", "\u7cbe\u826f",
            "\u4f18\u8d28", "\u51fa\u4f17", "\u7a00\u4e16", "\u53f9\u7edd", "\u63a8\u8350\u73a9\u6cd5",
            "\u81ea\u52a8\u5403\u836f", "\u5931\u8d25", "\u5df2\u8017\u5c3d", "+1~+5", "+6~+10", "+10\u4ee5\u4e0a", "",
            "\u4efb\u4f55", "\u5185\u529b\u836f\u6c34", "\u6c14\u8840\u836f\u6c34",
            "\u8d35\u91cd\u7269\u54c1\u83b7\u53d6", "\u624b\u52a8\u9009\u62e9", "\u81ea\u52a8\u9700\u6c42",
            "\u5207\u78cb", "\u540d\u79f0", "", "\u95e8\u6d3e", "\u7981\u8a00", "\u89e3\u7981",
            "\u519c\u573a\u5e84\u56ed", "\u88ab\u6551", "\u65bd\u6551",
            "\u81ea\u52a8\u53ea\u9009\u654c\u5bf9\u73a9\u5bb6", "", "\u672a\u5b8c", "", "", "", "\u5c0f\u52a9\u624b",
            "\u7cfb\u7edf", "\u767b\u51fa\u6e38\u620f", "\u8d26\u53f7\u52a0\u9501", "", "", "",
            "\u7ed3\u62dc\u4fe1\u606f", "\u8bf7\u586b\u5199\u5b8c\u6574", "\u8bbe\u7f6e\u79f0\u8c13", "\u53ec\u5524",
            "\u6210\u5458\u540d\u79f0", "\u753b\u8d28\u8bbe\u7f6e", "\u9ad8\u753b\u8d28", "\u4e2d\u753b\u8d28",
            "\u4f4e\u753b\u8d28", "\u5c4f\u853d\u5df1\u65b9", "\u5c4f\u853d\u654c\u65b9", "\u5c4f\u853d\u5168\u90e8",
            "", "", "", "\u6392\u540d", "\u51fb\u6740", "\u5e2e\u8d21", "\u52a0\u901f\u4fee\u70bc", "", "", "", "",
            "\u7cfb\u7edf\u516c\u544a", "\u5b9e\u529b", "", "", "", ""};
    /**
     * Every entry is a single slash except index 4, which holds a text label instead of a path.
     * Code that treats each entry as a path must handle that slot.
     */
    public static String[] serverPaths = {"/", "/", "/", "/", "Wap\u4f4e\u901f", "/"};
    /**
     * The largest positional table, and by far the one with the most empty placeholder slots, so
     * keep each slot in place when editing. Not every entry is display text: indices 0 and 5 hold
     * URL strings and index 9 holds the file extension .png. Some entries embed short markers such
     * as *0, *2, *3, *9 and @#. Several begin or end with runs of four spaces. Edits to an entry's
     * text should keep those characters exactly as they are.
     */
    public static String[] messages = {"http://wap.portal.example",
            "\u961f\u5458\u65e0\u6cd5\u4f7f\u7528\u81ea\u52a8\u627e\u602a\u529f\u80fd",
            "\u8be5\u5730\u533a\u65e0\u6cd5\u4f7f\u7528\u81ea\u52a8\u627e\u602a\u529f\u80fd",
            "\u8be5\u6280\u80fd\u9700\u5728@#\u56de\u5408\u540e\u624d\u80fd\u4f7f\u7528\uff01",
            "\u9601\u4e0b\u6ca1\u6709\u5408\u9002\u7684\u5996\u517d\uff0c\u8981\u4ea4\u8fd8\u4e00\u53ea\u4ed9\u5c06\u5417\uff1f",
            "http://10.0.0.172:80", "*9\u540d\u79f0\uff1a*0",
            "\u53ea\u6709\u961f\u957f\u624d\u80fd\u6267\u884c\u6b64\u64cd\u4f5c\uff01",
            "\u8be5\u62db\u5f0f\u9700\u8981\u83b7\u5f97\u6307\u5b9a\u72b6\u6001\u540e\u624d\u80fd\u4f7f\u7528\u3002",
            ".png", "\u5bf9\u4e0d\u8d77\uff0c\u6b64\u7269\u54c1\u4e0d\u80fd\u518d\u62c6\u5206",
            "\u76ee\u6807\u5df2\u6b7b\u4ea1\uff01", "\u89d2\u8272\u5df2\u6b7b\u4ea1\uff01",
            "\u6682\u672a\u5f00\u653e\uff0c\u656c\u8bf7\u671f\u5f85!",
            "*0\u4e3a\u8d35\u91cd\u7269\u54c1\uff0c\u786e\u5b9a\u8981\u4e22\u5f03\u6b64\u7269\u54c1\u81f3\u4e34\u65f6\u884c\u56ca\u5417\uff1f",
            "\u76ee\u6807\u4e0d\u5728\u6280\u80fd\u8303\u56f4\u4e4b\u5185\uff01",
            "\u8be5\u5730\u56fe\u4e0d\u80fdPK\uff01", "\u8bf7\u60a8\u8f93\u5165\u94f6\u4e24\u6570\u91cf\uff01",
            "\u76ee\u6807\u9009\u62e9\u9519\u8bef\uff01", "\u60a8\u662f\u5426\u786e\u5b9a\u5bfc\u51fa\u771f\u5143",
            "\u5173\u95ed", "\u7b80\u7565", "\u8be6\u7ec6", "\u5168\u56fe", "\u7ecf\u9a8c", "\u5386\u7ec3",
            "\u6b66\u52cb", "", "", "\u6309\u20180\u2019\u952e\u6216\u89e6\u6478\u4ea4\u4e92\u83dc\u5355",
            "1.\u7535\u8111\u767b\u9646", "2.\u4f7f\u7528\u52a0\u901f", "3.\u4f7f\u7528\u591a\u5f00",
            "4.\u4f7f\u7528\u5916\u6302", "\u4e3e\u62a5", "\u4f60\u786e\u5b9a\u5bf9",
            "\u8fdb\u884c\u4e3e\u62a5\u5417\uff0c\u4e3e\u62a5\u7406\u7531\u662f:", "", "", "", "\u81ea\u8eab",
            "\u76ee\u6807", "\u72b6\u6001\u4e0d\u7b26\uff0c\u65e0\u6cd5\u4f7f\u7528\u3002", "\u7269\u54c1", "", "", "",
            "\u5bf9\u4e0d\u8d77\uff0c\u4f60\u8fd8\u6ca1\u6709\u9501\u5b9a\u4ea4\u6613\u7269\u54c1",
            "\u8be5\u7269\u54c1\u65e0\u6cd5\u4e00\u53e3\u4ef7\u8d2d\u4e70\uff01", "", "\u8ddf\u968f",
            "\u5df2\u8ddf\u968f\u961f\u957f\uff01", "\u5b50\u7ecf\u8109", "\u6253\u901a\u7ecf\u8109",
            "\u67e5\u770b\u7ecf\u8109", "\u6253\u901a", "", "", "", "", "(\u590d\u5174) ", "(\u9006\u5929) ",
            "\u5df2\u62a5\u540d\u5e2e\u6d3e\u5217\u8868", "", "", "", "", "", "", "",
            "\u5175\u5668\u7c7b\u578b\u4e0d\u7b26\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u6280\u80fd\u3002",
            "\u5f53\u524d\u72b6\u6001\u65e0\u6cd5\u4f7f\u7528", "\u4e0d\u8db3\uff01", "\u5408\u6210\u4e2d...",
            "[\u5f00]", "[\u5173]", "\u5df2\u5230\u8fbe\u76ee\u6807\u70b9\uff0c\u81ea\u52a8\u5bfb\u8def\u505c\u6b62",
            "\u81ea\u52a8\u5bfb\u8def\u5df2\u505c\u6b62", "", "", "\u65e0\u6cd5\u5230\u8fbe\u76ee\u6807", "\u6211",
            "\uff1a", "\u5bf9", "\u4f60", "", "", "", "", "", "[100%]", "[75%]", "[50%]", "[25%]", "[0%\u5173\u95ed]",
            "", "", "", "", "", "\u547d\u683c", "", "", "", "", "", "", "", "\u804a\u5929\u6d88\u606f", "\u884c", "",
            "", "\u6309\u952e\u8bbe\u7f6e", "", "", "", "",
            "\u65e0\u6cd5\u5230\u8fbe\uff0c\u8bf7\u9009\u62e9\u522b\u5904\uff01", "\u7b49\u7ea7", "\u4f4d\u7f6e",
            "\u9009\u62e9\u597d\u53cb", "\u8f93\u5165ID",
            "\u8bf7\u8f93\u5165\u9700\u8981\u53d1\u9001\u7684\u94f6\u4e24",
            "\u8bf7\u8f93\u5165\u4e00\u4e2a\u5176\u4ed6\u73a9\u5bb6\u7684ID", "", "\u5236\u9020\u6210\u529f\uff01", "",
            "", "", "", "\u8be5\u529f\u80fd\u53ea\u5728\u6ca1\u6709\u961f\u4f0d\u65f6\u6709\u6548\uff01", "", "", "",
            "", "", "", "", "", "", "\u5f85\u547d", "\u51fa\u6218", "", "", "", "", "",
            "\u865a\u5f31\u72b6\u6001\uff0c\u4e0d\u80fd\u51fa\u6218\uff01", "", "", "",
            "\u8bf7\u8f93\u5165\u4e00\u4e2a\u65b0\u7684\u540d\u5b57\uff1a",
            "\u8f93\u5165\u7684\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\uff01", "", "",
            "\u662f\u5426\u786e\u8ba4\u89e3\u6563\u961f\u4f0d\uff1f",
            "\u662f\u5426\u786e\u8ba4\u79bb\u5f00\u961f\u4f0d\uff1f", "\u4f60\u786e\u5b9a\u5c06    ",
            "\u4f60\u786e\u5b9a\u63d0\u5347    ", "", "", "", "\u4f60\u786e\u5b9a\u8981\u5220\u9664",
            "\u8fd9\u4f4d\u597d\u53cb\uff1f", "", "", "", "", "", "\u88c5\u5907", "", "", "", "", "\u7b5b\u9009",
            "\u5168\u90e8", "", "", "\u7eff\u88c5", "\u84dd\u88c5", "\u7d2b\u88c5", "\u6a59\u88c5", "", "", "", "", "",
            "", "", "\u8bf7\u60a8\u8f93\u5165\u6709\u6548\u8d2d\u4e70\u6570\u91cf\uff01",
            "\u60a8\u662f\u5426\u786e\u5b9a\u4ee5\uff1a_\u8d77\u62cd\u4ef7\uff1a", "",
            "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u4ef7\u683c\uff01", "\u7269\u54c1\u6dfb\u52a0",
            "\u8bf7\u8f93\u5165\u6570\u91cf", "", "", "", "", "",
            "\u6570\u503c\u4e0d\u5bf9\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01", "", "", "", "", "", "", "", "", "",
            "", "", "", "\u89e3\u6563", "", "", "*0\u5417\uff1f", "", "", "", "\u7537", "\u5973", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "\u5b89\u5168\u9501", "", "\u94f6\u4e24\u8d2d\u4e70*2", "", "\u4f60\u786e\u5b9a\u82b1",
            "\u7528\u6237\u534f\u8bae", "\u672a\u540c\u610f\uff0c\u65e0\u6cd5\u6ce8\u518c\uff01", "yhxy",
            "\u4fe1\u606f\u53d1\u9001\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7", "\u79d2\u540e\u518d\u8bd5\uff01", "", "",
            "", "", "", "", "", "\u4f60\u8981\u70b9\u5316:", "", "", "", "", "", "", "", "", "",
            "\u7985\u8ba9\u4e4b\u540e\u5c06\u5931\u53bb\u5e2e\u6d3e\u7684\u63a7\u5236\u6743\uff0c\u60a8\u786e\u5b9a\u5c06\u5e2e\u4e3b\u4e4b\u4f4d\u7985\u8ba9\u7ed9*3    ",
            "\u662f\u5426\u653e\u5f03\u8be5\u4efb\u52a1\uff1f", "\u8bf7\u9009\u62e9\u5956\u52b1\u7269\u54c1",
            "    \u4e3a\u65b0\u7684\u961f\u957f\u5417\uff1f", "    \u5f00\u9664\u51fa\u961f\u4f0d\uff1f", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "\u9080\u8bf7\u60a8\u52a0\u5165",
            "\u786e\u5b9a\u63a5\u53d7\uff0c\u8fd4\u56de\u62d2\u7edd\uff01",
            "    \u60f3\u4e0e\u672c\u5e2e\u7ed3\u76df\uff0c", "", "", "",
            "\u6b64\u7269\u54c1\u4e0d\u80fd\u62cd\u5356\u6216\u4ea4\u6613\uff01", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "\u89c2\u770b", "\u9690\u85cf", "\u81ea\u52a8\u9080\u8bf7", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "Wap\u9ad8\u901f",
            "Net\u9ad8\u901f", "", "", "", "", "", "", "", "", "", "",
            "\u60a8\u7684\u7248\u672c\u4e0d\u6b63\u786e\uff0c\u8bf7\u4e0b\u8f7d\u6700\u65b0\u7248\u672c\u3002", "", "",
            "", "", "\u8f93\u5165\u6570\u91cf", "\u76ee\u6807\u4e0d\u5728\u5f53\u524d\u5730\u56fe\u5185\uff01",
            "\u8bf7\u8f93\u5165\u5e10\u53f7\u5bc6\u7801", "\u8bf7\u8f93\u5165\u5e10\u53f7,",
            "\u8bf7\u8f93\u5165\u5bc6\u7801,", "\u8bf7\u8f93\u5165\u4e2d\u6587\u524d\u7f00",
            "\u8bf7\u8f93\u51651~100\u5185\u6b63\u786e\u7b49\u7ea7", "\u8bf7\u8f93\u5165",
            "\u8f93\u5165\u8d26\u53f7\u4e0d\u80fd\u4e3a\u7a7a",
            "\u8f93\u5165\u8d26\u53f7\u542b\u975e\u6cd5\u5b57\u7b26",
            "\u8f93\u5165\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a",
            "\u8f93\u5165\u5bc6\u7801\u542b\u975e\u6cd5\u5b57\u7b26", "", "", "", "", "", "",
            "\u5e10\u53f7\u5143\u5b9d", "\u8d26\u53f7\u91d1\u6761", "\u5143\u5b9d", "\u91d1\u6761", "", "", "",
            "\u51fa\u6218\u5b9d\u5b9d\u65e0\u6cd5\u4ea4\u6613", "",
            "\u60a8\u5df2\u5173\u95ed\u4e86\u5207\u78cb\u529f\u80fd\uff0c\u662f\u5426\u8981\u7acb\u523b\u5f00\u542f\uff1f",
            "", "", "", "",
            "\u60a8\u786e\u5b9a\u8981\u5173\u95ed\u6e38\u620f\uff0c\u8fdb\u5165\u5b98\u7f51\u5417\uff1f",
            "\u9009\u62e9\u670d\u52a1\u5668", "", "", "", "", "", "", "", "\u4f60\u786e\u5b9a\u8981\u51fa\u552e",
            "\u552e\u51fa\u4ef7\u683c", "", "", "", "", "", "\u53ef\u53d6\u94f6\u4e24\uff1a",
            "\u53ef\u5b58\u94f6\u4e24\uff1a", "\u8bf7\u8f93\u5165\u94f6\u4e24\u6570\u91cf",
            "\u60a8\u7684\u961f\u4f0d\u5df2\u6ee1\uff01", "", "", "", "", "", "", "", "",
            "\u5220\u9664\u89d2\u8272\u540e\uff0c\u6240\u6709\u4fe1\u606f\u65e0\u6cd5\u6062\u590d\uff0c\u4f60\u786e\u5b9a\u5220\u9664\u5f53\u524d\u89d2\u8272\uff1f",
            "", "-\u4e3b", "-\u526f", "-\u526f", "-\u519b", "-\u8001", "-\u62a4", "", "", "", "", "", "",
            "\u5e2e\u52a9", "\u8054\u7cfb\u5ba2\u670d", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "\u6218\u6597\u5185\u5916\u5747\u53ef\u7528", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "\u663e\u793a", "", "\u9601\u4e0b\u94f6\u4e24\u4e0d\u8db3\uff01", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "\u5143",
            "\u653e\u5165\u8981\u51fa\u552e\u7684\u7269\u54c1\uff01", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "\u8be5\u88c5\u5907\u5df2\u662f\u6781\u54c1", "", "", "", "", "", "",
            "\u5b9d\u5b9d\u7b49\u7ea7\u81f3\u5c11\u9700\u898120\u7ea7\uff01", "",
            "\u6b64\u5b9d\u5b9d\u5df2\u653e\u5165\u4e3b\u680f\u4e2d",
            "\u8be5\u5b9d\u5b9d\u4e3a\u51fa\u6218\u72b6\u6001\uff0c\u662f\u5426\u786e\u5b9a", "", "", "",
            "\u9009\u62e9\u76ee\u6807\u7c7b\u578b\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u76ee\u6807",
            "\u9003\u8dd1\u6210\u529f!", "\u9003\u8dd1\u5931\u8d25!", "", "",
            "\u7b49\u7ea7\u9ad8\u4e8e5\u7ea7\u7684\u5b9d\u5b9d\u65e0\u6cd5\u51fa\u6218\uff01", "", "", "", "", "", "",
            "", "", "", "\u975e\u6cd5\u5b57\u7b26\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165",
            "\u5bf9\u65b9\u7ec4\u961f\uff0c\u786e\u8ba4\u8981\u7533\u8bf7\u5207\u78cb\u5417\uff1f", "", "", "", "", "",
            "\u5bf9\u65b9\u7ec4\u961f\uff0c\u786e\u8ba4\u8981PK\u5417\uff1f", "\u60a8\u7684 ", " \u5347\u7ea7\u5230 ",
            "", "", "", "", "", "", "", "", "", "", "", "\u8d26\u53f7\u6216\u5bc6\u7801\u8f93\u5165\u6709\u8bef\u3002",
            "", "", "", "", "\u8d26\u53f7\u6ce8\u518c", "\u5bc6\u7801\u4fee\u6539",
            "\u6b64\u7269\u54c1\u65e0\u6cd5\u4e22\u5f03\u3002", "",
            "*0\u4e3a\u8d35\u91cd\u7269\u54c1\uff0c\u662f\u5426\u8981\u653e\u5165\u4ea4\u6613\u680f\uff1f", "",
            "\u81ea\u52a8\u8ddf\u968f\u4e0d\u80fd\u4f7f\u7528\u81ea\u52a8\u5bfb\u8def\uff01",
            "\u8be5\u7269\u54c1\u65e0\u6cd5\u8d60\u9001\uff01",
            "*0\u4e3a\u8d35\u91cd\u54c1\uff0c\u786e\u5b9a\u8981\u8d60\u9001\u5417\uff1f", "", "",
            "\u672c\u5730\u56fe\u4e0d\u53ef\u4ee5\u8fdb\u884c\u961f\u4f0d\u64cd\u4f5c\uff01", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "\u76ee\u6807\u4e0d\u5b58\u5728\uff01", "", "", "", "", "", "", "", "", "", "", "", "",
            "\u5df2\u52a0\u9501", "\u5df2\u7ed1\u5b9a",
            "\u5bc6\u7801\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", "", "", ""};
    /**
     * Eight tags indexed by position. The first seven share the same opening and closing bracket
     * escape characters around one character each. The last has a different form that ends in a
     * colon-like escape, so code that strips a fixed bracket width would not suit index 7.
     */
    public static String[] channelTags = {"\u3010\u4e16\u3011", "\u3010\u79c1\u3011", "\u3010\u961f\u3011", "\u3010\u5e2e\u3011",
            "\u3010\u533a\u3011", "\u3010\u76df\u3011", "\u3010\u8425\u3011", "\u7cfb\u7edf\uff1a"};
    /**
     * Private and seven entries long, the same count as the rows of themePalettes. The two tables
     * line up index for index if they are read together.
     */
    private static String[] colorNames = {"\u4e4c\u9ed1", "\u571f\u9ec4", "\u6a58\u7ea2", "\u7c89\u7ea2", "\u6df1\u7ea2",
            "\u8349\u7eff", "\u6697\u84dd"};
    /**
     * Public, mutable, and of type short, so values outside the short range cannot be stored
     * without a cast. Its starting value is 3.
     */
    public static short displayMode = 3;
    // Characters cycled through by each numeric key, indexed by digit
    public static final String[] keypadLetters = {"0", "1", "2AaBbCc", "3DdEeFf", "4GgHhIi", "5JjKkLl", "6MmNnOo", "7PpQqRrSs", "8TtUuVv", "9WwXxYyZz"};
    /**
     * Lowercase a to z followed by the digits 0 to 9, 36 characters in all. A character's index
     * follows from that order: for example 'c' is at 2 and '0' is at 26. Private, so only code
     * inside this class can read it.
     */
    private static String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * A fixed colour table addressed by index. The final modifier makes the reference final but
     * not the elements, so any caller can still overwrite an entry in place. Index 8 holds the
     * same value as fallbackColors[1].
     */
    public static final int[] paletteColors = {16777215, 6776679, 16711680, 65280, 65535, 16740616, 16776960, 16711935, 15615, 16580532, 11053224};
    /**
     * Two entries: 0 at index 0, and at index 1 the same value as paletteColors[8].
     */
    public static final int[] fallbackColors = {0, 15615};
    /**
     * Looked up by position. Some values occur more than once: 57 and 58 lead the table and appear
     * again in the run that starts at 49, and 67 appears inside that run and again as the last
     * entry. A search that stops at the first match returns the earlier index for those values.
     */
    public static final short[] keyCodes = {58, 57, 21, 22, 19, 20, 23, 42, 35, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 67};
    /**
     * These resource and file-name strings are public and not final, so any class can reassign
     * them at run time. Whatever reads them afterwards gets the new name, not the one written
     * here.
     */
    public static String loginResource = "PET_OL_Login_A";
    public static String loginSResource = "PET_OL_LoginS_A";
    public static String registerResource = "PET_OL_Register_A";
    public static String systemSetResource = "PET_OL_SystemSet_A";
    public static String netSetResource = "PET_OL_NetSet_A";
    public static String fengBaoResource = "PET_OL_FengBaoID_A";
    public static String autoAddResource = "PET_OL_AutoAdd_A";
    /**
     * Plain name strings with no extension or path. Callers that build a storage key or file name
     * from them must add whatever else they need.
     */
    public static String recordFileName = "Png_RecordS";
    public static String dataFileName = "BAT_SK_DATA_A";
    /**
     * Private, with seven rows of four values each, matching the count of colorNames.
     */
    private static int[][] themePalettes = {new int[]{6316128, 1315860, 16775065, 15640632}, new int[]{14793612, 12886645, 16704453, 6176528}, new int[]{16555652, 16210758, 16766405, 16739930}, new int[]{16732300, 16724580, 16766405, 12714543}, new int[]{10000536, 6227253, 16752856, 10420833}, new int[]{3750201, 8969001, 10616576, 5282304}, new int[]{2244447, 6461692, 13424378, 1987253}};
    /**
     * The starting values of frameColorSecondary, frameColorHighlight and frameColorShadow equal
     * the second, third and fourth entries of themePalettes[0]. frameColorPrimary starts at a
     * different value from that row's first entry. These four fields are separate and mutable, so
     * changing a themePalettes row does not change them.
     */
    public static int frameColorPrimary = 602421;
    public static int frameColorSecondary = 1315860;
    public static int frameColorHighlight = 16775065;
    public static int frameColorShadow = 15640632;
    /**
     * A mutable global that starts at 0. Because it is static, every reader sees the last value
     * written, whichever class wrote it.
     */
    public static int menuOwnerKind = 0;
    public static int offsetY = 0;
    /**
     * A mutable global that starts at 118. Together with keyDelay below, it is one of the timing
     * values kept here rather than in the classes that use them.
     */
    public static int frameDelay = 118;
    /**
     * Static fields are initialised in the order they appear, so this must stay above
     * fontHeight and inkHeight. If it were moved below them, it would still be null
     * when getHeight() runs, and class initialisation would fail. These fields are not
     * compile-time constants, so the first use of any array or non-constant field in this class
     * runs Font.getInstance().
     */
    public static final Font font = Font.getInstance();
    /**
     * This value is fixed once, at class initialisation. inkHeight starts from the same
     * value but can be reassigned later, so the two may drift apart.
     */
    public static final int fontHeight = font.getHeight();
    public static int inkHeight = font.getHeight();
    /**
     * Public and mutable, with a starting value of 80.
     */
    public static int levelCap = 80;
    public static int keyDelay = 200;
    /**
     * The only volatile field in this class. A write from one thread is guaranteed visible to a
     * later read on another thread. The other public statics here, such as displayMode and
     * debugMode, carry no such guarantee when several threads share them.
     */
    public static volatile boolean running = false;
    /**
     * Starts as false, and any class can switch it at run time because it is neither final nor
     * private.
     */
    public static boolean debugMode = false;
    // Item codes paired by index with the drawables in iconResIds and the sizes in frameSizes
    public static final int[] iconCodes = {10901000, 11001000, 2050000, 2990000, 40000000, 40000001, 40000002, 40000003, 40000004, 40000005, 40000006, 2980000, 6240000, 6250000, 6270000, 6280000, 5010000, 2200000, 2210000, 2220000, 2230000, 2080000, 4440000, 5003, 1110000, 30016, 40017, 40018, 5010002, 5010003, 40023, 40025, 40026, 40034, 9510000, 2100000, 2100001, 2250000};
    /**
     * Paired index for index with the item codes above; both arrays hold 38 entries. Each drawable
     * here is named p followed by the code at the same index: for example, index 3 pairs code
     * 2990000 with R.drawable.p2990000. Adding a code means adding its drawable and its size pair
     * at the same position in all three arrays, or every later pairing shifts.
     */
    public static final int[] iconResIds = {R.drawable.p10901000, R.drawable.p11001000, R.drawable.p2050000, R.drawable.p2990000, R.drawable.p40000000, R.drawable.p40000001, R.drawable.p40000002, R.drawable.p40000003, R.drawable.p40000004, R.drawable.p40000005, R.drawable.p40000006, R.drawable.p2980000, R.drawable.p6240000, R.drawable.p6250000, R.drawable.p6270000, R.drawable.p6280000, R.drawable.p5010000, R.drawable.p2200000, R.drawable.p2210000, R.drawable.p2220000, R.drawable.p2230000, R.drawable.p2080000, R.drawable.p4440000, R.drawable.p5003, R.drawable.p1110000, R.drawable.p30016, R.drawable.p40017, R.drawable.p40018, R.drawable.p5010002, R.drawable.p5010003, R.drawable.p40023, R.drawable.p40025, R.drawable.p40026, R.drawable.p40034, R.drawable.p9510000, R.drawable.p2100000, R.drawable.p2100001, R.drawable.p2250000};
    /**
     * 38 rows, one for each item code, each holding two numbers. Index 16, the row for code
     * 5010000, is created as new int[2] and so holds {0, 0}. Indices 4 to 10, the codes 40000000
     * to 40000006, all share {100, 40}. Index 11 repeats index 3's {116, 88}. Each inner array is
     * a separate object, so changing one row in place leaves rows with equal values untouched.
     */
    public static final int[][] frameSizes = {new int[]{90, 100}, new int[]{36, 17}, new int[]{57, 46}, new int[]{116, 88}, new int[]{100, 40}, new int[]{100, 40}, new int[]{100, 40}, new int[]{100, 40}, new int[]{100, 40}, new int[]{100, 40}, new int[]{100, 40}, new int[]{116, 88}, new int[]{87, 31}, new int[]{87, 31}, new int[]{42, 33}, new int[]{42, 33}, new int[2], new int[]{200, 200}, new int[]{200, 200}, new int[]{200, 200}, new int[]{200, 200}, new int[]{120, 120}, new int[]{50, 50}, new int[]{26, 70}, new int[]{38, 72}, new int[]{42, 15}, new int[]{54, 54}, new int[]{54, 54}, new int[]{100, 100}, new int[]{101, 147}, new int[]{320, 427}, new int[]{48, 47}, new int[]{48, 47}, new int[]{360, 640}, new int[]{46, 61}, new int[]{287, 287}, new int[]{166, 147}, new int[]{110, 1407}};
}
