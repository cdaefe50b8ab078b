/*
 * Public error number, action and mode fields, with no behaviour.
 */
package cn.telnolio.telnolio.model.object.common;

public class BaseObject {

	public int error;
	public String action;
	public String mode;

}
