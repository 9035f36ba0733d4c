/*
 * Turns markup text into display elements, wraps them into rows of a fixed pixel width, and draws
 * and hit-tests them for selection. parse scans the text for #(n,m…) item tokens and for '*' links
 * or color switches, building Slot elements; layoutLines then inserts NEWLINE slots and computes
 * contentHeight. draw and hitTest walk the same list row by row, publishing the selected element's
 * text, row and kind through static fields read by getHitText, getHitY and getHitType. Selection
 * numbers are shared by all instances through static baseIndex, limit, serial and offsetCount,
 * which reset clears.
 */
package work.common;

import app.util.GameUtil;
import graphics.compat.canvas.Font;
import graphics.compat.canvas.Graphics;
import java.util.Vector;
import work.game.ItemRecord;
import work.mainjt.GameView;

public final class PageLayout
{
	/**
	 * Compared against selectNumber - 1 of tagged slots; draw and hitTest treat the slot whose
	 * adjusted number equals it as selected.
	 */
	public static int selectedIndex = 0;
	
	
	/**
	 * Accepts index only in the half-open range [baseIndex, limit), which matches selectNumber - 1
	 * for the numbers baseIndex+1..limit handed out by parse; out-of-range values leave the
	 * selection unchanged, and limit is returned either way.
	 */
	public static int selectItem(int index)
	{
		if(index >= baseIndex && index < limit)
			selectedIndex = index;
		else 
			return limit;
		return limit;
	}
	/**
	 * Set by draw for each tagged text slot, true only while the selected link is drawn, and read
	 * by drawHighlight to frame the whole row.
	 */
	private boolean focused = false;
	
	/**Zeit für das Blinken des Textes*/
	private byte blinkCount = 0;
	/**Visuelle Elemente dieser Seite. Elemente werden durch die Klasse {@link Slot} realisiert.*/
	private Vector elements = new Vector(1);
	/**Temporäre visuelle Elemente dieser Seite. Elemente werden durch die Klasse {@link Slot} realisiert.*/
	private static Vector pending;
	/**Breite der Seite*/
	private int width;
	/**Totale Höhe des Inhalts. */
	private int contentHeight;
	/**Bereits belegte Breite der aktuellen Zeile*/
	private int lineUsed;
	/**Breite des Bildelements*/
	private static int itemWidth = 24;
	/**Standardschriftarten zur Berechnung der Breite von Zeichen*/
	private static Font font = GameStrings.font;
	private static final int cjkWidth = font.stringWidth("国");
	/**Die Höhe jeder Zeile*/
	public final static int lineHeight = font.getHeight()
			+ 2;
	
	/**
	 * Row y, text and kind of the last selected element, written by draw and hitTest; hitType uses
	 * the codes from toHitType, with 0 for links.
	 */
	private static int hitY = 0;
	/** 点击下层链接文本信息 */
	private static String hitText="";
	/** 图片或者link的起始序号 */
	public static int baseIndex;
	/**
	 * Highest selection number given to appended content so far; prepended content is numbered
	 * below it, starting from a lowered baseIndex.
	 */
	private static int limit;
	/**
	 * serial grows by one per appended link and offsetCount falls by one per prepended link, so
	 * getCount returns their difference; draw also overwrites serial with the selected link's
	 * value.
	 */
	private static int offsetCount = 0;
	private static long serial =0;
	private static int hitType;

	/**
	 * Creates the shared pending vector only when layoutLines has cleared it; parse replaces it
	 * anyway before laying out.
	 */
	public PageLayout() {
		if (pending == null) {
			pending = new Vector(1);
		}
	}

