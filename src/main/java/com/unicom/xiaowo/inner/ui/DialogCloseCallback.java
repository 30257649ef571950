/*
 * Adapts CloseCallback to a dialog: closing the page dismisses the WebViewDialog that owns it.
 */
package com.unicom.xiaowo.inner.ui;

class DialogCloseCallback implements CloseCallback {
	final WebViewDialog dialog;

	DialogCloseCallback(final WebViewDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void close() {
		dialog.dismiss();
	}
}
