/**
 * Runs one engine job on a thread that the constructor starts. When the thread begins, run reads
 * PacmanCanvas.gpId and calls the loading, next-level, new-game or continue routine for 1, 3, 4 or
 * 8. It sets running when it starts and finished when it ends.
 */
final public class TaskThread implements Runnable {
    PacmanCanvas engine;
    public boolean finished = false;
    public boolean running;
    public TaskThread(PacmanCanvas engine) {
        this.engine =engine;
        this.running = false;
        Thread game = new Thread(this);
        game.start();
    }
    public final void run() {
        running = true;
        switch (PacmanCanvas.gpId) {
            case 1:
                try {
                    engine.runLoading();
                } catch (Exception ex) {
                }
                break;
            case 3:
                engine.startNextLevel();
                break;
            case 4:
                engine.startNewGame();
                break;
            case 8:
                engine.continueGame();
                break;
        }
        finished = true;
    }
}
