package unnamed;

import LandaZa.LandaZa_2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class GameMenuList extends List implements CommandListener {

    public LandaZa_2 game;
    public int menuId;

    /**
     * menuId is fixed at construction and is the only value passed back to the game when an
     * entry is selected. The chosen list row is never read.
     */
    public GameMenuList(LandaZa_2 game, String title, int type, int menuId) {
        super(title, type);
        this.game = game;
        setCommandListener(this);
        this.menuId = menuId;
    }

    /**
     * Only the implicit List selection command is handled. Any other command added to this list is
     * ignored.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            this.game.menuCommand(this.menuId);
        }
    }

}
