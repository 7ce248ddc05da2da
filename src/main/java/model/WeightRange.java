/*
 * A coordinate pair with a trade status that defaults to 0.
 */
package model;

public class WeightRange {
     public double longitude;
     public double latitude;
     public int tradeStatus=0;
     public WeightRange() {
    	 
     }
}
