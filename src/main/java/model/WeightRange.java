package model;

public class WeightRange {
     public double minWeight;
     public double maxWeight;
     public int sort=0;
     public WeightRange() {
    	 
     }
}
