/*
 * Keeps a scrolling view of a large map in an offscreen surface 32 pixels wider and taller than
 * the view, treated as a wrap-around ring buffer so a camera move repaints only the newly exposed
 * strip. scroll and moveTo change cameraX and cameraY, then call refresh, which splits the repaint
 * at the buffer edges through drawWrapped and hands each piece to the subclass's drawLayer.
 * drawView copies the buffer to the screen from targetX and targetY. Map and view sizes are static
 * and shared by every instance, and each constructor call overwrites viewWidth and viewHeight.
 */
package work.game;

import app.sprite.SpriteSheet;
import graphics.compat.canvas.Graphics;
import graphics.compat.canvas.Image;

public abstract class MapView {

    public static int mapWidth;   //地图宽
    public static int mapHeight;   //地图高
    public static int viewWidth;   //视图宽
    public static int viewHeight;   //视图高
    /**
     * drawView reads these as the origin of the screen copy; they are separate from cameraX and
     * cameraY, which drive buffer repaints.
     */
    public int targetX;
    public int targetY;
    public int cameraX;
    public int cameraY;
    /**
     * Camera position at the last repaint; refresh compares against it to decide whether anything
     * needs drawing.
     */
    private int lastCameraX;
    private int lastCameraY;
    private Image surface;
    private Graphics buffer;
    protected int surfaceWidth;
    protected int surfaceHeight;

    public MapView(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // The surface is 32 pixels wider and taller than the view. All wrap arithmetic is modulo
        // surfaceWidth and surfaceHeight.
        this.surface = Image.createImage(viewWidth + 32, viewHeight + 32);
        this.buffer = this.surface.getGraphics();
        this.surfaceWidth = this.surface.getWidth();
        this.surfaceHeight = this.surface.getHeight();
        this.buffer.setColor(5858931);
        this.buffer.setClip(0, 0, viewWidth + 32, viewHeight + 32);
    }

    /**
     * Subclasses paint one buffer piece: part is the tag 1, 2, 4 or 8 from drawWrapped, the src
     * values and sizes give the buffer rectangle, dstX and dstY give the piece's offset, and the
     * delta and last values describe the camera move being repainted.
     */
    protected abstract void drawLayer(Graphics g, int part, int srcX, int srcY, int width, int height, int dstX, int dstY, int direction, boolean force, int deltaX, int deltaY, int lastX, int lastY);

    /**
     * Splits a region whose origin sits at wrapX, wrapY inside the buffer into up to four pieces
     * at the buffer edges, tagged 1, 2, 4 and 8. With surfaceWidth 272 and wrapX 100, piece 1 covers
     * source x 100..271. Piece 2 covers 0..99 and is drawn one surface width to the left.
     */
    private void drawWrapped(int wrapX, int wrapY, int dstX, int dstY, int tileIndex, boolean wrap,
                             int deltaX, int deltaY, int lastX, int lastY) {
        this.drawLayer(this.buffer, 1, wrapX, wrapY, this.surfaceWidth - wrapX, this.surfaceHeight - wrapY,
                dstX, dstY, tileIndex, wrap, deltaX, deltaY, lastX, lastY);
        if (wrapX > 0) {
            this.drawLayer(this.buffer, 2, 0, wrapY, wrapX, this.surfaceHeight - wrapY,
                    dstX - this.surfaceWidth, dstY, tileIndex, wrap, deltaX, deltaY, lastX, lastY);
        }
        if (wrapY > 0) {
            this.drawLayer(this.buffer, 4, wrapX, 0, this.surfaceWidth - wrapX, wrapY,
                    dstX, dstY - this.surfaceHeight, tileIndex, wrap, deltaX, deltaY, lastX, lastY);
        }
        if (wrapX > 0 && wrapY > 0) {
            this.drawLayer(this.buffer, 8, 0, 0, wrapX, wrapY,
                    dstX - this.surfaceWidth, dstY - this.surfaceHeight, tileIndex, wrap, deltaX, deltaY,
                    lastX, lastY);
        }
    }

    /**
     * Zero or negative sizes draw nothing, which is how drawView drops unneeded quadrants. Sizes
     * are clamped to the view, and any exception from drawSprite is swallowed, so a failed piece
     * is left undrawn.
     */
    private static void drawTile(Graphics g, Image image, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        if (width > 0 && height > 0) {
            if (width > viewWidth) {
                width = viewWidth;
            }

            if (height > viewHeight) {
                height = viewHeight;
            }

            try {
                SpriteSheet.drawSprite(g, image, srcX, srcY, width, height, 0, dstX, dstY, 0);
            } catch (Exception e) {
                ;
            }

        }
    }

    /**
     * Turns an absolute camera position into a delta so scroll's clamping and stepping rules
     * apply.
     */
    public final void moveTo(int x, int y, boolean force) {
        this.scroll(x - this.cameraX, y - this.cameraY, force);
    }

    /**
     * Copies the buffer to the screen in four quadrants so the wrapped origin lands at 0,0. With
     * view 240, surfaceWidth 272 and targetX 300, offsetX is 28 and firstWidth is 244, clamped to
     * 240. restWidth is -4, so the right-hand pieces are skipped. targetX and targetY must be
     * non-negative, or % yields negative offsets.
     */
    public final void drawView(Graphics g) {
        int offsetX = this.targetX % this.surfaceWidth;
        int offsetY = this.targetY % this.surfaceHeight;
        int firstWidth = this.surfaceWidth - offsetX;
        int firstHeight = this.surfaceHeight - offsetY;
        int restWidth = viewWidth - firstWidth;
        int restHeight = viewHeight - firstHeight;
        drawTile(g, this.surface, offsetX, offsetY, firstWidth, firstHeight, 0, 0);
        drawTile(g, this.surface, 0, offsetY, restWidth, firstHeight, 0 + firstWidth, 0);
        drawTile(g, this.surface, offsetX, 0, firstWidth, restHeight, 0, 0 + firstHeight);
        drawTile(g, this.surface, 0, 0, restWidth, restHeight, 0 + firstWidth, 0 + firstHeight);
    }

