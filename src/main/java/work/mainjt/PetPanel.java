/*
 * Builds and updates the panel of type 146 through a lazily created singleton. createPetPanel
 * opens the scene, sets up grid 146005 with two slots and zeroes them. It then fills the status
 * grid, option labels and item list. updateStatus writes a clock icon and a count label into the
 * status grid of either panel family. handleAction compares the session's header text against
 * string tables. Depending on the match, it sends a 1130 packet about the selected entry, clears
 * states or opens a text-input dialog.
 */
package work.mainjt;

import app.util.ByteValue;
import app.util.IntValue;
import app.util.Value;
import work.common.GameStrings;
import work.common.ImageCache;
import work.game.GameState;
import work.game.ItemRecord;
import work.widget.Element;
import work.widget.GameScene;
import work.widget.GlyphLabel;
import work.widget.GridWidget;
import work.widget.MenuItem;
import work.widget.ScreenStack;
import work.widget.TextInput;

public final class PetPanel {
    private static PetPanel instance;
    private AppState appState = AppState.getInstance();
    private ActionHandler actions = ActionHandler.getInstance();

    private PetPanel() {
    }

    public static PetPanel getInstance() {
        if (instance == null)
            instance = new PetPanel();
        return instance;
    }

    /**
     * Sends message 1130 as a byte action code, an int pet id and a trailing byte.
     */
    private static void sendAction(byte act, int petId, byte info2) {
        Packet.getInstance();
        Packet.send(1130
                , new ByteValue(act)
                , new IntValue(petId)
                , new ByteValue(info2));
    }

    public static void updateStatus(GameScene panel) {
        // Integer division picks the family, so id 146005 gives 146 and grid 146006; every other
        // id uses grid 145004.
        int titleId = (panel.id / 1000 == 146)
                ? 146006
                : 145004;

        GridWidget statsGrid = (GridWidget) panel.findElement(titleId);

        MenuItem clockItem = new MenuItem("", 0, 0);
        ImageCache clockRes = ItemRecord.createDefault(4200);
        clockItem.bindIcon(clockRes);
        statsGrid.setItem(clockItem, 0);

        // Label shows the current list sizes against the limit
        int ts = GameView.screenWidth < 240 ? 2 : 1;
        // Shows the combined size of both lists over displayMode, so 3 mobs and 4 npcs give "7/"
        // followed by that value.
        GlyphLabel countLabel = new GlyphLabel(30, 8, ts, 0, (GameState.mobList.size() + GameState.npcList.size()) + "/" + GameStrings.displayMode);
        statsGrid.setItem(countLabel, 1);
    }

    public final GameScene createPetPanel() {
        GameScene scene = ScreenStack.createPanel(146);
        // Returns null when the panel cannot be created, and callers must handle that.
        if (scene == null)
            return null;
        // The slot count comes from the row count of grid 146005.
        scene.initSlots(146005, 2, 0, ((GridWidget) scene.findElement(146005)).getRowCount(), null);

        Value info = scene.getSlot(0);
        info.setValue(0);

        Value main = scene.getSlot(1);
        main.setValue(0);

        updateStatus(scene);
        ActionHandler.fillOptionLabels(scene, 0, 0, 146004);
        actions.loadItemList(scene, 146005, 146004, 0, -1);
        return scene;
    }



    public static void handleAction(GameScene panel) {
        GameSession.getInstance();
        String cmd = GameSession.getHeaderText(10);
        // The element's right field is used as the pet id in every branch that sends or clears.
        Element sender = GameScene.findChild(panel, 146005, 1000);
        // Branches are tested in order and only the first matching label acts.
        if (cmd.equals(GameStrings.actionLabels[2])) {
            AppState.clearStatesTarget(0, sender.right);
        } else if (cmd.equals(GameStrings.messages[140])) {
            sendAction((byte) 10, sender.right, (byte) 0);
        } else if (cmd.equals(GameStrings.messages[141])) {
            sendAction((byte) 11, sender.right, (byte) 1);
        } else if (cmd.equals(GameStrings.actionLabels[109])) {
            // Action 1 carries only the id, with no trailing byte, so it bypasses sendAction.
            Packet.getInstance();
            Packet.send(1130
                    , new ByteValue((byte) 1)
                    , new IntValue(sender.right));
        } else if (GameStrings.actionLabels[108].equals(cmd)) {
            // The dialog id is two above the panel's id, and element 1003 in it is switched to
            // input mode 2.
            GameScene alert = ScreenStack.openDialog(GameStrings.messages[151], "", panel.id + 2, -1, true, panel, null);
            TextInput input = (TextInput) alert.findElement(1003);
            input.setInputMode(2);
        }
    }

}
