package com.telrelin.PhotoBook;

/**
 * Framework to undo / redo changes on a tree of changable data structures.
 * In order to make this framework available objects must implement the State interface to provide undo information.
 */
public class UndoEngine {
    /** include parent's state in snapshot */
    public static int SNAPSHOT_DEFAULT          = 0;
    /** include parents state and parent's child's states */
    public static int SNAPSHOT_INCLUDE_CHILD_LIST = 1;
    /** include parent's state and all parent's child's states in a recursive manner */
    public static int SNAPSHOT_RECURSIVE        = 2;
    /** undo the following step too */
    public static int SNAPSHOT_UNDO_GROUP       = 1 << 7;
    
    @SuppressWarnings("unused")
    public interface State {
        /**
         * Freeze the state of this object so it can be restores at any time later
         * @param options Options that determine to what degree child objects are included in the snapshot; see SNAPSHOT definitions.
         * @return An opaque undo information object that can be used to store the state of the object
         */
        public State takeSnapshot(int options);
        public void replaceChild(State former, State next);
    };
    
    /**
     * Take a snapshot of an object.
     */
    public void saveSnapshot(State parent, State object, int options) {
        object.takeSnapshot(options);
    }
    
    public void undo() {
        
    }
    
    public void redo() {
        
    }
}
