package ncase.util;

public class Gaussian extends CurveFile {

	public Gaussian(CurveFile cf,int pointStart,int pointCount) {
   		// The new curves take the source's dimensions, length then channel count, so the fitted
   		// data lines up index for index with the source.
   		createCurves(cf.dimension[0],cf.dimension[1]);
		// Gaussian subtype
		subtype = 1;
		float srcData[] = (float[])cf.getData();
		float dstData[] = (float[])this.getData();
		int len = cf.dimension[0];
		int chans = cf.dimension[1];

		// Do each curve:
		for (int channel = 0; channel < chans; channel++) {

			// Create array of X values:
			float x[] = new float[len];
			for (int l = 0; l < len; l++) {
				x[l] = l;
			}

			// Channels are stored one after another; channel 2 with length 100 starts at index
			// 200.
			int yStart = channel*len;

			// Do the fitting.  This returns a 3-element array
			// containing amplitude, mu and sigma:
			double gauss[] = fit(x,pointStart,srcData,yStart+pointStart,pointCount);

			// Now create the fitted curve:
			for (int l = pointStart; l < len; l++) {
				// Points before pointStart are left unset, and a zero sigma from fit makes this
				// divide by zero.
				double xVal = ((double)x[l]-gauss[1])/gauss[2];
        		dstData[yStart+l] = (float)(gauss[0]*Math.exp(-(xVal*xVal)/2.0));
			}
		}
	}

	private void gaussElim(double m[],float x[],int n) {
		int cols = n+1;
 		// Do Gaussian elimination:
   		for (int j = 0; j < n-1; j++) {
     		// Partial pivoting picks the row with the largest absolute value in column j, which
     		// keeps the division below from using a tiny pivot.
     		int iMax = j;
			int iMaxRow = iMax*cols;
     		for (int i = j+1; i < n; i++) {
				int iRow = i*cols;
				double t1 = m[iMaxRow+j];
				double t2 = m[iRow+j];
				if (t1 < 0.0) {
					t1 = -t1;
				}
				if (t2 < 0.0) {
 					t2 = -t2;
				}
       			if (t2 > t1) {
         			iMax = i;
					iMaxRow = iRow;
       			}
     		}
     		if (iMax!=j) {
       			for (int k = j; k < cols; k++) {
					// Swapping from column j onward is enough because earlier columns of both rows
					// are already zero.
					int jRow = j*cols;
         			double t = m[jRow+k];
         			m[jRow+k] = m[iMaxRow+k];
         			m[iMaxRow+k] = t;
       			}
     		}
     		for (int i = j+1; i < n; i++) {
				int iRow = i*cols;
				int jRow = j*cols;
       			// A zero pivot left after pivoting gives an infinite or NaN factor; no check stops
       			// it.
       			double d = m[iRow+j]/m[jRow+j];
       			for (int k = 0; k < cols; k++) {
         			m[iRow+k] -= d*m[jRow+k];
       			}
     		}
   		}

   		// Now do a back-substitution:
		int r = (n-1)*cols;
		// The matrix is n rows of n+1 columns, so column n holds the right-hand side.
		x[n-1] = (float)(m[r+n]/(m[r+n-1]));

   		for (int j = n-2; j >= 0; j--) {
			double sum = 0.0;
			int jRow = j*cols;
     		for (int i = j+1; i < n; i++) {
				sum += (double)x[i]*(m[jRow+i]);
			}
			x[j] = (float)((m[jRow+n] - sum)/(m[jRow+j]));
   		}
	}

  	/**
   		Calculates x to the power y
		@param y the exponent
		@param x the base
  	*/
  	private double calcPower(int y,double x) {
  		if (y == 0) {
     			return 1.0;
  		}
    	// Going through log only works for x above zero; zero or negative x gives NaN or infinity
    	// rather than a true power.
    	return Math.exp(y*Math.log(x));
 	}

