/*
 * Callback that ScaleReader.OnWeight invokes with each parsed reading.
 */
package ElreRo;

public interface WeightListener {
	public void Weight(WeightArgs weightArgs);
}
