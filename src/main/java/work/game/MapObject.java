/*
 * Holds a map object's layer, size and tile cell, gives subclasses empty select and render hooks,
 * and orders objects by tile row, then column.
 */
package work.game;

import graphics.compat.canvas.Graphics;

public abstract class MapObject {
	public int mode;

	public byte layer;

	public byte size;

	public byte tileX;

	public byte tileY;

	public void onDeselect() {

	}

	public void render(Graphics g) {

	}

	public boolean isBefore(MapObject other) {
		return other.tileY < this.tileY
				|| other.tileY == this.tileY && other.tileX < this.tileX;
	}
}
