/*
 * Runs the Processing sketch as `main` would, then drives it from the test thread. Each check is
 * queued in the shared `jobs` queue, and the sketch's registered `post` hook runs it on the
 * drawing thread after a frame. `onDraw`, `frames` and `mouse` build on this to wait until events
 * take effect. All tests share one sketch instance, so each test first sets the mouse state it
 * needs.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.MouseEvent;

public class m256_tartan_image_makerTest {

	static m256_tartan_image_maker sketch = new m256_tartan_image_maker();
	static LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();

	/**
	 * draw()の後に描画スレッドで待ちの処理を実行する
	 *
	 */
	public static class Post {
		public void post() {
			// `poll` does not block, so frames without a job pass freely, and at most one job runs
			// per frame.
			Runnable job = jobs.poll();
			if (job != null) {
				job.run();
			}
		}
	}

	/**
	 * スケッチを main と同じ方法で起動する
	 *
	 */
	@BeforeAll
	static void start() throws Exception {
		sketch.registerMethod("post", new Post());
		PApplet.runSketch(new String[] { "m256_tartan_image_maker" }, sketch);
		// Waiting three frames lets setup and the first draws finish before any test reads the
		// screen.
		frames(3);
	}

	/**
	 * 次のフレームの描画後に処理を実行して結果を返す
	 *
	 */
	static <T> T onDraw(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		jobs.add(task);
		// Blocks the test thread up to 30 seconds and throws `TimeoutException` if no frame runs
		// the task.
		return task.get(30, TimeUnit.SECONDS);
	}

	/**
	 * nフレーム待つ
	 *
	 */
	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			onDraw(() -> null);
		}
	}

	/**
	 * マウスイベントを送り、反映されるまで待つ
	 *
	 */
	static void mouse(int action, int x, int y, int button) throws Exception {
		// The event is only queued here and handled on the drawing thread, hence the frame wait;
		// modifiers are 0 and the click count is 1.
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, 1));
		frames(3);
	}

	/**
	 * 画面の(x, y)から128×128がpgと一致するか (描画スレッドで呼ぶ)
	 *
	 */
	static boolean tile(int x, int y) {
		return Arrays.equals(sketch.get(x, y, 128, 128).pixels, sketch.pg.get().pixels);
	}

	/**
	 * 文字の下の段がすべてpgの繰り返しか (描画スレッドで呼ぶ)
	 *
	 */
	static boolean tiled() {
		// Checks 4 rows of 5 tiles, covering y 128 to 639 and x 0 to 639.
		for (int y = 128; y < 640; y += 128) {
			for (int x = 0; x < 640; x += 128) {
				if (!tile(x, y)) {
					return false;
				}
			}
		}
		return true;
	}

	@Test
	void patternFollowsMouse() throws Exception {
		mouse(MouseEvent.MOVE, 101, 203, 0);
		// The expected seed uses the position one pixel up and left: 202*640+100 = 129380.
		assertEquals(202 * 640 + 100, sketch.rseed);
		assertTrue(onDraw(m256_tartan_image_makerTest::tiled));
		int[] first = onDraw(() -> sketch.pg.get().pixels);

		mouse(MouseEvent.MOVE, 301, 403, 0);
		assertFalse(Arrays.equals(first, onDraw(() -> sketch.pg.get().pixels)));

		mouse(MouseEvent.MOVE, 100, 202, 0);
		assertArrayEquals(first, onDraw(() -> sketch.pg.get().pixels));
	}

	@Test
	void rightButtonPreviewsOneTile() throws Exception {
		mouse(MouseEvent.PRESS, 420, 60, PApplet.RIGHT);
		assertTrue(onDraw(() -> {
			int[] px = sketch.get(0, 128, 640, 512).pixels;
			for (int i = 0; i < px.length; i++) {
				int x = i % 640;
				int y = 128 + i / 640;
				// The single tile must sit at 256..383 on both axes; every other pixel must be
				// opaque black.
				boolean inTile = x >= 256 && x < 384 && y >= 256 && y < 384;
				if (!inTile && px[i] != 0xFF000000) {
					return false;
				}
			}
			return tile(256, 256);
		}));

		mouse(MouseEvent.RELEASE, 420, 60, PApplet.RIGHT);
		assertTrue(onDraw(m256_tartan_image_makerTest::tiled));
	}

	@Test
	void leftClickSavesPattern() throws Exception {
		mouse(MouseEvent.MOVE, 33, 77, 0);
		File file = new File(sketch.sketchPath(PApplet.str((float) (76 * 640 + 32)) + ".png"));
		// Removes any leftover file so `exists()` only reflects this click.
		file.delete();
		mouse(MouseEvent.CLICK, 33, 77, PApplet.RIGHT);
		assertFalse(file.exists());

		mouse(MouseEvent.CLICK, 33, 77, PApplet.LEFT);
		PImage saved = null;
		// Polls up to 100 times at 50 ms, about 5 seconds, for the file to appear.
		for (int i = 0; i < 100 && saved == null; i++) {
			Thread.sleep(50);
			saved = file.exists() ? sketch.loadImage(file.getPath()) : null;
		}
		file.delete();
		assertEquals(file.getName() + " is saved.", sketch.msg);
		assertNotNull(saved);
		saved.loadPixels();
		assertArrayEquals(onDraw(() -> sketch.pg.get().pixels), saved.pixels);
	}

	@Test
	void layerMirrorsQuarterAndHalvesCrossing() throws Exception {
		// A fixed seed makes the random layer reproducible.
		sketch.randomSeed(5);
		m256_tartan_image_maker.Layer layer = sketch.new Layer(false);
		PImage img = layer.img;
		for (int y = 0; y < 128; y++) {
			for (int x = 0; x < 128; x++) {
				int p = img.pixels[y * 128 + x];
				// Each pixel must match its horizontal and its vertical mirror.
				assertEquals(p, img.pixels[y * 128 + 127 - x]);
				assertEquals(p, img.pixels[(127 - y) * 128 + x]);
			}
		}

		PImage pimg = layer.get_pattern(64, 64);
		int o = layer.offset % 64;
		int line = sketch.color(layer.l_r, layer.l_g, layer.l_b);
		int half = sketch.color(layer.l_r / 2, layer.l_g / 2, layer.l_b / 2);
		assertTrue(layer.borderwidth > 0);
		// At the crossing point (o, o), the colour is the line colour at half strength; one border
		// width to the right, wrapped at 64, it is the full line colour.
		assertEquals(half, pimg.pixels[o * 64 + o]);
		assertEquals(line, pimg.pixels[o * 64 + (o + layer.borderwidth) % 64]);
	}
}
