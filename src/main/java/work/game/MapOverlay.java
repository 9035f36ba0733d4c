/*
 * The constructor puts the loaded sheet into a static field shared by all instances, replacing any
 * earlier sheet. render draws and advances it only while it is playing, raising the tile's pixel
 * position by the value tileAt gives for that tile.
 */
package work.game;

import app.sprite.SpriteSheet;
import app.util2.Segment;
import graphics.compat.canvas.Graphics;

/**
 * Draws an animated sprite on the tile this object occupies.
 */
public final class MapOverlay extends Effects {
    public static SpriteSheet sprite;

    public MapOverlay() {
        sprite = SpriteSheet.loadWithSequence(2020000, 6);
    }

    @Override
    public final void render(Graphics g) {
        if (sprite.isPlaying()) {
            TileMap.getInstance();
            Segment cell = TileMap.cellToPixel(this.tileX, this.tileY);
            int screenX = TileMap.getInstance().toScreenX(cell.column);
            int screenY = TileMap.getInstance().toScreenY(cell.row) - TileMap.getInstance().tileAt(this.tileX, this.tileY);
            sprite.drawFrame(screenX, screenY, g);
            sprite.advanceFrame();
        }
    }
}
