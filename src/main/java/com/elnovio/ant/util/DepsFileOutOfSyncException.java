/*
 * Checked exception that carries only a message and adds no fields or behavior.
 */
package com.elnovio.ant.util;

public class DepsFileOutOfSyncException extends Exception  {

	public DepsFileOutOfSyncException(String msg) {
		super(msg);
	}


}
