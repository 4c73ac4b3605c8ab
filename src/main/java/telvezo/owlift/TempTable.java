package telvezo.owlift;

/**
 * 
 * <p>Temperature table of a frame</p>
 * 
 */
public class TempTable {
	private byte[] table;
	private int width;
	private int height;
	private double gain = -1;
	private static double DEFAULT_EMISSIVITY = 1;

	public TempTable(int width, int height) {
		this.width = width;
		this.height = height;
		// Two bytes per pixel, e.g. 160 x 120 gives 38400 bytes.
		table = new byte[width * height * 2];
	}

	public double getTemperature(int x, int y) {
		return ((x >= this.width || y >= this.height || x < 0 || y < 0 || table == null) ? 0.0d : computeTemperature(
				this.width, this.height, table, x, y, gain));
	}

	/**
	 * An emissivity within 0..1 is used directly as the multiplier. Any other value uses the
	 * stored gain.
	 */
	public double getTemperature(int x, int y, double emissivity) {
		return ((x >= this.width || y >= this.height || x < 0 || y < 0 || table == null) ? 0.0d : computeTemperature(
				this.width, this.height, table, x, y, emissivity));
	}

	byte[] getTable() {
		return table;
	}

	/**
	 * set emissivity
	 * @param emissivity
	 */
	public void setEmissivity(double emissivity) {
		
		// Out-of-range input becomes 1, which gives a gain of 1.
		if(emissivity < 0 || emissivity > 1){//if emissivity range is out of specification, set default value
			emissivity = this.DEFAULT_EMISSIVITY;
		}
		
		// 0 is stored as a gain of 0, which avoids 1/0, and every later reading then computes to
		// 0. Otherwise 0.5 gives 1 / 0.5^0.25 ≈ 1.189.
		if(emissivity == 0){
			this.gain = 0;
		}else{
			this.gain = (1/Math.pow(emissivity,0.25));
		}
		
	}
	/**
	 * convert emissivity to gain
	 * @param emissivity
	 */
	public double emissivityToGain(double emissivity){
		
		// Unlike setEmissivity, 0 also takes the default here, so the result is always finite and
		// at least 1.
		if(emissivity <= 0 || emissivity > 1){//if emissivity range is out of specification, set default value
			emissivity = this.DEFAULT_EMISSIVITY;
		}
		
		return ((1/Math.pow(emissivity,0.25)));
	}
	/**
	 * convert raw temperature data to temperature data
	 * 
	 * @param width: width of a frame
	 * @param height: height of a frame
	 * @param rawData: raw temperature buffer
	 * @param x: point x
	 * @param y: point y
	 */
	private double computeTemperature( int width, int height,
			byte[] rawData, int x, int y,double emissivity ) {
		
		double temperature;
		
		if(rawData == null) return 0.0d;
		
		// Two bytes per pixel in row order, e.g. width 160, x 10, y 2 gives 320 * 2 + 20 = 660.
		int index =  (width*2)*y + x*2;

		// index + 2 must fit inside the array so that both bytes can be read.
		if ( (index > (width*height*2)) || (index < 0 ) || (rawData.length < index + 2) ){//if reference data is not covered by width*height, return no data
			return 0.0d;
		}
		if(emissivity < 0 || emissivity > 1){//if emissivity is invalid, use the stored gain
			// -1 means setEmissivity was never called; it is replaced by the gain for the default
			// emissivity, which is 1.0.
			if(this.gain == -1 ){
				this.gain = (1/Math.pow(DEFAULT_EMISSIVITY,0.25));
			}

			emissivity = this.gain;
			
		}

		// Unsigned 16-bit value, low byte first, e.g. bytes 0x34, 0x12 give 0x1234 = 4660.
		int Vr = ( (rawData[index]&0x000000FF)| ( (rawData[index+1]<<8) & 0x0000FF00) );		
		// Vr is in 1/100 K, e.g. 4660 is 46.6 K before it is multiplied by the gain.
		temperature = Vr/100.0*emissivity;

		return temperature;
	}
}
