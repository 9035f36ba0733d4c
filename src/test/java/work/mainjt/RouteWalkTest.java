package work.mainjt;

import org.junit.Test;

import work.game.GameState;

/**
 * A route walk asked through MapScreen.requestMove (guide 118's travel, quest tracking, world map)
 * shows the navigation bar (3013), whose frame and fill are GameUtil.sprites 12 and 13.
 */
public class RouteWalkTest extends GameRun {

    @Test
    public void aRequestedMoveOnTheSameMapWalksThePlayerThere() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            SystemMenuTest.enterWorld();
            GameState.localPlayer.requestMove(1001, 8, 5, -1);
            until("the player at (8,5)", 15000, () -> GameState.localPlayer.tileX == 8 && GameState.localPlayer.tileY == 5);
        }
    }
}
