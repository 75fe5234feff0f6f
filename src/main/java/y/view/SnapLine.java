package y.view;

/**
 * A line to which moved elements snap; an AbstractSnapContext keeps the
 * additional snap lines.
 */
public class SnapLine
{
}
