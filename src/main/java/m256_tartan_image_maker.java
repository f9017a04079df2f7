/*
 * Generates tartan-like tile images, seeding the random generator from the mouse position so each
 * position always yields the same pattern. When the rounded mouse position changes, draw builds
 * one to three Layer images, each holding lines of one random color, offset and width, and blends
 * them with MULTIPLY or SCREEN over a random background into the shared 128x128 buffer pg. pg is
 * then tiled across the window, or shown once while the right button is held. A left click saves
 * pg as a PNG named after the seed.
 */
import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

public class m256_tartan_image_maker extends PApplet {
	
	PGraphics pg;

	int old_mouseX;
	int old_mouseY;
	long rseed;

	int msgtimer;
	String msg;
	boolean imgSaveEnable = true;

	class Layer {

		PImage img;
		int offset; // ズラし値
		int borderwidth; // 線の太さ
		int l_r; // 線のR値
		int l_g; // 線のG値
		int l_b; // 線のB値
		int blendmode; // ブレンドモード

		// ブレンドモードの候補
		int[] blendKind = { MULTIPLY, SCREEN };

		/**
		 * コンストラクタ
		 *
		 */
		Layer(boolean cross) {

			// Needs pg created first, since both branches size the image from pg.
			if (!cross) {
				// 1/4サイズのパターンを上下左右に反転して配置した画像を作成
				img = createImage(pg.width, pg.height, ARGB);

				// Mirrors one quarter into all four quadrants; for a 128x128 image the source
				// pixel (0,0) lands at indexes 0, 127, 16256 and 16383.
				PImage pimg = get_pattern(img.width / 2, img.height / 2);

				pimg.loadPixels();
				img.loadPixels();
				int src = 0;
				int dst0 = 0;
				int dst1 = 0;
				int dst2 = 0;
				int dst3 = 0;

				// パターンを4分割の各領域に反転して書き込む
				for (int y = 0; y < pimg.height; y++) {
					for (int x = 0; x < pimg.width; x++) {
						src = y * pimg.width + x;
						dst0 = y * img.width + x;
						dst1 = y * img.width + (img.width - 1 - x);
						dst2 = (img.height - 1 - y) * img.width + x;
						dst3 = (img.height - 1 - y) * img.width + (img.width - 1 - x);

						img.pixels[dst0] = pimg.pixels[src];
						img.pixels[dst1] = pimg.pixels[src];
						img.pixels[dst2] = pimg.pixels[src];
						img.pixels[dst3] = pimg.pixels[src];
					}
				}

				pimg.updatePixels();
				img.updatePixels();

			} else {
				// 縦線・横線のパターン画像を作成
				img = get_pattern(pg.width, pg.height);
			}

		}

		/**
		 * パターン画像作成
		 *
		 */
		public PImage get_pattern(int w, int h) {

			PImage pimg = createImage(w, h, ARGB);

			// The lines may run past the edge; the modulo below wraps them, so height 64, offset
			// 60 and width 10 fill rows 60 to 63 and then 0 to 5. A width of 0 draws nothing.
			offset = (int) random(pimg.height);
			borderwidth = (int) random(pimg.height / 2);

			l_r = (int) random(256);
			l_g = (int) random(256);
			l_b = (int) random(256);

			blendmode = blendKind[(int) random(blendKind.length)];

			int adrs;

			pimg.loadPixels();

			// 横線パターン作成
			for (int y = offset; y < offset + borderwidth; y++) {
				for (int x = 0; x < pimg.width; x++) {
					adrs = (y % pimg.height) * pimg.width + (x % pimg.width);
					pimg.pixels[adrs] = color(l_r, l_g, l_b);
				}
			}
			// 縦線パターン作成
			for (int x = offset; x < offset + borderwidth; x++) {
				for (int y = 0; y < pimg.height; y++) {
					adrs = (y % pimg.height) * pimg.width + (x % pimg.width);
					pimg.pixels[adrs] = color(l_r, l_g, l_b);
				}
			}
			// 縦線・横線の重複部パターン作成
			for (int y = offset; y < offset + borderwidth; y++) {
				for (int x = offset; x < offset + borderwidth; x++) {
					adrs = (y % pimg.height) * pimg.width + (x % pimg.width);
					pimg.pixels[adrs] = color(l_r / 2, l_g / 2, l_b / 2);
				}
			}

			pimg.updatePixels();

			return pimg;
		}
	}

