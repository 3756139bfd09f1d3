/*
 * Simulated scale that, while IsRunning stays true, publishes a random WeightArgs every 200 ms; it
 * is built in test mode, so Connect opens no device for it.
 */
package ElreRo;

import java.util.Random;

public class TestReader extends ScaleReader {
	private String m_protocol = "";
		
	public TestReader(ConnectionArgs connArgs){
		super(connArgs, true);
	}
	
	@Override
	public void Process() {
		try{
			while (IsRunning){
				// Emit random weight readings instead of reading a device
				Random rand = new Random();
				   
				m_WeightArgs = new WeightArgs();
				m_WeightArgs.Gross = rand.nextBoolean();
				m_WeightArgs.Over = rand.nextBoolean();
				m_WeightArgs.Stable = rand.nextBoolean();
				m_WeightArgs.Under = rand.nextBoolean();
				m_WeightArgs.Unit = (rand.nextBoolean()) ? "Kg" : "g";
				// Weight is the text of a whole number from 0 to 7799, picked independently of
				// Unit and the flags.
				m_WeightArgs.Weight = String.valueOf(rand.nextInt(7800));
						
				OnWeight(m_WeightArgs);
				Thread.sleep(200);
			}
			
		}catch(Exception ex){
			OnError(ex.getMessage());
		}
	}
}
