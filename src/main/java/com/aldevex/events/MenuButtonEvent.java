/*
 * Reports a navigation menu button together with its selected and enabled state.
 */
package com.aldevex.events;

import com.aldevex.views.NavigationMenuView;

public class MenuButtonEvent {
	// -------[properties]------------------------//
	private boolean flagA;
	private boolean flagB;
	private NavigationMenuView.MenuButton button;

	// -------[accessors]-------------------------//
	public NavigationMenuView.MenuButton getButton() {
		return button;
	}

	public boolean isEnabled() {
		return flagB;
	}

	public boolean isSelected() {
		return flagA;
	}

	// -------[constructors]----------------------//
	public MenuButtonEvent(NavigationMenuView.MenuButton which, boolean selected, boolean enabled) {

		// flagA backs isSelected and flagB backs isEnabled.
		this.flagA = selected;
		this.flagB = enabled;
		this.button = which;
	}
}