    /**
     * Redraws only when forced or when the camera moved. An unforced move that crosses the buffer
     * edge is drawn in two parts. With surfaceWidth 272, lastWrapX 260 and deltaX 16, nextX is 276,
     * so 12 pixels are drawn up to the edge and 4 start again at 0. The X crossing is checked
     * before Y.
     */
    private void refresh(boolean force, int direction) {
        if (force || this.lastCameraX != this.cameraX || this.lastCameraY != this.cameraY) {
            TileMap.getInstance().pruneObjects(force, TileMap.getInstance().pendingObjects);
            int wrapX = this.cameraX % this.surfaceWidth;
            int wrapY = this.cameraY % this.surfaceHeight;
            int lastWrapX = this.lastCameraX % this.surfaceWidth;
            int lastWrapY = this.lastCameraY % this.surfaceHeight;
            int deltaX = this.cameraX - this.lastCameraX;
            int deltaY = this.cameraY - this.lastCameraY;
            // Where the old buffer position lands after the move. The % keeps the delta within one
            // surface width and keeps its sign, so a leftward move can give a negative value.
            int nextX = lastWrapX + deltaX % this.surfaceWidth;
            int nextY = lastWrapY + deltaY % this.surfaceHeight;
            if ((nextX >= this.surfaceWidth || nextX < 0 || nextY >= this.surfaceHeight || nextY < 0) && !force) {
                if (nextX >= this.surfaceWidth) {
                    this.drawWrapped(this.surfaceWidth, wrapY, this.surfaceWidth, 0, direction, force, this.surfaceWidth - lastWrapX, deltaY, lastWrapX, lastWrapY);
                    this.drawWrapped(wrapX, wrapY, 0, 0, direction, force, nextX - this.surfaceWidth, deltaY, 0, lastWrapY);
                } else if (nextX < 0) {
                    this.drawWrapped(0, wrapY, -this.surfaceWidth, 0, direction, force, -lastWrapX, deltaY, lastWrapX, lastWrapY);
                    this.drawWrapped(wrapX, wrapY, 0, 0, direction, force, nextX, deltaY, this.surfaceWidth, lastWrapY);
                } else if (nextY >= this.surfaceHeight) {
                    this.drawWrapped(wrapX, this.surfaceHeight, 0, this.surfaceHeight, direction, force, deltaX, this.surfaceHeight - lastWrapY, lastWrapX, lastWrapY);
                    this.drawWrapped(wrapX, wrapY, 0, 0, direction, force, deltaX, nextY - this.surfaceHeight, lastWrapX, 0);
                } else if (nextY < 0) {
                    this.drawWrapped(wrapX, 0, 0, -this.surfaceHeight, direction, force, deltaX, -lastWrapY, lastWrapX, lastWrapY);
                    this.drawWrapped(wrapX, wrapY, 0, 0, direction, force, deltaX, nextY, lastWrapX, this.surfaceHeight);
                }
            } else {
                this.drawWrapped(wrapX, wrapY, 0, 0, direction, force, deltaX, deltaY, lastWrapX, lastWrapY);
            }
            // Recording the camera makes the next call a no-op unless the camera moves again.
            this.lastCameraX = this.cameraX;
            this.lastCameraY = this.cameraY;
        }

    }

    /**
     * Small unforced moves are stepped by 16 per axis. A negative move becomes at least 16 pixels,
     * except that it stops at 0. A positive move of 32 or less is dropped, 33..47 becomes 16, and
     * larger moves pass unchanged. Near the right or bottom edge the move stops at mapWidth -
     * surfaceWidth. Example: cameraX 10 with dx -5 becomes -10, and dx 40 far from the edge
     * becomes 16.
     */
    public final void scroll(int dx, int dy, boolean force) {
        if (!force && viewWidth >= Math.abs(dx) && viewHeight >= Math.abs(dy)) {
            int step = 16;
            if (dx < 0) {
                if (this.cameraX - step < 0) {
                    dx = -this.cameraX;
                } else if (step > -dx) {
                    dx = -step;
                }
            } else if (dx > step + step) {
                if (this.cameraX + step > mapWidth - this.surfaceWidth) {
                    dx = mapWidth - this.surfaceWidth - this.cameraX;
                } else if (dx - step - step < step) {
                    dx = step;
                }
            } else {
                dx = 0;
            }

            if (dy < 0) {
                if (this.cameraY - step < 0) {
                    dy = -this.cameraY;
                } else if (step > -dy) {
                    dy = -step;
                }
            } else if (dy > step + step) {
                if (this.cameraY + step > mapHeight - this.surfaceHeight) {
                    dy = mapHeight - this.surfaceHeight - this.cameraY;
                } else if (dy - step - step < step) {
                    dy = step;
                }
            } else {
                dy = 0;
            }

            // X is applied and refreshed before Y changes, so each refresh sees a one-axis move.
            // Directions 1 and 3 mean positive and negative X; 0 and 2 mean positive and negative
            // Y.
            this.cameraX += dx;
            if (dx != 0) {
                this.refresh(force, dx > 0 ? 1 : 3);
            }

            this.cameraY += dy;
            if (dy != 0) {
                this.refresh(force, dy > 0 ? 0 : 2);
            }
        } else {
            this.cameraX += dx;
            this.cameraY += dy;
            this.refresh(true, 0);
        }

    }
}
