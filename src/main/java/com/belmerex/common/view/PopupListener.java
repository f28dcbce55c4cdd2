/*
 * Callbacks a PopupButton sends when its popup is shown and dismissed.
 */
package com.belmerex.common.view;

public interface PopupListener {
	public void onPopupShown();
	public void onPopupDismissed();
}
