/*
 * Lets the signer report progress text to its caller.
 */
package py.com.sif.signer.callback;

public interface SIFCallback {

	public abstract void notifyStatus(String status);

}
