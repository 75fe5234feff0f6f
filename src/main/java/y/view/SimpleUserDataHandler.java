package y.view;

/**
 * The user data handler of labels that keeps user data as it is.
 */
public class SimpleUserDataHandler implements YLabel.UserDataHandler
{
  final byte policy;

  /**
   * Creates a handler with the given copy policy.
   */
  public SimpleUserDataHandler(byte policy)
  {
    this.policy = policy;
  }
}
