/*
 * Declares an empty marker interface; implementers gain no methods from it.
 */
package com.taltelor.common.Interfaces;

public interface IBaseIQMessage {
	}
