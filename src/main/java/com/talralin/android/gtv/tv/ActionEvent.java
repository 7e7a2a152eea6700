package com.talralin.android.gtv.tv;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;

/**
 * Parcelable pair of an Action and a State. Both are parcelled by ordinal, so the declaration
 * order of each enum is part of the parcel format.
 */
public class ActionEvent implements Parcelable {

    /**
     * The int passed to each constant is stored but never read in this class. Parcelling uses
     * ordinal(), which here happens to equal that int for every constant.
     */
    public enum Action {

        CHANNEL_DOWN("CHANNEL_DOWN", 0),
        CHANNEL_UP("CHANNEL_UP", 1),
        PAGE_UP("PAGE_UP", 2),
        PAGE_DOWN("PAGE_DOWN", 3),

        NUM_0("NUM_0", 4),
        NUM_1("NUM_1", 5),
        NUM_2("NUM_2", 6),
        NUM_3("NUM_3", 7),
        NUM_4("NUM_4", 8),
        NUM_5("NUM_5", 9),
        NUM_6("NUM_6", 10),
        NUM_7("NUM_7", 11),
        NUM_8("NUM_8", 12),
        NUM_9("NUM_9", 13),
        SYMBOL_ASTERISK("SYMBOL_ASTERISK", 14),
        SYMBOL_POUND("SYMBOL_POUND", 15),
        DELIMITER_PERIOD("DELIMITER_PERIOD", 16),
        DELIMITER_DASH("DELIMITER_DASH", 17),

        GUIDE("GUIDE", 18),
        DVR("DVR", 19),
        SETTINGS("SETTINGS", 20),
        LIVE("LIVE", 21),
        INFO("INFO", 22),
        RECALL("RECALL", 23),
        SELECT("SELECT", 24),
        CANCEL("CANCEL", 25),
        UP("UP", 26),
        DOWN("DOWN", 27),
        LEFT("LEFT", 28),
        RIGHT("RIGHT", 29),

        PLAY_PAUSE("PLAY_PAUSE", 30),
        PLAY("PLAY", 31),
        PAUSE("PAUSE", 32),
        FAST_FORWARD("FAST_FORWARD", 33),
        REWIND("REWIND", 34),
        SKIP_BACK("SKIP_BACK", 35),
        SKIP_FORWARD("SKIP_FORWARD", 36),
        RECORD("RECORD", 37),
        STOP("STOP", 38),

        AUDIO("AUDIO", 39),
        CAPTIONS("CAPTIONS", 40),
        EJECT("EJECT", 41),

        TOP_MENU("TOP_MENU", 42),
        POPUP_MENU("POPUP_MENU", 43),

        PROG_BLUE("PROG_BLUE", 44),
        PROG_GREEN("PROG_GREEN", 45),
        PROG_RED("PROG_RED", 46),
        PROG_YELLOW("PROG_YELLOW", 47);

        private String name;
        private int value;

        private Action(String name, int value) {
            this.name = name;
            this.value = value;
        }

    }

    public static final Parcelable.Creator<ActionEvent> CREATOR = new Parcelable.Creator<ActionEvent>() {

        @Override
        public ActionEvent createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public ActionEvent[] newArray(int size) {
            return new ActionEvent[size];
        }
    };

    private final Action mAction;

    private final State mState;

    public enum State {
        DOWN("DOWN", 0),// State indicates that button/key has been pressed down.
        UP("UP", 0), // State indicates that button/key has been released.
        MULTIPLE("MULTIPLE", 2);// State indicates multiple down/up events for a single key/button.

        private String name;
        private int value;

        private State(String name, int value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Constructs a new ActionEvent.
     * 
     * @param action Action that caused the event.
     * @param state Action state at the time of creation.
     */
    public ActionEvent(Action action, State state) {
        this.mAction = action;
        this.mState = state;

    }

    /**
     * Creates a DOWN event for the given action.
     * 
     * @param action Action that caused the event.
     * @return The newly constructed ActionEvent.
     */
    public static ActionEvent forAction(Action action) {
        // Always DOWN. A release event has to come from the constructor or fromKeyEvent.
        return new ActionEvent(action, State.DOWN);
    }

    /**
     * Creates an ActionEvent by its corresponding KeyEvent.
     * 
     * @param keyevent Input event that will construct new ActionEvent.
     * @param action Action that caused the event.
     * @return The newly constructed ActionEvent.
     */
    public static ActionEvent fromKeyEvent(KeyEvent keyevent, Action action) {
        State state;
        switch (keyevent.getAction()) {
            case KeyEvent.ACTION_DOWN:
                state = State.DOWN;
                break;
            case KeyEvent.ACTION_MULTIPLE:
                state = State.DOWN;
                break;
            case KeyEvent.ACTION_UP:
                state = State.UP;
                break;
            default:
                state = State.MULTIPLE;
        }
        return new ActionEvent(action, state);
    }

    private static ActionEvent readFromParcel(Parcel in) {
        // Reads the two ints in the order writeToParcel wrote them. For example, 24 then 1 gives
        // SELECT with State UP. An index outside either enum throws
        // ArrayIndexOutOfBoundsException.
        Action action = Action.values()[in.readInt()];
        State state = State.values()[in.readInt()];
        return new ActionEvent(action, state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Action getAction() {
        return this.mAction;
    }

    public State getState() {
        return this.mState;
    }

    @Override
    public String toString() {
        return "action: " + mAction.toString() + String.valueOf(mAction) + ", state: " + mState.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes ordinals, not the value fields. Inserting or reordering constants changes what an
        // existing parcel decodes to.
        dest.writeInt(mAction.ordinal());
        dest.writeInt(mState.ordinal());
    }

}
