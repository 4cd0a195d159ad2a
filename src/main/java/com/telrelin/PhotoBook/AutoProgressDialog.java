package com.telrelin.PhotoBook;

public interface AutoProgressDialog {

    /**
     *  Run action in a seperate thread and hide the dialog after finishing.
     * @param action Action to run.
     * @param afterwards Posted to the calling thread after the action has run,
     *           unless cancelAfterAction was called.
     */
    public abstract void execute(final Runnable action,
            final Runnable afterwards);

    public abstract void cancelAfterAction();

    public abstract void incrementProgressBy(int value);

}
