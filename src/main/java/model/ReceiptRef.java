package model;

public class ReceiptRef {
   public String  number="";
   public ReceiptRef () {
	   
   }
}
