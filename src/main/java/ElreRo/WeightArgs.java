/*
 * A single reading passed to listeners: weight text, unit and status flags.
 */
package ElreRo;

public class WeightArgs {
	public String Weight;
	public boolean Stable;
	public boolean Under;
	public boolean Over; 
	public boolean Gross;
	public String Unit;
}
