/*
 * Pairs each Dish remote command with the string sent over the wire for it, and translates generic
 * KeyCode values into these commands. A caller first picks a constant, usually through
 * MapToKeyCode, and then reads its string with getWireCommand. The mapping is many-to-one: several
 * key codes can land on the same command, and two constants even share one wire string. Key codes
 * with no mapping raise DishException instead of returning null.
 */
package com.talralin.remote.dish.control;

import com.talralin.remote.KeyCode;
import com.talralin.remote.dish.exceptions.DishException;

/**
 * Dish remote control commands and the wire command sent for each.
 */
public enum RemoteControlCode {
    AUX("KEY_AUX"),
    BACK("KEY_BACK"),
    CANCEL("KEY_CANCEL"),
    COLOR_BLUE("KEY_BLUE"),
    COLOR_GREEN("KEY_GREEN"),
    COLOR_YELLOW("KEY_YELLOW"),
    DISH_HOME("KEY_DISH_HOME"),
    DOWN("KEY_DOWN"),
    ENTER("KEY_ENTER"),
    FORWARD("KEY_FWD"),
    GUIDE("KEY_GUIDE"),
    INFO("KEY_INFO"),
    LEFT("KEY_LEFT"),
    /**
     * LIVE and VIEW both carry "KEY_VIEW", so they are distinct constants that send the identical
     * wire command.
     */
    LIVE("KEY_VIEW"),
    MENU("KEY_MENU"),
    MUTE("KEY_MUTE"),
    NUM0("KEY_0"),
    NUM1("KEY_1"),
    NUM2("KEY_2"),
    NUM3("KEY_3"),
    NUM4("KEY_4"),
    NUM5("KEY_5"),
    NUM6("KEY_6"),
    NUM7("KEY_7"),
    NUM8("KEY_8"),
    NUM9("KEY_9"),
    PAGE_DN("KEY_PGDN"),
    PAGE_UP("KEY_PGUP"),
    PAUSE("KEY_PAUSE"),
    PIP("KEY_PIP"),
    PIP_POSITION("KEY_PIP_POSITION"),
    PIP_SWAP("KEY_PIP_SWAP"),
    PLAY("KEY_PLAY"),
    POUND("KEY_POUND"),
    POWER("KEY_POWER"),
    PVR("KEY_PVR"),
    RECALL("KEY_RECALL"),
    RECORD("KEY_RECORD"),
    RIGHT("KEY_RIGHT"),
    SAT("KEY_SAT"),
    SKIP_BACK("KEY_SKIP_BACK"),
    SKIP_FORWARD("KEY_SKIP_FWD"),
    STAR("KEY_STAR"),
    STOP("KEY_STOP"),
    TV("KEY_TV"),
    UP("KEY_UP"),
    VCR("KEY_VCR"),
    VIEW("KEY_VIEW"),
    VOL_DOWN("KEY_VOL_DOWN"),
    VOL_UP("KEY_VOL_UP");
    /**
     * Set once per constant by the constructor and never changed afterwards.
     */
    private final String mWireCommand;

    RemoteControlCode(String wireCommand) {
        mWireCommand = wireCommand;
    }

    /**
     * Returns the string to send for this command; for example, VOL_UP yields "KEY_VOL_UP" and
     * PAGE_DN yields "KEY_PGDN".
     */
    public String getWireCommand() {
        return mWireCommand;
    }

