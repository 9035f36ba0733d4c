package work.widget;

import app.util.GameUtil;
import graphics.compat.canvas.Graphics;
import work.common.ImageCache;

// Glyph label — draws a number or short symbol text (digits 0-9, +, -, /, %, comma)
// with sprite glyph strips. Supports integer values and arbitrary text.
public final class GlyphLabel extends Element {
	// index of the glyph strip used from glyphs
	private int glyphStyle;
    /**
     * Shared by all labels and created once on first use; a style must index one of its four
     * entries.
     */
    public static ImageCache[] glyphs = null;
	private int glyphHeight;
	private int numericValue;
	private int glyphWidth;
	// total pixel width of the current text
	private int textWidth;
	private int glyphBaseline;
	private String displayText;

	// === CONSTRUCTORS ===

	public GlyphLabel(int width, int height, final int style, final int flags) {
		super(width, height, flags);
		this.glyphStyle = style;
		initGlyphs();
		this.setValue(0);
		this.computeMetrics();
	}

	public GlyphLabel(int width, int height, final int style, final int flags, final String text) {
		super(width, height, flags);
		this.glyphStyle = style;
		initGlyphs();
		this.setText(text);
		this.computeMetrics();
	}

	// === GLYPH RENDERING ===

	// pixel width of one glyph of the given strip
	private static int digitWidth(final byte style) {
		return glyphs[style].getFrameSize();
	}

	// draw glyph number `index` of the strip at (x, y), clipped to one glyph, and return the next x
	private int drawSymbol(final Graphics g, int x, final int y, final int index) {
		// The height grows to the glyph height so the clip never cuts a glyph short.
		if(this.height < this.glyphBaseline) {
			this.height = this.glyphBaseline;
		}

		g.setClip(x, y, this.glyphWidth, this.height);
		// Glyphs sit side by side in one strip. Shifting it left by index glyph widths and
		// clipping to one glyph shows only that glyph; width 8 and index 3 draw at x - 24. Indices
		// 0-9 are digits, 10-13 are +, -, / and %.
		glyphs[this.glyphStyle].drawAt(g, x - this.glyphWidth * index, y, 0);
		x += this.glyphWidth;
		return x;
	}

	// === METRICS ===

	// measure total pixel width of a string (commas take 3 pixels)
	private int measureText(final String text) {
		final int length = text.length();
		int measured = 0;

		for(int i = 0; i < length; ++i) {
			// Every character other than a comma counts one glyph width, including ones paint does
			// not draw.
			if(text.charAt(i) == 44) {
				measured += 3;
			} else {
				measured += digitWidth((byte)this.glyphStyle);
			}
		}

		return measured;
	}

	// === RESOURCE LOADING ===

	// lazy-initialize glyph image cache array (4 glyph variants)
	private static void initGlyphs() {
		if(glyphs == null) {
			glyphs = new ImageCache[4];
			glyphs[0] = new ImageCache(4601824);
			glyphs[1] = new ImageCache(4630708);
			glyphs[2] = new ImageCache(4620507);
			glyphs[3] = new ImageCache(6091116);
		}

	}

	// load glyph sprite dimensions for current glyphStyle
	private void computeMetrics() {
		this.glyphHeight = glyphs[this.glyphStyle].getHeight();
		this.glyphWidth = digitWidth((byte)this.glyphStyle);
		final byte style = (byte)this.glyphStyle;
		this.glyphBaseline = glyphs[style].getHeight();
	}

	@Override
	public final void setFlag(final int flag, final boolean enabled) {
		super.setFlag(flag, enabled);
	}

	// === RENDERING ===

	@Override
	public final void paint(final Graphics g) {
		super.paint(g);
		final int scrollY = this.getScrollY();
		if(!Element.isOffscreen(this.posY - scrollY, this.height)) {
			int drawX = this.posX;
			int drawY = this.posY + (this.height - this.glyphHeight >> 1);
			// Attribute 8 right-aligns and 4 centres; otherwise text starts at the left edge.
			if((this.attributes & 8) != 0) {
				drawX = this.posX + this.width - this.textWidth;
			} else if((this.attributes & 4) != 0) {
				drawX = this.posX + (this.width - this.textWidth >> 1);
			}

			if(this.displayText != null) {
				final int length = this.displayText.length();

				for(int i = 0; i < length; ++i) {
					final char ch = this.displayText.charAt(i);
					if(ch == 43) {
						drawX = this.drawSymbol(g, drawX, drawY, 10);
					} else if(ch == 45) {
						drawX = this.drawSymbol(g, drawX, drawY, 11);
					} else if(ch == 47) {
						drawX = this.drawSymbol(g, drawX, drawY, 12);
					} else if(ch == 37) {
						drawX = this.drawSymbol(g, drawX, drawY, 13);
					} else if(ch == 44) {
						// The comma is drawn as font text, so the glyph clip is reset first.
						GameUtil.resetClip(g);
						g.setColor(this.color);
						g.drawString(",", drawX, drawY - 3);
						drawX += 3;
					} else if(ch >= 48 && ch <= 57) {
						drawX = this.drawSymbol(g, drawX, drawY, ch - 48);
					}
				}
			}

			GameUtil.resetClip(g);
		}
	}

	public final void setText(final String text) {
		if(text != null) {
			// Non-integer text still displays but reads back as value 0.
			if(work.common.PageLayout.isInteger(text)) {
				this.numericValue = Integer.parseInt(text);
			} else {
				this.numericValue = 0;
			}

			this.displayText = text;
			this.textWidth = this.measureText(text);
			// The width only grows to fit the text, never shrinks.
			if(this.width < this.textWidth) {
				this.width = this.textWidth;
			}
		}

	}

	// set numeric value, only updating if the value has changed (or is zero)
	public final void setValue(final int value) {
		// Zero always rebuilds, so a new label shows "0" even though its value already starts at
		// 0.
		if(value == 0 || this.numericValue != value) {
			this.numericValue = value;
			this.displayText = Integer.toString(value);
			this.textWidth = this.measureText(this.displayText);
			if(this.width < this.textWidth) {
				this.width = this.textWidth;
			}
		}

	}

	@Override
	public final String getText() {
		return this.displayText;
	}

	public final int getValue() {
		return this.numericValue;
	}
}
