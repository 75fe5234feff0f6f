package y.anim;

/**
 * An object whose state is animated over a period of time.
 * A player calls initAnimation once, then calcFrame for frame parameters
 * rising from 0 to 1, and disposeAnimation at the end.
 */
public interface AnimationObject
{
  /** Prepares the animation. */
  public void initAnimation();

  /**
   * Computes the frame for the given parameter in [0..1].
   */
  public void calcFrame(double time);

  /** Ends the animation. */
  public void disposeAnimation();

  /** Returns the preferred duration of the animation in milliseconds. */
  public long preferredDuration();
}