  	/**
   		Sums the given power of "rows" values of d, starting at "serial"
		@param d the data
		@param power the exponent
		@param rows the number of points
		@return the sum
  	*/
  	private double polySum(float d[],int serial,int power,int rows) {
  		if (power == 0) {
			// Power zero counts the points directly, which avoids taking the log of zero when x is
			// 0.
			return (double)rows;
  		}
  		double sum = 0.0;
  		for (int row = 0; row < rows; row++) {
  	  		sum += calcPower(power,(double)d[row+serial]);
  		}
   		return sum;
  	}

  	/**
   		Sums data * (x to the power "power")
		@param d the X data
		@param power the exponent
		@param rows the number of points
		@param data_start first index into data
		@return the sum
  	*/
  	private double dataSum(float d[],int serial,float data[],int power,int rows,int data_start) {
    	double sum = 0.0;
    	for (int row = 0; row < rows; row++) {
     		sum += (double)data[data_start + row]*calcPower(power,(double)d[row+serial]);
     	}
		return sum;
  	}

  	private float[] polyFit(float x[],int x_start,float y[],int y_start,int l,int pow) {
    	int sq, row, col;
    	float results[] = new float[3];
    	// The augmented matrix has pow+1 rows of pow+2 columns, which is 3 by 4 for a quadratic.
    	double m[] = new double[(pow+2)*(pow+1)];
    	sq = pow+2;

    	// We need at least as many equations as terms to solve.
    	// So, get the correlation matrix:
    	for (row = 0; row < pow+1; row++) {
			int rowStart = row*(pow+2);
      		for (col = 0; col < sq-1; col++) {
        		// Entry (row, col) is the sum of x to the power row+col, giving the normal
        		// equations of least squares.
        		m[rowStart+col] = polySum(x,x_start,row+col,l);
      		}
    	}
    	// The last column is, instead, the result of
    	// each sum of element * the independent (y) data:
    	for (row = 0; row < pow+1; row++) {
        	m[((row+1)*(pow+2))-1] = dataSum(x,x_start,y,row,l,y_start);
    	}
    	gaussElim(m,results,pow+1);
    	return(results);
  	}

	private double[] fit(float x[],int x_start,float y[],int y_start,int l) {
		double vals[] = new double[3];
		float results[];
		// logY spans the whole source array, not just this channel, and every channel recomputes
		// it.
		float logY[] = new float[y.length];

		// Take the log of the positive data:
		for (int i = 0; i < y.length; i++) {
			if (y[i] > 0f) {
				// Values at or below zero keep a log of 0, the same as a y of 1, so they pull the
				// fit rather than being skipped.
				logY[i] = (float)Math.log((double)y[i]);
			}
		}
		results = polyFit(x,x_start,logY,y_start,l,2);

		// polyFit() solves the equation y = C0 + C1*x + C2*x^2.

		// The Gaussian curve is:
		//
		// y = f*exp(-0.5*((x-mu)/sigma)^2)

		// Taking the log, with S = sigma:

		// log(y) = -0.5*(x/S)^2 + mu/(S^2) * x
		//          -0.5*mu^2/S^2 + log(f)

		// Where:
		// C2 = -0.5/S^2
		// C1 = mu/S^2
		// C0 = -0.5*mu^2/S^2 + log(f)

		// We can, now solve (twoSigmaSqr = 2*S^2 = -1/C2):
		double twoSigmaSqr = -1.0/results[2];
		// A non-negative C2 means the parabola opens upward and has no Gaussian shape; sigma is
		// then clamped to 0.
		if (twoSigmaSqr < 0.0) {
			twoSigmaSqr = 0.0;
		}

		// S = sqrt(-0.5/C2)
		vals[2] = Math.sqrt(twoSigmaSqr/2.0);

		// C1 = mu/S^2 => mu = C1 * S^2
		vals[1] = (results[1] * (twoSigmaSqr/2.0));

		// log(f) = C0 + mu^2/(2*S^2)
		vals[0] = Math.exp(vals[1]*vals[1]/twoSigmaSqr
					+ results[0]);

		// Returns amplitude, mu and sigma at indices 0, 1 and 2, as the constructor expects.
		return vals;
	}
}