	/**
	 * 
	 * 
	 * @param text
	 *          要解析的纯文本
	 * @param width
	 * 
	 */
	public static PageLayout parse(String text, int width,boolean isNew,boolean prepar) {
		PageLayout pl = new PageLayout();
		// With prepar, a first pass only counts selectable items and links so baseIndex and
		// offsetCount can be lowered before the main pass numbers them; baseIndex 0 with two items
		// and one link gives baseIndex -3 and selection numbers -2, -1 and 0.
		if(prepar){
			String content = text;
			int link = 0;
			int image = 0;
			while (true) {
				int starPos = content.indexOf("*");
				int imagePos = content.indexOf("#(");
				if(starPos != -1 || imagePos != -1){
					// The earlier of the two markers is handled first; an item token wins when
					// there is no star or the star comes after it.
					if((starPos > imagePos || starPos == -1) && imagePos != -1){
						if (imagePos > 0)
							content = content.substring(imagePos, content.length());
						int beginPos = content.indexOf("#(");
						int midPos = content.indexOf(",");
						int endPos= content.indexOf(")");
						if(midPos > (beginPos+2) && endPos > (midPos+2)
								&& isLongNumber(content.substring(beginPos+2, midPos))
								&& isLongNumber(content.substring(midPos+1, endPos-1))){
							// 当做图片处理
							if(content.charAt(endPos -1) != 'p' && (content.charAt(endPos -1) < 'A' || content.charAt(endPos -1) > 'Z')){
								image++;
								content = content.substring(endPos +1, content.length());
							}
							else{
								content = content.substring(endPos +1, content.length());
							}
						}else{
//							如果是不规则的#(...),跳过一个字符
							content = content.substring(1, content.length());
						}
					}else if((starPos < imagePos || imagePos ==-1 ) && starPos != -1){
						// 链接处理
						if (starPos > 0)
							content = content.substring(starPos, content.length());
						int beginPos = content.indexOf("*");
						if(beginPos + 1 < content.length()){
							int endPos= content.indexOf(")");
							if (content.charAt(beginPos +1) == '('
								&& content.indexOf("(") < endPos) {
								// A link also adds to image because the main pass advances one
								// shared counter for both links and items.
								link++;
								int midPos =  content.indexOf("+");
								content = midPos == -1 ? "" : content.substring(midPos+1, content.length());
								image++;
							} else
							content = content.substring(2, content.length());
						}else break;
					}
				}
				else
					break;
			}
			baseIndex -= image;
			offsetCount -= link;
		}

		pl.width = width;
		// pending is static and is filled by layoutLines before becoming elements, so it must be
		// fresh before each layout.
		pending = new Vector(1);
		pl.elements.removeAllElements();
		int link = 0;
		String content = text;
		int linkOffset = 0;
		while (true) {
			int starPos = content.indexOf("*");
			int imagePos = content.indexOf("#(");
			if(starPos != -1 || imagePos != -1){
				//检查是否是图片 格式#(数字,数字类型)
				if((starPos > imagePos || starPos == -1) && imagePos != -1){
					if (imagePos > 0)
					{
						// 先添加不是的文本，再处理正则内容
						pl.elements.addElement(new Slot(content.substring(0, imagePos),"", 0, 0,NOTTAG));
						content = content.substring(imagePos, content.length());
					}
					int beginPos = content.indexOf("#(");
					int midPos = content.indexOf(",");
					int endPos= content.indexOf(")");

					// A token is #(digits,digits key), where key is the character just before ')';
					// "#(5,3r)" gives beginPos 0, midPos 3, endPos 6, numbers 5 and 3, and key
					// 'r'.
					if(midPos > (beginPos+2) && endPos > (midPos+2)
							&& isLongNumber(content.substring(beginPos+2, midPos))
							&& isLongNumber(content.substring(midPos+1, endPos-1))){
						// 当做图片处理
						char key= content.charAt(endPos -1);
						int size;// 重复个数
						int type;// 元素类型
						long url = Long.parseLong(content.substring(beginPos+2, midPos));
						long vol = Long.parseLong(content.substring(midPos+1, endPos-1));
						// key picks the type: 'r' 12, 'j' 8, 'p' 9 with url reduced to 0..31 and a
						// fixed second value, 'A'..'Z' a type 10 element repeated key-'A'+1 times
						// ('C' gives three), anything else type 0.
						if(key == 'r'){
							size = 1;
							type = 12;
						}else if(key == 'j'){
							size = 1;
							type = 8;
						}else if(key == 'p') {
							type = 9;
							url %= 32;
							vol = 4492222;
							size = 1;
						}else if('A' <= key && key <='Z'){
							size = key-'A'+1;
							type = 10;
						}else{
							size = 1;
							type = 0;
						}

						int index;
						byte flags;
						// Only new content of types other than 9 and 10 gets a selection number
						// and IMGTAG; with prepar it counts up from the lowered baseIndex,
						// otherwise it takes limit + 1 and raises limit.
						if(isNew && type != 9 && type != 10){
							if (prepar)
							{
								link++;
								index = baseIndex + link;
							}
							else{
								index = limit + 1;
								limit = index;
							}
							flags = IMGTAG;
						}else{
							flags = NOTTAG;
							index = 0;
						}

						for (int b = 0; b < size; b++) {
							pl.elements.addElement(new Slot((byte) type, index, url, (int)vol, flags));
						}
						content = content.substring(endPos +1, content.length());
					}else{
//						如果是不规则的#(...),作为普通文本处理
						pl.elements.addElement(new Slot(content.substring(beginPos, beginPos + 1), "",
								0, 0, NOTTAG));
						// A malformed token emits only its '#' as text and advances one character,
						// so the rest is scanned again as ordinary text.
						content = content.substring(1, content.length());
					}
				}else if((starPos < imagePos || imagePos ==-1 ) && starPos != -1){
					// 链接处理
					if (starPos > 0)
					{ // 先添加不是的文本，再处理正则内容
						pl.elements.addElement(new Slot(content.substring(0, starPos),"", 0, 0,NOTTAG));
						content = content.substring(starPos, content.length());
					}
					int beginPos = content.indexOf("*");
				if(beginPos + 1 < content.length()){
					int endPos= content.indexOf(")");
					char key= content.charAt(beginPos +1);
					// A link has the form *(text)number|title+; the text between "*(" and ")" is
					// shown and the part between '|' and '+' becomes the slot title.
					if (key == '(' && content.indexOf("(") < endPos) {
						// 链接格式: *(文本)数字|标题+
						if (isNew)
						{
							int index;
							int offset;
							if (prepar)
							{
								link++;
								index = baseIndex + link;
								// Prepended links take consecutive offsets starting at
								// offsetCount, which the first pass lowered by the link count.
								offset = offsetCount + linkOffset;
								linkOffset++;
							}
							else{
								limit++;
								index = limit;
								// Appended links take their offset from serial, which then grows
								// by one.
								offset = (int) serial;
								serial++;
							}
							int midPos = content.indexOf("|");
							int endPPos =  content.indexOf("+");
							// Without its closing '+', the title runs to the end of the text.
							if (endPPos == -1)
								endPPos = content.length();
							// The number between ')' and '|' is parsed but not kept, so it must be
							// a valid int or parseInt throws out of parse.
							Integer.parseInt(content.substring(endPos + 1, midPos));
							pl.elements.addElement(new Slot(content.substring(
									beginPos + 2, endPos), content.substring(
											midPos + 1,
									endPPos), index, offset, (byte) 4));
							content = endPPos < content.length() ? content.substring(endPPos + 1,
									content.length()) : "";
						}
						else{
							// Content that is not new shows the link text untagged, and the
							// number, title and '+' stay in content to be scanned as plain text.
							pl.elements.addElement(new Slot(content.substring(
									beginPos + 2, endPos), "", 0, 0, NOTTAG));
							content = content.substring(endPos + 1,
									content.length());
						}
					}
					else{
						// "*a" becomes a color switch to palette index 10 and '*' plus a digit a
						// switch to that digit's index; any other pair stays as literal text, and
						// each case consumes two characters.
						if(key == 'a')
							pl.elements.addElement(new Slot((byte) 2, 0, 10, 0, NOTTAG));
						else if(Character.isDigit(key))
							pl.elements.addElement(new Slot((byte) 2, 0, Byte.parseByte(content.substring(beginPos + 1, beginPos +2)), 0, NOTTAG));
						else pl.elements.addElement(new Slot(content.substring(beginPos, beginPos + 2), "",
								0, 0, NOTTAG ));
						content = content.substring(2, content.length());
					}
				}else break;
				}
			}

			else {
				// Text after the last marker becomes one final text element; empty text adds
				// nothing.
				if (content.length() > 0)
					pl.elements.addElement(new Slot(content.substring(0, content.length()), "", 0, 0, NOTTAG));
				break;
			}

		}
		pl.layoutLines();
		return pl;
	}
	
	
	/**将指定文本和图片元素绘制到屏幕上并处理换行。
	 * 
	 * @param g
	 *          绘制图形
	 * @param baseX
	 *          起始x坐标
	 * @param baseY
	 *          起始y坐标
	 * @param w
	 *          居中对齐时使用的宽度
	 * @param curColorIndex
	 *          根据颜色索引选择不同的颜色
	 * @param minLineY
	 *          超过最小y坐标时才开始绘制
	 * @return 返回绘制结束时的y坐标
	 */
	public final int draw(final Graphics g, final int baseX, int baseY, int w,boolean isFocus,
			int curColorIndex, int minLineY) {
		// A block ending above the screen top or above minLineY is skipped, and its end y is
		// returned so the caller can stack the next block.
		if (baseY + contentHeight < 0
				|| baseY + contentHeight < minLineY) {
			return baseY + contentHeight;
		}
		g.setColor(blendColor(GameStrings.paletteColors[0], curColorIndex));
		int count = elements.size();
		long align = 0;
		int curX = baseX;
		for (int b = 0; b < count; b++) {
			int type;
			long url;
			Slot slot = (Slot) elements.elementAt(b);
			type = slot.type;
			url = slot.value;
			switch (type) {
			case 4://设置对齐方式
				align = url;
				break;
			case NEWLINE://换行符号
				baseY += lineHeight;
				
				// Drawing stops at the first row below the screen bottom, returning that row's y.
				if (baseY > GameView.screenHeight)
				return baseY;
				
				curX = baseX;
				break;
			case 1://文字
			{
				int textWidth = font.stringWidth(slot.name);
				int textX;
				// Only align value 2 centers text within w, and an align value stays in force for
				// all later elements.
				if(align == 2)
					textX = ((w - textWidth) >> 1) + baseX;
				else
					textX = curX;
				int savedColor = g.getColor();
				// For a tagged link, focused and the hit fields follow whether it is the selected
				// one.
				if((slot.flags & 4) != 0){
					if (slot.selectNumber - 1 == selectedIndex) {
						focused = true;
						hitText = slot.title;
						serial = slot.value;
						hitY = baseY;
						hitType = 0;
					}else 
						focused = false;
				}
				
				drawHighlight(g, isFocus, textX, baseY, 
					textWidth, baseX);

				GameUtil.drawShadowText(g,slot.name, textX -1, baseY -1, 
						blendColor(savedColor,curColorIndex), 0);
				g.setColor(savedColor);
				
				curX += font.stringWidth(slot.name);
				break;
			}

			case 0:
			case 8:
			case 12://图片
			{
				// The selected tagged item restarts the blink count and publishes its size as the
				// hit text.
				if((slot.flags & IMGTAG) != 0 && slot.selectNumber-1 == selectedIndex){
					blinkCount = 2;
					hitText = Integer.toString(slot.size);
					hitY = baseY;
					hitType = toHitType(type);
				}
				
				drawHighlight(g, isFocus, curX, baseY, 
						itemWidth, baseX);
				try {
					ItemRecord.createDefault((int) url).drawAt(g, curX,
							baseY, 0);
				} catch (Exception ex2) {
				}
				int savedColor=g.getColor();
				curX += itemWidth;
				g.setColor(savedColor);

				break;
			}
			case 9:
			case 10:
				drawHighlight(g, isFocus, curX, baseY, 
						0, baseX);
				try {
					new ImageCache(slot.size, (int) url).drawAt(g, curX, baseY, 0);
				} catch (Exception ex) {
				}
				curX += slot.size/100%100;
				break;
			case 2://颜色切换
				// Each color switch drawn uses up one blink step, so the item box lasts until two
				// switches have been passed.
				if(blinkCount>0){
				blinkCount--;// 解除文字闪动的时间
				}
				int color = (int)slot.value;
				g.setColor(blendColor(GameStrings.paletteColors[color],curColorIndex));
				break;
			}
		}

		return baseY;
	}

