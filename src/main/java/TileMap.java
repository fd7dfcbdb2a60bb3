/*
 * Holds either a tile map read from a binary file or a single background image that scrolls
 * sideways, plus a camera that eases toward a followed Sprite and is kept inside pixel bounds. In
 * map mode, tiles are drawn into an off-screen buffer at their column and row modulo the view's
 * tile count, so the buffer works as a wrapping ring. paint() draws only the newly exposed columns
 * and rows, then blits the buffer in up to four pieces around the wrap seam. load() must run
 * first, then a forced followTarget() fills the buffer before paint(). Collision queries read a
 * byte grid from the same file.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	public TileMap(CardGameCanvas gameCanvas) {

	}

	/**
	 * 地图起始位置
	 */
	public int cameraX = 0;
	public int cameraY = 0;

	/**
	 * 地图开始列，结束列
	 */
	private int startCol;
	private int endCol;

	/**
	 * 地图开始行，结束行
	 */
	private int startRow;
	private int endRow;

	/**
	 * 是否初始化地图（背景滚动）
	 */
	public boolean initialized;
	/**
	 * Background image x in MODE_BG; update() subtracts 10 while initialized is false, and paint()
	 * resets it to the image width once it reaches zero.
	 */
	private int scrollOffset;

	// 易于换算的移位
	private int tileShiftX = 5;
	/**
	 * A shift of 5 multiplies or divides by 32; the tile and pixel conversions here use these
	 * shifts, not tileWidth/tileHeight.
	 */
	private int tileShiftY = 5;

	/**
	 * Tiles across the tileset image, used to turn a tile index into a source x,y.
	 */
	private int tilesPerRow;

	// 图块
	private Image tiles;

	// 缓存
	private Image buffer;

	// 缓存Graphics
	private Graphics bufferGraphics;
	// 窗口宽度，高度
	private int viewWidth, viewHeight;

	// 窗口的列，行
	private int viewCols, viewRows;

	/**
	 * Pixel size of the ring in the buffer (viewCols and viewRows times 32); paint() takes camera
	 * positions modulo these.
	 */
	public int wrapWidth, wrapHeight;

	// 地图
	private short map[][];

	// 地图的宽度高度，单位个数。
	public int mapWidth, mapHeight;

	// 地图的像素
	private int mapPixelWidth, mapPixelHeight;

	public static final int MODE_BG = 1;
	public static final int MODE_MAP = 0;
	/**
	 * Set by load(); paint() and the collision offset methods branch on it.
	 */
	private int mode;

	/**
	 * 图块的宽度与高度
	 */
	private int tileWidth = 1 << tileShiftX;
	private int tileHeight = 1 << tileShiftY;

	// 碰撞地图
	private byte collisionMap[][];

	public int collisionWidth;
	public int collisionHeight;
	public int collisionCellWidth;
	public int collisionCellHeight;

	// 碰撞图的像素大小
	private int collisionPixelWidth = 8;
	private int collisionPixelHeight = 8;

	/**
	 * 需要跟随的目标
	 */
	private int targetX, targetY, targetSpeedX, targetSpeedY, centerX, centerY;

	private Sprite target;
	/**
	 * accel is the extra per-frame camera step that grows while the camera lags far behind;
	 * min/max are the camera's pixel bounds; clamp is the visible width and height after the
	 * offset.
	 */
	private int accelX, accelY, minX, maxX, minY, maxY, clampHeight, clampWidth;

	// 偏移
	public int offsetX, offsetY;

	/**
	 * 加载图片，读取地图。
	 */
	public final void load(String tile, String map, int mode, int cw, int ch) {
		this.mode = mode;
		// 如果是加载地图
		if (mode == MODE_MAP) {
			// File layout: one byte that is skipped, height and width as unsigned shorts, tile
			// width and height as bytes, then height*width shorts row by row. After that comes a
			// short collision height (or -1), then width, cell sizes and the collision bytes.
			try {
				DataInputStream in = CardGameCanvas.openStream(map);
				in.readUnsignedByte();
				mapHeight = in.readUnsignedShort();
				mapWidth = in.readUnsignedShort();
				tileWidth = in.readUnsignedByte();
				tileHeight = in.readUnsignedByte();

				mapPixelWidth = mapWidth * tileWidth;
				mapPixelHeight = mapHeight * tileHeight;

				this.map = new short[mapHeight][mapWidth];

				for (int row = 0; row < mapHeight; row++) {
					for (int col = 0; col < mapWidth; col++) {
						// Low 8 bits hold the tile index and bits 12 to 15 hold the transform;
						// drawTiles decodes them.
						this.map[row][col] = in.readShort();
					}
				}

				collisionHeight = in.readShort();
				// With -1 there is no collision grid, so collisionMap stays null and getCollision
				// ends in its catch and returns -1.
				if (collisionHeight != -1) {
					collisionWidth = in.readUnsignedShort();
					collisionCellWidth = in.readUnsignedByte();
					collisionCellHeight = in.readUnsignedByte();
					collisionPixelWidth = collisionWidth * collisionCellWidth;
					collisionPixelHeight = collisionHeight * collisionCellHeight;
					collisionMap = new byte[collisionHeight][collisionWidth];
					for (int row = 0; row < collisionHeight; row++) {
						for (int col = 0; col < collisionWidth; col++) {
							collisionMap[row][col] = in.readByte();
						}
					}
				}

				CardGameCanvas.closeStream(in);
			} catch (IOException e) {
			}

			// offsetX and offsetY must be set before load(), because the sizes here subtract them.
			clampWidth = (CardGameCanvas.screenWidth - offsetX);
			clampHeight = (CardGameCanvas.screenHeight - offsetY);

			// Rounds down to whole tiles and adds one tile: a 240-pixel screen with 32-pixel tiles
			// gives 7*32+32 = 256.
			viewWidth = (((CardGameCanvas.screenWidth - offsetX) / tileWidth) * tileWidth) + tileWidth;
			viewWidth += viewWidth % tileWidth;
			viewHeight = (((CardGameCanvas.screenHeight - offsetY) / tileHeight) * tileHeight) + tileHeight;
			viewHeight += viewHeight % tileHeight;

			// The point in the view where the target is held.
			centerX = offsetX + (viewWidth >> 1);
			centerY = offsetY + (viewHeight >> 1);

			// Adds one column so that part-visible tiles at both edges fit: 256>>5 is 8, plus 1
			// gives 9 columns and wrapWidth 288.
			viewCols = (viewWidth >> tileShiftX) + 1;
			viewRows = (viewHeight >> tileShiftY) + 1;
			wrapWidth = viewCols << tileShiftX;
			wrapHeight = viewRows << tileShiftY;

			tiles = CardGameCanvas.loadImage(tile);

			// One tile wider and taller than the view, which for 32-pixel tiles equals the ring
			// size (288 for the example above).
			buffer = Image.createImage(viewWidth + tileWidth, viewHeight + tileHeight);
			bufferGraphics = buffer.getGraphics();
			tilesPerRow = tiles.getWidth() >> tileShiftX;

			// Bounds are in tiles; setBounds turns them into pixels.
			setBounds(0, mapWidth, 0, mapHeight);
		}
		// 如果是加载背景
		else {
			// Background mode builds no map and no buffer; only the tiles image is drawn, by
			// paint().
			initialized = true;
			this.mapPixelWidth = cw;
			this.mapPixelHeight = ch;
			this.mapHeight = this.mapPixelWidth / 16;
			this.mapWidth = this.mapPixelHeight / 16;
			viewWidth = CardGameCanvas.screenWidth;
			// Leaves three tile heights at the bottom, and the camera centre sits two tiles above
			// the view's bottom edge.
			viewHeight = CardGameCanvas.screenHeight - 3 * tileHeight;
			collisionPixelWidth = collisionWidth * collisionCellWidth;
			collisionPixelHeight = collisionHeight * collisionCellHeight;

			centerX = (viewWidth >> 1);
			centerY = viewHeight - 2 * tileHeight;

			viewCols = (viewWidth >> tileShiftX) + 1;
			viewRows = (viewHeight >> tileShiftY) + 1;
			wrapWidth = viewCols << tileShiftX;
			wrapHeight = viewRows << tileShiftY;
			tiles = CardGameCanvas.loadImage(tile);

			// The view size in 16-pixel units is passed as tiles, so setBounds scales it by 32.
			setBounds(0, viewWidth / 16, 0, viewHeight / 16);
		}
	}

	/**
	 * Tile units in, pixels out; -1 picks 0 for a minimum or the map extent for a maximum, e.g.
	 * maxX 20 gives 640.
	 */
	private void setBounds(int minX, int maxX, int minY, int maxY) {
		this.minX = (minX == -1 ? 0 : minX << tileShiftX);
		this.maxX = (maxX == -1 ? this.mapWidth << tileShiftX : maxX << tileShiftX);
		this.minY = (minY == -1 ? 0 : minY << tileShiftY);
		this.maxY = (maxY == -1 ? this.mapHeight << tileShiftY : maxY << tileShiftY);
	}

	/**
	 * Stores the sprite so update() keeps tracking it. With force true the camera jumps at once
	 * and the visible tiles are drawn into the buffer, which the first paint() relies on.
	 */
	public final void followTarget(Sprite sprite, boolean force) {
		target = sprite;
		setTargetPosition(target.x, target.y, target.speedX, target.speedY, force);
	}

	private void setTargetPosition(int x, int y, int speedX, int speedY, boolean force) {
		// A forced move puts the target at the view centre, clamps only below zero, and records
		// the drawn range so paint() later draws just the changes.
		if (force) {
			cameraX = x - centerX;
			cameraY = y - centerY;
			if (cameraX < 0) {
				cameraX = 0;
			}
			if (cameraY < 0) {
				cameraY = 0;
			}

			// 计算需要绘制的列
			startCol = cameraX >> tileShiftX;
			endCol = (cameraX + viewWidth) >> tileShiftX;
			// 计算需要绘制的行
			startRow = cameraY >> tileShiftY;
			endRow = (cameraY + viewHeight) >> tileShiftY;
			if (map != null) {
				drawTiles(startCol, startRow, endCol, endRow);
			}
		} else {
			// Without force the values feed update(), which overwrites them from target whenever
			// one is set.
			targetX = x;
			targetY = y;
			targetSpeedX = speedX;
			targetSpeedY = speedY;
		}
	}

	/**
	 * 更新地图信息，主要用于跟随移动。
	 */
	public final void update() {
		// 追踪专用参数，如果有追踪目标，跟随
		if (target != null) {
			targetX = target.x;
			targetY = target.y;
			targetSpeedX = Math.abs(target.speedX);
			targetSpeedY = Math.abs(target.speedY);
			// A still sprite gets speed 1 so the camera keeps creeping; the test compares cameraX
			// with targetX itself, not with the centred position.
			if (cameraX != targetX && targetSpeedX == 0) {
				targetSpeedX = 1;
			}

			if (cameraY != targetY && targetSpeedY == 0) {
				targetSpeedY = 1;
			}

		}
		// 滚动背景的参数
		if (!initialized) {
			scrollOffset -= 10;
		}
		// Steps toward targetX-centerX by speed plus accel, and accel grows by 2 each frame the
		// gap stays above 20. From camera 0 with a goal of 100 and speed 3, the camera moves to 3
		// and accel becomes 2, then it steps by 5. Within one step of the goal it snaps there and
		// resets.
		if (cameraX < targetX - centerX - targetSpeedX - accelX) {
			cameraX += targetSpeedX + accelX;
			if (distance(cameraX, targetX - centerX - targetSpeedX - accelX) > 20) {
				accelX += 2;
			}
		} else if (cameraX > targetX - centerX) {
			cameraX -= targetSpeedX + accelX;
			if (distance(cameraX, targetX - centerX - targetSpeedX - accelX) > 20) {
				accelX += 2;
			}
		} else {
			accelX = 0;
			targetSpeedX = 0;
			cameraX = targetX - centerX;
		}
		if (cameraY < targetY - centerY - targetSpeedY - accelY) {
			cameraY += targetSpeedY + accelY;
			if (distance(cameraY, targetY - centerY - targetSpeedY - accelY) > 20) {
				accelY += 2;
			}
		} else if (cameraY > targetY - centerY) {
			cameraY -= targetSpeedY + accelY;
			if (distance(cameraY, targetY - centerY - targetSpeedY - accelY) > 20) {
				accelY += 2;
			}
		} else {
			accelY = 0;
			targetSpeedY = 0;
			cameraY = targetY - centerY;
		}
		// The upper clamp keeps the view's right edge inside the map: maxX 1280 with clampWidth
		// 240 caps the camera at 1040.
		if (cameraX <= minX) {
			cameraX = minX;
		} else if (cameraX >= maxX - clampWidth) {
			cameraX = maxX - clampWidth;
		}
		if (cameraY <= minY) {
			cameraY = minY;
		} else if (cameraY >= maxY - clampHeight) {
			cameraY = maxY - clampHeight;
		}
	}

	private static int distance(int a, int b) {
		return Math.abs(a - b);
	}

	/**
	 * 绘制地图。
	 */
	public final void paint(Graphics g) {
		// 如果是背景，滚动背景将其绘出。
		if (mode == MODE_BG) {
			// Draws the image at scrollOffset and a second copy one image width to the left, so
			// the two copies join up as it scrolls; the early return skips the clip reset at the
			// end.
			if (scrollOffset <= 0) {
				scrollOffset = tiles.getWidth();
			}
			if (scrollOffset <= tiles.getWidth()) {
				g.drawImage(tiles, scrollOffset - tiles.getWidth(), 0, 0);
			}
			g.drawImage(tiles, scrollOffset, 0, 0);
			return;
		}
		// 否则，计算如何绘制地图。
		else {
			// 计算需要绘制的列
			int newStartX = cameraX >> tileShiftX;
			int newStartY = cameraY >> tileShiftY;

			int newEndX = (cameraX + viewWidth) >> tileShiftX;
			int newEndY = (cameraY + viewHeight) >> tileShiftY;

			// 如果新起始列或新结束列改变，画出新的地图图块。
			if ((newStartX != startCol) || (newEndX != endCol)) {
				// if come in the right.
				if (newEndX > endCol) {
					// Going right from endCol 8 to 9 draws only column 9, which lands in ring slot
					// 9%9 = 0 over the column that just left.
					drawTiles(endCol + 1, newStartY, newEndX, newEndY);
					// if come in the left.
				} else if (newStartX < startCol) {
					drawTiles(newStartX, newStartY, startCol - 1, newEndY);
				}
				// 设置起始列为新起始列。
				startCol = newStartX;
				// 设置结束列为新结束列。
				endCol = newEndX;
			}

			// 行的判断与列相同
			if ((newStartY != startRow) || (newEndY != endRow)) {
				// if come in the bottom.
				if (newEndY > endRow) {
					drawTiles(newStartX, endRow + 1, newEndX, newEndY);
					// if come in the top.
				} else if (newStartY < startRow) {
					drawTiles(newStartX, newStartY, newEndX, startRow - 1);
				}
				startRow = newStartY;
				endRow = newEndY;
			}
			int w, h;
			// Camera window in ring coordinates; when start is not below end, the window crosses
			// the seam and is split.
			int clipStartX = cameraX % wrapWidth;
			int clipStartY = cameraY % wrapHeight;
			int clipEndX = (cameraX + viewWidth) % wrapWidth;
			int clipEndY = (cameraY + viewHeight) % wrapHeight;
			boolean wx = clipStartX < clipEndX;
			boolean wy = clipStartY < clipEndY;
			// The four cases are no seam, a seam in x only, a seam in y only, and seams in both,
			// which needs four quadrants.
			if (wx && wy) {
				drawRegion(g, clipStartX, clipStartY, viewWidth, viewHeight, 0, 0);
			} else if (wy) {
				// With wrapWidth 288, cameraX 100 and viewWidth 256, the end is 68: 188 pixels
				// come from x=100 and 68 from x=0, drawn at screen x 188.
				w = wrapWidth - clipStartX;
				h = viewHeight;
				drawRegion(g, clipStartX, clipStartY, w, h, 0, 0);
				drawRegion(g, 0, clipStartY, clipEndX, h, w, 0);
			} else if (wx) {
				w = viewWidth;
				h = wrapHeight - clipStartY;
				drawRegion(g, clipStartX, clipStartY, w, h, 0, 0);
				drawRegion(g, clipStartX, 0, w, clipEndY, 0, h);
			} else {
				w = wrapWidth - clipStartX;
				h = wrapHeight - clipStartY;
				drawRegion(g, clipStartX, clipStartY, w, h, 0, 0);
				drawRegion(g, 0, clipStartY, clipEndX, h, w, 0);
				drawRegion(g, clipStartX, 0, w, clipEndY, 0, h);
				drawRegion(g, 0, 0, clipEndX, clipEndY, w, h);
			}
		}
		// drawRegion leaves the clip narrowed, so it is widened to the screen plus 20 pixels
		// below.
		g.setClip(0, 0, CardGameCanvas.screenWidth, CardGameCanvas.screenHeight + 20);
	}

	/**
	 * 将地图贴图绘制在内部buffer里。
	 * 
	 * @param startCol
	 *            起始列
	 * @param startRow
	 *            起始行
	 * @param endCol
	 *            结束列
	 * @param endRow
	 *            结束行
	 */
	private void drawTiles(int startCol, int startRow, int endCol, int endRow) {
		int sX, sY, dX, dY;
		// The DirectGraphics view of the buffer is what drawRotated uses to flip and rotate tiles.
		DirectGraphics dg = DirectUtils.getDirectGraphics(bufferGraphics);
		bufferGraphics.setColor(0x0);
		for (int y = startRow; (y <= endRow) && (y < map.length); ++y) {
			for (int x = startCol; (x <= endCol) && (x < map[0].length); ++x) {
				int cell = map[y][x];
				// The destination is the tile's ring slot, so any map column always reuses the
				// same buffer column.
				dX = (x % viewCols) << tileShiftX;
				dY = (y % viewRows) << tileShiftY;
				int index = cell & 0xff;
				int transform = ((cell >> 12) & 0xf);
				// Index 10 with 8 tiles per row gives a source of (64, 32).
				sX = (index % tilesPerRow) << tileShiftX;
				sY = (index / tilesPerRow) << tileShiftY;
				// Transform codes 1 and 2 are swapped before reaching drawRotated; index 0xff is
				// filled black and draws no tile.
				if (transform == 1)
					transform = 2;
				else if (transform == 2)
					transform = 1;
				if (index == 0xff)
					bufferGraphics.fillRect(dX, dY, tileWidth, tileHeight);
				else
					CardGameCanvas.drawRotated(dg, bufferGraphics, tiles, sX, sY, tileWidth, tileHeight, transform, dX, dY, 0);
			}
		}
	}

	/**
	 * 将部分内存区域绘制出来。
	 * 
	 * @param g
	 *            Graphics
	 * @param sX
	 *            buffer区域的起始X
	 * @param sY
	 *            buffer区域的起始Y
	 * @param sW
	 *            buffer区域的宽度
	 * @param sH
	 *            buffer区域的高度
	 * @param dX
	 *            绘制到屏幕的的起始X
	 * @param dY
	 *            绘制到屏幕的的起始Y
	 */
	private void drawRegion(Graphics g, int sX, int sY, int sW, int sH, int dX, int dY) {
		if (g != null) {
			dX += offsetX;
			dY += offsetY;
			g.setColor(0x0);
			g.setClip(dX, dY, sW, sH);
			// The clip limits the drawing to the destination rectangle, and the whole buffer is
			// placed so that buffer point (sX,sY) lands at (dX,dY) plus the map offset.
			g.drawImage(buffer, dX - sX, dY - sY, 0);
		}
	}

	public final int getCollisionOffsetX(int x, int left, int y) {
		// Background mode reports 0 for every probe; map mode looks up the pixel at the given
		// position plus the edge offset.
		if (mode == MODE_BG) {
			return 0;
		}
		return getCollision(x + left, y);
	}

	public final int getCollisionOffsetY(int y, int top, int x) {
		if (mode == MODE_BG) {
			return 0;
		}
		return getCollision(x, y + top);
	}

	public final int getCollision(int x, int y) {
		try {
			// A point outside the collision pixel area gives -1, and so does any lookup that
			// throws.
			if ((x < 0) || (y < 0) || (x > collisionPixelWidth) || (y > collisionPixelHeight)) {
				return -1;
			}
			// Cells are read as 8×8 pixel blocks: point (20, 9) reads collisionMap[1][2].
			return collisionMap[y / 8][x / 8];
		} catch (Exception e) {
		}
		return -1;
	}
}
