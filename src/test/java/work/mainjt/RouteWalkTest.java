package work.mainjt;

import android.view.KeyEvent;

import org.junit.Test;

import app.util.ByteValue;
import work.game.GameState;
import work.widget.ScreenStack;

/**
 * A route walk asked through MapScreen.requestMove (guide 118's travel, quest tracking, world map)
 * shows the navigation bar (3013), whose frame and fill are GameUtil.sprites 12 and 13.
 */
public class RouteWalkTest extends GameRun {

    @Test
    public void theGuidesTravelWalksThePlayerToTheEntrysPlace() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            enterWorld(standIn);
            until("the welcome tip to close", 15000, () -> ScreenStack.findByKind(50) == null);
            ConstantPool.send(1531, new ByteValue((byte) 7));   // 系统菜单→江湖指南
            until("the guide", 15000, () -> ScreenStack.findByKind(118) != null && ScreenStack.findByKind(118).right == 118002);
            key(KeyEvent.KEYCODE_DPAD_CENTER);                   // 新手村
            until("its places", 15000, () -> ScreenStack.findByKind(118).findElement(118004).isVisible());
            key(KeyEvent.KEYCODE_DPAD_CENTER);                   // 村长, at (8,4)
            until("the entry", 15000, () -> ScreenStack.findByKind(118).right == 118003);
            key(KeyEvent.KEYCODE_DPAD_CENTER);                   // 前往: to the cell below him
            until("the player at (8,5)", 15000, () -> GameState.localPlayer.tileX == 8 && GameState.localPlayer.tileY == 5);
        }
    }
}