	public void settings() {
		size(640, 640);
	}


	/**
	 * セットアップ
	 *
	 */
	public void setup() {

		// 描画領域を作成
		pg = createGraphics(128, 128);

		old_mouseX = -1;
		old_mouseY = -1;

		rseed = 0;

		msgtimer = 0;
		msg = "";

		frameRate(60);
	
	}

	/**
	 * メインループ
	 *
	 */
	public void draw() {

		background(0);	
		
		// Rounding down to even values, so 5 becomes 4, means a one-pixel move inside an even pair
		// keeps the pattern.
		int new_mouseX = mouseX / 2 * 2;
		int new_mouseY = mouseY / 2 * 2;

		if (old_mouseX != new_mouseX || old_mouseY != new_mouseY) {

			// マウスのＸＹ座標に応じたパターンを作成する
			rseed = new_mouseY * width + new_mouseX;
			// The seed is y times width plus x, so (4,2) gives 1284; Layer draws its random values
			// after this, so the call order fixes the result.
			randomSeed(rseed);

			// cross is true when random(100) is at most 70, and then layers are full size and not
			// mirrored.
			boolean cross = !(random(100) > 70);
			int bg_r = (int) random(256);
			int bg_g = (int) random(256);
			int bg_b = (int) random(256);

			// The cast yields 1, 2 or 3 layers.
			int layerlength = (int) random(1, 4);
			Layer layer[] = new Layer[layerlength];

			for (int i = 0; i < layerlength; i++) {
				layer[i] = new Layer(cross);
			}

			pg.beginDraw();
			pg.background(bg_r, bg_g, bg_b);
			for (int i = 0; i < layerlength; i++) {
				int w = layer[i].img.width;
				int h = layer[i].img.height;
				int blendmode = layer[i].blendmode;
				pg.blend(layer[i].img, 0, 0, w, h, 0, 0, w, h, blendmode);
			}
			pg.endDraw();

			old_mouseX = new_mouseX;
			old_mouseY = new_mouseY;
		}

		// 画面に描画する
		if (mousePressed && (mouseButton == RIGHT)) {

			// Drawing at 256 centers the 128-pixel buffer on the 640-pixel window.
			image(pg, 256, 256);

		} else {

			// Steps of 128 give a 5 by 5 grid on the 640x640 window.
			for (int y = 0; y < height; y += pg.height) {
				for (int x = 0; x < width; x += pg.width) {
					image(pg, x, y);
				}
			}

		}
	
		if (imgSaveEnable) {
			textSize(18);
			text("Left Click : Save the pattern image", 16, 32);
		
			// msgtimer counts frames, so 60 shows the message for about one second at 60 fps.
			if (msgtimer > 0) {
				text(msg, 16, 64);
				msgtimer--;
			}
		}
	}

	public void mouseClicked() {

		if (imgSaveEnable) {

			if (mouseButton == LEFT) {
				// Naming by seed means a second save at the same position overwrites the same
				// file.
				String imagename = str(rseed) + ".png";
				pg.save(imagename);

				msg = imagename + " is saved.";
				msgtimer = 60;
			}
		}
	}

    public static void main(String[] passedArgs) {
        String[] appletArgs = new String[] { "m256_tartan_image_maker" };
        if (passedArgs != null) {
          PApplet.main(concat(appletArgs, passedArgs));
        } else {
          PApplet.main(appletArgs);
        }
      }
}
