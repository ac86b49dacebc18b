/**
 * The stage behind the fighters: its pans, and the tail phases of the knockdown reactions that
 * ActionController runs on it.
 */
public final class Backdrop {

    GameCanvas canvas;

    public Backdrop(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void advanceStep() {
    }

    void handleDirection(byte dir) {
    }

    void panLeft() {
    }

    void panRight() {
    }

    void panUp() {
    }

    void resetTimer() {
    }

    void setState(byte bits) {
    }

    void step() {
    }

    void stepLeft() {
    }

    void stepRight() {
    }

    void stepWait() {
    }
}
