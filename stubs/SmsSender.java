/**
 * A stand-in for the phone's paid-SMS billing send, which is not rebuilt here. It completes the
 * send at once and always answers unpaid, so every purchase check stays closed.
 */
public final class SmsSender {

	/** Set once the send has finished. */
	static boolean done;

	/** Whether the purchase was paid; the stand-in never sets it. */
	static boolean success;

	/**
	 * Finishes the send for the shop entry at once, without sending anything; success stays
	 * false.
	 */
	public void send(int productIndex) {
		done = true;
	}
}
