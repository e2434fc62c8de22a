package app.kit;

public final class Job {
    public enum State {
        PENDING, RUNNING;
    }// State

    public final float progress;
    public final String name;

    public final State state;

    public Job(String name, State state, float progress) {
        this.name = name;
        this.state = state;
        this.progress = progress;
    }// Job()
}// Job
