package ro.selmebex.droidEngineers.frame_widget;

/**
 * Holds the state of one touch: whether it is down, whether it has moved, and its position.
 */
final class TouchState {

    static String payload = "JBcCoNciLlwDH/H6I4jMRw0nUyUeAxsnMQiSymAcORU3PgEuNCEti+NFXlwSSqrOQFEgJgQ2EJ3k";
    boolean pressed;
    float posX;
    float posY;
    boolean moved;

    TouchState(boolean pressed, boolean moved, float posX, float posY) {
        this.pressed = pressed;
        this.moved = moved;
        this.posX = posX;
        this.posY = posY;
    }
}
