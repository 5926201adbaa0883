/*
 * Drives MizmonTouch end to end: each test launches the activity, plays the surface callbacks and
 * touches by hand, and reads the game thread's private fields by reflection to check its state,
 * score, swing rectangle, sound pool and BGM player. The game thread runs in real time, so every
 * check that depends on it goes through waitFor, which idles the main looper and polls a condition
 * until a deadline. Enemy lists are read while holding the surface holder's monitor. Tear-down
 * pauses and destroys the surface only while the thread still runs.
 */
package jp.peldevo.android.mizmontouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

// Robolectric is the host: each test launches MizmonTouch and plays Android's part
// (the surface callbacks, the main looper, the media info of the bgm resource).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MizmonTouchTest {
	// the screen is wider than the virtual screen: 320x560 stands at x 160 to 480
	private static final int WIDTH = 640;
	private static final int HEIGHT = 560;
	/**
	 * (640 - 320) / 2 = 160, the x offset added to a virtual x to get a screen x at scale 1.
	 */
	private static final int LEFT = 160;
	// colour of the placeholder title image
	private static final int TITLE = Color.rgb(240, 200, 40);

	private ActivityController<MizmonTouch> controller;
	private MizmonTouch activity;
	private GameView view;
	private SurfaceHolder holder;

	@Before
	public void launch() throws Exception {
		// Gives ShadowMediaPlayer a 30000 ms track with no preparation delay for the bgm resource
		// URI; it is registered before launch so the player the game creates can find it.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://jp.peldevo.android.mizmontouch/" + R.raw.bgm),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		controller = Robolectric.buildActivity(MizmonTouch.class).setup();
		activity = controller.get();
		view = (GameView) activity.findViewById(R.id.gameview);
		holder = view.getHolder();
		// The surface is created before it is changed, as Android orders the callbacks, so the
		// view knows its 640x560 size before the menu is awaited.
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		waitFor("the title menu", 5000, () -> showsText(R.string.tv_menu));
	}

	@After
	public void leave() {
		// Skipped when a test already ended the thread, so the surface is not destroyed twice.
		if (game().isAlive()) {
			controller.pause();
			view.surfaceDestroyed(holder);
		}
	}

	@Test
	public void launchShowsTitleMenu() throws Exception {
		assertEquals(View.VISIBLE, visibility(R.id.button1));
		assertEquals(View.VISIBLE, visibility(R.id.button_on));
		assertEquals(View.INVISIBLE, visibility(R.id.button_off));
		Bitmap screen = get(game(), "imgVdGame");
		// (160, 80) is in virtual-screen coordinates, and the image is drawn by the game thread,
		// so the pixel is polled.
		waitFor("the title image", 2000, () -> TITLE == screen.getPixel(160, 80));
	}

	@Test
	public void soundButtonsSwitchSoundOffAndOn() throws Exception {
		click(R.id.button_on);
		assertEquals(View.INVISIBLE, visibility(R.id.button_on));
		assertEquals(View.VISIBLE, visibility(R.id.button_off));
		click(R.id.button_off);
		assertEquals(View.VISIBLE, visibility(R.id.button_on));
		assertEquals(View.INVISIBLE, visibility(R.id.button_off));

		// with sound off a game plays no effect and no BGM
		click(R.id.button_on);
		startPlay();
		assertFalse(sounds().wasResourcePlayed(R.raw.start));
		// A null player means no BGM was ever created.
		assertNull(get(game(), "mediaPlayer"));
	}

	@Test
	public void startCountsDownIntoPlayWithBgm() throws Exception {
		click(R.id.button1);
		assertEquals(View.INVISIBLE, visibility(R.id.button1));
		assertEquals(View.INVISIBLE, visibility(R.id.textView1));
		assertEquals(View.INVISIBLE, visibility(R.id.button_on));

		// 3, 2, 1 and 0, which shows GO!
		List<Integer> counts = new ArrayList<Integer>();
		// Polling every 10 ms catches each count while it shows; negatives and repeats are
		// dropped, and first-seen order makes the list check both the values and their order.
		waitFor("play", 6000, () -> {
			int n = get(game(), "nCount");
			if (GameViewThread.EnumState.ready == state() && 0 <= n && !counts.contains(n)) {
				counts.add(n);
			}
			return GameViewThread.EnumState.play == state();
		});
		assertEquals(Arrays.asList(3, 2, 1, 0), counts);
		assertTrue(sounds().wasResourcePlayed(R.raw.start));
		MediaPlayer bgm = bgm();
		assertTrue(bgm.isPlaying());
		assertEquals(R.raw.bgm, shadowOf(bgm).getSourceResId());
	}

	@Test
	public void hitScoresAndMissDoesNot() throws Exception {
		startPlay();
		EnemyInfo mizmon = touchRisenMizmon();
		waitFor("the hit", 2000, () -> !mizmon.bAlive && sounds().wasResourcePlayed(R.raw.pico));
		// The sum and the score are read under the same monitor the enemy search uses, so both
		// come from one frame.
		synchronized (holder) {
			// every mizmon the hammer struck has its points in the score
			long points = 0;
			for (EnemyInfo e : enemies()) {
				if (!e.bAlive) {
					points += e.nPoint;
				}
			}
			assertTrue(0 < points);
			assertEquals(points, score());
		}

		// The miss must start a new swing, so the first swing has to end before the next press.
		waitFor("the swing's end", 2000, () -> null == get(game(), "rctTouch"));
		assertFalse(sounds().wasResourcePlayed(R.raw.hazure));
		long score = score();
		// beside the virtual screen no mizmon can stand
		touch(MotionEvent.ACTION_DOWN, LEFT / 2, HEIGHT / 2);
		waitFor("the miss", 2000, () -> sounds().wasResourcePlayed(R.raw.hazure));
		assertEquals(score, score());
	}

	@Test
	public void timeUpGameOverAndBackToMenu() throws Exception {
		startPlay();
		long start = System.currentTimeMillis();
		float time = get(game(), "fGameTime");
		assertTrue(29.5f <= time);
		MediaPlayer bgm = bgm();
		EnemyInfo mizmon = touchRisenMizmon();
		waitFor("the hit", 2000, () -> !mizmon.bAlive);

		waitFor("time up", 40000, () -> GameViewThread.EnumState.finish == state()
				&& null == get(game(), "mediaPlayer") && sounds().wasResourcePlayed(R.raw.finish));
		// 25 s rather than 30 s leaves slack against the 29.5 s checked above.
		assertTrue(System.currentTimeMillis() - start > 25000);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm).getState());

		// after time up a mizmon is struck for nothing
		long score = score();
		assertTrue(0 < score);
		touchRisenMizmon();
		// Nothing is expected to change here, so waitFor cannot be used; the sleep gives the game
		// thread time to act on the touch.
		Thread.sleep(300);
		assertEquals(score, score());

		waitFor("game over", 5000, () -> showsText(R.string.tv_gameover));
		assertEquals(View.INVISIBLE, visibility(R.id.button1));
		// Any tap on the game-over screen leads back to the menu; both DOWN and UP are sent.
		touch(MotionEvent.ACTION_DOWN, WIDTH / 2, HEIGHT / 2);
		touch(MotionEvent.ACTION_UP, WIDTH / 2, HEIGHT / 2);
		waitFor("the title menu", 2000, () -> showsText(R.string.tv_menu));
		assertEquals(View.VISIBLE, visibility(R.id.button1));
		click(R.id.button1);
		assertEquals(0, score());
	}

	@Test
	public void pauseStopsBgmAndSurfaceEndsGame() throws Exception {
		startPlay();
		MediaPlayer bgm = bgm();
		controller.pause();
		assertNull(get(game(), "mediaPlayer"));
		// END is the shadow's state after release(), so pausing released the player instead of
		// only dropping it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm).getState());
		view.surfaceDestroyed(holder);
		assertFalse(game().isAlive());
	}

	@Test
	public void touchMapsOntoVirtualScreenAndSwingsOncePerPress() throws Exception {
		startPlay();
		// A swing is a 64x64 square centred on virtual point (100, 200).
		Rect swing = new Rect(100 - 32, 200 - 32, 100 + 32, 200 + 32);
		// wider than 320:560 at half size: the virtual screen starts at x 320
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 1120);
		touch(MotionEvent.ACTION_DOWN, 320 + 200, 400);
		assertEquals(swing, get(game(), "rctTouch"));
		touch(MotionEvent.ACTION_UP, 320 + 200, 400);
		// taller than 320:560 at half size: the virtual screen starts at y 140
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 1400);
		touch(MotionEvent.ACTION_DOWN, 200, 140 + 400);
		assertEquals(swing, get(game(), "rctTouch"));

		// a held touch swings once, until it is lifted
		touch(MotionEvent.ACTION_DOWN, 400, 800);
		assertEquals(swing, get(game(), "rctTouch"));
		touch(MotionEvent.ACTION_UP, 400, 800);
		touch(MotionEvent.ACTION_DOWN, 400, 800);
		// (400, 800) maps to (400 / 2, (800 - 140) / 2) = (200, 330).
		assertEquals(new Rect(200 - 32, 330 - 32, 200 + 32, 330 + 32), get(game(), "rctTouch"));
	}

	// touches a mizmon that stands, still rises and is worth points (those of play's first frame are not),
	// read from the game thread
	private EnemyInfo touchRisenMizmon() throws Exception {
		// A one-element array lets the lambda hand back the mizmon it touched.
		EnemyInfo[] found = new EnemyInfo[1];
		waitFor("a mizmon", 10000, () -> {
			synchronized (holder) {
				for (EnemyInfo e : enemies()) {
					if (e.bAlive && 0 < e.nAddition && 2 <= e.nCount && 0 < e.nPoint) {
						// Rect.bottom is exclusive, so bottom - 1 is the lowest row inside the
						// area; LEFT shifts the virtual x onto the 640x560 screen.
						touch(MotionEvent.ACTION_DOWN, LEFT + e.rctOccupationArea.centerX(), e.rctOccupationArea.bottom - 1);
						found[0] = e;
						return true;
					}
				}
				return false;
			}
		});
		// The press must end before a later DOWN can start a new swing.
		touch(MotionEvent.ACTION_UP, 0, 0);
		return found[0];
	}

	private void startPlay() throws Exception {
		click(R.id.button1);
		waitFor("play", 6000, () -> GameViewThread.EnumState.play == state());
	}

	private MediaPlayer bgm() throws Exception {
		waitFor("the BGM", 1000, () -> null != get(game(), "mediaPlayer"));
		return get(game(), "mediaPlayer");
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Runs the UI work the click posted before the caller checks visibilities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(int action, float x, float y) {
		// Both down time and event time are 0, with meta state 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private boolean showsText(int id) {
		TextView text = (TextView) activity.findViewById(R.id.textView1);
		// Hidden text counts as not shown, even when it matches.
		return View.VISIBLE == text.getVisibility() && activity.getString(id).equals(text.getText().toString());
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private GameViewThread game() {
		return get(view, "mThread");
	}

	private GameViewThread.EnumState state() {
		return get(game(), "eCurrentState");
	}

	private long score() {
		return get(game(), "nScore");
	}

	private List<EnemyInfo> enemies() {
		// The copy lets callers iterate without tracking later changes by the game thread.
		return new ArrayList<EnemyInfo>((List<EnemyInfo>) get(game(), "listEnemys"));
	}

	private ShadowSoundPool sounds() {
		return shadowOf((SoundPool) get(game(), "soundPool"));
	}

	// the game runs on its own thread in real time: idle the main looper until it gets there
	private static void waitFor(String what, long millis, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			// The condition is checked once more after the deadline passes; only then does the
			// test fail with "no " and the name of what was awaited.
			assertTrue("no " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
