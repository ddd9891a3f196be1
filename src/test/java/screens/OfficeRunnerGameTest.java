/*
 * Starts the game once in a real LWJGL window and replaces Gdx.input with a proxy, so tests can
 * fake held keys, pointer position and touch. Each test runs its steps on the render thread
 * through onRender, and waitUntil polls a condition there once per frame. freshRun swaps in a new
 * GameScreen, and field reads private state by reflection. All tests share the one game and the
 * static input state and run in name order, so later tests start from the screen earlier ones
 * leave; the z test quits the app, which the lifecycle listener reports through disposed.
 */
package screens;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;

import aurelienribon.tweenengine.TweenManager;
import core.OfficeRunnerGame;

/** Drives the game on the LWJGL backend (a display is needed), one job a test, in name order: the last one quits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OfficeRunnerGameTest {
	static OfficeRunnerGame game;
	/**
	 * Written by the test thread and read by the render thread through the proxy, hence a
	 * concurrent set and volatile fields below.
	 */
	static final Set<Integer> keys = ConcurrentHashMap.newKeySet();
	static volatile int mouseX, mouseY;
	static volatile boolean touched;
	/**
	 * Counted down by the lifecycle listener on dispose; the b test checks it is still 1 and the z
	 * test awaits it.
	 */
	static final CountDownLatch disposed = new CountDownLatch(1);

	@BeforeClass
	public static void start () throws Exception {
		LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
		cfg.useGL20 = true;
		cfg.width = 1280;
		cfg.height = 720;
		// Without this, quitting the app would call System.exit and end the JUnit JVM before the
		// last assertion.
		cfg.forceExit = false;
		game = new OfficeRunnerGame();
		new LwjglApplication(game, cfg);
		// Kept so every call the proxy does not fake still reaches the backend's input.
		final Input real = Gdx.input;
		// Reports the keys and pointer that the tests set; everything else goes to the real input.
		Gdx.input = (Input)Proxy.newProxyInstance(Input.class.getClassLoader(), new Class[] {Input.class}, new InvocationHandler() {
			public Object invoke (Object proxy, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				// Answered only from keys, so the real keyboard is ignored; args[0] arrives boxed
				// as an Integer, matching the stored keys.
				if (name.equals("isKeyPressed")) return keys.contains(args[0]);
				// The args == null checks pick the no-argument overloads only; the pointer-indexed
				// ones fall through to the real input.
				if (args == null && name.equals("isTouched")) return touched;
				if (args == null && name.equals("getX")) return mouseX;
				if (args == null && name.equals("getY")) return mouseY;
				return method.invoke(real, args);
			}
		});
		// Registered on the render thread, so start also returns only once the loop has run this
		// step.
		onRender(() -> {
			Gdx.app.addLifecycleListener(new LifecycleListener() {
				public void pause () {
				}

				public void resume () {
				}

				public void dispose () {
					disposed.countDown();
				}
			});
			return null;
		});
	}

	/** Runs the step on the render thread before the next frame is rendered. */
	static <T> T onRender (Callable<T> step) throws Exception {
		FutureTask<T> task = new FutureTask<T>(step);
		Gdx.app.postRunnable(task);
		// Waits at most 20 s; an exception thrown by the step comes back wrapped and fails the
		// test, and so does a timeout.
		return task.get(20, TimeUnit.SECONDS);
	}

	/** Checks the condition before each frame until it holds. */
	static void waitUntil (String what, float seconds, Callable<Boolean> condition) throws Exception {
		// For 5 seconds the deadline is now plus 5e9 ns; every check costs at least one frame, and
		// the deadline is tested only after a false result.
		long end = System.nanoTime() + (long)(seconds * 1e9);
		while (!onRender(condition))
			if (System.nanoTime() > end) fail("timed out waiting for " + what);
	}

	static GameScreen freshRun () throws Exception {
		// Done between frames on the render thread, so the old run is replaced while no frame is
		// being drawn.
		return onRender(() -> {
			game.gameS = new GameScreen(game);
			game.setScreen(game.gameS);
			return (GameScreen)game.gameS;
		});
	}

	static Object field (Object target, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so inherited fields are not
		// found.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void hold (int key, boolean down) {
		if (down)
			keys.add(key);
		else
			keys.remove(key);
	}

	@Test
	public void a_startShowsMenuWithSoundsLoaded () throws Exception {
		assertSame(game.menuS, onRender(() -> game.getScreen()));
		assertNotNull(game.pew);
		assertNotNull(game.gun);
	}

	@Test
	public void b_menuEnterStartsGameAndEscReturnsToTheSameRun () throws Exception {
		hold(Keys.ENTER, true);
		waitUntil("game screen", 5, () -> game.getScreen() == game.gameS);
		hold(Keys.ENTER, false);
		Object run = game.gameS;
		MenuScreen menu = (MenuScreen)game.menuS;

		hold(Keys.ESCAPE, true);
		waitUntil("menu", 5, () -> game.getScreen() == menu);
		// ESC is still held here, so the menu must stay unloaded for ten frames in a row, and the
		// app must not have quit.
		for (int i = 0; i < 10; i++)
			assertFalse("blank while ESC is held", onRender(() -> menu.loaded));
		assertEquals(1, disposed.getCount());
		hold(Keys.ESCAPE, false);
		waitUntil("menu drawn", 5, () -> menu.loaded);

		hold(Keys.ENTER, true);
		waitUntil("game screen", 5, () -> game.getScreen() != menu);
		hold(Keys.ENTER, false);
		// Returning from the menu resumes the very run object left earlier.
		assertSame(run, game.getScreen());
	}

	@Test
	public void c_runMovesBuildsAndJumpsFromRoofsOnly () throws Exception {
		GameScreen run = freshRun();
		Vector2 lastRoof = (Vector2)field(run, "lastRoof");
		float roofEnd = onRender(() -> lastRoof.x);
		// The new roof must end between 92 and 117.
		assertTrue("a building is added ahead", roofEnd >= 32 + 5 + 55 && roofEnd <= 32 + 10 + 75);

		waitUntil("landing on the roof", 5,
			() -> run.player.getPosition().y < 3.6f && Math.abs(run.player.getLinearVelocity().y) < 0.05f);
		assertTrue(run.player.getPosition().x > 10f);
		// Delta 0: the roof end must not have moved at all.
		assertEquals("no building while the last roof is far", roofEnd, onRender(() -> lastRoof.x), 0f);

		// keyDown is called directly, bypassing the proxy.
		onRender(() -> run.keyDown(Keys.W));
		assertTrue("W on a roof jumps", onRender(() -> run.player.getLinearVelocity().y) > 5f);
		waitUntil("the top of the jump", 5, () -> run.player.getLinearVelocity().y < 0);
		// Past the apex the velocity is negative; a second W must leave it so.
		onRender(() -> run.keyDown(Keys.W));
		assertTrue("W in the air does nothing", onRender(() -> run.player.getLinearVelocity().y) < 0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void d_enemySpawnsAndDiesOnTheThirdHit () throws Exception {
		GameScreen run = freshRun();
		long started = System.nanoTime();
		Array<Object> enemies = (Array<Object>)field(run, "enemies");
		Array<Object> bursts = (Array<Object>)field(run, "effects");
		// Always returns true so it can lead an && chain; it aims at the first enemy once one
		// exists.
		Callable<Boolean> holdAndAim = () -> holdAndAim(run, enemies.size == 0 ? null : enemy(enemies.first()).getPosition());
		waitUntil("an enemy", 5, () -> holdAndAim.call() && enemies.size > 0);
		assertTrue((System.nanoTime() - started) / 1e9 > 1.9);
		// At about 2 s in, about 20 points are expected.
		assertEquals("10 points a second", 20f, run.score, 1f);
		Object first = enemies.first();
		GameScreen.EnemyData data = enemy(first);
		assertEquals(100f, data.getLife(), 0f);

		// The proxy now reports a held touch, so the screen fires every frame until this is reset
		// in finally.
		touched = true;
		try {
			waitUntil("first hit", 5, () -> holdAndAim.call() && data.getLife() < 100f);
			long hit = System.nanoTime();
			assertEquals(60f, data.getLife(), 0f);
			assertEquals("a blood burst", 1, bursts.size);
			assertTrue(data.getInvulnerable() > 0.6f);
			waitUntil("second hit", 5, () -> holdAndAim.call() && data.getLife() < 60f);
			assertTrue("invulnerable for 0.75 s", (System.nanoTime() - hit) / 1e9 > 0.7);
			assertEquals(20f, data.getLife(), 0f);
			// A one-element array because the lambda cannot assign a local; it keeps the score
			// from the last frame before the kill.
			float[] scoreBefore = new float[1];
			waitUntil("third hit", 5, () -> {
				if (data.getLife() < 20f) return true;
				scoreBefore[0] = run.score;
				holdAndAim.call();
				return false;
			});
			// Each hit takes 40: 100, 60, 20, then -20.
			assertEquals(-20f, data.getLife(), 0f);
			assertEquals(100f, run.score - scoreBefore[0], 5f);
			assertFalse("removed", onRender(() -> enemies.contains(first, true)));
			World world = (World)field(run, "world");
			Body body = (Body)field(first, "body");
			// The world is scanned on the render thread to prove the enemy's body was destroyed,
			// not just unlisted.
			assertFalse("its body is destroyed", onRender(() -> {
				Array<Body> bodies = new Array<Body>();
				world.getBodies(bodies);
				return bodies.contains(body, true);
			}));
		} finally {
			touched = false;
		}
		waitUntil("the bursts to end", 5, () -> bursts.size == 0);

		// Four enemies on the aim ray, made in mixed order: each shot hits the nearest one that is not blinking.
		GameScreen lineRun = freshRun();
		GameScreen.Enemy[] line = onRender(() -> {
			GameScreen.Enemy[] made = new GameScreen.Enemy[4];
			// Offsets of (2, 3) times step put all four on one ray from the player; made[step - 1]
			// indexes them by distance, step 1 nearest.
			for (int step : new int[] {3, 1, 4, 2}) {
				Vector2 at = lineRun.player.getPosition().cpy().add(2f * step, 3f * step);
				made[step - 1] = lineRun.new Enemy("EnemyTest", (TweenManager)field(lineRun, "tweenM"), lineRun.cam, at);
				((Array<Object>)field(lineRun, "enemies")).add(made[step - 1]);
			}
			return made;
		});
		List<Integer> hitOrder = new ArrayList<Integer>();
		touched = true;
		try {
			waitUntil("every enemy hit", 5, () -> {
				// Aims at the farthest enemy, so the three nearer ones lie on the same ray.
				holdAndAim(lineRun, enemy(line[3]).getPosition());
				for (int i = 0; i < 4; i++)
					if (enemy(line[i]).getLife() < 100f && !hitOrder.contains(i)) hitOrder.add(i);
				return hitOrder.size() == 4;
			});
		} finally {
			touched = false;
		}
		assertEquals("the nearest enemy that is not blinking is hit", Arrays.asList(0, 1, 2, 3), hitOrder);
	}

	/** Keeps the player on the first roof, so enemies stay in view, and points the mouse at the target. */
	static boolean holdAndAim (GameScreen run, Vector2 target) {
		// Pins x at 10 and zeroes horizontal speed each frame while keeping the vertical speed, so
		// falls and jumps still happen.
		run.player.setTransform(10f, run.player.getPosition().y, 0);
		run.player.setLinearVelocity(0, run.player.getLinearVelocity().y);
		if (target == null) return true;
		// Body positions are scaled by ppm before the camera projects them to screen pixels.
		Vector3 screen = new Vector3(target.x * GameScreen.ppm, target.y * GameScreen.ppm, 0);
		run.cam.project(screen);
		mouseX = (int)screen.x;
		// Projected y grows upward, input y downward from the top: at height 720, projected 0
		// gives 719.
		mouseY = Gdx.graphics.getHeight() - 1 - (int)screen.y;
		return true;
	}

	static GameScreen.EnemyData enemy (Object enemy) throws Exception {
		// Enemy state is read from the body's user data.
		return (GameScreen.EnemyData)((Body)field(enemy, "body")).getUserData();
	}

	@Test
	public void e_fallEndsTheRunAndEnterStartsAFreshOne () throws Exception {
		GameScreen run = freshRun();
		// Snapshots taken before game over, compared after the next run starts.
		int textures = onRender(() -> Texture.getNumManagedTextures());
		String shaders = onRender(() -> ShaderProgram.getManagedStatus());
		// A generous 30 s because the run must go on until the player falls.
		waitUntil("game over", 30, () -> game.getScreen() instanceof GameoverScreen);
		Object over = game.getScreen();
		// The shown score is a string formatted to at most two decimals.
		float shown = new DecimalFormat("#.##").parse((String)field(over, "score")).floatValue();
		assertTrue(run.player.getPosition().y < -10f && run.player.getPosition().y > -13f);
		assertEquals(run.score, shown, 1f);

		hold(Keys.ENTER, true);
		waitUntil("a new run", 5, () -> game.getScreen() != over);
		hold(Keys.ENTER, false);
		assertTrue(game.gameS instanceof GameScreen);
		assertNotSame(run, game.gameS);
		assertSame(game.gameS, game.getScreen());
		assertEquals("the last run and the game over screen release their textures", textures, (int)onRender(() -> Texture.getNumManagedTextures()));
		assertEquals("and their batches and renderers", shaders, onRender(() -> ShaderProgram.getManagedStatus()));
	}

	@Test
	public void z_escInTheMenuQuits () throws Exception {
		MenuScreen menu = (MenuScreen)game.menuS;
		// The first ESC returns to the menu; it must be released and the menu loaded before a
		// second ESC quits.
		hold(Keys.ESCAPE, true);
		waitUntil("menu", 5, () -> game.getScreen() == menu);
		hold(Keys.ESCAPE, false);
		waitUntil("menu drawn", 5, () -> menu.loaded);
		hold(Keys.ESCAPE, true);
		// Waits up to 10 s for the listener's dispose.
		assertTrue("the game quits", disposed.await(10, TimeUnit.SECONDS));
	}
}
