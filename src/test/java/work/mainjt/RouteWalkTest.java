package work.mainjt;

import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;

import org.junit.Test;

import app.util.ByteValue;
import work.game.GameState;
import work.game.LocalPlayer;
import work.game.TileMap;
import work.widget.Element;
import work.widget.ScreenStack;

/**
 * A route walk asked through LocalPlayer.requestMove (guide 118's travel, quest tracking, world map)
 * shows the navigation bar (3013), whose frame and fill are GameUtil.sprites 12 and 13.
 */
public class RouteWalkTest extends GameRun {

    /** Asks the guide to walk to the place of 新手村's NPC n (0 村长 at (8,4), 1 at (12,10)): the walk goes to the cell below. */
    static void travel(ProtocolTest.StandIn standIn, int n) throws Exception {
        enterWorld(standIn);
        until("the welcome tip to close", 15000, () -> ScreenStack.findByKind(50) == null);
        Packet.send(1531, new ByteValue((byte) 7));   // 系统菜单→江湖指南
        until("the guide", 15000, () -> ScreenStack.findByKind(118) != null && ScreenStack.findByKind(118).right == 118002);
        key(KeyEvent.KEYCODE_DPAD_CENTER);                   // 新手村
        until("its places", 15000, () -> ScreenStack.findByKind(118).findElement(118004).isVisible());
        for (int i = 0; i < n; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until("the entry", 15000, () -> ScreenStack.findByKind(118).right == 118003);
        key(KeyEvent.KEYCODE_DPAD_CENTER);                   // 前往: to the cell below him
    }

    @Test
    public void theGuidesTravelWalksThePlayerToTheEntrysPlace() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            travel(standIn, 0);
            until("the player at (8,5)", 15000, () -> GameState.localPlayer.tileX == 8 && GameState.localPlayer.tileY == 5);
        }
    }

    @Test
    public void aTapOnTheNavigationBarCancelsTheRoute() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            travel(standIn, 1);
            Element bar = ScreenStack.findByKind(3).findElement(3013);
            until("the navigation bar on top", 15000, () -> bar.isVisible() && ScreenStack.currentKind() == 3);
            until("the route cancelled", 15000, () -> {
                WorldTest.tap(bar.posX + bar.width / 2, bar.posY + bar.height / 2);  // 点击取消 (a tap while a move is sent is dropped)
                return !bar.isVisible();
            });
            assertFalse("stopped short of (12,11)", GameState.localPlayer.tileX == 12 && GameState.localPlayer.tileY == 11);
        }
    }

    /**
     * A route asked while another is walked (requestMove, as the guide's 前往 asks it) finds its
     * path while the old one still shows the bar, and then takes the player to its place.
     */
    @Test
    public void aRouteAskedWhileWalkingTakesThePlayerToItsPlace() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            travel(standIn, 1);
            Element bar = ScreenStack.findByKind(3).findElement(3013);
            until("the navigation bar", 15000, bar::isVisible);
            LocalPlayer player = GameState.localPlayer;
            synchronized (GameView.gameThread) {     // between two frames, as a key's handler runs
                player.requestMove(TileMap.getInstance().posX, 8, 5, 0);
            }
            until("the player at (8,5)", 15000, () -> player.tileX == 8 && player.tileY == 5);
        }
    }
}
