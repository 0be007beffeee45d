package cylalio.mobile;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Renderer {

	 /**
	  * TileMap.loadMap calls this once mid-stream, so it must consume exactly its own bytes.
	  */
	 boolean load(DataInputStream is) throws Exception;
	 
	 void drawFrame(Graphics g, short[] frame, int colorsIndex, int xp, int yp,
	      int frameSize, int flip);

	
	 void drawStrip(Graphics g, short[] strip, int xp, int yp, int rb);

	 
	 void drawGrid(Graphics g, int ts, int tile_height, int w, int h, int x,
	      int y, int xp, int yp, int offset_x, int offset_y, int id, int ib, int flip);
	 
	 void drawImage(Graphics g, Image media, int xp, int yp, int x, int y, int w,
		      int h, int flip);
}
