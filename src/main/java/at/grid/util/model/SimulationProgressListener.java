/*
 * Tracks progress between a start and end value and passes each change to subclass callbacks. It
 * calls finished whenever progress reaches the end, and otherwise reports an estimated remaining
 * time about once a second. prepare sets the range and start time and must run first.
 */
package at.grid.util.model;

public abstract class SimulationProgressListener {
    protected int startValue;
    protected int endValue;
    protected int progress;
    protected long startTime;
    int messageCount;
    private int nextEta;

    private void checkETA() {
        if (this.progress >= this.nextEta) {
            // Items per second since start; e.g. 50 items in 2000 ms gives 25, so the next
            // estimate comes 25 items later.
            int speed = (int) ((this.progress - this.startValue) * 1000.0f / (System.currentTimeMillis() - this.startTime));
            // Clamped to at least 1 so nextEta always moves forward.
            if (speed < 1) {
                speed = 1;
            }
            this.nextEta = this.progress + speed;
            etaUpdated(estimateEta());
        }
    }

    public abstract void etaUpdated(long eta);

    public abstract void finished();

    public synchronized void increaseProgress() {
        this.progress++;
        progressUpdated();
        if (this.progress >= this.endValue) {
            finished();
        } else {
            checkETA();
        }
    }

    public void prepare(int start, int end) {
        this.startValue = start;
        this.endValue = end;
        this.progress = start;
        this.startTime = System.currentTimeMillis();
        this.nextEta = start + 1;
        this.messageCount = 0;
        progressUpdated();
    }

    public void progressChanged(int progress) {
        this.progress = progress;
        progressUpdated();
        if (this.progress >= this.endValue) {
            finished();
        } else {
            checkETA();
        }
    }

    public abstract void progressUpdated();

    public abstract void sendMessage(String str);

    protected long estimateEta() {
        // Remaining items times average milliseconds per item; e.g. 100 left after 50 in 2000 ms
        // gives 4000 ms.
        return (((long) (this.endValue - this.progress)) * (System.currentTimeMillis() - this.startTime)) / ((long) (this.progress - this.startValue));
    }
}
