/*
 * Runs an endless side-scrolling shooter screen on Box2D: a player body is pushed right every
 * frame over randomly generated static building boxes, enemies spawn every two seconds and are
 * tweened into view, and the player aims with the mouse and shoots with ray casts. Each render
 * draws three parallax layers, moves enemies, steps physics, poses and draws the player and enemy
 * Spine skeletons from body positions, adds buildings ahead, then handles tracers, hits, particles
 * and the score. World units become pixels through ppm, and skeletons use an extra skeletonScale
 * factor. Ray-cast callbacks write fields such as aimHitDistance, groundRayHit and groundDistance,
 * which later steps and EnemyData.update read. keyDown sets jump, and the next render uses it up.
 */
package screens;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool.PooledEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.TextureAtlasData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.FloatCounter;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.RayCastCallback;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBinary;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.Slot;

import core.AbstractScreen;
import core.OfficeRunnerGame;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import lombok.Data;

public class GameScreen extends AbstractScreen {
	// World
	private World world;

	/**
	 * Horizontal speed is clamped to 2.5 times this value, so to 42.5 world units per second.
	 */
	static final float MAX_VELOCITY = 17f;
	/**
	 * Pixels per world unit: a body at x = 10 is drawn at 120 pixels.
	 */
	static final float ppm = 12f;
	/**
	 * Skeleton coordinates are divided by this value and the skeleton batch matrix is scaled by
	 * it, so a skeleton set from x = 10 still lands at 120 pixels.
	 */
	static final float skeletonScale = .35f;
	static float zoomFactor = 0f;

	/**
	 * Set by keyDown and cleared by the next render whether or not the jump happens.
	 */
	boolean jump = false;

	Body player;
	Fixture playerPhysicsFixture;
	ParallaxCamera cam;

	// Debug renderer
	Box2DDebugRenderer renderer;

	float stillTime = 0;
	long lastGroundTime = 0;
	FloatCounter camX, camY;

	private SkeletonRenderer skeletonrenderer;
	private Animation animation;
	private Skeleton skeleton;
	private float time;
	private SpriteBatch skeletonbatch;
	/**
	 * Right end x and roof height, in world units, of the newest building; render adds a building
	 * once the player is within 25 units of this x.
	 */
	private Vector2 lastRoof;
	/**
	 * Set by the ground ray cast in isPlayerGrounded and also read by EnemyData.update to choose
	 * an enemy's landing height.
	 */
	private boolean groundRayHit;
	/**
	 * World units from the player's feet down to the building hit, 99 when the ray hits no
	 * building.
	 */
	private float groundDistance;
	private ImmediateModeRenderer20 rend;
	private float frac;
	/**
	 * Bone of the last player slot whose name contains "ASE"; render dereferences it every frame,
	 * so the skeleton must have such a slot.
	 */
	private Bone shoulder;
	/**
	 * Pixel distance along the 500-pixel aim ray to the enemy found by the last cast, or 0; the
	 * tracer is drawn from this value before the casts run again.
	 */
	private float aimHitDistance;
	private float nearestAimFraction;

	private TweenManager tweenM;

	/**
	 * A single skeleton serves every enemy: render moves it to each enemy body in turn and draws
	 * it again.
	 */
	private Skeleton enemySkeleton;

	private Array<Enemy> enemies;
	private float enemyTimer;
	/**
	 * Counts down each frame; shooting needs it at or below zero, and it is reset to 1/20 s, so at
	 * most 20 shots per second.
	 */
	private float gunTimer;

	/**
	 * The pool starts with capacity 1 and keeps at most 4 freed effects.
	 */
	private ParticleEffectPool bloodEffectPool;
	private Array<ParticleEffectPool.PooledEffect> effects;
	private ParticleEffect bloodEffect;
	private Animation enemyAnimation;
	private Body deathSensor;

	/**
	 * Flips on each shot, so a tracer line is drawn only on every other shot.
	 */
	private boolean drawTracer = true;
	/**
	 * Flips each time an invulnerable enemy is drawn, so that enemy shows on alternate draws.
	 */
	private boolean blinkVisible = true;

	private TextureRegion[] layers;
	private Sprite talo;
	private AtlasRegion fake;

	/**
	 * Pixel rectangles of the three newest buildings, newest first; y is the roof top and height
	 * runs downward.
	 */
	private Rectangle talo1;

	private Rectangle talo2;
	private Rectangle talo3;

	/**
	 * Grows by 10 per second of play and by 100 per kill.
	 */
	float score;
	private BitmapFont font = new BitmapFont();
	private NumberFormat formatter;

	/**
	 * Lets the tween engine read and write an EnemyData position by x, y or both; getValues
	 * returns how many values it wrote into the array.
	 */
	static class EnemyAccessor implements TweenAccessor<EnemyData> {
		public static final int POSITION_X = 1;
		public static final int POSITION_Y = 2;
		public static final int POSITION_XY = 3;

