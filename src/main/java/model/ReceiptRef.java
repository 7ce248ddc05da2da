/*
 * Holds a single file reference string, empty by default.
 */
package model;

public class ReceiptRef {
   public String  file="";
   public ReceiptRef () {
	   
   }
}
