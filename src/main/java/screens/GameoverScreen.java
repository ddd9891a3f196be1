/*
 * Shows GAME OVER and the given score; on ENTER it disposes the old game screen, shows a fresh one
 * and disposes itself.
 */
package screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import core.AbstractScreen;
import core.OfficeRunnerGame;

public class GameoverScreen extends AbstractScreen
{
	private String score;
	private BitmapFont font = new BitmapFont();
	public GameoverScreen(OfficeRunnerGame gameObj,String score){
		super(gameObj);
		this.score=score;		
	}
	public void render(float delta){
		super.render(delta);
		Gdx.graphics.getGL20().glClearColor(0, 0, 0, 1);
		
		if(Gdx.input.isKeyPressed(Keys.ENTER)){
			
			// A new instance makes the next round start fresh instead of resuming the old one. The
			// old round and this screen are not shown again, so they are released.
			game.gameS.dispose();
			game.gameS=new GameScreen(game);
			game.setScreen(game.gameS);
			// dispose releases the batch, so returning keeps this frame from drawing with it.
			dispose();
			return;
		}
		
		// A 96 by 50 space stretches the default font, so the heading looks large.
		batch.getProjectionMatrix().setToOrtho2D(0,0,96,50);
		batch.begin();
		font.draw(batch,"GAME OVER",7,30);
		batch.end();
		
		batch.getProjectionMatrix().setToOrtho2D(0,0,Gdx.graphics.getWidth(),Gdx.graphics.getHeight());
		batch.begin();
		font.draw(batch,"PRES [ENTER] TOO CONTINUE.",Gdx.graphics.getWidth()/2,Gdx.graphics.getHeight()/4);
		batch.end();
		
		font.setColor(1.0f, 0f, 0f, 1.0f);
		// Half the window size doubles the text; at 1280 by 720, x is 320 and y is 720/2/8*6 = 270
		// in integer arithmetic.
		batch.getProjectionMatrix().setToOrtho2D(0,0,Gdx.graphics.getWidth()/2,Gdx.graphics.getHeight()/2);
		batch.begin();
		font.draw(batch,"You're score was: "+score+" points...",Gdx.graphics.getWidth()/4,Gdx.graphics.getHeight()/2/8*6);
		batch.end();
		// The font is reused every frame, so it is reset to white.
		font.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		
	}
	@Override
	public void dispose(){
		super.dispose();
		font.dispose();
	}
}