		@Override
		public int getValues(EnemyData target, int tweenType, float[] returnValues) {
			switch (tweenType) {
			case POSITION_X:
				returnValues[0] = target.getPosition().x;
				return 1;
			case POSITION_Y:
				returnValues[0] = target.getPosition().y;
				return 1;
			case POSITION_XY:
				returnValues[0] = target.getPosition().x;
				returnValues[1] = target.getPosition().y;
				return 2;
			default:
				assert false;
				return -1;
			}
		}

		@Override
		public void setValues(EnemyData target, int tweenType, float[] newValues) {
			switch (tweenType) {
			case POSITION_X:
				target.setX(newValues[0]);
				break;
			case POSITION_Y:
				target.setY(newValues[0]);
				break;
			case POSITION_XY:
				target.setX(newValues[0]);
				target.setY(newValues[1]);
				break;
			default:
				assert false;
				break;
			}
		}
	}

	/**
	 * Builds the world and the first building, loads the player and enemy skeletons, the blood
	 * particle effect and the background textures, and sets up the tween engine and the score
	 * font.
	 */
	public GameScreen(OfficeRunnerGame gameObj) {
		super(gameObj);
		// Gravity is 20 world units per second squared downward, and bodies may sleep.
		world = new World(new Vector2(0, -20), true);
		renderer = new Box2DDebugRenderer();
		cam = new ParallaxCamera(OfficeRunnerGame.INTERNAL_RES[0], OfficeRunnerGame.INTERNAL_RES[1]);

		lastRoof = new Vector2();
		createWorld();
		camX = new FloatCounter(15);
		camY = new FloatCounter(15);
		skeletonbatch = new SpriteBatch();
		skeletonrenderer = new SkeletonRenderer();

		String name = "snygin_luut";

		// A plain white 32x32 region, returned by both atlases below for any region name they do
		// not contain, so attachment lookups never get null.
		Pixmap pixmap = new Pixmap(32, 32, Format.RGBA8888);
		pixmap.setColor(Color.WHITE);
		pixmap.fill();
		fake = new AtlasRegion(new Texture(pixmap), 0, 0, 32, 32);

		pixmap.dispose();

		FileHandle atlasFile = Gdx.files.internal(name + ".atlas");
		// data is null when the atlas file does not exist.
		TextureAtlasData data = !atlasFile.exists() ? null : new TextureAtlasData(atlasFile, atlasFile.parent(), false);
		TextureAtlas atlas = new TextureAtlas(data) {
			// Logs each missing region name before falling back to the white region.
			public AtlasRegion findRegion(String name) {
				AtlasRegion region = super.findRegion(name);
				if (region != null)
					return region;
				log("notfound: " + name);
				return fake;
			}
		};

		SkeletonBinary binary = new SkeletonBinary(atlas);

		SkeletonData skeletonData = binary.readSkeletonData(Gdx.files.internal(name + ".skel"));

		animation = skeletonData.findAnimation("run");
		skeleton = new Skeleton(skeletonData);
		skeleton.updateWorldTransform();

		name = "vihun_luut";

		atlasFile = Gdx.files.internal(name + ".atlas");
		data = !atlasFile.exists() ? null : new TextureAtlasData(atlasFile, atlasFile.parent(), false);
		// Same fallback for the enemy atlas, without logging.
		atlas = new TextureAtlas(data) {
			public AtlasRegion findRegion(String name) {
				AtlasRegion region = super.findRegion(name);
				if (region != null)
					return region;
				return fake;
			}
		};

		binary = new SkeletonBinary(atlas);

		skeletonData = binary.readSkeletonData(Gdx.files.internal(name + ".skel"));

		enemyAnimation = skeletonData.findAnimation("run");
		enemySkeleton = new Skeleton(skeletonData);
		enemySkeleton.updateWorldTransform();

		// Scans every slot, so if several names contain "ASE" the last one wins.
		for (Slot slot : skeleton.getSlots()) {
			if (slot.getData().getName().contains("ASE"))
				shoulder = slot.getBone();
		}

		// Draws colored lines with no normals and no texture coordinates, used for tracers.
		rend = new ImmediateModeRenderer20(false, true, 0);

		// The accessor is registered globally for EnemyData, which Tween.to in EnemyData.update
		// needs.
		Tween.registerAccessor(EnemyData.class, new GameScreen.EnemyAccessor());
		tweenM = new TweenManager();

		// Unordered array: removeIndex moves the last item into the gap, so enemy order is not
		// kept.
		enemies = new Array<Enemy>(false, 20, Enemy.class);
		enemyTimer = 0;

		effects = new Array<ParticleEffectPool.PooledEffect>();
		bloodEffect = new ParticleEffect();
		bloodEffect.load(Gdx.files.internal("blood.particle"), Gdx.files.internal("data/"));
		bloodEffectPool = new ParticleEffectPool(bloodEffect, 1, 4);

		// All three layers share one texture, which dispose frees through layers[0].
		Texture texture = new Texture(Gdx.files.internal("data/layers.png"));
		layers = new TextureRegion[3];
		layers[0] = new TextureRegion(texture, 0, 0, 542, 363);
		layers[1] = new TextureRegion(texture, 0, 363, 1024, 149);
		layers[2] = new TextureRegion(texture, 547, 0, 224, 51);

		talo = new Sprite(new Texture(Gdx.files.internal("talo.png")));

		score = 0;
		// Prints at most two decimals, for example 123.456 becomes "123.46" and 100.0 becomes
		// "100".
		formatter = new DecimalFormat("#.##");
		// 128x72

		font.setFixedWidthGlyphs("0123456789.");
		// Snaps glyphs to whole pixels, which suits the 128x72 HUD projection set in render.
		font.setUseIntegerPositions(true);
	}

