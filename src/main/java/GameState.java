import javax.microedition.lcdui.Graphics;

/**
 * Base class for all game states (menu screens, in-game, etc.).
 */
public abstract class GameState {
	/**
	 * Shared by all states. GameCanvas's constructor sets it before any state is created.
	 */
	public static GameCanvas game;
	
	/**
	 * Called when the gamestate gets shown (i.e. focus is gained).
	 */
	public void onShow() {}
	
	/**
	 * Called when the gamestate gets hidden (i.e. when focus is lost).
	 */
	public void onHide() {}
	
	/**
	 * Updates the gamestate.
	 */
	public abstract void update() throws Exception;
	
	/**
	 * Renders the gamestate.
	 */
	public abstract void render(Graphics g);
	
	/**
	 * Releases any memory allocated by this game state. 
	 */
	public abstract void release();
}
