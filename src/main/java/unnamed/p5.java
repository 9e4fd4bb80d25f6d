package unnamed;

// a task dispatcher
public abstract class p5 {
}
