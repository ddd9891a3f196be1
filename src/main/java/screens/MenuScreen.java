/*
 * Title screen: it draws a splash image full-screen with a blinking prompt, and ENTER switches to
 * the game's stored game screen while ESC exits. If ESC is down when the menu is created or shown,
 * loaded turns false and all input is ignored until ESC is released. This way that press does not
 * also quit.
 */
package screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import core.AbstractScreen;
import core.OfficeRunnerGame;

public class MenuScreen extends AbstractScreen 
{

	private Texture splash;
	boolean loaded = true;
	
	boolean showPrompt = true;
	float counter=0;
	BitmapFont font;

	public MenuScreen(OfficeRunnerGame gameObj)
	{
		super(gameObj);
		splash = new Texture(Gdx.files.internal("splash.jpg"));
		if(Gdx.input.isKeyPressed(Keys.ESCAPE))loaded=false;
		font = new BitmapFont();
		
	}
	
	@Override
	public void show()
	{
		super.show();
		if(Gdx.input.isKeyPressed(Keys.ESCAPE))loaded=false;
	
	}

	

	@Override
	public void render(float delta) 
	{
		super.render(delta);
		if(loaded)
		{
		
			Gdx.graphics.getGL20().glClearColor(0, 1, 0, 1);
			if(Gdx.input.isKeyPressed(Keys.ENTER))game.setScreen(game.gameS);
			if(Gdx.input.isKeyPressed(Keys.ESCAPE))Gdx.app.exit();
			
			
			// The splash is drawn in a fixed 1280 by 720 space, the same size as the launcher
			// window.
			batch.getProjectionMatrix().setToOrtho2D(0,0,1280,720);
			batch.begin();
			batch.draw(splash,0,0,1280,720);
			
			
		
			batch.end();
			
			if(showPrompt){
				batch.getProjectionMatrix().setToOrtho2D(0, 0,OfficeRunnerGame.INTERNAL_RES[0],OfficeRunnerGame.INTERNAL_RES[1]);
				batch.begin();
				// This centres the text on the middle of the internal width.
				font.draw(batch,"Press [ENTER] to start or return to game,  [ESC] to quit",OfficeRunnerGame.INTERNAL_RES[0]/2-font.getBounds("Press [ENTER] to start or return to game,  [ESC] to quit").width/2,20);
				batch.end();
			}
			
			counter+= Gdx.graphics.getDeltaTime();
			// The prompt toggles every half second of frame time, so it shows for half of each
			// one-second blink.
			if(counter>0.5f){
				counter=0;
				showPrompt=!showPrompt;
			}
			
		}
		else
		{
			// wait for ESC to be released before showing the menu again
			if(!Gdx.input.isKeyPressed(Keys.ESCAPE))loaded = true;
		}
		
	}
	@Override
	public void dispose()
	{
		super.dispose();
		splash.dispose();
		font.dispose();
	}
}
