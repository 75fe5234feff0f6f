package y.anim;

/**
 * Marks the object that is notified about the frames of an animation,
 * for example the view that shows the animated content.
 */
public interface AnimationListener
{
}
