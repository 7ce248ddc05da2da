/*
 * Code, name and price text, all defaulting to empty strings.
 */
package model;

public class CodeNamePair {
	public String code = "";
	public String name = "";
	public String price = "";
}
