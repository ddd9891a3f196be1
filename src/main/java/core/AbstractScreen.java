/*
 * Base for the game's screens: it builds a SpriteBatch and a projection sized to the internal
 * resolution, and keeps the game so subclasses can switch screens. It logs each lifecycle event
 * under a tag made from the class name. Subclasses call render first, which clears colour and
 * depth, and then draw.
 */
package core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

public class AbstractScreen extends InputAdapter implements Screen
{
	protected SpriteBatch batch;
	protected Matrix4 normalProj;
	protected boolean doneLoading;	
	protected OfficeRunnerGame game;
	private float timer;
	private String className;
	public AbstractScreen(OfficeRunnerGame gameObj){
		game = gameObj;
		batch = new SpriteBatch();
		normalProj = new Matrix4(). setToOrtho2D(0, 0, OfficeRunnerGame.INTERNAL_RES[0], OfficeRunnerGame.INTERNAL_RES[1]);
		doneLoading=false;
		Gdx.app.log("[SCREEN]", "Menu: created.");
		timer=0;
		// The pattern is a regex in which the dot matches any character; for screens.MenuScreen it
		// strips "screens", leaving ".MenuScreen", and then cuts the dot, giving MENUSCREEN.
		className = getClass().getName().replaceAll("screen.","").substring(1).toUpperCase();
	}



	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		timer+=Gdx.graphics.getDeltaTime();
		if(timer>2.0f){
			timer=0;
			log("Render.");
		}
		

	}
	public void log(String message){
		Gdx.app.log("["+className+"]", message);
	}

	@Override
	public void resize(int width, int height) {
		Gdx.app.log("[SCREEN]", className+ ": resized.");
		
	}

	@Override
	public void show() {
		Gdx.app.log("[SCREEN]", className+ ": shown.");
	}

	@Override
	public void hide() {
		// This restarts the two-second render log count when the screen returns.
		timer=0;
		Gdx.app.log("[SCREEN]", className+ ": hidden.");		
	}

	@Override
	public void pause() {
		Gdx.app.log("[SCREEN]", className+ ": paused.");
		
	}

	@Override
	public void resume() {
		Gdx.app.log("[SCREEN]", className+ ": resumed.");
		
	}

	@Override
	public void dispose() {
		Gdx.app.log("[SCREEN]", className+ ": killed.");
		batch.dispose();
	}

}
