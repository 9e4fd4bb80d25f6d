/*
 * Unchecked exception with a fixed message, whatever it was built with: launching a URL needs a
 * foreground activity.
 */
package unnamed;

public final class ForegroundActivityRequiredException extends RuntimeException {

	@Override
	public final String getMessage() {
		return "Launching a URL requires a foreground activity.";
	}

}
