/*
 * Single-method hook that lets a JavaScript bridge close its hosting page.
 */
package com.unicom.xiaowo.inner.ui;

public interface CloseCallback {
	/**
	 * Callback when closing the page
	 * 
	 */
	public void close();
}
