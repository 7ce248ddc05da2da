/*
 * Plain key and value strings, both defaulting to empty.
 */
package model;

public class KeyValuePair {
    public String key = "";
	public String value = "";
}
