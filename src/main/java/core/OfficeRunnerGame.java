/*
 * Loads two sounds, builds the menu and game screens once on create, and shows the menu; screens
 * switch through the public fields, and render forwards each frame to the current screen.
 */
package core;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;

import screens.GameScreen;
import screens.MenuScreen;

public class OfficeRunnerGame extends Game 
{
	/**
	 * Internal width and height, which the screens use for their projections.
	 */
	public static final float[] INTERNAL_RES ={ 640.0f,360.0f}; 
	public Sound pew;
	public Sound gun;
	public Screen menuS;			
	public Screen gameS;	

	public Screen gameOvS;

	

	@Override
	public void create() 
	{	
		pew = Gdx.audio.newSound(Gdx.files.internal("data/pew.mp3"));
		gun = Gdx.audio.newSound(Gdx.files.internal("data/gun.mp3"));
		
		menuS=new MenuScreen(this);
		gameS=new GameScreen(this);
		setScreen(menuS);
		
		
		
	}	

	public void render() 
	{
		super.render();

	}
}