	/**
	 * 获取当前元素块所占空间的最右端位置
	 * 
	 * @return
	 */
	public final int getLineWidth() {
		// Sums element widths only up to the first NEWLINE, so it measures the first row.
		int ret = 0;
		for (int iPos = 0; iPos < elements.size(); iPos++) {
			Slot s = (Slot) elements.elementAt(iPos);
			switch (s.type) {
			case 0:
			case 8:
			case 12:
				ret += itemWidth;
				break;
			case 1:
				ret += font.stringWidth(s.name);
				break;
			case NEWLINE:
				return ret;
			case 9:
			case 10:
				ret += s.size/100%100;
				break;
			}
		}
		return ret;
	}

	/**
	 * 获取换行符的个数
	 */
	public final int getLineCount() {
		int count = elements.size();
		int lines = 0;
		// layoutLines ends every row with a NEWLINE, so this count equals the number of rows.
		for (int iPos = 0; iPos < count; iPos++) {
			lines = ((Slot) elements.elementAt(iPos)).type == NEWLINE ? lines + 1 : lines;
		}
		return lines;
	}

	public final int getWidth() {
		return width;
	}

	public static boolean isInteger(String input) {
		boolean flag = false;
		try {
			Integer.parseInt(input);
			flag = true;
		} catch (Exception e) {
		}
		return flag;
	}

