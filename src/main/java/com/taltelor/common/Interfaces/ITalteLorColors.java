/*
 * Looks up colors by index and remaps background and foreground colors as boxed Integers.
 */
package com.taltelor.common.Interfaces;

public interface ITalteLorColors {

	public  Integer remapBackgroundColor(Integer color);
	public  Integer remapForgroundColor(Integer color);

	public Integer getColor(int index);


}
