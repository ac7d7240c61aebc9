/*
 * Contract for components that refresh a displayed list, with a reload flag.
 */
package com.pelbezo.punku.presentation;

public interface IRefreshList {
	
	public void refreshList(boolean recargar);
	
}