	public static boolean isLongNumber(String num) {
		boolean b = false;
		try {
			Long.parseLong(num);
			b = true;
		} catch (Exception e) {
		}
		return b;
	}

	/**
	 * 按页面宽度将元素分行
	 */
	private void layoutLines() {
		// Rebuilds the element list into pending, inserting a NEWLINE slot wherever the next
		// element would pass width, and adds lineHeight to contentHeight for each row.
		lineUsed = 0;
		contentHeight = 0;

		int elemCount = elements.size();
		for (int i = 0 ; i < elemCount ; i++) {
			Slot slot = (Slot)elements.elementAt(i);
			outer:
			switch(slot.type)
			{
			case 8:
			case 12:
			case 9:
			case 10:
			case 0:
			{
				int itemWid = itemWidth;
				if(slot.type == 9 || slot.type == 10){
					// Types 9 and 10 keep their width in the hundreds and tens digits of size, so
					// size 31205 gives 12.
					itemWid = slot.size /100 % 100;
				}
				// A fixed-width element that does not fit starts a new row before it; the case
				// then falls through into default, which adds the slot itself.
				if(width-lineUsed < itemWid){
					pending.addElement(new Slot(NEWLINE, 0, 0L, 0, NOTTAG));
					contentHeight += lineHeight;
					lineUsed = 0;
				}
				lineUsed += itemWid;
			}
			// 继续添加元素本身
			default:
				pending.addElement(slot);		
				break;
			case 1:
			{
				String text = slot.name; 
				int space = width - lineUsed;		
				
				Font f = font;

				String title = slot.title;
				int selectNumber = slot.selectNumber;
				int value = (int)slot.value;
				byte flags = slot.flags;
				for(;text != null;){
					// 将下个文字元素添加到
					if(lineUsed + f.stringWidth(text) <= width){
						lineUsed += f.stringWidth(text);
						pending.addElement(new Slot(text, title, selectNumber, value, flags));
						break;						
					}
					// 将文本元素分块写入屏幕
					for (int b = 0; ; b++) {
						if (b >= text.length())
							break outer;
						int prefixWidth = f.prefixWidth(text, b+1);
						if(prefixWidth >= space){
							// When even the first character does not fit, the row is closed and
							// the same text is retried at full width.
							if(b == 0){
								pending
										.addElement(new Slot(NEWLINE, 0, 0L, 0, NOTTAG));
								contentHeight += lineHeight;
								lineUsed = 0;
								space = width;		
								
								break;
							}
							pending.addElement(new Slot(text.substring(0, b), title, selectNumber, value, flags));
							pending
									.addElement(new Slot(NEWLINE, 0, 0L, 0, NOTTAG));
							contentHeight += lineHeight;
							lineUsed = 0;
							if(b < text.length()){
								text = text.substring(b, text.length());
								space = width;										
								
								// The pieces after the first lose the link tag, so only the
								// first piece of a link is selectable.
								selectNumber = 0;
								flags = NOTTAG;
								break;
							}
							break outer;
						}
					}
				}
				break;
			}
			}
			}
		// The last row is closed too, so contentHeight is lineHeight times the number of NEWLINE
		// slots.
		contentHeight += lineHeight;
		pending.addElement(new Slot(NEWLINE, 0, 0L, 0, NOTTAG));

		// The built list replaces elements and pending is cleared, so a new PageLayout or parse
		// must create it again.
		elements = pending;
		pending = null;
	}

	
	
