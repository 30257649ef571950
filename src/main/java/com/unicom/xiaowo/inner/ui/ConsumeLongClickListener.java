/*
 * Swallows long presses on the dialog's WebView by always reporting them consumed, so no default
 * long-press handling runs.
 */
package com.unicom.xiaowo.inner.ui;

import android.view.View;

class ConsumeLongClickListener implements View.OnLongClickListener {
	final WebViewDialog dialog;

	ConsumeLongClickListener(final WebViewDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public boolean onLongClick(View v) {
		return true;
	}

}