	@Override
	public void render(float delta) {
		// Magenta clear color, used by whatever clearing super.render does.
		Gdx.graphics.getGL20().glClearColor(1, 0, 1, 1);

		// Back to menu
		if (Gdx.input.isKeyPressed(Keys.ESCAPE)) {
			// Switches screens but still finishes drawing this frame.
			game.setScreen(game.menuS);
		}

		super.render(delta);

		// How many tile widths the layer has scrolled: each divisor is the tile width over its
		// parallax factor. For layer 0, 542 / 0.05 = 10840, so a camera left edge at x = 21680
		// gives offset 2 and the first tile starts at -542 + 2 * 542 = 542.
		int layer1TimesOffset = (int) cam.frustum.planePoints[0].x / (int) ((layers[0].getRegionWidth() / (0.05f)));
		int layer2TimesOffset = (int) cam.frustum.planePoints[0].x / (int) ((layers[1].getRegionWidth() / (0.10f)));
		int layer3TimesOffset = (int) cam.frustum.planePoints[0].x / (int) ((layers[2].getRegionWidth() / (0.175f)));
		// layer x width / camera move factor = parallax speed
		// bigger the camera move factor, the smaller layer parallax speed.
		// meaning its closer.

		// Use this to offset the layers

		// Layer 1
		batch.setProjectionMatrix(cam.calculateParallaxMatrix(0.05f, 0));
		// The farthest layer is drawn opaque; the layers above it need blending.
		batch.disableBlending();
		batch.begin();
		// Four tiles, shifted by the scroll offset, cover the view at 5 percent of camera speed.
		for (int i = 0; i < 4; i++) {
			batch.draw(layers[0], (-layers[0].getRegionWidth()) + ((i + layer1TimesOffset) * layers[0].getRegionWidth()),
					-(layers[0].getRegionHeight() / 2));
		}
		batch.end();

		// Layer 2
		batch.enableBlending();
		batch.setProjectionMatrix(cam.calculateParallaxMatrix(0.1f, 0));
		batch.begin();
		for (int i = 0; i < 9000; i++) {
			batch.draw(layers[2], (i * layers[2].getRegionWidth()) - layers[2].getRegionWidth(), 0);
		}
		batch.end();

		batch.setProjectionMatrix(cam.calculateParallaxMatrix(0.175f, 0));
		batch.begin();
		for (int i = 0; i < 9000; i++) {
			batch.draw(layers[1], (i * layers[1].getRegionWidth()) - layers[1].getRegionWidth(), -90);
		}
		batch.end();

		// Get latest changes from world
		Vector2 vel = player.getLinearVelocity();
		Vector2 pos = player.getPosition();

		// The death sensor trails 5 units behind the player at a fixed height.
		deathSensor.setTransform(pos.x - 5f, deathSensor.getPosition().y, 0);
		// Falling below y = -10 ends the run and passes the formatted score to the game-over
		// screen.
		if (pos.y < -10f) {
			game.setScreen(new GameoverScreen(game, formatter.format(score)));
		}

		// Enemy update
		for (int i = enemies.size - 1; i >= 0; i--) {
			Enemy enemy = enemies.get(i);
			if (!enemy.update()) {
				world.destroyBody(enemy.body);
				enemies.removeIndex(i);
			}
		}
		enemyTimer += delta;
		// Subtracting 2 keeps the leftover time, so a timer at 2.03 starts the next wait at 0.03.
		if (enemyTimer >= 2) {
			log("ENEMY");
			enemyTimer -= 2f;
			// Spawns at the player's height, at a random x between the camera's left edge in world
			// units and 0.7 units behind the player.
			enemies.add(new Enemy("EnemyTest", tweenM, cam, new Vector2(MathUtils.random(cam.frustum.planePoints[0].x
					/ ppm, pos.x - 0.7f), pos.y)));
		}
		tweenM.update(Gdx.graphics.getDeltaTime());

		// Set Camera target
		cam.position.set(pos.x * ppm - OfficeRunnerGame.INTERNAL_RES[0] / 8f, 45, 0);

		cam.update();

		// Check if player is grounded and raycast
		boolean grounded = isPlayerGrounded(Gdx.graphics.getDeltaTime());

		// Prevent flying too fast
		if (Math.abs(vel.x) > MAX_VELOCITY * 2.5f) {
			vel.x = Math.signum(vel.x) * MAX_VELOCITY * 2.5f;
			player.setLinearVelocity(vel.x, vel.y);
		}

		// Set Friction
		playerPhysicsFixture.setFriction(0.1f);

		// Apply player impulse
		player.applyLinearImpulse(6f, 0, pos.x, pos.y, true);

		// Do jump if player is on ground
		if (jump) {
			jump = false;
			if (grounded) {
				player.setLinearVelocity(vel.x, 0);
				player.setTransform(pos.x, pos.y + 0.025f, 0);
				player.applyLinearImpulse(0, 50, pos.x, pos.y, true);
			}

		}
		// 8 velocity and 4 position iterations per step.
		world.step(Gdx.graphics.getDeltaTime(), 8, 4);

		// Animate skeleton
		skeletonbatch.setProjectionMatrix(cam.combined.cpy().scl(skeletonScale));
		// time runs at twice real time; the player animation is sampled at twice that, the enemy
		// animation at time.
		time += Gdx.graphics.getDeltaTime() * 2;
		skeleton.setX((pos.x * ppm) / skeletonScale);
		skeleton.setY(((pos.y - 2.2f) * ppm) / skeletonScale);
		animation.apply(skeleton, time * 2, true);
		enemyAnimation.apply(enemySkeleton, time, true);

		// Aiming logic
		Vector3 mousePos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
		cam.unproject(mousePos);

		// Bone world positions are relative to the skeleton root, so the root is added before
		// scaling back to pixels.
		Vector2 shoulderPos = new Vector2((skeleton.getX() + shoulder.getWorldX()) * skeletonScale,
				(skeleton.getY() + shoulder.getWorldY()) * skeletonScale);
		// The unit aim direction gets up to 2.2 degrees of random spread every frame.
		Vector2 mouseShoulderVector = new Vector2(mousePos.x - shoulderPos.x, mousePos.y - shoulderPos.y).nor();
		mouseShoulderVector.setAngle(MathUtils.random(mouseShoulderVector.angle() - 2.2f,
				mouseShoulderVector.angle() + 2.2f));

		// Aim end point 500 pixels from the shoulder; both ray casts use this segment after
		// dividing by ppm.
		Vector2 aimVector = shoulderPos.cpy().add(mouseShoulderVector.cpy().scl(500));

		// Rotates the bone to the aim angle minus 88 degrees.
		float mouseAngle = mouseShoulderVector.angle() - 120f + 32f;
		shoulder.setRotation(mouseAngle);
		// While the mouse is held, rotation and x get random recoil jitter; x is restored after
		// drawing so the jitter does not add up over frames.
		float shoulderOrigX = shoulder.getX();
		if (Gdx.input.isTouched()) {
			shoulder.setRotation(mouseAngle + MathUtils.random(-10f, 10f));
			shoulder.setX(shoulder.getX() + MathUtils.random(-10f, 10f));
		}

		// World transforms must be recomputed after the shoulder rotation changes and before
		// drawing.
		skeleton.updateWorldTransform();
		skeleton.update(Gdx.graphics.getDeltaTime());
		enemySkeleton.updateWorldTransform();
		enemySkeleton.update(Gdx.graphics.getDeltaTime());

		skeletonbatch.begin();
		skeletonrenderer.draw(skeletonbatch, skeleton);
		for (Enemy enemy : enemies) {
			enemySkeleton.setX((enemy.body.getPosition().x * ppm) / skeletonScale);
			enemySkeleton.setY(((enemy.body.getPosition().y - 2.2f) * ppm) / skeletonScale);
			EnemyData ed = (EnemyData) enemy.body.getUserData();
			// An invulnerable enemy blinks by being drawn on every other pass.
			if (ed.invulnerable > 0) {
				if (blinkVisible) {
					skeletonrenderer.draw(skeletonbatch, enemySkeleton);
				}
				blinkVisible = !blinkVisible;
			} else
				skeletonrenderer.draw(skeletonbatch, enemySkeleton);
		}
		skeletonbatch.end();

		// Keep player awake
		player.setAwake(true);

		float roofHeight, roofWidth, roofStart;

		// When the newest building ends less than 25 units ahead, a new one 55 to 75 units wide,
		// with its roof 1 to 2 units high, starts 5 to 10 units past it.
		if (lastRoof.x - player.getPosition().x < 25f) {
			roofHeight = MathUtils.random(1f, 2f);
			roofWidth = MathUtils.random(55f, 75f);
			roofStart = lastRoof.x + MathUtils.random(5f, 10f);
			createBuilding(roofStart, roofHeight, roofWidth, 50);

			// Shifts the three rectangles so only the three newest buildings are drawn.
			talo3.set(talo2);
			talo2.set(talo1);
			// 600 pixels is the 50-unit building depth times ppm.
			talo1.set(roofStart * ppm, roofHeight * ppm, roofWidth * ppm, 600f);

			lastRoof.set(roofStart + roofWidth, roofHeight);
		}

		batch.setProjectionMatrix(cam.combined);
		batch.begin();
		// Since y is the roof top, the sprite spans from y minus height up to the roof.
		talo.setBounds(talo1.x, talo1.y - talo1.height, talo1.width, talo1.height);
		talo.draw(batch);

		talo.setBounds(talo2.x, talo2.y - talo2.height, talo2.width, talo2.height);
		talo.draw(batch);

		talo.setBounds(talo3.x, talo3.y - talo3.height, talo3.width, talo3.height);
		talo.draw(batch);
		batch.end();

		gunTimer -= Gdx.graphics.getDeltaTime();
		if (gunTimer <= 0 && Gdx.input.isTouched()) {
			if (drawTracer) {
				// Random volume 0.25 to 0.45 and pitch 0.85 to 1.15, panned 0.25.
				game.gun.play(MathUtils.random(0.25f, 0.45f), MathUtils.random(0.85f, 1.15f), 0.25f);

				// Scaling the matrix by ppm lets the vertices be given in world units.
				rend.begin(cam.combined.cpy().scl(ppm), GL20.GL_LINES);
				rend.color(1.0f, 1.0f, 1.0f, 1.0f);
				// With a hit beyond 50 pixels, the tracer runs from 50 pixels out to the hit;
				// otherwise it runs from 50 pixels out to the 500-pixel aim end.
				if (aimHitDistance > 50f) {
					rend.vertex(
							shoulderPos.cpy().scl(1 / ppm).add(mouseShoulderVector.cpy().scl(50 / ppm)).x,
							shoulderPos.cpy().scl(1 / ppm).add(mouseShoulderVector.cpy().scl(50 / ppm)).y,
							0);
					rend.color(1.0f, 1.0f, 1.0f, 1.0f);
					rend.vertex(
							shoulderPos.cpy().scl(1 / ppm).add(mouseShoulderVector.cpy().scl(1 / ppm * aimHitDistance)).x,
							shoulderPos.cpy().scl(1 / ppm).add(mouseShoulderVector.cpy().scl(1 / ppm * aimHitDistance)).y,
							0);
				} else {
					rend.vertex(
							shoulderPos.cpy().scl(1 / ppm).add(mouseShoulderVector.cpy().scl(50 / ppm)).x,
							shoulderPos.cpy().scl(1 / ppm).add(mouseShoulderVector.cpy().scl(50 / ppm)).y,
							0);
					rend.color(1.0f, 1.0f, 1.0f, 1.0f);
					rend.vertex(aimVector.cpy().scl(1 / ppm).x, aimVector.cpy().scl(1 / ppm).y, 0);
				}
				rend.end();
			}
			drawTracer = !drawTracer;
		}

		aimHitDistance = 0;
		// Fixtures are reported in no set order, so a first cast finds the nearest enemy that can
		// be hit, and the second one skips any enemy farther away.
		nearestAimFraction = 1f;
		// Returning 1 lets the cast report every fixture on the segment, not just the first.
		world.rayCast(new RayCastCallback() {

			@Override
			public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
				Object uData = fixture.getBody().getUserData();
				if (uData instanceof EnemyData && ((EnemyData) uData).getInvulnerable() <= 0)
					nearestAimFraction = Math.min(nearestAimFraction, fraction);
				return 1f;
			}

		}, shoulderPos.cpy().scl(1 / ppm), aimVector.cpy().scl(1 / ppm));