	/**
	 * Get real content real height
	 */
	public final int getContentHeight() {
		return contentHeight;
	}

	/**
	 * 只保留最后指定行数的内容
	 * 
	 * @param pageCount
	 *          行数
	 */
	public final void keepLastLines(int pageCount) {
		// Counting NEWLINEs from the end with lines starting at -1, the trailing one closes the
		// last row; once pageCount + 1 are seen, everything up to and including that NEWLINE is
		// removed, so five rows with pageCount 2 lose rows one to three, and fewer rows leave the
		// list unchanged.
		int pos = elements.size() - 1;
		int lines = -1;
		for (; pos >= 0; pos--) {
			if (((Slot)elements.elementAt(pos)).type == NEWLINE) {
				lines++;
				if (lines >= pageCount) {
					contentHeight = lineHeight * pageCount;
					// remove多余的前面内容
					for (; pos >= 0; pos--) {
						elements.removeElementAt(0);
					}
					return;
				}
			}
		}
	}

	/**
	 * 重置选中的item和当前选择index
	 */
	public static void reset()
	{
		selectedIndex = 0;
		limit = baseIndex = 0;
		serial = offsetCount = 0;
	}
	
	/**
	 * 根据颜色索引换算颜色
	 * @param color
	 * @param index
	 * @return
	 */
	private static int blendColor(int color,int index){
		return GameUtil.blendColor(GameStrings.frameColorPrimary,color,index);
	}
	