    /**
     * Picks the command through a switch over the incoming KeyCode, and several inputs share one
     * result. Passing null makes the enum switch throw NullPointerException before the default
     * branch is reached, so callers get no DishException in that case.
     */
    public static RemoteControlCode MapToKeyCode(KeyCode code) throws DishException {
        switch (code) {
            case KEYCODE_BACK:
                return BACK;
            case KEYCODE_0:
                return NUM0;
            case KEYCODE_1:
                return NUM1;
            case KEYCODE_2:
                return NUM2;
            case KEYCODE_3:
                return NUM3;
            case KEYCODE_4:
                return NUM4;
            case KEYCODE_5:
                return NUM5;
            case KEYCODE_6:
                return NUM6;
            case KEYCODE_7:
                return NUM7;
            case KEYCODE_8:
                return NUM8;
            case KEYCODE_9:
                return NUM9;
            case KEYCODE_STAR:
                return STAR;
            case KEYCODE_POUND:
                return POUND;
            case KEYCODE_DPAD_UP:
                return UP;
            case KEYCODE_DPAD_DOWN:
                return DOWN;
            case KEYCODE_DPAD_LEFT:
                return LEFT;
            case KEYCODE_DPAD_RIGHT:
                return RIGHT;
            case KEYCODE_VOLUME_UP:
                return VOL_UP;
            case KEYCODE_VOLUME_DOWN:
                return VOL_DOWN;
            case KEYCODE_POWER:
                return POWER;
            case KEYCODE_ENTER:
                return ENTER;
            case KEYCODE_MENU:
                return MENU;
            // Both the play/pause toggle and the plain pause key produce PAUSE. PLAY is returned
            // only for KEYCODE_MEDIA_PLAY.
            case KEYCODE_MEDIA_PLAY_PAUSE:
                return PAUSE;
            case KEYCODE_MEDIA_STOP:
                return STOP;
            // Rewind, media skip back and BTN_BACK all return BACK, so the receiver sees
            // "KEY_BACK" for each of them, the same as the back key.
            case KEYCODE_MEDIA_REWIND:
                return BACK;
            case KEYCODE_MEDIA_FAST_FORWARD:
                return FORWARD;
            case KEYCODE_MUTE:
                return MUTE;
            case KEYCODE_PAUSE:
                return PAUSE;
            case KEYCODE_PAGE_UP:
                return PAGE_UP;
            case KEYCODE_PAGE_DOWN:
                return PAGE_DN;
            case KEYCODE_INFO:
                return INFO;
            // Channel up and down reuse the d-pad UP and DOWN commands, so on the wire they cannot
            // be told apart from arrow presses.
            case KEYCODE_CHANNEL_UP:
                return UP;
            case KEYCODE_CHANNEL_DOWN:
                return DOWN;
            case KEYCODE_LIVE:
                return LIVE;
            case KEYCODE_DVR:
                return PVR;
            case KEYCODE_GUIDE:
                return GUIDE;
            case KEYCODE_MEDIA_SKIP_BACK:
                return BACK;
            // Fast forward, media skip forward and BTN_FORWARD all send "KEY_FWD".
            case KEYCODE_MEDIA_SKIP_FORWARD:
                return FORWARD;
            case KEYCODE_MEDIA_RECORD:
                return RECORD;
            case KEYCODE_MEDIA_PLAY:
                return PLAY;
            case KEYCODE_PROG_GREEN:
                return COLOR_GREEN;
            case KEYCODE_PROG_YELLOW:
                return COLOR_YELLOW;
            case KEYCODE_PROG_BLUE:
                return COLOR_BLUE;
            // Power keys for several device kinds (BD, STB, TV, AVR and the plain power key) all
            // yield the single POWER command.
            case KEYCODE_BD_POWER:
                return POWER;
            case KEYCODE_STB_POWER:
                return POWER;
            case KEYCODE_STB_MENU:
                return MENU;
            case KEYCODE_TV_POWER:
                return POWER;
            case KEYCODE_AVR_POWER:
                return POWER;
            // The popup menu case has no body and falls through, so both disc menu keys return
            // MENU, as does STB_MENU.
            case KEYCODE_BD_POPUP_MENU:
            case KEYCODE_BD_TOP_MENU:
                return MENU;
            // The BTN_1 to BTN_9 buttons map onto the same digit commands as KEYCODE_1 to
            // KEYCODE_9. There is no BTN case for zero.
            case BTN_1:
                return NUM1;
            case BTN_2:
                return NUM2;
            case BTN_3:
                return NUM3;
            case BTN_4:
                return NUM4;
            case BTN_5:
                return NUM5;
            case BTN_6:
                return NUM6;
            case BTN_7:
                return NUM7;
            case BTN_8:
                return NUM8;
            case BTN_9:
                return NUM9;
            case BTN_RIGHT:
                return RIGHT;
            case BTN_FORWARD:
                return FORWARD;
            case BTN_BACK:
                return BACK;
            // Any KeyCode without a case ends here and raises DishException naming that code, so
            // callers must catch it to skip unsupported keys.
            default:
                throw new DishException("No mapping from %s to a Dish remote code", code);
        }
    }
}
