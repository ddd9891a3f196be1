/*
 * Desktop launcher that opens a 1280 by 720 window with GL20 enabled, twice the internal
 * resolution on each axis, and starts the game in it.
 */
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

import core.OfficeRunnerGame;

public class run
{
   public static void main(String[] args){
      LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
      cfg.title = "Office Runner by Sample Studio";
      cfg.useGL20 = true;
      cfg.width = 1280;
      cfg.height = 720;
      
      new LwjglApplication(new OfficeRunnerGame(), cfg);
   }
}