	private static final byte NOTTAG = 0;
	private static final byte IMGTAG = 2;
	private static final byte NEWLINE = 5;


	private void drawHighlight(Graphics g, boolean isFocus, int sx, int sy, int w,
			int leftX) {
		g.setColor(0xFFA646);
		// A focused link at the row's left edge gets a frame the full page width; otherwise a
		// blinking element with nonzero w gets a box two pixels wider than itself.
		if (focused && isFocus && sx == leftX){
			g.drawRect(sx-1, sy-1, width, lineHeight);
		}
		else if(blinkCount > 0 && isFocus && w > 0){
			g.drawRect(sx-1, sy-1, w+2, lineHeight+3);
		}
	}

	/**
	 * 将元素类型转换为点击类型 1,2,3,0
	 * @param type
	 * @return byte类型
	 */
	private static byte toHitType(int type){
		// Maps 8 to 2, 12 to 3 and 0 to 1; every other type gives 0, the same code used for links.
		byte hType = 0;
		switch(type){
		case 8:
			hType = 2;
			break;
		case 12:	// num
			hType = 3;
			break;
		case 0:
			hType = 1;
			break;
		default:
			hType = 0;
			break;
		}
		return hType;
	}
	
	public static String getHitText(){
		
		return hitText;
	}

	public static int getHitY(){
		
		return hitY;
	}
	
	public static void clearHit(){
		hitY = 0;
	}
	
	public static int getSelected() {
		return selectedIndex;
	}
	
	public static int getCount(){
		return (int)serial - offsetCount;
	}
	
	public static int getHitType(){
		return hitType;
	}
	
	/**
	 * 找到指定link类型中相对当前链接的位置
	 * @param style
	 * @param number
	 * @return
	 */
	public final int findIndex(int style, int number){
		// With style -1, returns selectNumber - 1 of the number-th item of type 0, 8 or 12 counted
		// from zero when that item is tagged, else -999 if the block has no items and -888
		// otherwise; any other style only matches tagged text slots, which have type 1, and
		// returns -999 if none matches.
		int count = elements.size();
		int index =0;

		for (int b = 0; b < count; b++) {
			Slot slot = (Slot) elements.elementAt(b);
			int type = slot.type;
			switch (type) { 
			case 8:	//link type
			case 12: // num
			case 0:
				if(style == -1){
					if(index ==number){
						if((slot.flags & IMGTAG)!= 0)
							return slot.selectNumber-1;
					}
				}
				index++;
				break;
			case 1:
				if(slot.type == style && (slot.flags & 4)!=0)
					return slot.selectNumber-1;
				break;
			}
		}

		return (style==-1)?((index==0)?-999:-888):-999;
	}

