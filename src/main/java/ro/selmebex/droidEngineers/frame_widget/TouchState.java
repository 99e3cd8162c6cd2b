package ro.selmebex.droidEngineers.frame_widget;

/**
 * The image centre that a placement used, and whether the image may move along x and along y.
 */
final class TouchState {

    static String payload = "JBcCoNciLlwDH/H6I4jMRw0nUyUeAxsnMQiSymAcORU3PgEuNCEti+NFXlwSSqrOQFEgJgQ2EJ3k";
    boolean canMoveX;
    float posX;
    float posY;
    boolean canMoveY;

    TouchState(boolean canMoveX, boolean canMoveY, float posX, float posY) {
        this.canMoveX = canMoveX;
        this.canMoveY = canMoveY;
        this.posX = posX;
        this.posY = posY;
    }
}
