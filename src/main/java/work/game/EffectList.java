package work.game;

import java.util.Vector;

/**
 * Sprites played over a unit. MapUnit.renderOverlays draws them and drops each one once it has
 * finished playing.
 */
public class EffectList
{
	public Vector entries = new Vector();
}