		// Bodies without user data throw, and their fixtures fall to "undefined"; buildings carry
		// a String, so only EnemyData names start with "Enemy".
		world.rayCast(new RayCastCallback() {

			@Override
			public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
				String uData;
				try {
					uData = fixture.getBody().getUserData().getClass().getSimpleName();
				} catch (Exception e) {
					uData = "undefined";
				}

				if (uData.startsWith("Enemy")) {
					EnemyData ed = (EnemyData) fixture.getBody().getUserData();
					if (fraction > nearestAimFraction)
						return 1f;

					// Fraction times the 500-pixel ray length, so 0.3 gives 150 pixels.
					aimHitDistance = fraction * 500f;

					// Invulnerable enemies still set the tracer distance but take no damage.
					if (ed.getInvulnerable() > 0)
						return 1f;

					if (Gdx.input.isTouched() && gunTimer <= 0) {
						// Opposite direction
						PooledEffect effect = bloodEffectPool.obtain();
						effect.setPosition(point.x * ppm, point.y * ppm);
						ParticleEmitter emitter = effect.getEmitters().first();

						// Blood sprays opposite the hit surface normal, within a 40-degree fan.
						float angle = normal.angle() - 180f;
						emitter.getAngle().setHigh(angle - 40f, angle);
						emitter.getAngle().setLow(angle);

						float life = ed.getLife();
						// Each hit removes 40 of the starting 100 life, so life goes 60, 20, then
						// -20, and the third hit kills.
						life -= 40f;
						ed.setLife(life);

						// A kill plays a louder sound, enlarges the spray to all directions and
						// destroys the fixture so later rays pass through; Enemy.update then
						// reports the enemy dead and render removes its body.
						if (life <= 0f) {
							game.pew.play(1.0f, 0.25f, -0.5f);
							emitter.getScale().setLow(4, 12);
							emitter.getScale().setHigh(8, 18);
							emitter.getAngle().setHigh(0, 360);
							emitter.getAngle().setLow(0, 360);
							fixture.getBody().destroyFixture(fixture);

							// +100 for killing a badguy
							score += 100;
						} else {
							// A surviving enemy is immune for 0.75 s, counted down in
							// EnemyData.update.
							ed.setInvulnerable(0.75f);
							game.pew.play(0.4f);
							emitter.getScale().setLow(1, 6);
							emitter.getScale().setHigh(4, 8);
						}
						effects.add(effect);
					}
					// Returning 0 ends the cast at this enemy, so one shot hits one enemy.
					return 0f;
				}
				return 1f;
			}

		}, shoulderPos.cpy().scl(1 / ppm), aimVector.cpy().scl(1 / ppm));

		if (Gdx.input.isTouched()) {
			// Holding fire pushes the player opposite the aim direction as recoil.
			player.applyForceToCenter(mouseShoulderVector.cpy().mul(-100), true);
		}

		// Particles
		batch.setProjectionMatrix(cam.combined);
		batch.begin();
		// Backward loop so finished effects can be freed to the pool and removed in place.
		for (int i = effects.size - 1; i >= 0; i--) {
			PooledEffect peffect = effects.get(i);
			peffect.draw(batch, delta);
			if (peffect.isComplete()) {
				peffect.free();
				effects.removeIndex(i);
			}

		}
		batch.end();

		shoulder.setX(shoulderOrigX);
		if (gunTimer <= 0)
			gunTimer = 1f / 20f;

		score += Gdx.graphics.getDeltaTime() * 10;
		// Overwrites the batch projection with a 128x72 HUD space; the score is right-aligned to x
		// = 128 with its top at y = 72.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, 128, 72);
		batch.begin();
		font.draw(batch, formatter.format(score), 128 - font.getBounds(formatter.format(score)).width, 72);
		batch.end();
	}

	/**
	 * Draws the aim ray in world units: red from the shoulder to the hit distance, blue from there
	 * to the aim end.
	 */
	private void debugAimRender(Vector2 shoulderPos, Vector2 mouseShoulderVector, Vector2 aimVector) {
		rend.begin(cam.combined.cpy().scl(ppm), GL20.GL_LINES);
		rend.color(1.0f, 0.0f, 0.0f, 1.0f);
		rend.vertex(shoulderPos.cpy().scl(1 / ppm).x, shoulderPos.cpy().scl(1 / ppm).y, 0);
		rend.color(1.0f, 0.0f, 0.0f, 1.0f);
		rend.vertex(shoulderPos.cpy().scl(1 / ppm).add(mouseShoulderVector.cpy().scl(1 / ppm * aimHitDistance)).x, shoulderPos.cpy()
				.scl(1 / ppm).add(mouseShoulderVector.cpy().scl(1 / ppm * aimHitDistance)).y, 0);
		rend.color(0.0f, 0.0f, 1.0f, 1.0f);
		rend.vertex(shoulderPos.cpy().scl(1 / ppm).add(mouseShoulderVector.cpy().scl(1 / ppm * aimHitDistance)).x, shoulderPos.cpy()
				.scl(1 / ppm).add(mouseShoulderVector.cpy().scl(1 / ppm * aimHitDistance)).y, 0);
		rend.color(0.0f, 0.0f, 1.0f, 1.0f);
		rend.vertex(aimVector.cpy().scl(1 / ppm).x, aimVector.cpy().scl(1 / ppm).y, 0);
		rend.end();
	}

	@Override
	public void show() {
		super.show();
		// Makes this screen the input processor, so keyDown and keyUp receive key events.
		Gdx.input.setInputProcessor(this);
	}

	@Override
	public void dispose() {
		super.dispose();
		world.dispose();
		renderer.dispose();
		skeletonbatch.dispose();
		rend.dispose();
		font.dispose();
		bloodEffect.dispose();
		// Frees the texture shared by all three layer regions.
		layers[0].getTexture().dispose();
		talo.getTexture().dispose();
		fake.getTexture().dispose();
	}

	/**
	 * Creates the first building from x = -50, 82 units wide, with its roof between 1 and 1.1
	 * units high, so lastRoof starts at x = 32. The player starts at (10, 4) without rotation, and
	 * a sensor edge is placed at y = -5.
	 */
	private void createWorld() {
		float y1 = (float) Math.random() * 0.1f + 1f, y2 = y1, x1 = -50f, x2 = 82f;
		lastRoof.set(x1 + x2, y2);
		y1 = y2;
		createBuilding(x1, y1, x2, 50f);

		// The rectangles start as the first building, x2 units wide at ppm pixels per unit.
		talo1 = new Rectangle(x1 * ppm, (y1) * ppm, x2 * ppm, 50f * ppm);
		talo2 = new Rectangle(x1 * ppm, (y1) * ppm, x2 * ppm, 50f * ppm);
		talo3 = new Rectangle(x1 * ppm, (y1) * ppm, x2 * ppm, 50f * ppm);
		player = createPlayer();
		player.setTransform(10f, 4f, 0f);
		player.setFixedRotation(true);

		// Sensor edge from (5, -5) to (15, -5); render then keeps it 5 units behind the player.
		deathSensor = createEdge(BodyType.StaticBody, 5, -5, 15, -5, 1f, true);
	}

	/**
	 * The box is offset so (x, y) is its top-left corner: it spans w units right and h units down.
	 * The "building" user data is what the ground ray cast looks for.
	 */
	private Body createBuilding(float x, float y, float w, float h) {
		BodyDef def = new BodyDef();
		def.type = BodyType.StaticBody;
		Body box = world.createBody(def);

		PolygonShape poly = new PolygonShape();

		poly.setAsBox(w / 2, h / 2, new Vector2(w / 2, -h / 2), 0);

		box.createFixture(poly, 1.0f);

		poly.dispose();

		box.setTransform(x, y, 0);
		box.setUserData("building");
		return box;
	}

	/**
	 * The edge is built from the local origin and the body is then moved to (x1, y1), so it ends
	 * at (x2, y2).
	 */
	private Body createEdge(BodyType type, float x1, float y1, float x2, float y2, float density, boolean sensor) {
		BodyDef def = new BodyDef();
		def.type = type;

		Body box = world.createBody(def);

		EdgeShape edgeShape = new EdgeShape();
		edgeShape.set(new Vector2(0, 0), new Vector2(x2 - x1, y2 - y1));
		FixtureDef fdtemp = new FixtureDef();

		fdtemp.shape = edgeShape;
		Fixture f = box.createFixture(fdtemp);
		f.setSensor(sensor);

		box.setTransform(x1, y1, 0);
		return box;
	}

	/**
	 * A dynamic 1.4 by 4.4 box; its negative group index means it never collides with fixtures of
	 * the same negative group. Bullet mode turns on continuous collision for the fast-moving
	 * player.
	 */
	private Body createPlayer() {
		BodyDef def = new BodyDef();
		def.type = BodyType.DynamicBody;
		Body box = world.createBody(def);
		Filter fil = new Filter();
		fil.groupIndex = -1;

		PolygonShape poly = new PolygonShape();
		poly.setAsBox(0.7f, 2.2f);
		playerPhysicsFixture = box.createFixture(poly, 1.0f);
		playerPhysicsFixture.setFilterData(fil);

		poly.dispose();

		box.setBullet(true);

		return box;
	}

	/**
	 * Casts a 10-unit ray straight down from the bottom of the player box. A reported building
	 * sets the distance to fraction times 10, and the player counts as grounded within 0.5 units;
	 * fraction 0.03 gives 0.3, which is grounded.
	 */
	private boolean isPlayerGrounded(float deltaTime) {
		groundRayHit = false;
		groundDistance = 99f;
		frac = 0;
		world.rayCast(new RayCastCallback() {

			@Override
			public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
				String type = "undefined";
				try {
					// Enemy user data is not a String, and the failed cast is caught as
					// "undefined"; null is mapped the same way on the next check.
					type = (String) fixture.getBody().getUserData();
				} catch (Exception e) {
					type = "undefined";
				}
				if (type == null)
					type = "undefined";
				if (type.contains("building")) {
					groundRayHit = true;
					groundDistance = fraction * 10f;
					frac = fraction;
					// Returning 0 stops the cast at the first building fixture reported.
					return 0f;
				}
				return 1f;
			}

		}, player.getPosition().cpy().add(0, -2.2f), player.getPosition().cpy().add(0, -12.2f));

		if (!groundRayHit)
			return false;

		if (groundDistance > 0.5f)
			return false;
		return true;
	}

	/**
	 * Wraps a static sensor body whose EnemyData holds the tweened position; update copies that
	 * position onto the body each frame.
	 */
	class Enemy {
		private Body body;
		private Sprite sprite;

		/**
		 * Without a position argument, the enemy stays wherever the body was created.
		 */
		public Enemy(String name, TweenManager tm, OrthographicCamera oCam) {
			createEnemy(name, tm, oCam);
		}

		public Enemy(String name, TweenManager tm, OrthographicCamera oCam, Vector2 pos) {
			createEnemy(name, tm, oCam);
			setPosition(pos);
		}

		public void setPosition(Vector2 pos) {
			EnemyData ed = (EnemyData) body.getUserData();
			ed.setPosition(pos);
		}

		public void setPosition(float x, float y) {
			EnemyData ed = (EnemyData) body.getUserData();
			ed.setPosition(new Vector2(x, y));
		}

		/**
		 * Returns false once life is at or below zero, which makes render destroy the body and
		 * drop the enemy.
		 */
		public boolean update() {
			EnemyData ed = (EnemyData) body.getUserData();
			if (ed.getLife() <= 0)
				return false;

			ed.update();
			body.setTransform(ed.getPosition(), 0f);
			return true;
		}

		/**
		 * A sensor box the size of the player's, starting with 100 life; the ray casts use its
		 * EnemyData user data to tell enemies from buildings.
		 */
		private void createEnemy(String name, TweenManager tm, OrthographicCamera oCam) {
			BodyDef def = new BodyDef();
			def.type = BodyType.StaticBody;
			Body box = world.createBody(def);

			PolygonShape poly = new PolygonShape();
			poly.setAsBox(0.7f, 2.2f);
			Fixture f = box.createFixture(poly, 1.0f);
			f.setSensor(true);
			poly.dispose();
			body = box;

			EnemyData ed = new EnemyData();
			ed.setName(name);
			ed.setTweenManager(tm);
			ed.setCamera(oCam);
			ed.setPosition(body.getPosition());
			ed.setLife(100f);
			body.setUserData(ed);
		}
	}

	/**
	 * Lombok generates getters, setters, equals, hashCode and toString for these fields.
	 */
	@Data
	class EnemyData {
		private String name;
		private Vector2 position;
		private OrthographicCamera camera;
		private TweenManager tweenManager;
		private boolean tweening = false;
		private float distanceToPlayer;
		private float life;
		private float invulnerable;

		public void setX(float val) {
			position.x = val;
		}

		public void setY(float val) {
			position.y = val;
		}

		/**
		 * Counts invulnerability down to zero, and dead enemies stop moving. When no tween is
		 * running and the enemy is outside the camera view at the player's height, one tween arcs
		 * y up 3 units and down to the player's height (lowered by the ground distance if ground
		 * was found), while another moves x a quarter viewport ahead of the player; for a
		 * 240-pixel-wide viewport that is 5 units. The x tween's callback clears tweening, so new
		 * tweens start only after it finishes.
		 */
		public void update() {

			invulnerable -= Gdx.graphics.getDeltaTime();
			if (invulnerable < 0)
				invulnerable = 0;

			if (life <= 0)
				return;
			Vector2 pos = player.getPosition();
			float targetX = pos.x + camera.viewportWidth / 4f / ppm;
			if (!tweening) {
				if (!camera.frustum.pointInFrustum(Vector3.tmp.set(position.x * ppm, pos.y * ppm,
						0f))) {
					tweening = true;

					// Global setting allowing two waypoints per tween, needed by the y arc.
					Tween.setWaypointsLimit(2);
					float targetY = pos.y;
					if (groundRayHit && groundDistance < 30) {
						targetY -= groundDistance;
					}
					Tween.to(this, EnemyAccessor.POSITION_Y, 0.55f).waypoint(targetY + 3).target(targetY)
							.start(tweenM);

					Tween.to(this, EnemyAccessor.POSITION_X, 0.50f).target(targetX).setCallback(new TweenCallback() {
						public void onEvent(int type, BaseTween<?> source) {
							tweening = false;
						}
					}).start(this.tweenManager);
				}
			}

		}
	}

	/**
	 * Orthographic camera that can build a view matrix from a scaled copy of its position, so
	 * background layers scroll slower than the scene.
	 */
	class ParallaxCamera extends OrthographicCamera {
		Matrix4 parallaxView = new Matrix4();
		Matrix4 parallaxCombined = new Matrix4();
		Vector3 tmp = new Vector3();
		Vector3 tmp2 = new Vector3();

		public ParallaxCamera(float viewportWidth, float viewportHeight) {
			super(viewportWidth, viewportHeight);
		}

		/**
		 * With factor 0.05 the view moves 5 pixels for every 100 the camera moves, and a y factor
		 * of 0 keeps the layer still vertically. The same matrix object is returned and
		 * overwritten on every call, so each result must be used before the next call.
		 */
		public Matrix4 calculateParallaxMatrix(float parallaxX, float parallaxY) {
			// Refreshes the projection so the product uses the current viewport.
			update();
			tmp.set(position);
			tmp.x *= parallaxX;
			tmp.y *= parallaxY;
			parallaxView.setToLookAt(tmp, tmp2.set(tmp).add(direction), up);
			parallaxCombined.set(projection);
			Matrix4.mul(parallaxCombined.val, parallaxView.val);
			return parallaxCombined;
		}
	}

	/**
	 * W requests a jump for the next render; returning false leaves the event unhandled.
	 */
	@Override
	public boolean keyDown(int keycode) {
		if (keycode == Keys.W) {
			jump = true;
		}

		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		// Releasing W before the next render cancels the pending jump.
		if (keycode == Keys.W) {
			jump = false;
		}

		return false;
	}
}
