package cn.telnolio.telnolio.ui.gift;

/**
 * Thrown when a container that must hold one child has none.
 */
public class ZeroChildException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZeroChildException(String message) {
		super(message);
	}
}
