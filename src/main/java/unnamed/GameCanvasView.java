/*
 * Renders the game's screens onto a MIDP GameCanvas and turns key presses into flags on the shared
 * LandaZa_2 object. Each draw method reads state from game, paints through painter, which shifts
 * all drawing into a 176x200 area centred on the real screen, and ends with flushGraphics to show
 * the frame. Text comes from bitmap fonts: drawChar is the one glyph lookup that both measureText
 * and drawText rely on, while the timers use the separate digit helpers. The race screens are two
 * track views, one following each car, each built by drawCarView on top of TileMap.drawTiles.
 */
package unnamed;

import LandaZa.LandaZa_2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvasView extends GameCanvas {

    /**
     * Shared game state: the draw methods only read it, apart from lapCompleted, and the key
     * handlers write its input flags.
     */
    public LandaZa_2 game;
    /**
     * Every draw in this class goes through painter, so all coordinates here are in the 176x200
     * frame, not screen pixels.
     */
    public LandaZa_2.Painter painter;

    public GameCanvasView(LandaZa_2 game, boolean suppressKeyEvents) {
        // When suppressKeyEvents is true, GameCanvas does not deliver game keys to keyPressed and
        // keyReleased, so the turning and menu flags below would never be set by those keys.
        super(suppressKeyEvents);
        this.game = game;
        // Draws into a centred 176x200 area of the screen
        this.painter = new LandaZa_2.Painter() {
            public Graphics graphics;
            public int width;
            public int height;
            public int offsetX;
            public int offsetY;

            {
                // This initializer runs once, when the painter is built, so the screen size and
                // offsets are fixed at construction; a later size change does not move the drawing
                // area.
                this.graphics = GameCanvasView.graphicsOf(GameCanvasView.this);
                this.width = GameCanvasView.this.getWidth();
                this.height = GameCanvasView.this.getHeight();
                // Clears the whole screen to black first, because the clip set below keeps every
                // later draw inside the play area, so the border is never painted again.
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, this.width, this.height);
                // Centres the play area, e.g. a 240-pixel-wide screen gives (240 - 176) / 2 = 32;
                // a screen 176 or narrower gives 0, and the area is then cut off on the right by
                // the screen edge.
                this.offsetX = this.width <= 176 ? 0 : (this.width - 176) / 2;
                this.offsetY = this.height <= 200 ? 0 : (this.height - 200) / 2;
                this.graphics.setClip(this.offsetX, this.offsetY, 176, 200);
            }

            public final void fillRect(int x, int y, int w, int h) {
                this.graphics.fillRect(x + this.offsetX, y + this.offsetY, w, h);
            }

            public final void drawString(String s, int x, int y, int anchor) {
                this.graphics.drawString(s, x + this.offsetX, y + this.offsetY, anchor);
            }

            public final void drawImage(Image img, int x, int y, int anchor) {
                this.graphics.drawImage(img, x + this.offsetX, y + this.offsetY, anchor);
            }

            // The source rectangle is in image coordinates, so only the destination point gets the
            // offset.
            public final void drawRegion(Image img, int x, int y, int w, int h, int transform, int x2, int y2, int anchor) {
                this.graphics.drawRegion(img, x, y, w, h, transform, x2 + this.offsetX, y2 + this.offsetY, anchor);
            }

            public final void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
                this.graphics.fillRoundRect(x + this.offsetX, y + this.offsetY, w, h, arcWidth, arcHeight);
            }

            public final void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
                this.graphics.drawRoundRect(x + this.offsetX, y + this.offsetY, w, h, arcWidth, arcHeight);
            }

            public final void drawLine(int x1, int y1, int x2, int y2) {
                this.graphics.drawLine(x1 + this.offsetX, y1 + this.offsetY, x2 + this.offsetX, y2 + this.offsetY);
            }

            // Colours carry no position, so both setColor forms pass straight through unchanged.
            public final void setColor(int rgb) {
                this.graphics.setColor(rgb);
            }

            public final void setColor(int r, int g, int b) {
                this.graphics.setColor(r, g, b);
            }
        };
        // Leaves red as the current colour once construction finishes.
        this.painter.setColor(0xFF0000);
    }

    public final void drawGameOver() {
        this.painter.setColor(0);
        this.painter.fillRect(0, 0, 176, 200);
        int y = 75;
        // Slide-in: at stageTicks 0 the text starts at y 200, the bottom edge, and rises 5 pixels
        // per tick until tick 25, when y reaches 75 and stays there.
        if (this.game.stageTicks < 25) {
            y += 125 - this.game.stageTicks * 5;
        }
        this.drawCentered("GAME", y);
        this.drawCentered("OVER", y + 20);
        this.flushGraphics();
    }

    public final void drawComplimenti() {
        this.painter.setColor(0);
        this.painter.fillRect(0, 0, 176, 200);
        int y = 25;
        // Same slide-in as drawGameOver with a longer run: y starts at 200 and reaches 25 at tick
        // 35.
        if (this.game.stageTicks < 35) {
            y += 175 - this.game.stageTicks * 5;
        }
        this.drawCentered(this.game.messages[15], y);
        this.drawCentered(this.game.messages[30], y + 20);
        this.drawCentered(this.game.messages[31], y + 40);
        this.drawCentered(this.game.messages[32], y + 60);
        this.drawCentered("INDOOR RACE", y + 80);
        this.flushGraphics();
    }

    public final void drawStage() {
        this.painter.setColor(32, 32, 32);
        this.painter.fillRect(0, 0, 176, 200);
        this.painter.drawImage(this.game.mainCarImage, 38, 50, Graphics.TOP | Graphics.LEFT);
        // The car is drawn over itself, rotated half a turn at the same spot.
        this.painter.drawRegion(this.game.mainCarImage, 0, 0, this.game.mainCarImage.getWidth(), this.game.mainCarImage.getHeight(), Sprite.TRANS_ROT180, 38, 50, Graphics.TOP | Graphics.LEFT);
        this.drawCentered("Stage " + this.game.currentStage, 5);
        this.painter.setColor(100, 0, 0);
        // Banner box behind the track name: dark red fill, then a bright red outline on the same
        // rectangle.
        this.painter.fillRoundRect(0, 30, 175, 30, 10, 10);
        this.painter.setColor(255, 0, 0);
        this.painter.drawRoundRect(0, 30, 175, 30, 10, 10);
        // trackNames is indexed by currentStage as is, so it needs an entry at that index.
        this.drawCentered(this.game.trackNames[this.game.currentStage], 35);
        this.drawCentered(this.game.messages[19] + this.game.livesLeft, 150);
        this.flushGraphics();
    }

    public final void drawOptions() {
        this.painter.setColor(32, 32, 32);
        this.painter.fillRect(0, 0, 176, 200);
        this.drawCentered(this.game.messages[20], 10);
        this.drawCentered(this.game.messages[21], 30);
        // The red channel is stageTicks + 100, and Graphics.setColor rejects components above 255,
        // so stageTicks must stay at or below 155 while this screen is shown.
        this.painter.setColor(this.game.stageTicks + 100, 0, 0);
        // Only one of the two boxes is filled: selectedMode 0 fills the box at y 80, and 1 fills
        // the box at y 110. Both outlines are always drawn.
        this.painter.fillRoundRect(0, 80 + this.game.selectedMode * 30, 175, 30, 10, 10);
        this.painter.setColor(255, 0, 0);
        this.painter.drawRoundRect(0, 80, 175, 30, 10, 10);
        this.painter.drawRoundRect(0, 110, 175, 30, 10, 10);
        this.drawCentered(this.game.messages[22], 85);
        this.drawCentered(this.game.messages[23], 115);
        this.flushGraphics();
    }

    public final void drawCredits() {
        this.painter.setColor(255, 255, 255);
        this.painter.fillRect(0, 0, 176, 200);
        this.painter.drawImage(this.game.cancerImage, 0, 30, Graphics.TOP | Graphics.LEFT);
        this.drawCentered("Sam", 30);
        this.drawCentered("Rivers", 60);
        this.drawCentered(this.game.messages[24], 100);
        this.painter.setColor(0xFF0000);
        // versionTitle is drawn with the device font through drawString, not with the bitmap font
        // that drawCentered uses.
        this.painter.drawString(this.game.versionTitle, 0, 150, Graphics.TOP | Graphics.LEFT);
        this.flushGraphics();
    }

    public final void drawMainScreen() {
        // The bottom strip, y 148 to 198, shows the track around the opponent. The opponent's
        // stored position is divided by 1000 to give map pixels, and the origin is moved back 88
        // and 25 so the car sits at the strip centre (88, 173).
        this.game.trackMap.drawTiles(this.painter, this.game.opponentX / 1000 - 88, this.game.opponentY / 1000 - 25, 176, 50, 0, 148);
        this.game.drawCar(this.painter, 88, 173, this.game.opponentHeading, 1);
        this.painter.setColor(0);
        // Blacks out everything above the strip, covering any tiles drawn there, before the title
        // art goes on top.
        this.painter.fillRect(0, 0, 176, 148);
        this.painter.drawImage(this.game.mainCarImage, 38, 20, Graphics.TOP | Graphics.LEFT);
        this.painter.drawImage(this.game.titleImage, 33, 20, Graphics.TOP | Graphics.LEFT);
        this.painter.setColor(198, 115, 49);
        this.painter.drawLine(8, 10, 142, 10);
        this.painter.drawLine(33, 102, 167, 102);
        this.painter.drawLine(23, 5, 23, 92);
        this.painter.drawLine(152, 20, 152, 107);
        // The prompt shows only while stageTicks is 20 or less.
        if (this.game.stageTicks <= 20) {
            this.drawCentered(this.game.messages[25], 160);
        }

        this.flushGraphics();
    }

    // Looks up a character in the bitmap fonts, optionally draws it, and returns its width
    private int drawChar(LandaZa_2.Painter g, char c, int xPos, int yPos, boolean draw) {
        boolean isNumber = false;
        int index;
        int charOffsetX = 0;
        int charWidth = 0;
        int yOffset = 0;
        int charHeight = 0;
        if ((index = this.game.upperCaseLetters.indexOf(c)) != -1) {
            charOffsetX = this.game.letterOffsets[0][index];
            charWidth = this.game.letterWidths[0][index];
            yOffset = this.game.letterRowY[0];
            charHeight = this.game.letterRowHeights[0];
        } else if ((index = this.game.lowerCaseLetters.indexOf(c)) != -1) {
            charOffsetX = this.game.letterOffsets[1][index];
            charWidth = this.game.letterWidths[1][index];
            yOffset = this.game.letterRowY[1];
            charHeight = this.game.letterRowHeights[1];
        } else if ((index = this.game.punctuationChars.indexOf(c)) != -1) {
            charOffsetX = this.game.letterOffsets[2][index];
            charWidth = this.game.letterWidths[2][index];
            yOffset = this.game.letterRowY[2];
            charHeight = this.game.letterRowHeights[2];
        } else if ((index = this.game.numberChars.indexOf(c)) != -1) {
            isNumber = true;
            charOffsetX = this.game.digitOffsets[index];
            charWidth = this.game.digitWidths[index];
            charHeight = this.game.digitHeight;
        }
        if (draw) {
            // Letters come from one row of lettereImage chosen by yOffset. Digits have a single
            // row and are drawn through this.painter whatever g is, 3 pixels lower so they line up
            // with the letters.
            if (!isNumber) {
                g.drawRegion(this.game.lettereImage, charOffsetX, yOffset, charWidth, charHeight, Sprite.TRANS_NONE, xPos, yPos, Graphics.TOP | Graphics.LEFT);
            } else {
                this.painter.drawRegion(this.game.fontNumbersImage, charOffsetX, 0, charWidth, charHeight, Sprite.TRANS_NONE, xPos, yPos + 3, Graphics.TOP | Graphics.LEFT);
            }
        }
        return charWidth;
    }

    private int measureText(String s) {
        int totalWidth = 0;
        for (int i = 0; i < s.length(); ++i) {
            // Passes draw as false, so the glyph lookup only returns widths and draws nothing.
            totalWidth += this.drawChar(this.painter, s.charAt(i), 0, 0, false);
        }
        return totalWidth;
    }

    private void drawCentered(String s, int y) {
        int w = this.measureText(s);

        // Starts the string half its measured width, plus one pixel, left of game.centerX; a
        // 40-pixel string starts 21 pixels left of it.
        drawText(s, this.game.centerX - w / 2 - 1, y);
    }

    private void drawText(String s, int x, int y) {
        for (int i = 0; i < s.length(); ++i) {
            // Each glyph's width moves the pen right, so the spacing follows the font's own
            // widths.
            x += this.drawChar(this.painter, s.charAt(i), x, y, true);
        }
    }

    /**
     * digit indexes digitOffsets and digitWidths directly. Index 10 is a further glyph of the
     * number font, used here as a separator between seconds and fractions.
     */
    private int drawDigit(int digit, int x, int y) {
        this.painter.drawRegion(this.game.fontNumbersImage, this.game.digitOffsets[digit], 0, this.game.digitWidths[digit], this.game.digitHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        return this.game.digitWidths[digit];
    }

    /**
     * Draws value as up to three digits for values from 0 to 999, since value / 100 is used as a
     * glyph index as it stands. Leading zeros are dropped unless keepLeadingZeros is set, but a
     * zero tens digit is kept after a hundreds digit: 7 gives "7", 45 gives "45" and 105 gives
     * "105". The return value is the total width, so callers can chain more glyphs after it.
     */
    private int drawNumber(int value, int x, int y, boolean keepLeadingZeros) {
        int totalWidth = 0;
        int hundreds = 0;
        if ((hundreds = value / 100) > 0 || keepLeadingZeros) {
            totalWidth += this.drawDigit(hundreds, x, y);
        }
        int tens;
        if ((tens = value / 10 % 10) > 0 || hundreds > 0 || keepLeadingZeros) {
            totalWidth += this.drawDigit(tens, totalWidth + x, y);
        }
        totalWidth += this.drawDigit(value % 10, x + totalWidth, y);
        return totalWidth;
    }

    /**
     * Two-digit form for 0 to 99; with keepLeadingZeros 5 gives "05", which the timers use for
     * hundredths.
     */
    private int drawTwoDigits(int value, int x, int y, boolean keepLeadingZeros) {
        int totalWidth = 0;
        int tens;
        if ((tens = value / 10) > 0 || keepLeadingZeros) {
            totalWidth += this.drawDigit(tens, x, y);
        }
        totalWidth += this.drawDigit(value % 10, x + totalWidth, y);
        return totalWidth;
    }

    private void drawMap() {
        // The player view fills the top 130 pixels and the opponent view the bottom 50, starting
        // at y 150. The background image at y 130 is drawn last, so it lies over both views where
        // it overlaps them.
        this.drawCarView(0, 0, this.game.screenWidth, 130, true);
        this.drawCarView(0, 150, this.game.screenWidth, 50, false);
        this.painter.drawImage(this.game.backgroundImage, 0, 130, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawStatus() {
        this.drawMap();
        this.painter.drawImage(this.game.lapImage, 5, 5, Graphics.TOP | Graphics.LEFT);
        this.drawTwoDigits(this.game.playerLapCount, 40, 5, false);
        // After a lap ends, the last lap's time stays on screen until the new lap's seconds reach
        // 2, then this clears the flag and the running lap time shows again.
        if (this.game.lapCompleted) {
            int x = 5 + this.drawNumber(this.game.lastLapSeconds, 5, 132, false);
            // Glyph 10 separates seconds from hundredths, so a lap reads seconds, separator, then
            // two-digit hundredths.
            x += this.drawDigit(10, x, 132);
            this.drawTwoDigits(this.game.lastLapHundredths, x, 132, true);
            if (this.game.lapSeconds >= 2) {
                this.game.lapCompleted = false;
            }
        } else {
            int x = 5 + this.drawNumber(this.game.lapSeconds, 5, 132, false);
            x += this.drawDigit(10, x, 132);
            this.drawTwoDigits(this.game.lapHundredths, x, 132, true);
        }
        // gapSignDigit is drawn as a glyph index before the gap time, which then uses the same
        // seconds, separator and hundredths layout as the lap timer.
        int x = 100 + this.drawDigit(this.game.gapSignDigit, 100, 132);
        x += this.drawNumber(this.game.overtakeSeconds, x, 132, false);
        x += this.drawDigit(10, x, 132);
        this.drawTwoDigits(this.game.overtakeHundredths, x, 132, true);
        this.flushGraphics();
    }

    public final void drawResults() {
        this.drawMap();
        // Hundredths under 10 get an extra 0, so 12 and 7 show as "12.07" and not "12.7".
        this.drawCentered(this.game.messages[26] + this.game.bestLapSeconds + (this.game.bestLapHundredths < 10 ? ".0" : ".") + this.game.bestLapHundredths, 132);
        if (this.game.winner == 1) {
            this.drawCentered(this.game.messages[27], 60);
        } else {
            this.drawCentered(this.game.messages[28], 60);
        }
        this.flushGraphics();
    }

    /**
     * Positions are stored scaled by 1000, and dividing gives map pixels. The origin puts the
     * followed car at the view centre, e.g. playerX 500000 is pixel 500, and with width 176 the
     * origin is 412.
     */
    private void drawCarView(int viewX, int viewY, int viewWidth, int viewHeight, boolean isPlayerView) {
        int mapOriginX;
        int mapOriginY;
        if (isPlayerView) {
            mapOriginX = this.game.playerX / 1000 - viewWidth / 2;
            mapOriginY = this.game.playerY / 1000 - viewHeight / 2;
        } else {
            mapOriginX = this.game.opponentX / 1000 - viewWidth / 2;
            mapOriginY = this.game.opponentY / 1000 - viewHeight / 2;
        }
        this.game.trackMap.drawTiles(this.painter, mapOriginX, mapOriginY, viewWidth, viewHeight, viewX, viewY);
        if (isPlayerView) {
            this.game.drawCar(this.painter, viewWidth / 2 + viewX, viewHeight / 2 + viewY, this.game.playerHeading, 0);
            int opponentRelX;
            int opponentRelY;
            // The other car is drawn only when it lies strictly inside the view, so a car exactly
            // on an edge is skipped.
            if ((opponentRelX = this.game.opponentX / 1000 - mapOriginX) > viewX && opponentRelX < viewX + viewWidth && (opponentRelY = this.game.opponentY / 1000 - mapOriginY) > viewY && opponentRelY < viewY + viewHeight) {
                this.game.drawCar(this.painter, opponentRelX, opponentRelY, this.game.opponentHeading, 1);
            }
        } else {
            this.game.drawCar(this.painter, viewWidth / 2 + viewX, viewHeight / 2 + viewY, this.game.opponentHeading, 1);
            int playerRelX;
            int playerRelY;
            if ((playerRelX = this.game.playerX / 1000 - mapOriginX + viewX) > viewX && playerRelX < viewX + viewWidth && (playerRelY = this.game.playerY / 1000 - mapOriginY + viewY) > viewY && playerRelY < viewY + viewHeight) {
                this.game.drawCar(this.painter, playerRelX, playerRelY, this.game.playerHeading, 0);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        int keyEvent;
        // The flags stay set until the matching release.
        if ((keyEvent = this.getGameAction(keyCode)) == LEFT) {
            this.game.turningLeft = true;
        }
        if (keyEvent == RIGHT) {
            this.game.turningRight = true;
        }
        if (keyEvent == UP) {
            this.game.selectChasing = true;
        }
        if (keyEvent == DOWN) {
            this.game.selectHeadToHead = true;
        }
        // selectionMade has no matching clear in keyReleased, so once FIRE sets it, it stays true
        // after the key comes up.
        if (keyEvent == FIRE) {
            this.game.selectionMade = true;
        }
    }

    public final void keyReleased(int keyCode) {
        int keyEvent;
        if ((keyEvent = this.getGameAction(keyCode)) == LEFT) {
            this.game.turningLeft = false;
        }
        if (keyEvent == RIGHT) {
            this.game.turningRight = false;
        }
        if (keyEvent == UP) {
            this.game.selectChasing = false;
        }
        if (keyEvent == DOWN) {
            this.game.selectHeadToHead = false;
        }
    }

    /**
     * Lets the painter's initializer fetch the Graphics of the enclosing canvas. The painter keeps
     * that one object for all later drawing.
     */
    public static Graphics graphicsOf(GameCanvasView view) {
        return view.getGraphics();
    }
}
