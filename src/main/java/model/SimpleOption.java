/*
 * Code and display label pair, both empty by default.
 */
package model;

public class SimpleOption {
	public String code = "";
	public String label = "";
}
