/*
 * Drawing operations for the game, and a hook that TileMap.loadMap calls once to read the
 * renderer's block from the map header. readData must leave the stream just past its own data,
 * because the map loader keeps reading from there.
 */
package cylalio.mobile;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Renderer {

	 boolean readData(DataInputStream is) throws Exception;
	 
	 void drawCustom(Graphics g, short[] sprite, int x, int y, int dx, int dy,
	      int type);

	
	 void drawBar(Graphics g, short[] sprite, int x, int width, int type);

	 
	 void drawText(Graphics g, int group, int x, int y, int dx, int dy, int width,
	      int height, int fontFace, int fontStyle, int fontSize, int textColor, int anchor, int id);
	 
	 void drawImage(Graphics g, Image media, int xp, int yp, int x, int y, int w,
		      int h, int flip);
}
