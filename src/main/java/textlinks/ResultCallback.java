package textlinks;

/**
 * What a LinkSpan acts on when its link is tapped.
 */
public interface ResultCallback {
}