	/**
	 * 测试指定坐标是否点击在某个元素上
	 * @param startX
	 * @param startY
	 * @param x
	 * @param y
	 * @return 找到时返回负数，否则返回结束时的y坐标
	 */
	public final int hitTest(int startX, int startY, int x, int y) {
		// If y lies below this block, its end y is returned so the caller can test the next block;
		// y equal to GameView.defaultY makes the whole block be scanned.
		if (y != GameView.defaultY
				&& contentHeight + startY < y) {// 还不是结尾
			return startY + contentHeight;
		}
		Slot cur = null;
		int count = elements.size();
		int hitX = startX;
		for (int b = 0; b < count; b++) {
			cur = (Slot) elements.elementAt(b);
			int type = cur.type;
			switch (type) {
			case 1:
				int textWidth = font.stringWidth(cur.name);
				hitX += textWidth;
				// The selected link records its row, and when x and y both equal the GameView
				// defaults the call returns -888 to report it.
				if(cur.selectNumber-1 == selectedIndex && (cur.flags & 4)!=0){
					hitY = startY;
					hitType = 0;
					if(x == GameView.defaultX && y == GameView.defaultY){
						return -888;
						
					}
				}
				else{
				// A click on other text looks back past the nearest earlier color switch for a
				// type 0 item, counting NEWLINEs to find its row, and selects it; any other
				// element there ends the search.
				if (x != GameView.defaultX
						&& (x >= hitX - textWidth && x <= hitX)
						&& (y >= startY && y <= startY + lineHeight)) {
					int rowY = startY;

					// 向前查找颜色标记之前的图片元素
					boolean pastColorSwitch = false;
					for (int c = b; c > 0; c--) {
						Slot prev = (Slot) elements.elementAt(c - 1);
						if (pastColorSwitch) {
							switch (prev.type) {
							case 0:
								selectItem(prev.selectNumber-1);
								hitText = Integer.toString(prev.size);
								hitY = rowY;						
								hitType = toHitType(prev.type);
								return -999;
							case NEWLINE:
								rowY -= lineHeight;
								break;
							default:
								c = 0;
								break;
							}
						} else {
							if (prev.type == NEWLINE)
								rowY -= lineHeight;
							else if (prev.type == 2)
								pastColorSwitch = true;
						}
					}
				}}
				break;
			case 0:
			case 8:
			case 12:
				
				hitX += itemWidth;

				// A click inside an item box selects it and returns -999; otherwise the selected
				// tagged item only updates the hit row and kind.
				if (x != GameView.defaultX
						&& (x >= hitX - itemWidth && x <= hitX)
						&& (y >= startY && y <= startY + lineHeight)) {
					selectItem(cur.selectNumber-1);
					hitText = Integer.toString(cur.size);
					hitY = startY;								
					hitType = toHitType(type);
					return -999;
				} else if (cur.selectNumber-1 == selectedIndex && (cur.flags & IMGTAG)!=0) {
							hitY = startY;
							hitType = toHitType(type);
					if(x == GameView.defaultX && y == GameView.defaultY)
						return -999;
				}
				
				
				break;
			case 9:
			case 10:
				hitX += cur.size/100%100;
				break;
			case NEWLINE:
				startY += lineHeight;
				hitX = startX;
				break;
			}
		}
		// If nothing was hit and y is at or above the block's end, the element at index 1 is
		// selected, its title becomes the hit text, and -999 is returned.
		if (y != GameView.defaultY && y <= startY && count > 1) {
			selectItem(((Slot)elements.elementAt(1)).selectNumber-1);
			hitText = ((Slot)elements.elementAt(1)).title;
			hitY = startY;								
			hitType = 0;
			startY = -999;
		}
		return startY;
	}
}
