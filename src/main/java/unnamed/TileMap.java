/*
 * Holds the current track as a grid of 20-pixel tiles and answers drawing and collision questions
 * about it. Each tile value indexes a row of game.eventTable, which gives the tile's image, its
 * transform and a line test for blocked pixels. setMap must be called before any other method,
 * because until then the grid is null.
 */
package unnamed;

import LandaZa.LandaZa_2;

import javax.microedition.lcdui.Graphics;

public final class TileMap {

    public LandaZa_2 game;
    public int[][] map;
    public int[][] tiles;
    public int tileSize;

    public TileMap(LandaZa_2 game) {
        this.game = game;
        this.tileSize = 20;
    }

    public final void setMap(int[][] map) {
        this.map = map;
        // map and tiles are the same array, so the goal check and the other methods always read
        // the same grid.
        this.tiles = map;
        System.gc();
    }

    public final void drawTiles(LandaZa_2.Painter g, int x, int y, int w, int h, int destX, int destY) {
        int col = x / 20;
        // Shifts the first tile left by the part of x inside it; x 45 gives column 2 drawn from
        // destX - 5.
        int pixelX = destX - x % 20;
        int row = y / 20;
        int pixelY = destY - y % 20;
        // The inclusive bounds draw w / 20 + 2 columns and h / 20 + 2 rows, so partly visible
        // tiles at both ends are covered. The grid must have those rows and columns.
        int colEnd = w / 20 + 1 + col;
        int rowEnd = h / 20 + 1 + row;
        for (int currentRow = row; currentRow <= rowEnd; ++currentRow) {
            int currentX = pixelX;
            for (int currentCol = col; currentCol <= colEnd; ++currentCol) {
                int segmentType = this.game.eventTable[this.tiles[currentRow][currentCol]][0];
                int transform = this.game.eventTable[this.tiles[currentRow][currentCol]][6];
                g.drawRegion(this.game.trackImages[segmentType], 0, 0, 20, 20, transform, currentX, pixelY, Graphics.TOP | Graphics.LEFT);
                currentX += 20;
            }
            pixelY += 20;
        }
    }

    public final boolean isBlocked(int[] pos) {
        int col = pos[0] / this.tileSize;
        int row = pos[1] / this.tileSize;
        int segmentType = this.tiles[row][col];
        // Columns 1 and 2 of the tile's row choose which coordinate of pos feeds each offset
        // inside the tile, so one test works for the tile in any orientation.
        int xOffset = pos[this.game.eventTable[segmentType][1]] % this.tileSize;
        int yOffset = pos[this.game.eventTable[segmentType][2]] % this.tileSize;
        // A pixel is blocked when column 3 times the first offset exceeds column 4 times the
        // second plus column 5.
        return this.game.eventTable[segmentType][3] * xOffset > this.game.eventTable[segmentType][4] * yOffset + this.game.eventTable[segmentType][5];
    }

    public final boolean isGoalTile(int px, int py) {
        int col = px / this.tileSize;
        // A tile value of 22 marks the goal.
        return this.map[py / this.tileSize][col] == 22;
    }

}
